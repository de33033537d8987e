package pl.bramevex.myconf.datasync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;

import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.network.ConnectionUtils;
import pl.bramevex.myconf.common.network.ServerClient;
import pl.bramevex.myconf.congress.events.AgendaEvent;
import pl.bramevex.myconf.congress.session.CongressRegistry;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.datasync.exceptions.OfflineException;
import pl.bramevex.myconf.datasync.exceptions.UpdateException;
import pl.bramevex.myconf.datasync.listeners.SyncListener;
import pl.bramevex.myconf.datasync.listeners.UpdateListener;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.model.Congress;

/**
 * Downloads and updates a congress's data from the server into the congress's database. The
 * server's tables replace the local rows in one transaction under the database's write lock; the
 * sessions, presentations and stands that disappeared are recorded in removed_item, and the local
 * tables are left alone.
 */
public class SyncManager {

	private static final String TAG = "SyncManager";
	/** Tables that only the device writes: a sync never touches them. */
	private static final List<String> LOCAL_TABLES = Arrays.asList("my_agenda", "planner_event", "b2match_meeting",
			"note", "tweet", "visited_stand", "removed_item");
	/** Tables whose disappeared ids go to removed_item, under their own name as the type. */
	private static final List<String> TRACKED_TABLES = Arrays.asList("session", "presentation", "stand");

	/** The databases whose data a sync is replacing now. */
	private static final Set<String> REPLACING = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** True while a sync replaces the data of that database. */
	public static boolean isReplacing(String databaseName) {
		return REPLACING.contains(databaseName);
	}

