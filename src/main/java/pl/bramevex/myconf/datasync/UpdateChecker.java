package pl.bramevex.myconf.datasync;

/**
 * Asks the server for the data version of a congress.
 * TODO(issue 3): the check itself.
 */
public class UpdateChecker {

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
