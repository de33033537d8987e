package pl.bramevex.myconf.sync;

import android.content.Context;

import pl.bramevex.myconf.congress.session.CongressRegistry;

/**
 * When a congress's data is due for a sync.
 */
public class SyncHelper {

	private static final long DAY_MS = 24 * 60 * 60 * 1000L;

	/** True when the congress was last synced more than a day ago (or never). */
	public static boolean needsSync(Context context, int congressId) {
		return System.currentTimeMillis() - CongressRegistry.getLastSync(context, congressId) > DAY_MS;
	}
}
