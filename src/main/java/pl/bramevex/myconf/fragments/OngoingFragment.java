/*
 * Lists the sessions running now and opens a session's detail screen when its row is tapped. Each
 * onResume, unless shouldSkipLoading says otherwise, shows the progress bar and starts loadTask on
 * a new thread. loadTask writes the current time as text and queries the sessions ongoing at that
 * time under the database's read lock, then posts to the main thread. There the list gets a new
 * SessionAdapter and its empty view, and the progress bar is hidden. A tapped row replaces
 * R.id.agenda_current_fragment with a SessionDetailFragment given that same container, so the
 * detail screen's own child screens open there too.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseFragment;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.listeners.FragmentChangeListener;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.myagenda.model.Session;
import pl.bramevex.myconf.program.data.EntityQueries;
import pl.bramevex.myconf.tracks.model.Track;

/**
 * The Ongoing tab: the sessions on now, in the agenda's session rows; a row opens the session's
 * detail screen.
 */
public class OngoingFragment extends BaseFragment {

	private ListView listView;
	private View progressBar;
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ongoing_view, container, false);
		listView = (ListView) view.findViewById(R.id.ongoing_list);
		progressBar = view.findViewById(R.id.ongoing_progress);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// The adapter holds Session items, so the cast matches what SessionAdapter was
				// given.
				Session clicked = (Session) parent.getItemAtPosition(position);
				if (getActivity() instanceof FragmentChangeListener) {
					((FragmentChangeListener) getActivity()).changeFragment(R.id.agenda_current_fragment,
							SessionDetailFragment.newInstance(clicked.getSessionId(), R.id.agenda_current_fragment), FragmentTransaction.TRANSIT_NONE, "Child");
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loading again on each resume keeps the list in step with the clock when the user
		// returns.
		if (!shouldSkipLoading()) {
			progressBar.setVisibility(View.VISIBLE);
			new Thread(loadTask).start();
		}
	}

	private Runnable loadTask = new Runnable() {
		@Override
		public void run() {
			Context context = getActivity();
			if (context == null) {
				return;
			}
			String databaseName = session.getCongress().getDatabaseName();
			ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(databaseName).readLock();
			lock.lock();
			DatabaseHelper helper = DatabaseHelper.getInstance(context, databaseName);
			SQLiteDatabase db = helper.openDatabase();
			// This is the current time, in the device time zone, written in the same yyyy-MM-dd
			// HH:mm:ss form as the stored times.
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			final ArrayList<Session> sessions = EntityQueries.getOngoingSessions(context, now, session.getLocaleId(), db);
			helper.close();
			lock.unlock();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						listView.setAdapter(new SessionAdapter(getActivity(), sessions));
						// The empty view is attached only after a load, so the empty message
						// doesn't show while loading.
						listView.setEmptyView(getView().findViewById(R.id.ongoing_empty));
						progressBar.setVisibility(View.GONE);
					}
				}
			});
		}
	};

	/** Binds a session to AgendaDayFragment's session row: time, track colour, title, subject, place. */
	private class SessionAdapter extends ArrayAdapter<Session> {

		SessionAdapter(Context context, ArrayList<Session> sessions) {
			super(context, R.layout.agenda_my_agenda_list_elem, sessions);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.agenda_my_agenda_list_elem, parent, false);
			Session item = getItem(position);
			setText(row, R.id.myagenda_sess_conf_name, item.getTitle() + " (" + getString(R.string.session) + ")");
			// Characters 11 to 16 of "yyyy-MM-dd HH:mm:ss" are HH:mm, so "... 09:30:00" shows as
			// "09:30". A shorter string throws.
			setText(row, R.id.my_agenda_sess_start_time, item.getStartTime().substring(11, 16) + "\n" + item.getEndTime().substring(11, 16));
			setText(row, R.id.myagenda_sess_elem_subject, item.getSubject());
			setText(row, R.id.myagenda_sess_elem_place, getString(R.string.my_agenda_location_string) + " " + item.getLocation());
			ArrayList<Track> tracks = item.getTracks();
			// This default colour is used when the session has no track.
			int color = getResources().getColor(R.color.agenda_menu_subject);
			// The first track's colour string is parsed. Any runtime exception, such as a colour
			// string that can't be parsed, falls back to the default colour.
			try {
				color = tracks.isEmpty() ? color : Color.parseColor(tracks.get(0).getColor());
			} catch (RuntimeException e) {
				// the subject colour stays
			}
			row.findViewById(R.id.my_agenda_sess_track).setBackgroundColor(color);
			return row;
		}

		private void setText(View row, int id, String text) {
			((TextView) row.findViewById(id)).setText(text);
		}
	}
}
