package pl.bramevex.myconf.datasync;

import android.content.Context;

import pl.bramevex.myconf.datasync.exceptions.OfflineException;
import pl.bramevex.myconf.datasync.exceptions.UpdateException;
import pl.bramevex.myconf.datasync.listeners.SyncListener;
import pl.bramevex.myconf.datasync.listeners.UpdateListener;
import pl.bramevex.myconf.model.Congress;

/**
 * Downloads and updates a congress's data from the server into the congress's database.
 * TODO(issue 3): the sync itself.
 */
public class SyncManager {

	/**
	 * Checks in the background whether the current congress's data has a newer version; the
	 * listener hears on the main thread. Throws when there is no current congress or the device
	 * is offline.
	 */
	public void checkUpdates(Context context, UpdateChecker.AutoUpdateListener listener) throws UpdateException {
		throw new UpdateException("not written yet");
	}

	/**
	 * Syncs the congress's data in the background (congress null: the current one). Without
	 * force, a congress whose version equals the server's is not downloaded again (-2). The
	 * listeners hear on the main thread; either may be null.
	 */
	public void syncData(Context context, UpdateListener updateListener, SyncListener syncListener,
			Congress congress, boolean force) throws OfflineException {
		throw new OfflineException("not written yet");
	}
}
