/*
 * Shows the congress's information pages as a list. Each row has a title and an HTML-formatted
 * content, both read from the congress's database while its read lock is held.
 */
package pl.bramevex.myconf.activities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.model.Congress;

/**
 * The congress's information pages: the title and content of each congress_description row.
 */
public class CongressDescriptionListView extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.congress_description_list);
		setTitle(R.string.congress_description_title);
		ListView list = findViewById(R.id.congress_description_list);
		// Shown in place of the list when loadDescriptions returns nothing, for instance when no
		// congress is open.
		list.setEmptyView(findViewById(R.id.congress_description_empty));
		list.setAdapter(new ArrayAdapter<String[]>(this, R.layout.congress_description_item, loadDescriptions()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one, instead of inflating a new one.
				View row = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.congress_description_item, parent, false);
				((TextView) row.findViewById(R.id.congress_description_item_title)).setText(getItem(position)[0]);
				((TextView) row.findViewById(R.id.congress_description_item_content))
						.setText(Html.fromHtml(getItem(position)[1] == null ? "" : getItem(position)[1]));
				return row;
			}
		});
	}

	/**
	 * Reads every congress_description row, in id order, into pairs of title and content; index 0
	 * and index 1 follow the column order of the query.
	 */
	private ArrayList<String[]> loadDescriptions() {
		ArrayList<String[]> descriptions = new ArrayList<String[]>();
		Congress congress = getCongress();
		// Without a congress there is no database to read, so the list stays empty.
		if (congress == null) {
			return descriptions;
		}
		// The read lock is taken before the helper is fetched and released only after the helper
		// is closed, so the database is never used outside the lock.
		ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(congress.getDatabaseName()).readLock();
		readLock.lock();
		DatabaseHelper helper = DatabaseHelper.getInstance(this, congress.getDatabaseName());
		try {
			SQLiteDatabase db = helper.openDatabase();
			Cursor cursor = db.rawQuery("SELECT title, content FROM congress_description ORDER BY id", null);
			while (cursor.moveToNext()) {
				descriptions.add(new String[] {cursor.getString(0), cursor.getString(1)});
			}
			cursor.close();
		} finally {
			helper.close();
			readLock.unlock();
		}
		return descriptions;
	}
}
