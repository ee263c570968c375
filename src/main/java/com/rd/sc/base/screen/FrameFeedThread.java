package com.rd.sc.base.screen;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.rd.sc.base.utils.NativeUtil;

/**
 * Owns an EGL context and a SurfaceTexture, pulling frames into the native encoder on its own
 * thread.
 */
public abstract class FrameFeedThread extends Thread {
    protected SurfaceTexture surfaceTexture = null;
    protected boolean frameReady;
    protected int width, height;

    public FrameFeedThread(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // The GL texture and SurfaceTexture must be created on the thread that owns the EGL
        // context.
        if (!NativeUtil.initEglContext(width, height))
            return;
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        surfaceTexture = new SurfaceTexture(textures[0]);
        surfaceTexture.setDefaultBufferSize(width, height);
        // Starting true makes the first loop pass call updateTexImage straight away.
        frameReady = true;

        // Call setup
        if (!setupOutput()) {
            surfaceTexture.release();
            return;
        }

        // Mark a new frame as ready whenever the surface texture receives one
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                synchronized (FrameFeedThread.this) {
                    frameReady = true;
                }
            }
        });

        // Main loop
        boolean keepGoing = true;
        boolean isStarted = false;
        int status = 0;
        while (keepGoing) {
            try {
                // Polls every 5 ms instead of blocking on frame arrival.
                sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (this) {
                if (frameReady) {
                    try {
                        // An update failure ends the loop without calling onStopped.
                        surfaceTexture.updateTexImage();
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                    frameReady = false;

                    // Feed video texture to encoder if recording is started
                    if (!isStarted) {
                        // Before recording starts: status 1 means started, 3 means stop; other
                        // values keep waiting.
                        status = NativeUtil.feedVideoData();

                        if (status == 3) {
                            break;
                        } else if (status == 1) {
                            isStarted = true;

                            // Clear frame buffer to make display work normally
                            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                            GLES20.glFlush();

                            // If the native start wait fails, the loop ends quietly and the
                            // SurfaceTexture is released.
                            if (!NativeUtil.waitingVideoStart()) {
                                break;
                            }
                        }
                    }
                }

                // Stop when the native side reports error code -6
                if (NativeUtil.getJNIErrorCode() == -6) {
                    status = 3;
                    keepGoing = false;
                } else if (isStarted) {
                    // Once started a frame is fed each pass, even without a new texture; any
                    // status above 1 ends the loop.
                    status = NativeUtil.feedVideoData();

                    // Clear frame buffer to make display work normally
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    GLES20.glFlush();
                    if (status > 1) break;
                }
            }
        }

        // Release and clean up
        surfaceTexture.release();
        // Only status 3 triggers onStopped; other exits end quietly.
        if (status == 3) onStopped();
    }

    public abstract boolean setupOutput();
    public abstract void onStopped();
}
