/*
 * Opens a stream by sending an ACTION_VIEW intent with its URI, so whichever installed app handles
 * that URI plays it. When no app does, a long toast is shown instead.
 */
package pl.bramevex.myconf.stream;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import pl.bramevex.dghd2020.R;

/**
 * Plays a stream by handing its URI to whichever app views it.
 */
public class StreamPlayer {

	private final Context context;
	private final String uri;

	public StreamPlayer(Context context, String uri) {
		this.context = context;
		this.uri = uri;
	}

	public void play() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Only this exception is caught, so a missing player shows the message and does not
			// crash.
			Toast.makeText(context, R.string.stream_no_player, Toast.LENGTH_LONG).show();
		}
	}
}
