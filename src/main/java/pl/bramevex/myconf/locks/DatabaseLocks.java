package pl.bramevex.myconf.locks;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One read-write lock per database name: readers share it, a sync's write waits for them.
 */
public class DatabaseLocks {

	private static final ConcurrentHashMap<String, ReentrantReadWriteLock> LOCKS =
			new ConcurrentHashMap<String, ReentrantReadWriteLock>();

	public static ReentrantReadWriteLock getLock(String databaseName) {
		ReentrantReadWriteLock lock = LOCKS.get(databaseName);
		if (lock == null) {
			LOCKS.putIfAbsent(databaseName, new ReentrantReadWriteLock());
			lock = LOCKS.get(databaseName);
		}
		return lock;
	}
}
