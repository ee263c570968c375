/*
 * Thin wrapper over android.util.Log: debug output appears only while the level set by setLogLevel
 * is 2 or lower (default 1); errors always print.
 */
package com.rd.sc.base.utils;

import android.util.Log;

public class Logger {
	private static int level = 1;
	private static String tag = null;

	public static void setLogLevel(int level) {
		Logger.level = level;
	}

	public static void setTag(String tag) {
		Logger.tag = tag;
	}

	public static void debug(String tag, String content) {
		if (level <= 2)
			Log.d(tag, content);
	}

	public static void error(String tag, String content) {
		Log.e(tag, content);
	}

	public static void error(String content) {
		Log.e(tag, content);
	}
}
