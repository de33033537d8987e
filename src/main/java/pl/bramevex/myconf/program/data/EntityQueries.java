package pl.bramevex.myconf.program.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Queries on the programme of a congress's database: sessions and presentations ("events") by id.
 * The caller opens the database and holds its read lock.
 */
public class EntityQueries {

	/** The session's id and title; the title is null when the session is gone. */
	public static SessionInfo getSession(Context context, int sessionId, SQLiteDatabase db) {
		return new SessionInfo(sessionId, title(db, "SELECT title FROM session WHERE id = ?", sessionId));
	}

	/** The presentation's id and title; the title is null when the presentation is gone. */
	public static EventInfo getEvent(Context context, int presentationId, SQLiteDatabase db) {
		return new EventInfo(presentationId, title(db, "SELECT title FROM presentation WHERE id = ?", presentationId));
	}

	private static String title(SQLiteDatabase db, String sql, int id) {
		Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(id)});
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
