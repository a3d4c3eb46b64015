/*
 * Sends messages to logcat under one tag only after setDebug(true); the flag is static, so one
 * call switches logging on or off for every caller in the process.
 */
package unnamed;

import android.util.Log;

public final class AdsLog {

	private static String LOG_NAME = "AdsLog";
	private static boolean debugEnabled = false;

	public static void setDebug(boolean debug) {
		debugEnabled = debug;
	}

	/**
	 * Writes only when debugEnabled is true.
	 */
	public static void debug(String msg) {
		if (debugEnabled) {
			Log.d(LOG_NAME, msg);
		}
	}

	/**
	 * Writes only when debugEnabled is true; otherwise errors are dropped.
	 */
	public static void error(Throwable e) {
		if (debugEnabled) {
			Log.e(LOG_NAME, "!!!error!!!", e);
		}
	}

}
