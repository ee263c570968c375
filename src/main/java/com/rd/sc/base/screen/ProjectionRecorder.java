/*
 * Records the screen through MediaProjection. On a start without a consent bundle it opens
 * VerifyActivity and returns false. Once setAuthBundle has supplied the bundle, start sizes the
 * video from the real display metrics and the current rotation, allocates the native buffer and
 * rebuilds the MediaProjection. It then starts a FrameFeedThread whose SurfaceTexture backs a
 * virtual display. stop undoes these steps, and a later start calls getMediaProjection again with
 * the stored bundle.
 */
package com.rd.sc.base.screen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.rd.sc.base.activity.VerifyActivity;
import com.rd.sc.base.model.CaptureInfo;
import com.rd.sc.base.record.RecordManager.RecordListener;
import com.rd.sc.base.utils.DeviceUtil;
import com.rd.sc.base.utils.NativeUtil;

public class ProjectionRecorder extends BaseRecorder {

    private int videoWidth;
    private int videoHeight;

    private int screenDpi;

    private MediaProjectionManager projectionManager;
    /**
     * Static, so every instance shares it, and stop on any instance stops and clears it.
     */
    static MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private final int screenWidth;
    private final int screenHeight;
    private Bundle authBundle;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProjectionRecorder(Context context, RecordListener l) {
        super(context, l);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics includes the system bar areas, so these are the full display dimensions
        // in the orientation at construction time.
        display.getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenDpi = dm.densityDpi;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean start(CaptureInfo info, StopCallback cb) {

        // Unlike the other recorders, this one drops the native service connection rather than
        // starting a capture process.
        NativeUtil.disconnectService();

        if (authBundle == null) {
            Intent intent = new Intent(context, VerifyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // VerifyActivity starts a class of this name with the consent result, so the Context
            // is expected to be a Service.
            intent.putExtra("CaptureService", context.getClass().getName());
            context.startActivity(intent);
            return false;//第一次需要授权的时候，是没有bundle的
        }

        setStopCallback(cb);
        if (!receiverRegistered) {
            DeviceUtil.registerLocalReceiver(context, failReceiver, new IntentFilter("推流失败"));
            receiverRegistered = true;
        }

        // Swap width and height when the display is rotated to landscape
        int rotation = DeviceUtil.getDisplayRotation(context);
        // Odd rotation values count as landscape. For example, with a 1080x2340 screen and
        // rotation 1, setSize receives 2340 wide and 1080 high.
        boolean rotLandS = (rotation % 2 == 1);
        NativeUtil.setSize(info.getVdl(), rotLandS ? screenHeight : screenWidth,
                rotLandS ? screenWidth : screenHeight, 2);
        // In landscape, the native size is read back swapped again, so that width and height match
        // the values passed to setSize.
        videoWidth = rotLandS ? NativeUtil.getHeight() : NativeUtil.getWidth();
        videoHeight = rotLandS ? NativeUtil.getWidth() : NativeUtil.getHeight();
        // The buffer holds eight bytes per video pixel: 720x1280 gives 7372800.
        if (!NativeUtil.genVideoBuffer(videoWidth * videoHeight * 8, NativeUtil.getRate(),
                1,
                info.getFps())) {
            listener.onFailed();
            return false;
        }

        // Prepare
        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            Intent intent = new Intent();
            intent.putExtras(authBundle);
            // RESULT_OK, matching the consent check in VerifyActivity.
            mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, intent);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailed();
            return false;
        }

        // Main job
        startVirtualDisplay();

        return true;
    }

    /**
     * The virtual display renders into a Surface over the thread's SurfaceTexture. Each screen
     * frame therefore wakes the thread's frame listener and is fed to the native side. onStopped
     * sends the failure broadcast, which failReceiver turns into the stop callback.
     */
    private void startVirtualDisplay() {
        Thread thread = new FrameFeedThread(videoWidth, videoHeight) {
            @Override
            @SuppressLint("NewApi")
            public boolean setupOutput() {
                // The native side gets the texture before the virtual display starts producing
                // frames.
                NativeUtil.setGLConsumer(surfaceTexture);
                virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecord",
                        videoWidth, videoHeight, screenDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                        new Surface(surfaceTexture), null, null);
                return virtualDisplay != null;
            }

            @Override
            @SuppressLint("NewApi")
            public void onStopped() {
                context.sendBroadcast(getFailIntent());
            }
        };
        thread.start();
    }

    @Override
    @SuppressLint("NewApi")
    public void stop(boolean stopEnc) {
        super.stop(stopEnc);
        if (receiverRegistered) {
            try {
                context.unregisterReceiver(failReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            receiverRegistered = false;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (projectionManager != null) {
            projectionManager = null;
        }
    }

    /**
     * This must be called before start can get past the consent step. The bundle is kept across
     * stops.
     */
    public void setAuthBundle(Bundle bundle) {
        this.authBundle = bundle;
    }
}
