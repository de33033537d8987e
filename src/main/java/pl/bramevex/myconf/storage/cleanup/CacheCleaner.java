/*
 * Deletes the cached folders of removed items and then the removed_item rows that listed them. The
 * order matters: the get…IdsToRemove lists must be read before clean… runs, because clean… deletes
 * the rows those ids come from.
 */
package pl.bramevex.myconf.storage.cleanup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.bramevex.myconf.cache.CacheHelper;

/**
 * Removes the cached files of the sessions, presentations and stands that a sync recorded in
 * removed_item: get…IdsToRemove reads removed_item, remove… deletes an item's folder
 * files/cache/<congressId>/<type>/<id>/, clean… deletes the removed_item rows and get…Ids lists
 * the folders.
 */
public class CacheCleaner {

	/**
	 * Each constant is both the removed_item.type value and the folder segment passed to
	 * CacheHelper, so one string ties the database rows to the files.
	 */
	private static final String SESSION = "session";
	private static final String PRESENTATION = "presentation";
	private static final String STAND = "stand";

	public static List<Integer> getSessionIdsToRemove(Context context, SQLiteDatabase database) {
		return getIdsToRemove(database, SESSION);
	}

	public static List<Integer> getPresentationIdsToRemove(Context context, SQLiteDatabase database) {
		return getIdsToRemove(database, PRESENTATION);
	}

	public static List<Integer> getStandIdsToRemove(Context context, SQLiteDatabase database) {
		return getIdsToRemove(database, STAND);
	}

	public static void removeSession(int congressId, int sessionId, Context context) {
		delete(CacheHelper.getItemFolder(context, congressId, SESSION, sessionId));
	}

	public static void removePresentation(int congressId, int presentationId, Context context) {
		delete(CacheHelper.getItemFolder(context, congressId, PRESENTATION, presentationId));
	}

	public static void removeStand(int congressId, int standId, Context context) {
		delete(CacheHelper.getItemFolder(context, congressId, STAND, standId));
	}

	/**
	 * Deletes every removed_item row of the type, whether or not its folder was removed, so call
	 * it only after the remove… calls for the ids already read.
	 */
	public static void cleanSessions(Context context, SQLiteDatabase database) {
		database.delete("removed_item", "type = ?", new String[] {SESSION});
	}

	public static void cleanPresentations(Context context, SQLiteDatabase database) {
		database.delete("removed_item", "type = ?", new String[] {PRESENTATION});
	}

	public static void cleanStands(Context context, SQLiteDatabase database) {
		database.delete("removed_item", "type = ?", new String[] {STAND});
	}

	public static Integer[] getSessionIds(int congressId, Context context) {
		return getFolderIds(CacheHelper.getTypeFolder(context, congressId, SESSION));
	}

	public static Integer[] getPresentationIds(int congressId, Context context) {
		return getFolderIds(CacheHelper.getTypeFolder(context, congressId, PRESENTATION));
	}

	public static Integer[] getStandIds(int congressId, Context context) {
		return getFolderIds(CacheHelper.getTypeFolder(context, congressId, STAND));
	}

	/**
	 * Ids come back in query order. An item recorded twice appears twice, and the second delete of
	 * the same folder finds nothing to list.
	 */
	private static List<Integer> getIdsToRemove(SQLiteDatabase database, String type) {
		List<Integer> ids = new ArrayList<Integer>();
		Cursor cursor = database.rawQuery("SELECT item_id FROM removed_item WHERE type = ?", new String[] {type});
		while (cursor.moveToNext()) {
			ids.add(cursor.getInt(0));
		}
		cursor.close();
		return ids;
	}

	/**
	 * Deletes depth first, because File.delete removes only empty directories. listFiles returns
	 * null for a plain file or a missing path, so both reach the last delete call directly, and
	 * its result is ignored.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Keeps only names made entirely of digits: "42" gives 42, while "42.tmp" or "tmp" is skipped.
	 * A missing folder lists as null and gives an empty array.
	 */
	private static Integer[] getFolderIds(File folder) {
		List<Integer> ids = new ArrayList<Integer>();
		String[] names = folder.list();
		for (String name : names == null ? new String[0] : names) {
			if (name.matches("\\d+")) {
				ids.add(Integer.valueOf(name));
			}
		}
		return ids.toArray(new Integer[ids.size()]);
	}
}
