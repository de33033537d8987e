package pl.bramevex.myconf.datasync.listeners;

import java.util.Date;

import pl.bramevex.myconf.model.Congress;

/**
 * Told when a sync of a congress's data starts and when it ends.
 */
public interface SyncListener {

	void onSyncStarted(Congress congressToSync);

	void onSyncFinished(boolean success, Date syncDate, Congress congress);
}
