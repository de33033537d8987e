/*
 * Searches the open congress's database for the text in the extra "textToSearch" and lists the
 * matching sessions and presentations, sessions first. Tapping a result replaces the list with
 * that result's detail fragment and puts it on the back stack. A back stack listener hides the
 * results while any detail is shown and brings them back when the stack is empty.
 */
package pl.bramevex.myconf.activities;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.fragments.PresentationDetailFragment;
import pl.bramevex.myconf.fragments.SessionDetailFragment;
import pl.bramevex.myconf.listeners.FragmentChangeListener;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.program.data.EntityQueries;
import pl.bramevex.myconf.program.data.EventInfo;
import pl.bramevex.myconf.program.data.SessionInfo;

/**
 * The search results for the extra "textToSearch": the sessions and presentations whose title or
 * subject contains it. A result opens its detail screen in place of the list.
 */
public class SearchSherlockFragmentActivity extends BaseActivity implements FragmentChangeListener {

	/**
	 * Kept as a field so the back stack listener can change its visibility.
	 */
	private View results;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_view);
		String text = getIntent().getStringExtra("textToSearch");
		setTitleAndIcon(getString(R.string.search_title, text), R.drawable.agenda_toolbar_icon_merge);
		results = findViewById(R.id.search_results);
		ListView list = findViewById(R.id.search_list);
		list.setEmptyView(findViewById(R.id.search_empty));
		// Final so the click listener can index the same list the adapter shows; positions in both
		// match.
		final ArrayList<Object> found = search(text);
		list.setAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_2, android.R.id.text1, found) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter fills text1 with the item's toString, which the next lines
				// overwrite with the title and the kind of result.
				View row = super.getView(position, convertView, parent);
				Object item = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(item instanceof SessionInfo
						? ((SessionInfo) item).getTitle() : ((EventInfo) item).getTitle());
				((TextView) row.findViewById(android.R.id.text2)).setText(item instanceof SessionInfo
						? R.string.search_session : R.string.search_presentation);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = found.get(position);
				// Any item that is not a SessionInfo is taken as an EventInfo, which matches the
				// two kinds that search adds.
				changeFragment(R.id.search_content, item instanceof SessionInfo
						? SessionDetailFragment.newInstance(((SessionInfo) item).getId(), R.id.search_content)
						: PresentationDetailFragment.newInstance(((EventInfo) item).getId()), FragmentTransaction.TRANSIT_NONE, "Child");
			}
		});
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// Zero entries means no detail is shown, so the results reappear; one or more
				// entries hides them.
				results.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * Collects the session matches and then the presentation matches for the session's locale into
	 * one list, so sessions always come before presentations.
	 */
	private ArrayList<Object> search(String text) {
		ArrayList<Object> found = new ArrayList<Object>();
		String databaseName = getCongress().getDatabaseName();
		ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(databaseName).readLock();
		lock.lock();
		DatabaseHelper helper = DatabaseHelper.getInstance(this, databaseName);
		try {
			SQLiteDatabase db = helper.openDatabase();
			found.addAll(EntityQueries.searchSessions(this, text, getCongressSession().getLocaleId(), db));
			found.addAll(EntityQueries.searchEvents(this, text, getCongressSession().getLocaleId(), db));
		} finally {
			// Closed before the lock is released, so the database is never in use without the read
			// lock.
			helper.close();
			lock.unlock();
		}
		return found;
	}

	/** Shows a detail screen in the container, in place of the results, back to them on back. */
	@Override
	public void changeFragment(int containerId, Fragment fragment, Integer transition, String backStackName) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(containerId, fragment);
		if (transition != null) {
			transaction.setTransition(transition);
		}
		transaction.addToBackStack(backStackName).commit();
		// Runs the transaction at once instead of later, so the replace and the back stack change
		// have taken effect when the method returns.
		getSupportFragmentManager().executePendingTransactions();
	}
}
