package pl.bramevex.myconf.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * A congress's own SQLite database, one shared helper per database name. Every open is paired
 * with a close(); the database is closed when the last user has closed it. The tables come from
 * assets/schema.sql.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	private static final HashMap<String, DatabaseHelper> INSTANCES = new HashMap<String, DatabaseHelper>();

	private final Context context;
	private int openCount;

	private DatabaseHelper(Context context, String databaseName) {
		super(context, databaseName, null, VERSION);
		this.context = context;
	}

	public static synchronized DatabaseHelper getInstance(Context context, String databaseName) {
		DatabaseHelper helper = INSTANCES.get(databaseName);
		if (helper == null || helper.context != context.getApplicationContext()) {
			helper = new DatabaseHelper(context.getApplicationContext(), databaseName);
			INSTANCES.put(databaseName, helper);
		}
		return helper;
	}

	/** Opens the database for this user; close() when done. */
	public synchronized SQLiteDatabase openDatabase() {
		return getWritableDatabase();
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase database = super.getWritableDatabase();
		openCount++;
		return database;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return getWritableDatabase();
	}

	@Override
	public synchronized void close() {
		if (openCount > 0 && --openCount == 0) {
			super.close();
		}
	}

	/** Closes the database and deletes its file, as when a congress is removed. */
	public static synchronized void delete(Context context, String databaseName) {
		DatabaseHelper helper = INSTANCES.remove(databaseName);
		if (helper != null) {
			helper.openCount = 0;
			helper.superClose();
		}
		context.getApplicationContext().deleteDatabase(databaseName);
	}

	private void superClose() {
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String statement : readSchema().split(";")) {
			if (statement.trim().length() > 0) {
				db.execSQL(statement);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private String readSchema() {
		try {
			InputStream in = context.getAssets().open("schema.sql");
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("assets/schema.sql cannot be read", e);
		}
	}
}
