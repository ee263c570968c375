/*
 * Holds recording settings and stores them in the "capture_info" SharedPreferences file, opened
 * with MODE_MULTI_PROCESS. Fields start at defaults: level 1, 30 fps, encoder mode 1, capture mode
 * chosen by SDK level, and audio on. loadPrefs overwrites each field from its stored key and uses
 * the current value when the key is missing. savePrefs writes the fields back, and resetDefaults
 * restores the defaults and then saves. pushUrl and savePath are not among the stored keys.
 */
package com.rd.sc.base.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.rd.sc.base.utils.DeviceUtil;

import java.io.Serializable;

public class CaptureInfo implements Serializable {

    // Projection mode (2) above API 20, shared buffer mode (0) otherwise
    public static final int DEFAULT_CAP_MODE = DeviceUtil.getSdkInt() > 20? 2 : 0;
    // 内置视频捕捉要用色彩互换的特殊设备
    public static final String[] excludedDevices = {
    };

    /**
     * Passed as the first argument to NativeUtil.setDefaultSize and NativeUtil.setSize by the
     * recorders.
     */
    private int vdl = 1;
    private int fps = 30;
    /**
     * Mode 1 means hardware encoding, as isHwEncode shows. The device-list check for swapColor
     * runs only in this mode.
     */
    private int encMode = 1;
    /**
     * RecordManager reads 0 as shared buffer, 1 as texture and 2 as projection. Any other value
     * makes it report onFailed.
     */
    private int capMode = CaptureInfo.DEFAULT_CAP_MODE;
    private boolean recAudio = true;
    private boolean swapColor = false;
    private boolean autoEditor;
    private boolean useUrl;
    private String pushUrl;

    /**
     * Not stored in preferences, so it lasts only as long as this object or its serialized form.
     */
    private String savePath;

    /**
     * Applies the same device check as resetDefaults but touches no preferences. Call loadPrefs to
     * pick up saved values.
     */
    public CaptureInfo() {
        // Swap Color explicitly for special devices
        if (this.encMode == 1) {
            for (String cd : excludedDevices) {
                if (DeviceUtil.getDeviceModel().equals(cd))
                    this.swapColor = true;
            }
        }
        autoEditor = true;// 录制后是否进行编辑操作
        useUrl = false;// 是否使用url进行推流
    }

    public int getVdl() {
        return vdl;
    }

    public void setVdl(int vdl) {
        this.vdl = vdl;
    }

    public int getFps() {
        return fps;
    }

    public int getEncMode() {
        return encMode;
    }

    public void setEncMode(int encMode) {
        this.encMode = encMode;
    }

    public int getCapMode() {
        return capMode;
    }

    public void setCapMode(int capMode) {
        this.capMode = capMode;
    }

    public boolean getRecAudio() { return recAudio; }

    public void setRecAudio(boolean recAudio) { this.recAudio = recAudio; }

    public boolean isSwapColor() {
        return swapColor;
    }

    public void setSwapColor(boolean swapColor) {
        this.swapColor = swapColor;
    }

    public boolean isUseUrl() {
        return useUrl;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    /**
     * Hardware encoding is encoder mode 1 (RecSdkConfig.ENCODER_HARD).
     */
    public boolean isHwEncode() {
        return encMode == 1;
    }

    /**
     * Frames read from a GL texture (texture 1 and projection 2 capture) arrive upside down; shared
     * buffer frames (0) do not.
     */
    public int getVflip() {
        // For example, capMode 2 gives 1 and capMode 0 gives 0. Any value other than 0 also gives
        // 1.
        return capMode == 0 ? 0 : 1;
    }


    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CaptureInfo{");
        sb.append("vdl=").append(vdl);
        sb.append(", fps=").append(fps);
        sb.append(", encMode=").append(encMode);
        sb.append(", capMode=").append(capMode);
        sb.append(", recAudio=").append(recAudio);
        sb.append(", swapColor=").append(swapColor);
        sb.append(", autoEditor=").append(autoEditor);
        sb.append(", useURL=").append(useUrl);
        sb.append(", pushURL='").append(pushUrl).append('\'');
        sb.append(", savePath='").append(savePath).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public void loadPrefs(Context context) {
        // A missing key leaves its field unchanged: with no "fps" stored, a new object keeps 30.
        SharedPreferences sharedPreferences = context.getSharedPreferences("capture_info", Context.MODE_MULTI_PROCESS);
        vdl = sharedPreferences.getInt("vdl", vdl);
        fps = sharedPreferences.getInt("fps", fps);
        encMode = sharedPreferences.getInt("enc_mode", encMode);
        capMode = sharedPreferences.getInt("cap_mode", capMode);
        recAudio = sharedPreferences.getBoolean("rec_audio", recAudio);
        swapColor = sharedPreferences.getBoolean("swap_color", swapColor);
        autoEditor = sharedPreferences.getBoolean("auto_editor", autoEditor);
        useUrl = sharedPreferences.getBoolean("use_url", useUrl);
    }

    /**
     * savePath and pushUrl are left as they are, since the reset covers only the stored settings.
     */
    public void resetDefaults(Context context) {
        vdl = 1;
        fps = 30;
        encMode = 1;
        capMode = CaptureInfo.DEFAULT_CAP_MODE;
        recAudio = true;
        swapColor = false;

        // Swap Color explicitly for special devices
        if (encMode == 1)
            for (String cd: excludedDevices)
                if (DeviceUtil.getDeviceModel().equals(cd))
                    this.swapColor = true;
        autoEditor = true;
        useUrl = false;

        // save to pref
        savePrefs(context);
    }

    public void savePrefs(Context context) {
        // With a null context nothing is written, so resetDefaults(null) still resets the fields
        // in memory.
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("capture_info", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor e = sp.edit();
        e.putInt("vdl", vdl);
        e.putInt("fps", fps);
        e.putInt("enc_mode", encMode);
        e.putInt("cap_mode", capMode);
        e.putBoolean("rec_audio", recAudio);
        e.putBoolean("swap_color", swapColor);
        e.putBoolean("auto_editor", autoEditor);
        e.putBoolean("use_url", useUrl);
        // apply writes to disk in the background and reports no failure.
        e.apply();
    }
}
