/*
 * Stand-in for the FFmpeg-based player's debug log, which no registry here serves: it writes to
 * android.util.Log.
 */
package tv.danmaku.ijk.media.player.pragma;

import android.util.Log;

public class DebugLog {

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
