/*
 * Logs errors to the StoreLog tag only while debugEnabled is true; it starts false and nothing in
 * this class sets it.
 */
package unnamed;

import android.util.Log;

public final class DebugLog {

	private static String LOG_NAME = "StoreLog";
	private static boolean debugEnabled = false;
	private static long startTimestamp = 0;

	private static Object lockStatic = new Object();

	public static void logError(Throwable e) {
		if (debugEnabled) {
			Log.e(LOG_NAME, "!!!error!!!", e);
		}
	}

}
