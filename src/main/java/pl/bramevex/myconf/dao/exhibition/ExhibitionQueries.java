package pl.bramevex.myconf.dao.exhibition;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Queries on the exhibition tables: the exhibition itself and the stand search's suggestions.
 * Callers hold the database's read lock.
 */
public class ExhibitionQueries {

	/** Title and description of the congress's (first) exhibition, or null when it has none. */
	public static String[] getExhibition(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT title, description FROM exhibition ORDER BY id LIMIT 1", null);
		String[] exhibition = cursor.moveToFirst() ? new String[] {cursor.getString(0), cursor.getString(1)} : null;
		cursor.close();
		return exhibition;
	}

	public static ArrayList<String> getStandNames(Context context, SQLiteDatabase db) {
		return getValues(db, "name");
	}

	public static ArrayList<String> getStandNumbers(Context context, SQLiteDatabase db) {
		return getValues(db, "number");
	}

	public static ArrayList<String> getStandCategories(Context context, SQLiteDatabase db) {
		return getValues(db, "category");
	}

	/** The distinct non-empty values of one stand column, sorted. */
	private static ArrayList<String> getValues(SQLiteDatabase db, String column) {
		ArrayList<String> values = new ArrayList<String>();
		Cursor cursor = db.rawQuery("SELECT DISTINCT " + column + " FROM stand WHERE " + column + " <> '' ORDER BY " + column, null);
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		cursor.close();
		return values;
	}
}
