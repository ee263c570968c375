/*
 * Device queries and root-shell helpers for the VideoCap binary kept in the app's files directory.
 * SDK numbers are clamped and remapped so that asset and library names resolve to a small set of
 * builds. The binary is started and killed through "su" shells, with the native process lookup in
 * NativeUtil supplying the pid. startVideoCapProcess goes through runVideoCap, which runs the root
 * check in isRooted before opening the shell that launches the binary.
 */
package com.rd.sc.base.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceUtil {

    /**
     * Returns the default display's rotation constant (0 to 3); NativeUtil treats odd values, the
     * 90 and 270 degree cases, as landscape.
     */
    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    public static int getSdkInt() {
        int sdk = 0;
        try {
            sdk = Build.VERSION.SDK_INT;
        } catch (NumberFormatException e) {
            Logger.debug("sys_util", e.getMessage());
        }
        // Values below 16 are raised to 16, so an SDK 14 device reports 16 and later lookups never
        // ask for an older build.
        return sdk < 16 ? 16 : sdk;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static int getDefaultSdkVersion() {
        return getSdkVersion(false);
    }

    /**
     * Maps the SDK to a build number: 22 becomes 21, 20 becomes 19, then the result is capped at
     * 21 when needLunPro is true or 23 otherwise. Example: SDK 28 gives 21 with true and 23 with
     * false; SDK 22 gives 21 either way. Results are thus 16 to 19, 21 or 23.
     */
    public static int getSdkVersion(boolean needLunPro) {
        int sdk = getSdkInt();
        int defaultVersion = needLunPro ? 21 : 23;
        if (sdk == 22) {// 适配5.1的VideoCap到21即可
            sdk = 21;
        }
        if (sdk == 20) {// 适配4.4W的videoCap文件到4.4.2即可
            sdk = 19;
        }
        return sdk > defaultVersion ? defaultVersion : sdk;
    }

    /**
     * Succeeds only if an "su" shell can be started, takes the echo and exit commands and exits
     * with status 0; any exception, including a missing su binary, yields false. The finally block
     * destroys the shell in every case.
     */
    public static boolean isRooted() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("echo hello\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
            if (process.exitValue() != 0)
                return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return true;
    }

    public static Process startVideoCapProcess(Context context) throws IOException {
        // argv holds just the binary's path, so it is launched with no arguments.
        String file = context.getFilesDir().getAbsolutePath() + File.separator + "VideoCap";
        List<String> asList = new ArrayList<String>(Arrays.asList(file));
        return DeviceUtil.runVideoCap(asList);
    }

    /**
     * 功能描述:判断VideoCap是否在运行中<br>
     */
    public static boolean isVideoCapRunning(Context context) {
        // isProcessExisting returns 0 when no process with this path is found; killVideoCap uses
        // any other value as the pid.
        String path = context.getFilesDir().getAbsolutePath() + File.separator + "VideoCap";
        return NativeUtil.isProcessExisting(path) != 0;
    }

    /**
     * 功能描述: 若VideoCap在运行，杀死它<br>
     */
    public static void killVideoCap(Context context) {
        String path = context.getFilesDir().getAbsolutePath() + File.separator + "VideoCap";
        int pid = NativeUtil.isProcessExisting(path);
        // Nothing happens when no process is found; otherwise the pid is killed from a root shell,
        // and any failure ends the method silently.
        if (pid != 0) {
            Process process = null;
            try {
                process = Runtime.getRuntime().exec("su");
                PrintStream shellInStream = new PrintStream(new BufferedOutputStream(
                        process.getOutputStream(), 8192));
                shellInStream.println("kill " + pid);
                shellInStream.println("exit");
                shellInStream.flush();
                process.waitFor();
            } catch (Exception e) {
                return;
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        }
    }

    /**
     * Registers a receiver for this app's own broadcasts: from API 33 it is not exported, so other
     * apps' broadcasts do not reach it.
     */
    public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * 功能描述: 开启VideoCap<br>
     */
    public static Process runVideoCap(List<String> argv) throws IOException {
        // Root is probed first with a separate short-lived shell; only then is a second shell
        // opened, which marks argv[0] executable (mode 755) and runs the space-joined argv. No
        // exit is written, so the returned shell stays open with the binary and the caller owns
        // it; null comes back when the root check fails or an exception occurs, such as an empty
        // argv.
        if (isRooted()) {
            Process process = Runtime.getRuntime().exec("su");
            try {
                PrintStream shellInStream = new PrintStream(new BufferedOutputStream(
                        process.getOutputStream(), 8192));
                shellInStream.println("chmod 755 " + argv.get(0));
                shellInStream.println(TextUtils.join(" ", argv));
                shellInStream.flush();
                return process;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
