package pl.bramevex.myconf.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.congress.session.CongressSession;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.gson.model.notes.Note;
import pl.bramevex.myconf.locks.DatabaseLocks;

/**
 * The notes of the session's congress, kept in the note table of its database (one note per type
 * and item). Loading runs under the caller's read lock; saving and deleting take it themselves.
 */
public class NoteLoader {

	private static final String COLUMNS = "type, item_id, content, timestamp";

	/** The note for that item, or null when there is none. */
	public Note loadNote(Context context, String type, int id, CongressSession session) {
		List<Note> notes = query(context, session, "SELECT " + COLUMNS + " FROM note WHERE type = ? AND item_id = ?",
				new String[] {type, String.valueOf(id)});
		return notes.isEmpty() ? null : notes.get(0);
	}

	public List<Note> loadNotes(Context context, CongressSession session) {
		return query(context, session, "SELECT " + COLUMNS + " FROM note", null);
	}

	/** Stores the note's content with the current time. */
	public void saveNote(Context context, CongressSession session, Note note) {
		note.setTimestamp(System.currentTimeMillis());
		ContentValues values = new ContentValues();
		values.put("type", note.getType());
		values.put("item_id", note.getId());
		values.put("content", note.getContent());
		values.put("timestamp", note.getTimestamp());
		write(context, session, values, note);
	}

	public void deleteNote(Context context, CongressSession session, Note note) {
		write(context, session, null, note);
	}

	/** Replaces the note's row with values, or deletes it when values is null. */
	private void write(Context context, CongressSession session, ContentValues values, Note note) {
		String databaseName = session.getCongress().getDatabaseName();
		ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(databaseName).readLock();
		lock.lock();
		DatabaseHelper helper = DatabaseHelper.getInstance(context, databaseName);
		try {
			SQLiteDatabase db = helper.openDatabase();
			if (values == null) {
				db.delete("note", "type = ? AND item_id = ?", new String[] {note.getType(), String.valueOf(note.getId())});
			} else {
				db.insertWithOnConflict("note", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		} finally {
			helper.close();
			lock.unlock();
		}
	}

	private List<Note> query(Context context, CongressSession session, String sql, String[] args) {
		List<Note> notes = new ArrayList<Note>();
		DatabaseHelper helper = DatabaseHelper.getInstance(context, session.getCongress().getDatabaseName());
		try {
			Cursor cursor = helper.openDatabase().rawQuery(sql, args);
			while (cursor.moveToNext()) {
				Note note = new Note(cursor.getString(0), cursor.getInt(1), cursor.getString(2));
				note.setTimestamp(cursor.getLong(3));
				notes.add(note);
			}
			cursor.close();
		} finally {
			helper.close();
		}
		return notes;
	}
}
