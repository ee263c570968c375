/*
 * Java side of the native capture and encoding libraries, which loadLibraries must load before any
 * native method is called. startEncoding records one static ErrorListener and starts the encoder
 * with the display rotation and either the push URL or the save path. getJniErrorInt, documented
 * as the JNI error callback, stops the encoder and forwards the code to that listener. startLive
 * sizes the capture for the current orientation and sends the resulting stream parameters as JSON
 * to RdAuth.getUidRtmp.
 */
package com.rd.sc.base.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.rd.auth.LiveUtils;
import com.rd.auth.RdAuth;
import com.rd.sc.base.model.CaptureInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeUtil {

    /**
     * Single listener shared by all encodings; each startEncoding call replaces the previous one.
     */
    private static ErrorListener listener;

    public static int startEncoding(Context context, CaptureInfo info, ErrorListener listener) {
        // isUseUrl picks the push URL for streaming over the local save path.
        String path = info.isUseUrl() ? info.getPushUrl() : info.getSavePath();
        NativeUtil.listener = listener;
        return NativeUtil.startEncoder(DeviceUtil.getDisplayRotation(context), info.getEncMode(),
                info.getVflip(), info.getRecAudio(), info.isHwEncode(), path);

    }

    /**
     * Resets the size to the given value, with width, height and compression all zero.
     */
    public static boolean setDefaultSize(int size) {
        return setSize(size, 0, 0, 0);
    }

    public static native boolean initEglContext(int w, int h);

    public static native int isProcessExisting(String processName);

    public static native boolean connectService();

    public static native void disconnectService();

    /**
     * 功能：获取宽度
     */
    public static native int getWidth();

    /**
     * 功能：获取高度
     */
    public static native int getHeight();

    /**
     * 功能：获取尺寸
     */
    public static native int getSize();

    /**
     * 功能：获取码率
     */
    public static native int getRate();

    /**
     * 功能：获取像素格式
     */
    public native static int getPixFmt();

    /**
     * 功能：设置帧率
     */
    public native static boolean setFps(int fps);

    /**
     * 功能：设置尺寸
     */
    public native static boolean setSize(int size, int width, int height, int compress);

    /**
     * 功能：设置纹理对象
     */
    public native static boolean setTexture(SurfaceTexture texture);

    /**
     * 功能：设置GL
     */
    public native static boolean setGLConsumer(SurfaceTexture texture);

    /**
     * 功能：设置共享内存
     */
    public native static boolean genSharedBuffer();

    /**
     * 功能：分配帧缓存
     */
    public native static boolean genVideoBuffer(int bytes, int bitRate, int pixFmt, int fps);

    /**
     * 功能：等待VideoCap准备
     */
    public native static boolean waitingVideoStart();

    /**
     * 功能：启动Videocap
     */
    public native static boolean startVideoCapture(int mode);

    public native static void stopVideoCapture();

    public native static int feedVideoData();

    public native static int startEncoder(int rotation, int encMode, int vflip, boolean recAudio,
                                          boolean hwEncode, String address);

    public native static void stopEncoder();

    public native static int pauseEncoder();

    public native static int continueEncoder();

    /**
     * 功能：是否录制中
     */
    public native static boolean isRecording();

    /**
     * 功能：错误码
     */
    public static native int getJNIErrorCode();

    /**
     * 功能：jni出错时回调，停止编码并通知监听者
     */
    private static void getJniErrorInt(int num) {
        // The encoder is stopped before the listener runs, so a listener sees an already stopped
        // encoder; with no listener stored only the stop happens.
        NativeUtil.stopEncoder();
        if (listener != null) {
            listener.onError(num);
        }
    }

    /**
     * 功能描述: 启动直播
     */
    @SuppressLint("NewApi")
    public static void startLive(Context context, String title, CaptureInfo info, String uid) {

        // When live is not enabled nothing is sized or sent; only an error is logged.
        if (RdAuth.enableLiveYun()) {
            JSONObject jsonObject = new JSONObject();
            try {
                // An empty or null title is replaced with a placeholder, so title and content are
                // never empty.
                String content = TextUtils.isEmpty(title) ? "未知" : title;
                WindowManager windowManager = (WindowManager) context
                        .getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getRealMetrics(dm);
                int w = dm.widthPixels;
                int h = dm.heightPixels;
                int density = dm.densityDpi;
                // Rotation 1 or 3 (90 or 270 degrees) counts as horizontal; the real metrics
                // follow the current orientation, so width and height are swapped to give setSize
                // the dimensions for rotation 0.
                boolean horizontal = DeviceUtil.getDisplayRotation(context) % 2 == 1;
                NativeUtil.setSize(info.getVdl(), horizontal ? h : w, horizontal ? w : h, 2);
                // The size chosen natively is read back and swapped the same way, so scale follows
                // the screen as currently shown. Example: a phone at rotation 1 with real metrics
                // 2340x1080 passes 1080x2340; if native then reports width 720 and height 1560,
                // scale becomes "1560/720".
                w = horizontal ? NativeUtil.getHeight() : NativeUtil.getWidth();
                h = horizontal ? NativeUtil.getWidth() : NativeUtil.getHeight();
                jsonObject.put("title", content);
                jsonObject.put("content", content);
                jsonObject.put("encode", "1");
                jsonObject.put("bitrate", NativeUtil.getRate());
                jsonObject.put("scale", w + "/" + h);
                jsonObject.put("uid", uid);
                jsonObject.put("os", "2");
                jsonObject.put("device", LiveUtils.getDeviceInfo());
            } catch (JSONException e) {
                // A failed put leaves the object partly filled, and it is still sent below.
                e.printStackTrace();
            }
            RdAuth.getUidRtmp(jsonObject.toString());
        } else {
            Logger.error("getRtmp--", "RdAuth.enableLiveYun():false");
        }
    }

    public static void loadLibraries() {
        // Libraries load in this order; the last name carries getDefaultSdkVersion, so SDK 22
        // loads SCNative21 and SDK 30 loads SCNative23.
        System.loadLibrary("RdBase");
        System.loadLibrary("RecorderKernel");
        System.loadLibrary("SCNative" + DeviceUtil.getDefaultSdkVersion());
    }
}
