/*
 * Runs one recording. start spawns a thread that picks or reuses a recorder for the capture mode,
 * starts it, and then starts native encoding on a further thread. Results reach the RecordListener
 * through EventHandler as message codes: 0 failed, 1 success, 3 unsupported, 8 started and -9
 * capture stopped. The recorder is kept between starts and replaced only when the mode changes.
 * stopRecorder acts on the current recorder, while pause and resume act on the native encoder.
 */
package com.rd.sc.base.record;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rd.sc.base.model.CaptureInfo;
import com.rd.sc.base.screen.BaseRecorder;
import com.rd.sc.base.screen.ProjectionRecorder;
import com.rd.sc.base.screen.SharedBufferRecorder;
import com.rd.sc.base.screen.TextureRecorder;
import com.rd.sc.base.utils.ErrorListener;
import com.rd.sc.base.utils.NativeUtil;

public class RecordManager {
    private Context context;
    private BaseRecorder recorder;
    private RecordListener listener;
    /**
     * The Handler binds to the Looper of the thread that builds the manager. That thread therefore
     * needs a Looper, and every listener callback runs on it.
     */
    private EventHandler handler = new EventHandler();

    public interface RecordListener {
        public void onUnsupported();
        public void onFailed();
        public void onSuccess();
        public void onCaptureStopped();
        public void onStarted();
    }

    private int mode;
    private boolean videoEnabled = false;
    private boolean audioEnabled = false;

    public RecordManager(Context ctx, boolean videoEnabled, boolean audioEnabled) {
        this.context = ctx;
        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
    }

    /**
     * Returns at once; every outcome arrives later through listener callbacks.
     */
    public void start(final CaptureInfo info, final RecordListener listener, final ErrorListener errorListener) {
        this.listener = listener;
        final Thread startThread = new Thread() {
            @Override
            public void run() {
                doStart(info, listener, errorListener);
            }
        };
        startThread.start();
    }

    /**
     * Volatile because the stop callback sets it while the encoder thread reads it.
     */
    private volatile boolean stopRequested = false;
    private void doStart(final CaptureInfo info,
                         final RecordListener listener,
                         final ErrorListener errorListener) {
        this.listener = listener;
        // Without video, onUnsupported is sent and no recorder is created.
        if (!videoEnabled) {
            handler.sendEmptyMessage(3);
            return;
        }

        // Setup video source: 0 shared buffer, 1 texture, 2 projection
        if (recorder == null || mode != info.getCapMode()) {
            mode = info.getCapMode();
            switch (mode) {
                case 0:
                    recorder = new SharedBufferRecorder(context, listener);
                    break;
                case 1:
                    recorder = new TextureRecorder(context, listener);
                    break;
                case 2:
                    recorder = new ProjectionRecorder(context, listener);
                    break;
                default:
                    // An unknown mode such as 3 reports onFailed and leaves any previous recorder
                    // in place.
                    handler.sendEmptyMessage(0);
                    return;
            }
        }

        stopRequested = false;
        // The stop callback sets stopRequested so the encoder thread stays quiet. It then stops
        // native capture and the recorder, and sends onCaptureStopped one second later.
        if (!recorder.start(info, new BaseRecorder.StopCallback() {
            @Override
            public void onStop() {
                // Video capture stop abnormally, try to stop encoder also
                stopRequested = true;
                if (NativeUtil.isRecording())
                    NativeUtil.stopVideoCapture();
                stopRecorder(true);

                // Send delay stop message
                handler.sendEmptyMessageDelayed(-9, 1000);
            }
        })) {
            // On a false return the recorder has done its own reporting, or has opened the consent
            // activity in projection mode, so nothing is sent from here.
            stopRequested = false;
            return;
        }
        // onStarted is sent as soon as capture runs, before encoding has begun.
        handler.sendEmptyMessage(8);

        // Setup encoder
        final Thread encodeThread = new Thread() {
            @Override
            public void run() {
                // A zero return from startEncoding means success.
                if (NativeUtil.startEncoding(context, info, errorListener) == 0) {
                    handler.sendEmptyMessage(1);
                } else if (!stopRequested){
                    handler.sendEmptyMessage(0);
                }
            }
        };
        encodeThread.start();
    }

    /**
     * With stopEnc true, the native encoder is stopped before the recorder tears down capture.
     */
    public void stopRecorder(boolean stopEnc) {
        if (recorder != null) {
            recorder.stop(stopEnc);
        }
    }

    /**
     * A native result of zero or more counts as success: 0 returns true and -1 returns false.
     */
    public boolean pause() {
        if (NativeUtil.pauseEncoder() >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean resume() {
        if (NativeUtil.continueEncoder() >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The cast holds only after a start in capture mode 2 has created a ProjectionRecorder. A null
     * recorder or another recorder type throws here.
     */
    public void setAuthBundle(Bundle authBundle) {
        ((ProjectionRecorder)recorder).setAuthBundle(authBundle);
    }

    /**
     * Codes not listed are ignored. listener is always set in doStart before any message is sent.
     */
    private class EventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -9:
                    listener.onCaptureStopped();
                    break;
                case 0:
                    listener.onFailed();
                    break;
                case 1:
                    listener.onSuccess();
                    break;
                case 3:
                    listener.onUnsupported();
                    break;
                case 8:
                    listener.onStarted();
                    break;
                default:
                    break;
            }
        }
    }
}
