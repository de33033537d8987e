/*
 * Lists the exhibition's stands, narrowed by search broadcasts, and records the stands the user
 * opens. onCreate registers searchReceiver on the application context, and onDestroy removes it.
 * Each broadcast stores its name and number extras and calls load, which copies the current
 * queries, reads the stands on a thread under the read lock, and replaces stands and the adapter
 * on the main thread. openStand shows the description dialog at once while a thread marks the
 * stand visited under the write lock and then refreshes a VisitedFragment shown beside the list.
 */
package pl.bramevex.myconf.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.activities.ExhibitionSearchCategories;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.common.BaseFragment;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.dialogs.StandDescriptionDialog;
import pl.bramevex.myconf.exhibition.data.StandInfo;
import pl.bramevex.myconf.exhibition.data.StandRepository;
import pl.bramevex.myconf.locks.DatabaseLocks;

/**
 * The exhibition screen's Stands tab: the stands (name, number, category). Its search item opens
 * ExhibitionSearchCategories, whose "search_stand" broadcast filters the list (name and/or number)
 * and whose "search_cancelled" shows all stands again. A row opens the stand's description and
 * records the stand as visited.
 */
public class StandsFragment extends BaseFragment {

	private ListView listView;
	/**
	 * This is the same list the adapter shows, so a tapped position indexes it directly. It is
	 * replaced only on the main thread.
	 */
	private ArrayList<StandInfo> stands;
	/**
	 * Null means that part of the filter is unset; the value goes to getStands as it is.
	 */
	private String nameQuery;
	private String numberQuery;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as null, so a broadcast without extras clears both filters.
			nameQuery = intent.getStringExtra("standName");
			numberQuery = intent.getStringExtra("standNo");
			load();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		IntentFilter filter = new IntentFilter("search_stand");
		filter.addAction("search_cancelled");
		// The flagged overload exists from API 33. RECEIVER_NOT_EXPORTED keeps other apps'
		// broadcasts from reaching this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().getApplicationContext().registerReceiver(searchReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().getApplicationContext().registerReceiver(searchReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The receiver was registered on the application context, which outlives the fragment, so
		// it has to be removed here.
		getActivity().getApplicationContext().unregisterReceiver(searchReceiver);
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.stands_menu, menu);
		menu.findItem(R.id.menuSearchStands).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent search = new Intent(getActivity(), ExhibitionSearchCategories.class);
				search.putExtra(BaseActivity.EXTRA_CONGRESS_ID, session.getCongressId());
				startActivity(search);
				return true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stands_view, container, false);
		listView = (ListView) view.findViewById(R.id.stands_list);
		listView.setEmptyView(view.findViewById(R.id.stands_empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// The tapped position indexes stands, the list the current adapter was built from.
				openStand(stands.get(position));
			}
		});
		if (!shouldSkipLoading()) {
			load();
		}
		return view;
	}

	private void openStand(final StandInfo stand) {
		// Captured on the main thread so the worker never calls getActivity, which may be null by
		// the time it runs.
		final Context context = getActivity().getApplicationContext();
		final String databaseName = session.getCongress().getDatabaseName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The write lock excludes every reader of this database while setVisited changes
				// it.
				ReentrantReadWriteLock.WriteLock writeLock = DatabaseLocks.getLock(databaseName).writeLock();
				writeLock.lock();
				DatabaseHelper helper = DatabaseHelper.getInstance(context, databaseName);
				try {
					StandRepository.setVisited(helper.openDatabase(), stand.getId());
				} finally {
					helper.close();
					writeLock.unlock();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The two-pane layout shows the visited stands beside this list.
						Fragment visited = getFragmentManager() == null ? null
								: getFragmentManager().findFragmentById(R.id.exhibition_visited_fragment);
						// The visited list is refreshed only when it is shown in the same layout;
						// getFragmentManager is null once the fragment is detached.
						if (visited instanceof VisitedFragment) {
							((VisitedFragment) visited).load();
						}
					}
				});
			}
		}).start();
		// The dialog opens immediately without waiting for the visited write.
		StandDescriptionDialog.newInstance(stand.getId(), stand.getExhibitionId())
				.show(getFragmentManager(), "DialogStandDescription");
	}

	private void load() {
		final Context context = getActivity().getApplicationContext();
		final String databaseName = session.getCongress().getDatabaseName();
		// The queries are copied now so that a later broadcast can't change a query already
		// running.
		final String name = nameQuery;
		final String number = numberQuery;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(databaseName).readLock();
				readLock.lock();
				DatabaseHelper helper = DatabaseHelper.getInstance(context, databaseName);
				final ArrayList<StandInfo> found;
				try {
					found = StandRepository.getStands(helper.openDatabase(), name, number);
				} finally {
					helper.close();
					readLock.unlock();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// When loads overlap, the last result posted replaces the list and the
						// adapter.
						stands = found;
						// A broadcast can arrive before the view exists; the list is then stored
						// and only the adapter is skipped.
						if (listView != null && getActivity() != null) {
							listView.setAdapter(new StandsAdapter(getActivity(), stands));
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The rows of a stands list: name, number and category.
	 */
	static class StandsAdapter extends ArrayAdapter<StandInfo> {

		StandsAdapter(Context context, ArrayList<StandInfo> stands) {
			super(context, R.layout.stands_list_elem, stands);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.stands_list_elem, parent, false);
			// The name, number and category are set on each bind, overwriting whatever a recycled
			// row showed.
			StandInfo stand = getItem(position);
			((TextView) row.findViewById(R.id.stand_name)).setText(stand.getName());
			((TextView) row.findViewById(R.id.stand_number)).setText(stand.getNumber());
			((TextView) row.findViewById(R.id.stand_category)).setText(stand.getCategory());
			return row;
		}
	}
}
