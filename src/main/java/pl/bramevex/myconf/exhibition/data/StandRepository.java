/*
 * Reads stands from the congress database through rawQuery and cursors, and records visits with
 * one insert. The list queries select the same five columns in LIST_COLUMNS, and getList fills a
 * StandInfo from them by position. getStand reads the stand row first and then its stand_info and
 * stand_person rows.
 */
package pl.bramevex.myconf.exhibition.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pl.bramevex.myconf.contact.data.AdditionalInfo;
import pl.bramevex.myconf.contact.data.ContactInfo;

/**
 * The stands of the congress's exhibitions, and the stands the user has visited (visited_stand).
 * Callers hold the database's read lock (write lock for setVisited).
 */
public class StandRepository {

	/**
	 * The order of these columns is the order getList reads them by index: 0 id, 1 exhibition_id,
	 * 2 name, 3 number, 4 category.
	 */
	private static final String LIST_COLUMNS = "s.id, s.exhibition_id, s.name, s.number, s.category";

	/** The stands whose name and number contain the given texts (null: any), by name. */
	public static ArrayList<StandInfo> getStands(SQLiteDatabase db, String name, String number) {
		// A null filter becomes "%%", which matches any text. In SQLite, NULL LIKE '%%' is not
		// true, so stands with a null name or number are left out even when no filter is given.
		return getList(db, "SELECT " + LIST_COLUMNS + " FROM stand s WHERE s.name LIKE ? AND s.number LIKE ? ORDER BY s.name",
				new String[] {"%" + (name == null ? "" : name) + "%", "%" + (number == null ? "" : number) + "%"});
	}

	/** The stands the user has opened from the stands list, by name. */
	public static ArrayList<StandInfo> getVisitedStands(SQLiteDatabase db) {
		return getList(db, "SELECT " + LIST_COLUMNS + " FROM stand s JOIN visited_stand v ON v.stand_id = s.id ORDER BY s.name", null);
	}

	/**
	 * CONFLICT_IGNORE skips an insert that breaks a table constraint instead of throwing, so
	 * marking a stand that is already recorded does not fail.
	 */
	public static void setVisited(SQLiteDatabase db, int standId) {
		ContentValues values = new ContentValues();
		values.put("stand_id", standId);
		db.insertWithOnConflict("visited_stand", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	private static ArrayList<StandInfo> getList(SQLiteDatabase db, String sql, String[] args) {
		ArrayList<StandInfo> stands = new ArrayList<StandInfo>();
		Cursor cursor = db.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			// Only the five list columns are set, so type, description, logo and the three extra
			// parts stay null on list items.
			StandInfo stand = new StandInfo();
			stand.id = cursor.getInt(0);
			stand.exhibitionId = cursor.getInt(1);
			stand.name = cursor.getString(2);
			stand.number = cursor.getString(3);
			stand.category = cursor.getString(4);
			stands.add(stand);
		}
		cursor.close();
		return stands;
	}

	/** The stand with its additional info, persons and contact, or null when there is none. */
	public static StandInfo getStand(int standId, Context context, SQLiteDatabase db) {
		// The one argument array is reused for the stand query, the stand_info query and the
		// stand_person query.
		String[] id = {String.valueOf(standId)};
		Cursor cursor = db.rawQuery("SELECT name, type, description, logo, contact_first_name, contact_last_name,"
				+ " contact_address, contact_phone, contact_email, exhibition_id FROM stand WHERE id = ?", id);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		StandInfo stand = new StandInfo();
		stand.id = standId;
		stand.name = cursor.getString(0);
		stand.type = cursor.getString(1);
		stand.description = cursor.getString(2);
		stand.logo = cursor.getString(3);
		stand.exhibitionId = cursor.getInt(9);
		ContactInfo contact = new ContactInfo(cursor.getString(4), cursor.getString(5), cursor.getString(6),
				cursor.getString(7), cursor.getString(8));
		cursor.close();
		// The contact is kept only when some field is non-blank after joining. For example, with
		// all five fields null or spaces the joined text trims to "", and stand.contact stays
		// null.
		if ((contact.getFirstName() + contact.getLastName() + contact.getAddress() + contact.getPhone()
				+ contact.getEmail()).trim().length() > 0) {
			stand.contact = contact;
		}

		cursor = db.rawQuery("SELECT name, value, description FROM stand_info WHERE stand_id = ?", id);
		while (cursor.moveToNext()) {
			// The list is created only on the first row, so a stand with no stand_info rows keeps
			// additionalInfo null instead of an empty list.
			if (stand.additionalInfo == null) {
				stand.additionalInfo = new ArrayList<AdditionalInfo>();
			}
			stand.additionalInfo.add(new AdditionalInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
		}
		cursor.close();

		cursor = db.rawQuery("SELECT first_name, last_name FROM stand_person WHERE stand_id = ?", id);
		while (cursor.moveToNext()) {
			if (stand.persons == null) {
				stand.persons = new ArrayList<StandPerson>();
			}
			stand.persons.add(new StandPerson(cursor.getString(0), cursor.getString(1)));
		}
		cursor.close();
		return stand;
	}

	/** Whether the exhibition lets visitors vote for a stand. */
	public static boolean hasVoting(int exhibitionId, Context context, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT voting FROM exhibition WHERE id = ?", new String[] {String.valueOf(exhibitionId)});
		// With no exhibition row moveToFirst is false and the method returns false. Otherwise any
		// voting value above 0 counts as true.
		boolean voting = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		return voting;
	}
}
