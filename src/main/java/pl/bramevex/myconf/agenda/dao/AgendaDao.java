package pl.bramevex.myconf.agenda.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pl.bramevex.myconf.congress.session.CongressSession;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.gson.model.b2match.Meeting;
import pl.bramevex.myconf.myagenda.model.B2MatchEntry;
import pl.bramevex.myconf.myagenda.model.Session;
import pl.bramevex.myconf.program.data.EntityQueries;

/**
 * The user's own agenda in a congress's database: the sessions of my_agenda, the presentations of
 * planner_event and the B2Match meetings, by date. The caller opens the database and holds its read
 * lock. Dates are "yyyy-MM-dd"; a list of dates is null when there are none.
 */
public class AgendaDao {

	/** Deletes the my_agenda rows whose session is gone and returns how many there were. */
	public static int removeOutdatedSessions(Context context, SQLiteDatabase db) {
		return db.delete("my_agenda", "session_id NOT IN (SELECT id FROM session)", null);
	}

	public static boolean tableExists(String table, Context context, SQLiteDatabase db) {
		return DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?", new String[] {table}) > 0;
	}

	/** Deletes the planner_event rows whose presentation is gone. */
	public static void preparePlannerEvents(Context context, SQLiteDatabase db) {
		db.delete("planner_event", "presentation_id NOT IN (SELECT id FROM presentation)", null);
	}

	/** The dates of the user's my_agenda sessions. */
	public static ArrayList<String> getSessionDates(Context context, int congressId, int userId, SQLiteDatabase db) {
		return dates(db, "SELECT DISTINCT substr(s.start_time, 1, 10) d FROM session s JOIN my_agenda a ON a.session_id = s.id"
				+ " WHERE a.user_id = ? ORDER BY d", String.valueOf(userId));
	}

	/** The dates of the user's planner_event presentations. */
	public static ArrayList<String> getPlannerDates(Context context, int congressId, int userId, SQLiteDatabase db) {
		return dates(db, "SELECT DISTINCT substr(p.start_time, 1, 10) d FROM presentation p JOIN planner_event e"
				+ " ON e.presentation_id = p.id WHERE e.user_id = ? ORDER BY d", String.valueOf(userId));
	}

	/** The dates of the user's vouchers in the session's congress. */
	public static ArrayList<String> getVoucherDates(Context context, int userId, CongressSession session) {
		DatabaseHelper helper = DatabaseHelper.getInstance(context, session.getCongress().getDatabaseName());
		try {
			return dates(helper.openDatabase(), "SELECT DISTINCT date FROM voucher WHERE user_id = ? ORDER BY date",
					String.valueOf(userId));
		} finally {
			helper.close();
		}
	}

	/**
	 * The user's entries of the date, by start time: the my_agenda sessions of the locale, the
	 * planner_event presentations and the B2Match meetings.
	 */
	public static ArrayList<Session> loadAgenda(Context context, int userId, int localeId, String date, SQLiteDatabase db,
			CongressSession session) {
		ArrayList<Session> entries = new ArrayList<Session>();
		Cursor cursor = db.rawQuery("SELECT s.id FROM session s JOIN my_agenda a ON a.session_id = s.id WHERE a.user_id = ?"
				+ " AND s.locale_id = ? AND substr(s.start_time, 1, 10) = ?",
				new String[] {String.valueOf(userId), String.valueOf(localeId), date});
		while (cursor.moveToNext()) {
			entries.add(EntityQueries.loadSession(context, cursor.getInt(0), db));
		}
		cursor.close();
		if (tableExists("planner_event", context, db)) {
			cursor = db.rawQuery("SELECT p.id FROM presentation p JOIN planner_event e ON e.presentation_id = p.id"
					+ " WHERE e.user_id = ? AND substr(p.start_time, 1, 10) = ?", new String[] {String.valueOf(userId), date});
			while (cursor.moveToNext()) {
				entries.add(EntityQueries.loadPresentation(context, cursor.getInt(0), db));
			}
			cursor.close();
		}
		cursor = db.rawQuery("SELECT title, begin, end, table_name, location, type, partner_name, partner_org"
				+ " FROM b2match_meeting WHERE substr(begin, 1, 10) = ?", new String[] {date});
		while (cursor.moveToNext()) {
			entries.add(new B2MatchEntry(new Meeting(cursor.getString(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7))));
		}
		cursor.close();
		Collections.sort(entries, new Comparator<Session>() {
			@Override
			public int compare(Session first, Session second) {
				return String.valueOf(first.getStartTime()).compareTo(String.valueOf(second.getStartTime()));
			}
		});
		return entries;
	}

	private static ArrayList<String> dates(SQLiteDatabase db, String sql, String... args) {
		ArrayList<String> dates = new ArrayList<String>();
		Cursor cursor = db.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			dates.add(cursor.getString(0));
		}
		cursor.close();
		return dates.isEmpty() ? null : dates;
	}
}
