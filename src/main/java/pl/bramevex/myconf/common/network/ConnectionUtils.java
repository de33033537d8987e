/*
 * Two network helpers: isOnline reports whether an active network is connected, and openUrl hands
 * a link to whatever app views it.
 */
package pl.bramevex.myconf.common.network;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * Whether the device is online, and opening a link in whichever app views it.
 */
public class ConnectionUtils {

	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void openUrl(Context context, String url) {
		if (url == null || url.trim().length() == 0) {
			return;
		}
		String address = url.trim();
		if (!address.contains("://")) {
			address = "http://" + address;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
		// startActivity throws.
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// nothing on the device opens links
		}
	}
}
