/*
 * Stand-in for the Crashlytics crash reporting service (not available here): it only logs the
 * reported exception, so that the app's calls run.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

	public static void logException(Throwable throwable) {
		Log.e("Crashlytics", "logged exception", throwable);
	}
}
