/*
 * Captures through the shared-buffer path. start launches or reuses the capture process, applies
 * the size level and frame rate, allocates the shared buffer and starts native capture in mode 0.
 * A failing step reports onFailed and returns false, and earlier steps are not undone. stop is the
 * base teardown.
 */
package com.rd.sc.base.screen;

import android.content.Context;

import com.rd.sc.base.model.CaptureInfo;
import com.rd.sc.base.record.RecordManager.RecordListener;
import com.rd.sc.base.utils.NativeUtil;

public class SharedBufferRecorder extends BaseRecorder {

    public SharedBufferRecorder(Context ctx, RecordListener l) {
        super(ctx, l);
    }

    @Override
    public boolean start(CaptureInfo info, StopCallback cb) {
        if(!startCaptureProcess()){
            listener.onFailed();
            return false;
        }

        // Video capture and encoding setting
        if (!NativeUtil.setDefaultSize(info.getVdl())) {
            listener.onFailed();
            return false;
        }
        if (!NativeUtil.setFps(info.getFps())) {
            listener.onFailed();
            return false;
        }
        if (!NativeUtil.genSharedBuffer()) {
            listener.onFailed();
            return false;
        }

        if (!NativeUtil.startVideoCapture(0)) {
            listener.onFailed();
            return false;
        }

        return true;
    }

    @Override
    public void stop(boolean stopEnc) {
        super.stop(stopEnc);
    }
}
