package pl.bramevex.myconf.program.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

import pl.bramevex.myconf.congress.events.AgendaEvent;
import pl.bramevex.myconf.exhibition.data.StandPerson;
import pl.bramevex.myconf.myagenda.model.Presentation;
import pl.bramevex.myconf.myagenda.model.Session;
import pl.bramevex.myconf.tracks.model.Track;

/**
 * Queries on the programme of a congress's database: sessions and presentations ("events") by id,
 * by person and by searched text. The caller opens the database and holds its read lock.
 */
public class EntityQueries {

	private static final String SESSION_COLUMNS = "id, title, subject, description, start_time, end_time, location";

	/** The session's id and title; the title is null when the session is gone. */
	public static SessionInfo getSession(Context context, int sessionId, SQLiteDatabase db) {
		return new SessionInfo(sessionId, title(db, "SELECT title FROM session WHERE id = ?", sessionId));
	}

	/** The presentation's id and title; the title is null when the presentation is gone. */
	public static EventInfo getEvent(Context context, int presentationId, SQLiteDatabase db) {
		return new EventInfo(presentationId, title(db, "SELECT title FROM presentation WHERE id = ?", presentationId));
	}

	/** The session with its tracks and chairs, null when it is gone. */
	public static Session loadSession(Context context, int sessionId, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT " + SESSION_COLUMNS + " FROM session WHERE id = ?",
				new String[] {String.valueOf(sessionId)});
		Session session = null;
		if (cursor.moveToFirst()) {
			session = new Session(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getString(5), cursor.getString(6));
			session.setTracks(tracks(db, "session_track", "session_id", sessionId));
			ArrayList<StandPerson> chairs = new ArrayList<StandPerson>();
			Cursor chairRows = db.rawQuery("SELECT p.first_name, p.last_name FROM person p JOIN session_chair c"
					+ " ON c.person_id = p.id WHERE c.session_id = ? ORDER BY p.last_name, p.first_name",
					new String[] {String.valueOf(sessionId)});
			while (chairRows.moveToNext()) {
				chairs.add(new StandPerson(chairRows.getString(0), chairRows.getString(1)));
			}
			chairRows.close();
			session.setChairs(chairs);
		}
		cursor.close();
		return session;
	}

	/** The presentation with its tracks, null when it is gone. */
	public static Presentation loadPresentation(Context context, int presentationId, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT session_id, " + SESSION_COLUMNS + " FROM presentation WHERE id = ?",
				new String[] {String.valueOf(presentationId)});
		Presentation presentation = null;
		if (cursor.moveToFirst()) {
			presentation = new Presentation(cursor.getInt(1), cursor.getInt(0), cursor.getString(2), cursor.getString(3),
					cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7));
			presentation.setTracks(tracks(db, "presentation_track", "presentation_id", presentationId));
		}
		cursor.close();
		return presentation;
	}

	/** The dates ("yyyy-MM-dd") of the sessions of the events, sorted. */
	public static ArrayList<String> getAgendaDates(Context context, int congressId, ArrayList<AgendaEvent> events, SQLiteDatabase db) {
		ArrayList<String> dates = new ArrayList<String>();
		String[] eventIds = new String[events.size()];
		for (int i = 0; i < eventIds.length; i++) {
			eventIds[i] = String.valueOf(events.get(i).getId());
		}
		Cursor cursor = db.rawQuery("SELECT DISTINCT substr(start_time, 1, 10) d FROM session WHERE event_id IN ("
				+ TextUtils.join(", ", Collections.nCopies(eventIds.length, "?")) + ") ORDER BY d", eventIds);
		while (cursor.moveToNext()) {
			dates.add(cursor.getString(0));
		}
		cursor.close();
		return dates;
	}

	/** The sessions of the locale on at the time ("yyyy-MM-dd HH:mm:ss"), by start time, with tracks and chairs. */
	public static ArrayList<Session> getOngoingSessions(Context context, String time, int localeId, SQLiteDatabase db) {
		ArrayList<Session> sessions = new ArrayList<Session>();
		for (SessionInfo info : sessions(db, "SELECT id, title FROM session WHERE locale_id = ? AND start_time <= ? AND end_time >= ?"
				+ " ORDER BY start_time", String.valueOf(localeId), time, time)) {
			sessions.add(loadSession(context, info.getId(), db));
		}
		return sessions;
	}

	/** The URIs of the session's streams. */
	public static ArrayList<String> getSessionStreams(Context context, int sessionId, SQLiteDatabase db) {
		ArrayList<String> uris = new ArrayList<String>();
		Cursor cursor = db.rawQuery("SELECT uri FROM session_stream WHERE session_id = ?", new String[] {String.valueOf(sessionId)});
		while (cursor.moveToNext()) {
			uris.add(cursor.getString(0));
		}
		cursor.close();
		return uris;
	}

	public static ArrayList<EventInfo> getPresenterEvents(Context context, int personId, SQLiteDatabase db) {
		return personEvents(db, personId, "presenter");
	}

	public static ArrayList<EventInfo> getAuthorEvents(Context context, int personId, SQLiteDatabase db) {
		return personEvents(db, personId, "author");
	}

	public static ArrayList<EventInfo> getSpeakerEvents(Context context, int personId, SQLiteDatabase db) {
		return personEvents(db, personId, "speaker");
	}

	public static ArrayList<EventInfo> getDiscussantEvents(Context context, int personId, SQLiteDatabase db) {
		return personEvents(db, personId, "discussant");
	}

	/** The sessions the person chairs. */
	public static ArrayList<SessionInfo> getPersonSessions(Context context, int personId, SQLiteDatabase db) {
		return sessions(db, "SELECT s.id, s.title FROM session s JOIN session_chair c ON c.session_id = s.id"
				+ " WHERE c.person_id = ? ORDER BY s.start_time", String.valueOf(personId));
	}

	/** The sessions of the locale whose title or subject contains the text, by start time. */
	public static ArrayList<SessionInfo> searchSessions(Context context, String text, int localeId, SQLiteDatabase db) {
		return sessions(db, "SELECT id, title FROM session WHERE locale_id = ? AND (title LIKE ? OR subject LIKE ?)"
				+ " ORDER BY start_time", String.valueOf(localeId), "%" + text + "%", "%" + text + "%");
	}

	/** The presentations of the locale's sessions whose title or subject contains the text. */
	public static ArrayList<EventInfo> searchEvents(Context context, String text, int localeId, SQLiteDatabase db) {
		return events(db, "SELECT p.id, p.title FROM presentation p JOIN session s ON s.id = p.session_id WHERE s.locale_id = ?"
				+ " AND (p.title LIKE ? OR p.subject LIKE ?) ORDER BY p.start_time",
				String.valueOf(localeId), "%" + text + "%", "%" + text + "%");
	}

	private static ArrayList<EventInfo> personEvents(SQLiteDatabase db, int personId, String role) {
		return events(db, "SELECT p.id, p.title FROM presentation p JOIN presentation_person r ON r.presentation_id = p.id"
				+ " WHERE r.person_id = ? AND r.role = ? ORDER BY p.start_time", String.valueOf(personId), role);
	}

	private static ArrayList<SessionInfo> sessions(SQLiteDatabase db, String sql, String... args) {
		ArrayList<SessionInfo> sessions = new ArrayList<SessionInfo>();
		Cursor cursor = db.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			sessions.add(new SessionInfo(cursor.getInt(0), cursor.getString(1)));
		}
		cursor.close();
		return sessions;
	}

	private static ArrayList<EventInfo> events(SQLiteDatabase db, String sql, String... args) {
		ArrayList<EventInfo> events = new ArrayList<EventInfo>();
		Cursor cursor = db.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			events.add(new EventInfo(cursor.getInt(0), cursor.getString(1)));
		}
		cursor.close();
		return events;
	}

	/** The tracks of a session or presentation, through its link table. */
	private static ArrayList<Track> tracks(SQLiteDatabase db, String linkTable, String linkColumn, int id) {
		ArrayList<Track> tracks = new ArrayList<Track>();
		Cursor cursor = db.rawQuery("SELECT t.name, t.color, t.color_index FROM track t JOIN " + linkTable + " l ON l.track_id = t.id"
				+ " WHERE l." + linkColumn + " = ? ORDER BY t.name", new String[] {String.valueOf(id)});
		while (cursor.moveToNext()) {
			tracks.add(new Track(cursor.getString(0), cursor.getString(1), cursor.getInt(2)));
		}
		cursor.close();
		return tracks;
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
