/*
 * Loads, off the main thread, whether the congress's database has any hotel rows, counting the
 * hotel table under that database's read lock.
 */
package pl.bramevex.myconf.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.DatabaseUtils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.model.Congress;

/**
 * Answers whether the congress has hotels (the venue screen's Hotels tab).
 */
public class ConfigLoader extends AsyncTaskLoader<Boolean> {

	private final Congress congress;

	public ConfigLoader(Context context, Congress congress) {
		super(context);
		this.congress = congress;
	}

	@Override
	protected void onStartLoading() {
		// Nothing is cached, so every start runs the count again.
		forceLoad();
	}

	@Override
	public Boolean loadInBackground() {
		ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(congress.getDatabaseName()).readLock();
		readLock.lock();
		DatabaseHelper helper = DatabaseHelper.getInstance(getContext(), congress.getDatabaseName());
		try {
			// Any count above zero means yes. The lock is released even when the query throws.
			return DatabaseUtils.queryNumEntries(helper.openDatabase(), "hotel") > 0;
		} finally {
			helper.close();
			readLock.unlock();
		}
	}
}
