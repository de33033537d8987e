/*
 * On a background thread, downloads the meetings of the login saved in CongressRegistry and
 * decodes the JSON array with Gson. In a single transaction, it then replaces every
 * b2match_meeting row of the session's congress with those meetings.
 */
package pl.bramevex.myconf.b2match;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.network.ServerClient;
import pl.bramevex.myconf.congress.session.CongressRegistry;
import pl.bramevex.myconf.congress.session.CongressSession;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.gson.model.b2match.Meeting;
import pl.bramevex.myconf.locks.DatabaseLocks;

/**
 * Fetches the registered B2Match login's meetings from the server's /b2match/meetings and puts them
 * in place of the congress's b2match_meeting rows.
 */
public class B2MatchTask extends AsyncTask<Void, Void, Void> {

	private final CongressSession session;
	private final String congressName;
	private final Context context;

	public B2MatchTask(CongressSession session, String congressName, Context context) {
		this.session = session;
		this.congressName = congressName;
		// Only the application context is kept, so the task holds no reference to the screen that
		// started it.
		this.context = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(Void... params) {
		String login = CongressRegistry.getAccountName(CongressRegistry.getAccount(context));
		Meeting[] meetings;
		try {
			// The login is URL-encoded; for instance "a b" is sent as "a%20b".
			meetings = new Gson().fromJson(ServerClient.get(context, "/b2match/meetings?login=" + Uri.encode(login)), Meeting[].class);
		} catch (IOException e) {
			AppLog.error("B2MatchTask", "meetings of " + congressName + " not fetched: " + e.getMessage());
			// The download happens before any lock or delete, so a failed fetch leaves the stored
			// meetings as they were.
			return null;
		}
		session.load();
		String databaseName = session.getCongress().getDatabaseName();
		ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(databaseName).readLock();
		lock.lock();
		DatabaseHelper helper = DatabaseHelper.getInstance(context, databaseName);
		SQLiteDatabase db = helper.openDatabase();
		db.beginTransaction();
		try {
			// The delete and the inserts commit together; if any step throws, endTransaction rolls
			// all of them back and the old rows stay.
			db.delete("b2match_meeting", null, null);
			for (Meeting meeting : meetings) {
				ContentValues values = new ContentValues();
				values.put("title", meeting.getTitle());
				values.put("begin", meeting.getBegin());
				values.put("end", meeting.getEnd());
				values.put("table_name", meeting.getTable());
				values.put("location", meeting.getLocation());
				values.put("type", meeting.getType());
				// A meeting without a partner stores null in both partner columns.
				values.put("partner_name", meeting.getPartner() == null ? null : meeting.getPartner().getName());
				values.put("partner_org", meeting.getPartner() == null ? null : meeting.getPartner().getOrganisation());
				db.insert("b2match_meeting", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			// Ends the transaction before closing the helper and releasing the lock, the reverse
			// of the order in which they were taken.
			db.endTransaction();
			helper.close();
			lock.unlock();
		}
		return null;
	}
}
