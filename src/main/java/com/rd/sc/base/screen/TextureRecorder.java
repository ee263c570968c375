/*
 * Captures screen frames as a GL texture. The constructor registers stopReceiver for the failure
 * broadcast, so each instance listens from creation until stop. start connects to the capture
 * process and sizes the buffer from rotation and pixel format. It then runs a FrameFeedThread
 * whose setupOutput hands its SurfaceTexture to the native side and starts capture in mode 1.
 */
package com.rd.sc.base.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.rd.sc.base.model.CaptureInfo;
import com.rd.sc.base.record.RecordManager.RecordListener;
import com.rd.sc.base.utils.DeviceUtil;
import com.rd.sc.base.utils.NativeUtil;

public class TextureRecorder extends BaseRecorder {

    /**
     * Hides the base field of the same name. Only stopReceiver reads it, so start must have run
     * before a failure broadcast arrives.
     */
    private StopCallback stopCallback;

    public TextureRecorder(Context ctx, RecordListener l) {
        super(ctx, l);
        DeviceUtil.registerLocalReceiver(context, stopReceiver, new IntentFilter("推流失败"));
        stopReceiverRegistered = true;
    }

    @Override
    public boolean start(CaptureInfo info, StopCallback cb) {
        stopCallback = cb;

        // Start screen capture process
        if(!startCaptureProcess()){
            // Early failures are broadcast instead of reported to the listener, so they come back
            // through stopReceiver as the stop callback.
            context.sendBroadcast(getFailIntent());
            return false;
        }

        // Video capture and encoding setting
        if (!NativeUtil.setDefaultSize(info.getVdl())) {
            context.sendBroadcast(getFailIntent());
            return false;
        }

        // Swap width and height when the display is rotated to landscape
        int rotation = DeviceUtil.getDisplayRotation(context);
        boolean rotLandS = (rotation % 2 == 1);
        int videoWidth = rotLandS ? NativeUtil.getHeight() : NativeUtil.getWidth();
        int videoHeight = rotLandS ? NativeUtil.getWidth() : NativeUtil.getHeight();
        NativeUtil.getSize();
        int pixFmt = NativeUtil.getPixFmt();
        // Eight bytes per pixel, as in ProjectionRecorder, but with the pixel format reported by
        // the native side instead of a fixed 1.
        if (!NativeUtil.genVideoBuffer(videoWidth * videoHeight * 8, NativeUtil.getRate(),
                pixFmt,
                info.getFps())) {
            listener.onFailed();
            return false;
        }

        // Main job
        new FrameFeedThread(videoWidth, videoHeight) {
            @Override
            public boolean setupOutput() {
                if (!NativeUtil.setTexture(surfaceTexture))return false;
                return NativeUtil.startVideoCapture(1);
            }

            @Override
            public void onStopped() {
                context.sendBroadcast(getFailIntent());
            }
        }.start();

        return true;
    }

    @Override
    public void stop(boolean stopEnc) {
        // Native capture is stopped before the base teardown kills the capture process.
        if (NativeUtil.isRecording())
            NativeUtil.stopVideoCapture();
        super.stop(stopEnc);
        if (stopReceiverRegistered) {
            context.unregisterReceiver(stopReceiver);
            stopReceiverRegistered = false;
        }
    }

    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("推流失败")) {
                stopCallback.onStop();
            }
        }
    };
    private boolean stopReceiverRegistered = false;
}
