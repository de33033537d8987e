package pl.bramevex.myconf.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.bramevex.myconf.congress.session.CongressRegistry;
import pl.bramevex.myconf.gson.model.push.DetailedPushMessage;
import pl.bramevex.myconf.push.storage.MessageDao;

/**
 * Receives the organiser's push messages (extras "title" and "message") and keeps each one, with
 * its arrival time, in the current user's inbox.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DetailedPushMessage message = new DetailedPushMessage(intent.getStringExtra("title"),
				intent.getStringExtra("message"), System.currentTimeMillis());
		MessageDao.addMessage(context, CongressRegistry.getUserId(context), message);
	}
}
