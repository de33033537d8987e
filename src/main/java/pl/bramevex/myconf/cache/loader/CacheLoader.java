/*
 * Runs in the background over the three image kinds in turn. For each kind it reads the table's
 * image URLs under the read lock, downloads the missing images with no lock held, then writes the
 * files' paths back under the write lock. Only when no download failed does it record the
 * congress's data version as loaded, so CacheHelper.needsRefresh reports no refresh while that
 * version stays current.
 */
package pl.bramevex.myconf.cache.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.cache.CacheHelper;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.ImageHelper;
import pl.bramevex.myconf.common.network.ServerClient;
import pl.bramevex.myconf.congress.session.CongressRegistry;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.model.Congress;

/**
 * Downloads a congress's images (stand logos, venue maps, person photos) into
 * files/cache/<congressId>/<stand|map|person>/<id>/ and stores each file's path in its row. When
 * every image was loaded, the data version is recorded as loaded (CacheHelper).
 */
public class CacheLoader extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "CacheLoader";
	/** Per image: table, column with the image's URL, column that gets the file's path, cache type. */
	private static final String[][] IMAGES = {
			{"stand", "logo", "logo", "stand"},
			{"venue_map", "image", "image", "map"},
			{"person", "photo_url", "photo", "person"}};

	private final int congressId;
	private final Context context;

	private CacheLoader(int congressId, Context context) {
		this.congressId = congressId;
		this.context = context;
	}

	/**
	 * The application context is stored, so the task keeps no screen alive.
	 */
	public static CacheLoader create(int congressId, Context context) {
		return new CacheLoader(congressId, context.getApplicationContext());
	}

	@Override
	protected Void doInBackground(Void... params) {
		// A congress unknown to the registry ends the task with nothing loaded and no version
		// recorded.
		Congress congress = CongressRegistry.loadCongresses(context).get(congressId);
		if (congress == null) {
			return null;
		}
		// Read before any download, so the version recorded is the one the images were fetched
		// for.
		int version = CongressRegistry.getVersion(context, congressId);
		ReentrantReadWriteLock lock = DatabaseLocks.getLock(congress.getDatabaseName());
		DatabaseHelper helper = DatabaseHelper.getInstance(context, congress.getDatabaseName());
		boolean complete = true;
		for (String[] image : IMAGES) {
			Map<String, String> urls = new LinkedHashMap<String, String>();
			lock.readLock().lock();
			try {
				Cursor cursor = helper.openDatabase().rawQuery(
						"SELECT id, " + image[1] + " FROM " + image[0] + " WHERE " + image[1] + " <> ''", null);
				while (cursor.moveToNext()) {
					urls.put(cursor.getString(0), cursor.getString(1));
				}
				cursor.close();
			} finally {
				helper.close();
				lock.readLock().unlock();
			}
			Map<String, String> paths = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> entry : urls.entrySet()) {
				// An image for which ImageHelper.getImagePath already returns a path is neither
				// downloaded nor counted as a failure.
				if (ImageHelper.getImagePath(entry.getValue(), context) != null) {
					continue;
				}
				// The file keeps the URL's last path segment, so ".../img/logo.png" for stand 12
				// goes to files/cache/<congressId>/stand/12/logo.png. A URL with no path segments
				// falls back to the name "image". The id is read as text and must parse as an int.
				String name = Uri.parse(entry.getValue()).getLastPathSegment();
				File file = new File(CacheHelper.getItemFolder(context, congressId, image[3], Integer.parseInt(entry.getKey())),
						name == null ? "image" : name);
				try {
					ServerClient.download(context, entry.getValue(), file);
					paths.put(entry.getKey(), file.getPath());
				} catch (IOException e) {
					AppLog.error(TAG, "not loaded: " + entry.getValue() + ": " + e.getMessage());
					// A single failure keeps the version from being recorded; the other images of
					// this kind that did download still get their paths saved.
					complete = false;
				}
			}
			lock.writeLock().lock();
			try {
				SQLiteDatabase database = helper.openDatabase();
				for (Map.Entry<String, String> entry : paths.entrySet()) {
					ContentValues values = new ContentValues();
					values.put(image[2], entry.getValue());
					database.update(image[0], values, "id = ?", new String[] {entry.getKey()});
				}
			} finally {
				helper.close();
				lock.writeLock().unlock();
			}
		}
		try {
			if (complete) {
				CacheHelper.setLoaded(context, congressId, version);
			}
		} catch (IOException e) {
			AppLog.error(TAG, e.getMessage());
		}
		return null;
	}
}
