/*
 * Runs on the AsyncTask's background thread: execute must be given the congress name as its first
 * argument. A JSON object holding that name and CongressRegistry's user id is posted, and a failed
 * post is only logged.
 */
package pl.bramevex.myconf.stats;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;

import java.io.IOException;

import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.network.ServerClient;
import pl.bramevex.myconf.congress.session.CongressRegistry;

/**
 * Posts the usage statistics of a congress (its name and the user id) to the server's /stats.
 */
public class StatsTask extends AsyncTask<String, Void, Void> {

	private final Context context;

	public StatsTask(Context context) {
		// Only the application context is kept, so the running task holds no activity.
		this.context = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(String... congressNames) {
		JsonObject stats = new JsonObject();
		stats.addProperty("congress", congressNames[0]);
		stats.addProperty("user_id", CongressRegistry.getUserId(context));
		try {
			ServerClient.post(context, "/stats", stats.toString());
		} catch (IOException e) {
			AppLog.error("StatsTask", "stats not sent: " + e.getMessage());
		}
		return null;
	}
}