	/**
	 * Checks in the background whether the current congress's data has a newer version; the
	 * listener hears on the main thread. Throws when there is no current congress or the device
	 * is offline.
	 */
	public void checkUpdates(Context context, final UpdateChecker.AutoUpdateListener listener) throws UpdateException {
		if (!ConnectionUtils.isOnline(context)) {
			throw new UpdateException("offline");
		}
		final Context appContext = context.getApplicationContext();
		final Congress congress = getCurrentCongress(appContext);
		if (congress == null) {
			throw new UpdateException("no current congress");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final UpdateChecker.Result result = UpdateChecker.check(appContext, congress.getId());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onUpdateChecked(result);
					}
				});
			}
		}).start();
	}

	/**
	 * Syncs the congress's data in the background (congress null: the current one). Without
	 * force, a congress whose version equals the server's is not downloaded again (-2). The
	 * listeners hear on the main thread; either may be null. The sync succeeded when the data was
	 * updated (0) or already up to date (-2).
	 */
	public void syncData(Context context, final UpdateListener updateListener, final SyncListener syncListener,
			Congress congress, final boolean force) throws OfflineException {
		if (!ConnectionUtils.isOnline(context)) {
			throw new OfflineException("offline");
		}
		final Context appContext = context.getApplicationContext();
		final Congress congressToSync = congress != null ? congress : getCurrentCongress(appContext);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (syncListener != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							syncListener.onSyncStarted(congressToSync);
						}
					});
				}
				final int result = congressToSync == null ? UpdateListener.FAILED : sync(appContext, congressToSync, force);
				final Date syncDate = new Date();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (syncListener != null) {
							boolean success = result == UpdateListener.UPDATED || result == UpdateListener.UP_TO_DATE;
							syncListener.onSyncFinished(success, syncDate, congressToSync);
						}
						if (updateListener != null) {
							updateListener.onUpdateResult(result, congressToSync);
						}
					}
				});
			}
		}).start();
	}

	private static Congress getCurrentCongress(Context context) {
		return CongressRegistry.loadCongresses(context).get(CongressRegistry.getCurrentCongressId(context));
	}

	/** The sync itself, in the calling thread: an UpdateListener code. */
	private static int sync(Context context, Congress congress, boolean force) {
		JsonObject data;
		try {
			int localVersion = CongressRegistry.getVersion(context, congress.getId());
			if (!force && UpdateChecker.getServerVersion(context, congress.getId()) == localVersion) {
				CongressRegistry.setSynced(context, congress.getId(), localVersion, System.currentTimeMillis());
				return UpdateListener.UP_TO_DATE;
			}
			data = JsonParser.parseString(ServerClient.get(context, "/congresses/" + congress.getId() + "/data"))
					.getAsJsonObject();
		} catch (IOException e) {
			AppLog.error(TAG, "server not reachable: " + e.getMessage());
			return UpdateListener.SERVER_NOT_REACHABLE;
		} catch (RuntimeException e) {
			AppLog.error(TAG, "bad answer: " + e);
			return UpdateListener.FAILED;
		}
		try {
			int version = data.get("version").getAsInt();
			ArrayList<AgendaEvent> events = store(context, congress, data.getAsJsonObject("tables"));
			if (!CongressRegistry.loadCongresses(context).containsKey(congress.getId())) {
				CongressRegistry.saveCongress(context, congress);
			}
			CongressRegistry.setSynced(context, congress.getId(), version, System.currentTimeMillis());
			CongressRegistry.saveEvents(context, CongressRegistry.getEventsKey(congress.getId()), events);
			return UpdateListener.UPDATED;
		} catch (RuntimeException e) {
			AppLog.error(TAG, "sync failed: " + e);
			return UpdateListener.FAILED;
		}
	}

	/** Replaces the rows of the server's tables in one transaction; returns the events. */
	private static ArrayList<AgendaEvent> store(Context context, Congress congress, JsonObject tables) {
		Lock lock = DatabaseLocks.getLock(congress.getDatabaseName()).writeLock();
		lock.lock();
		REPLACING.add(congress.getDatabaseName());
		DatabaseHelper helper = DatabaseHelper.getInstance(context, congress.getDatabaseName());
		try {
			SQLiteDatabase database = helper.openDatabase();
			database.beginTransaction();
			try {
				for (Map.Entry<String, JsonElement> table : tables.entrySet()) {
					Set<String> columns = getColumns(database, table.getKey());
					if (!columns.isEmpty() && !LOCAL_TABLES.contains(table.getKey())) {
						replaceRows(database, table.getKey(), columns, table.getValue());
					}
				}
				ArrayList<AgendaEvent> events = new ArrayList<AgendaEvent>();
				Cursor cursor = database.rawQuery("SELECT id, name FROM event ORDER BY id", null);
				while (cursor.moveToNext()) {
					events.add(new AgendaEvent(cursor.getInt(0), cursor.getString(1)));
				}
				cursor.close();
				database.setTransactionSuccessful();
				return events;
			} finally {
				database.endTransaction();
			}
		} finally {
			helper.close();
			REPLACING.remove(congress.getDatabaseName());
			lock.unlock();
		}
	}

	/** The columns of a table of the schema; none when there is no such table. */
	private static Set<String> getColumns(SQLiteDatabase database, String table) {
		Set<String> columns = new HashSet<String>();
		Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] {table});
		boolean exists = cursor.moveToFirst();
		cursor.close();
		if (exists) {
			cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
			while (cursor.moveToNext()) {
				columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
			}
			cursor.close();
		}
		return columns;
	}

	private static void replaceRows(SQLiteDatabase database, String table, Set<String> columns, JsonElement rows) {
		Set<Long> removedIds = new HashSet<Long>();
		if (TRACKED_TABLES.contains(table)) {
			Cursor cursor = database.rawQuery("SELECT id FROM " + table, null);
			while (cursor.moveToNext()) {
				removedIds.add(cursor.getLong(0));
			}
			cursor.close();
		}
		database.delete(table, null, null);
		for (JsonElement row : rows.getAsJsonArray()) {
			ContentValues values = new ContentValues();
			for (Map.Entry<String, JsonElement> field : row.getAsJsonObject().entrySet()) {
				if (columns.contains(field.getKey())) {
					putValue(values, field.getKey(), field.getValue());
				}
			}
			if (values.containsKey("id")) {
				removedIds.remove(values.getAsLong("id"));
			}
			database.insertOrThrow(table, null, values);
		}
		for (Long id : removedIds) {
			ContentValues removed = new ContentValues();
			removed.put("type", table);
			removed.put("item_id", id);
			database.insertOrThrow("removed_item", null, removed);
		}
	}

	private static void putValue(ContentValues values, String column, JsonElement value) {
		if (value.isJsonNull()) {
			values.putNull(column);
		} else if (!value.isJsonPrimitive()) {
			values.put(column, value.toString());
		} else {
			JsonPrimitive primitive = value.getAsJsonPrimitive();
			if (primitive.isBoolean()) {
				values.put(column, primitive.getAsBoolean());
			} else if (primitive.isNumber() && primitive.getAsString().matches("-?\\d+")) {
				values.put(column, primitive.getAsLong());
			} else if (primitive.isNumber()) {
				values.put(column, primitive.getAsDouble());
			} else {
				values.put(column, primitive.getAsString());
			}
		}
	}
}
