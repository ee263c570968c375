/*
 * Shared base for the capture sources. Subclasses implement start. stop can stop the native
 * encoder, destroys a capture process this recorder launched, and calls DeviceUtil.killVideoCap.
 * startCaptureProcess launches the helper process only when it is not already running, then
 * connects to it through NativeUtil. failReceiver turns the broadcast built by getFailIntent into
 * the callback set with setStopCallback.
 */
package com.rd.sc.base.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rd.sc.base.model.CaptureInfo;
import com.rd.sc.base.record.RecordManager.RecordListener;
import com.rd.sc.base.utils.DeviceUtil;
import com.rd.sc.base.utils.Logger;
import com.rd.sc.base.utils.NativeUtil;

public abstract class BaseRecorder {

    protected Context context;
    protected RecordListener listener;
    /**
     * Set only when this recorder launched the process itself. A process that was already running
     * is left to killVideoCap.
     */
    private Process captureProcess;
    private StopCallback stopCallback;

    public BaseRecorder(Context ctx, RecordListener listener) {
        this.context = ctx;
        this.listener = listener;
        Logger.setTag(getClass().getSimpleName());
    }

    public interface StopCallback {
        public void onStop();
    }

    public void setStopCallback(StopCallback cb) {
        this.stopCallback = cb;
    }

    public abstract boolean start(CaptureInfo info, StopCallback cb);

    public void stop(boolean stopEnc) {
        if (stopEnc) NativeUtil.stopEncoder();
        // Errors during teardown are logged and not thrown.
        try {
            if (captureProcess != null) {
                captureProcess.destroy();
                captureProcess = null;
            }
            DeviceUtil.killVideoCap(context);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    protected boolean startCaptureProcess() {
        if (!DeviceUtil.isVideoCapRunning(context)) {
            try {
                captureProcess = DeviceUtil.startVideoCapProcess(context);
                if (captureProcess == null) {
                    Logger.error("Failed to start capture process!");
                    return false;
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
                return false;
            }
        }

        // The connection is made even when the process was already running, so an existing helper
        // is reused.
        boolean connected = NativeUtil.connectService();
        Logger.debug(this.toString(), "connected---" + connected);
        return connected;
    }

    /**
     * Registered by ProjectionRecorder. It calls stopCallback, which must be set before a matching
     * broadcast arrives.
     */
    BroadcastReceiver failReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("推流失败")){
                stopCallback.onStop();
            }
        }
    };

    /**
     * Tracked so that failReceiver is registered at most once and unregistered only if it was
     * registered.
     */
    protected boolean receiverRegistered = false;
    public Intent getFailIntent(){
        return new Intent("推流失败");
    }

}
