/*
 * Shows the congress's hotels in a list that is filled off the main thread. onCreateView inflates
 * the layout and, unless shouldSkipLoading says otherwise, starts a thread running loadRunnable.
 * That thread reads the hotel rows under the database's shared read lock, then posts to the
 * main-looper handler, which installs a HotelsAdapter. Each hotel is a String array whose first
 * four entries feed the four row fields in FIELDS order.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseFragment;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.venue.data.VenueInfoDao;

/**
 * The venue screen's Hotels tab: the congress's hotels with name, address, phone and link (the
 * phone and the link open from their text).
 */
public class HotelsFragment extends BaseFragment {

	private ListView listView;
	/**
	 * Bound to the main looper so the adapter is set on the UI thread, never on the loader thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hotels_view, container, false);
		listView = (ListView) view.findViewById(R.id.hotels_list);
		// ListView shows this view while it has no adapter or no rows, so it is visible during
		// loading too.
		listView.setEmptyView(view.findViewById(R.id.hotels_empty));
		if (!shouldSkipLoading()) {
			new Thread(loadRunnable).start();
		}
		return view;
	}

	private final Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			Context context = getActivity();
			// getActivity is null once the fragment is detached; the thread then ends without
			// touching the database.
			if (context == null) {
				return;
			}
			String databaseName = session.getCongress().getDatabaseName();
			ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(databaseName).readLock();
			readLock.lock();
			DatabaseHelper helper = DatabaseHelper.getInstance(context, databaseName);
			final ArrayList<String[]> hotels;
			// close and unlock sit in finally so a failing query still releases the lock; hotels
			// is only used when the query returned.
			try {
				hotels = VenueInfoDao.getHotels(helper.openDatabase());
			} finally {
				helper.close();
				readLock.unlock();
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The fragment may have been detached while the query ran, so the list is
					// filled only while it is attached.
					if (getActivity() != null) {
						listView.setAdapter(new HotelsAdapter(getActivity(), hotels));
					}
				}
			});
		}
	};

	private static class HotelsAdapter extends ArrayAdapter<String[]> {

		/**
		 * Index i of FIELDS takes entry i of a hotel array: 0 name, 1 address, 2 phone, 3 link.
		 */
		private static final int[] FIELDS = {R.id.hotel_name, R.id.hotel_address, R.id.hotel_phone, R.id.hotel_link};

		HotelsAdapter(Context context, ArrayList<String[]> hotels) {
			super(context, R.layout.hotels_list_elem, hotels);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.hotels_list_elem, parent, false);
			for (int i = 0; i < FIELDS.length; i++) {
				TextView field = (TextView) row.findViewById(FIELDS[i]);
				field.setText(getItem(position)[i]);
				// Visibility is set on every bind because rows are recycled. A hotel with a null
				// or "" phone hides that line, and the next hotel shown in the same row shows it
				// again.
				field.setVisibility(getItem(position)[i] == null || getItem(position)[i].length() == 0 ? View.GONE : View.VISIBLE);
			}
			return row;
		}
	}
}
