package pl.bramevex.myconf.common;

import android.util.Log;

/**
 * The app's log: each call goes to android.util.Log under the given tag.
 */
public class AppLog {

	public static void log(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void debug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}
