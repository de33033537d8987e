package pl.bramevex.myconf.people.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Reads the programme's people from a congress's database: one person by id, e-mail or unique id,
 * a session's chairs and a presentation's people of one role. The caller holds the read lock.
 */
public class PersonLoader {

	private static final String SELECT = "SELECT p.id, p.first_name, p.last_name, p.email, p.affiliation, p.link,"
			+ " p.photo_url, p.photo, p.unique_id FROM person p";
	private static final String ORDER = " ORDER BY p.last_name, p.first_name";

	public static PersonInfo loadById(int id, SQLiteDatabase db) {
		return first(query(db, SELECT + " WHERE p.id = ?", String.valueOf(id)));
	}

	public static PersonInfo loadByEmail(String email, SQLiteDatabase db) {
		return first(query(db, SELECT + " WHERE p.email = ?", email));
	}

	public static PersonInfo loadByUniqueId(String uniqueId, SQLiteDatabase db) {
		return first(query(db, SELECT + " WHERE p.unique_id = ?", uniqueId));
	}

	public static ArrayList<PersonInfo> loadSessionChairs(int sessionId, SQLiteDatabase db) {
		return query(db, SELECT + " JOIN session_chair c ON c.person_id = p.id WHERE c.session_id = ?" + ORDER,
				String.valueOf(sessionId));
	}

	/** The presentation's people of a role: presenter, author, speaker or discussant. */
	public static ArrayList<PersonInfo> loadPresentationPersons(int presentationId, String role, SQLiteDatabase db) {
		return query(db, SELECT + " JOIN presentation_person r ON r.person_id = p.id WHERE r.presentation_id = ? AND r.role = ?"
				+ ORDER, String.valueOf(presentationId), role);
	}

	private static PersonInfo first(ArrayList<PersonInfo> persons) {
		return persons.isEmpty() ? null : persons.get(0);
	}

	private static ArrayList<PersonInfo> query(SQLiteDatabase db, String sql, String... args) {
		ArrayList<PersonInfo> persons = new ArrayList<PersonInfo>();
		Cursor cursor = db.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			persons.add(PersonInfo.fromCursor(cursor));
		}
		cursor.close();
		return persons;
	}
}
