package pl.bramevex.myconf.datasync.listeners;

import pl.bramevex.myconf.model.Congress;

/**
 * The outcome of a sync: 0 updated, -1 failed, -2 already up to date, -3 server not reachable.
 */
public interface UpdateListener {

	int UPDATED = 0;
	int FAILED = -1;
	int UP_TO_DATE = -2;
	int SERVER_NOT_REACHABLE = -3;

	void onUpdateResult(int updateResult, Congress updatedCongress);
}
