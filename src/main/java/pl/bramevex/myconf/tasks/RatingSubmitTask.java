package pl.bramevex.myconf.tasks;

import android.content.Context;
import android.os.Handler;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.HttpURLConnection;

import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.network.ServerClient;
import pl.bramevex.myconf.congress.session.CongressRegistry;

/**
 * Posts a rating (stars and comment of a session or presentation) to the server's /ratings on its
 * own thread, and sends RATING_SENT (1111) to the handler when the server took it.
 */
public class RatingSubmitTask extends Thread {

	public static final int RATING_SENT = 1111;

	private final Context context;
	private final JsonObject rating = new JsonObject();
	private final Handler handler;

	/** userId: who rates; null for this installation's user. */
	public RatingSubmitTask(Context context, int id, int congressId, String comment, String type, int rate, Integer userId,
			Handler handler) {
		this.context = context.getApplicationContext();
		this.handler = handler;
		rating.addProperty("congress_id", congressId);
		rating.addProperty("type", type);
		rating.addProperty("id", id);
		rating.addProperty("rate", rate);
		rating.addProperty("comment", comment);
		rating.addProperty("user_id", userId != null ? userId : CongressRegistry.getUserId(this.context));
	}

	@Override
	public void run() {
		try {
			if (ServerClient.post(context, "/ratings", rating.toString()) == HttpURLConnection.HTTP_OK) {
				handler.sendEmptyMessage(RATING_SENT);
			}
		} catch (IOException e) {
			AppLog.error("RatingSubmitTask", "rating not sent: " + e.getMessage());
		}
	}
}
