/*
 * Lists the stands the user has visited in the current congress, reading them on a background
 * thread under the database's read lock, and opens a stand's description dialog when its row is
 * tapped.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseFragment;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.dialogs.StandDescriptionDialog;
import pl.bramevex.myconf.exhibition.data.StandInfo;
import pl.bramevex.myconf.exhibition.data.StandRepository;
import pl.bramevex.myconf.locks.DatabaseLocks;

/**
 * The exhibition screen's Visited tab: the stands the user has opened; a row opens the stand's
 * description.
 */
public class VisitedFragment extends BaseFragment {

	private ListView listView;
	private ArrayList<StandInfo> stands;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.visited_view, container, false);
		listView = (ListView) view.findViewById(R.id.visited_list);
		listView.setEmptyView(view.findViewById(R.id.visited_empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// Positions match stands because the adapter is built from this same list, and
				// rows exist only after stands is assigned.
				StandInfo stand = stands.get(position);
				StandDescriptionDialog.newInstance(stand.getId(), stand.getExhibitionId())
						.show(getFragmentManager(), "DialogStandDescription");
			}
		});
		if (!shouldSkipLoading()) {
			load();
		}
		return view;
	}

	/** Reads the visited stands again and shows them. */
	void load() {
		// The context and database name are read before the thread starts, while the activity is
		// known to be attached.
		final Context context = getActivity().getApplicationContext();
		final String databaseName = session.getCongress().getDatabaseName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Holding the read lock makes a sync's write wait until the stands are read; both
				// the helper and the lock are released even if the query throws.
				ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(databaseName).readLock();
				readLock.lock();
				DatabaseHelper helper = DatabaseHelper.getInstance(context, databaseName);
				final ArrayList<StandInfo> found;
				try {
					found = StandRepository.getVisitedStands(helper.openDatabase());
				} finally {
					helper.close();
					readLock.unlock();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						stands = found;
						// When the fragment has been detached, stands is still assigned but the
						// list is not rebuilt.
						if (getActivity() != null) {
							listView.setAdapter(new StandsFragment.StandsAdapter(getActivity(), stands));
						}
					}
				});
			}
		}).start();
	}
}
