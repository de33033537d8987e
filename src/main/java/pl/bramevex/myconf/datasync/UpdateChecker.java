package pl.bramevex.myconf.datasync;

import android.content.Context;

import com.google.gson.JsonParser;

import java.io.IOException;

import pl.bramevex.myconf.common.network.ServerClient;
import pl.bramevex.myconf.congress.session.CongressRegistry;

/**
 * Asks the server for the data version of a congress.
 */
public class UpdateChecker {

	/**
	 * Asks the server, in the calling thread, for the congress's data version. The result is not
	 * successful when the server did not answer with a version.
	 */
	public static Result check(Context context, int congressId) {
		int localVersion = CongressRegistry.getVersion(context, congressId);
		try {
			return new Result(true, localVersion, getServerVersion(context, congressId));
		} catch (IOException | RuntimeException e) {
			return new Result(false, localVersion, -1);
		}
	}

	/** GET /congresses/<id>/version: {"version": n}. */
	static int getServerVersion(Context context, int congressId) throws IOException {
		String body = ServerClient.get(context, "/congresses/" + congressId + "/version");
		return JsonParser.parseString(body).getAsJsonObject().get("version").getAsInt();
	}

	/** Told on the main thread when a check has ended. */
	public interface AutoUpdateListener {
		void onUpdateChecked(Result result);
	}

	/** A check's result: whether the server answered, and the versions. */
	public static class Result {
		private final boolean successful;
		private final int localVersion;
		private final int serverVersion;

		public Result(boolean successful, int localVersion, int serverVersion) {
			this.successful = successful;
			this.localVersion = localVersion;
			this.serverVersion = serverVersion;
		}

		/** True when the server answered. */
		public boolean isSuccessful() {
			return successful;
		}

		public boolean isUpdateAvailable() {
			return successful && serverVersion != localVersion;
		}

		public int getLocalVersion() {
			return localVersion;
		}

		public int getServerVersion() {
			return serverVersion;
		}
	}
}
