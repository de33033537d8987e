/*
 * Shows one conference day's agenda as a list of sessions, presentations and B2Match meetings, and
 * opens a detail fragment when a row is tapped. onCreate reads the day from the arguments.
 * onResume and onSearchCollapsed then start a worker thread that runs loadTask, which fills the
 * shared items field from the congress database. loadTask then posts message 1 to handler, which
 * attaches the adapter on the handler's thread, swaps the spinner for the list and toasts how many
 * outdated entries were removed. AgendaAdapter reads items directly and picks one of three row
 * layouts by entry type.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.listeners.FragmentChangeListener;
import pl.bramevex.myconf.tracks.model.Track;
import pl.bramevex.myconf.common.ActionBarFragment;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.gson.model.b2match.Meeting;
import pl.bramevex.myconf.myagenda.model.B2MatchEntry;
import pl.bramevex.myconf.myagenda.model.Presentation;
import pl.bramevex.myconf.myagenda.model.Session;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.agenda.dao.AgendaDao;
import pl.bramevex.myconf.exhibition.data.StandPerson;

public class AgendaDayFragment extends ActionBarFragment {

	/**
	 * Number of entries in colorPalette, used as the modulus when a track's own color string
	 * cannot be parsed.
	 */
	private int colorCount = 0;
	private int subjectColor;
	private TypedArray colorPalette;
	private ProgressBar progressBar;
	private ListView listView;
	private ArrayList<Session> items;
	/**
	 * Routes a tap by entry type. A Presentation opens PresentationDetailFragment with its
	 * presentation id, a B2MatchEntry opens MeetingDescriptionFragment, and anything else opens
	 * SessionDetailFragment. Each goes into R.id.agenda_days_fragment with tag "Child", but only
	 * when the host activity implements FragmentChangeListener.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object o = adapter.getItem(position);
			// Computed before the type check, so getEntryId runs for every tapped row, B2Match
			// ones included.
			int objectId = adapter.getEntryId(position);
			boolean isPresentation = o instanceof Presentation;
			if (isPresentation) {
				FragmentActivity fragment = getActivity();
				if (fragment instanceof FragmentChangeListener) {
					FragmentChangeListener listener = (FragmentChangeListener) fragment;
					listener.changeFragment(R.id.agenda_days_fragment, PresentationDetailFragment.newInstance(objectId), FragmentTransaction.TRANSIT_NONE, "Child");
				}
			} else if (o instanceof B2MatchEntry) {
				// Begin and end are cut to their first 20 characters. Any exception here, such as
				// a shorter string or a null partner, is caught and the tap then opens nothing.
				try {
					B2MatchEntry b2m = (B2MatchEntry) o;
					Meeting meeting = b2m.getMeeting();
					FragmentActivity fragment = getActivity();
					if (fragment instanceof FragmentChangeListener) {
						FragmentChangeListener listener = (FragmentChangeListener) fragment;
						listener.changeFragment(R.id.agenda_days_fragment, MeetingDescriptionFragment
								.newInstance(b2m.getMeetingTitle(), meeting.getBegin().substring(0, 20),
										meeting.getEnd().substring(0, 20),
										meeting.getTable(),
										meeting.getLocation(),
										meeting.getType(),
										meeting.getPartner().getName(),
										meeting.getPartner().getOrganisation()),
								FragmentTransaction.TRANSIT_NONE, "Child");
					}
				} catch (Exception ex) {}
			} else {
				FragmentActivity fragment = getActivity();
				if (fragment instanceof FragmentChangeListener) {
					FragmentChangeListener listener = (FragmentChangeListener) fragment;
					listener.changeFragment(R.id.agenda_days_fragment, SessionDetailFragment.newInstance(objectId, R.id.agenda_days_fragment), FragmentTransaction.TRANSIT_NONE, "Child");
				}
			}
		}
	};
	/**
	 * Day key handed to AgendaDao.loadAgenda; while it is null, neither onResume nor
	 * onSearchCollapsed starts a load.
	 */
	private String pageDate;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads the day, so entries changed elsewhere show up when the user comes
		// back. The list stays hidden until handler receives the result.
		if (pageDate != null) {
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			new Thread(loadTask).start();
		}
	}

	/** Called by the pager when its search closes: the day's list loads again. */
	public void onSearchCollapsed() {
		// The listView check skips calls that arrive before onCreateView has set the views.
		if (pageDate != null && listView != null) {
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			new Thread(loadTask).start();
		}
	}

	private AgendaAdapter adapter;

	private int inactiveTabColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources r = getResources();
		subjectColor = r.getColor(R.color.agenda_menu_subject);
		colorPalette = r.obtainTypedArray(R.array.colors);
		colorCount = colorPalette.length();
		// The "page" value is read but not kept; only page_date drives loading.
		getArguments().getInt("page");
		pageDate = getArguments().getString("page_date");
		// Created once and reused across reloads. Because it reads items on demand, getCount
		// returns 0 until the first load has assigned the list.
		adapter = new AgendaAdapter(getActivity());
		inactiveTabColor = getResources().getColor(R.color.tab_bg_blue_inactive);
	}

	public static AgendaDayFragment newInstance(int page, String date) {
		AgendaDayFragment fragment = new AgendaDayFragment();
		Bundle b = new Bundle();
		b.putInt("page", page);
		b.putString("page_date", date);
		// The keys "page" and "page_date" must match the ones read in onCreate.
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.myagenda_single_day_view, container, false);
		listView = (ListView) v.findViewById(R.id.agendamyagendalist);
		progressBar = (ProgressBar) v.findViewById(R.id.agenda_myagenda_progress_large);
		return v;
	}

	/**
	 * Receives loadTask's result; what == 1 is the only message it acts on. arg1 holds the removed
	 * count: exactly 1 picks the singular string, and 2 or more the plural one. isAdded is checked
	 * because getString and a toast need an attached fragment.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// The adapter is set again on every load and then notified, so the list redraws
				// from the new items.
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				listView.setOnItemClickListener(itemClickListener);
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				if (msg.arg1 > 0 && isAdded()) {
					if (msg.arg1 == 1)
						Toast.makeText(getActivity(), msg.arg1 + " " + getString(R.string.myagenda_removed_session), Toast.LENGTH_LONG).show();
					else
						Toast.makeText(getActivity(), msg.arg1 + " " + getString(R.string.myagenda_removed_sessions), Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	// Loads the entries of the selected day in the background and reports how many were removed.
	private Runnable loadTask = new Runnable() {
		// A detached fragment has no activity, so the run ends at once and no message is sent; the
		// spinner then stays visible.
		public void run() {
			FragmentActivity activity = getActivity();
			if (activity == null)
				return;
			// The lock is taken by the congress database name, so loads for the same database
			// share it. It is held from before the helper is opened until after it is closed.
			ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(session.getCongress().getDatabaseName()).readLock();
			lock.lock();
			DatabaseHelper d = DatabaseHelper.getInstance(activity, session.getCongress().getDatabaseName());
			SQLiteDatabase db = d.getWritableDatabase();
			final int userId = session.getUserId();
			int localeId = session.getLocaleId();
			// Outdated entries are removed before the day is loaded, so they never appear in the
			// list; the count goes out in arg1.
			int removeCount = AgendaDao.removeOutdatedSessions(activity, db);
			if (AgendaDao.tableExists("planner_event", activity, db))
				AgendaDao.preparePlannerEvents(activity, db);
			// items is replaced on this worker thread, and the adapter only learns of the new list
			// when handler calls notifyDataSetChanged.
			if (pageDate != null)
				items = AgendaDao.loadAgenda(activity, userId, localeId, pageDate, db, session);
			d.close();
			lock.unlock();
			Message m = handler.obtainMessage();
			m.what = 1;
			m.arg1 = removeCount;
			handler.sendMessage(m);
		}
	};

	/**
	 * Three row kinds share one list: type 0 is a session, 1 a presentation and 2 a B2Match entry.
	 * getViewTypeCount returns 3 to cover indexes 0 to 2.
	 */
	private class AgendaAdapter extends BaseAdapter {

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		private LayoutInflater inflater;

		public AgendaAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			if (items != null) {
				return items.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			if (isPresentation(position))
				return items.get(position);
			else
				return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id; entity ids come from getEntryId instead.
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			Object o = items.get(position);
			if (o instanceof Presentation) {
				return 1;
			} else if (o instanceof B2MatchEntry) {
				return 2;
			} else {
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// getItemViewType returns only 0, 1 or 2, so one case always matches.
			int type = getItemViewType(position);
			switch (type) {
				case 0:
					return bindSessionView(position, convertView);
				case 1:
					return bindEventView(position, convertView);
				case 2:
					return bindB2MatchView(position, convertView);
			}
			return null;
		}

		public View bindB2MatchView(int position, View convertView) {

			// A recycled row is reused only if its tag is "b2m". Rows of another kind are replaced
			// by a fresh inflate, because each layout has different child views.
			if (convertView == null || !convertView.getTag().equals("b2m"))
				convertView = inflater.inflate(R.layout.agenda_my_agenda_b2match_list_elem, null);
			convertView.setTag("b2m");
			Object o = items.get(position);
			if (o instanceof B2MatchEntry) {
				B2MatchEntry entry = (B2MatchEntry) o;
				TextView title = (TextView) convertView.findViewById(R.id.myagenda_sess_conf_name);
				title.setText(entry.getMeetingTitle() + " (" + getString(R.string.b2match_label) + ")");
				String time = "";
				if (entry.getStartTime() != null) {
					// Keeps the text between the first space and the last colon. For example "day
					// 09:30:00" gives substring(4, 9) = "09:30". The end time, when present, is
					// added on a second line.
					time += entry.getStartTime().substring(entry.getStartTime().indexOf(" ") + 1, entry.getStartTime().lastIndexOf(":"));
					if (entry.getEndTime() != null)
						time += "\n" + entry.getEndTime().substring(entry.getEndTime().indexOf(" ") + 1, entry.getEndTime().lastIndexOf(":"));
				}
				TextView startTime = (TextView) convertView.findViewById(R.id.my_agenda_sess_start_time);
				startTime.setText(time);
				startTime.setBackgroundColor(inactiveTabColor);
				TextView subject = (TextView) convertView.findViewById(R.id.myagenda_sess_elem_subject);
				// The partner's name is appended straight after the label text, with no separator
				// added here.
				subject.setText(getResources().getString(R.string.b2match_meeting_with) + entry.getMeeting().getPartner().getName());
				String org = entry.getMeeting().getPartner().getOrganisation();
				TextView organisation = (TextView) convertView.findViewById(R.id.myagenda_sess_elem_affilation);
				organisation.setText(org);
				TextView location = (TextView) convertView.findViewById(R.id.myagenda_sess_elem_place);
				// The text is set only when a location or a table exists, else cleared. The space between the
				// two parts appears only when the location part is not empty.
				if (entry.getMeeting().getLocation() != null || entry.getMeeting().getTable() != null) {
					String loc = "";
					String tab = "";
					if (entry.getMeeting().getLocation() != null && entry.getMeeting().getLocation().length() > 0)
						loc = getResources().getString(R.string.my_agenda_location_string) + " " + entry.getMeeting().getLocation();
					if (entry.getMeeting().getTable() != null && entry.getMeeting().getTable().length() > 0)
						tab = getResources().getString(R.string.b2match_table) + " " + entry.getMeeting().getTable();
					location.setText(loc + (loc.length() > 0 ? " " : "") + tab);
				} else
					location.setText("");
			}
			return convertView;
		}

		/**
		 * Fills a session row. The layout is recycled only when tagged "ses", and the body runs
		 * only for entries that are not Presentations.
		 */
		public View bindSessionView(int position, View convertView) {

			if (convertView == null || !convertView.getTag().equals("ses")) {
				convertView = inflater.inflate(R.layout.agenda_my_agenda_list_elem, null);
			}
			convertView.setTag("ses");
			Object o = items.get(position);
			if (!isPresentation(position)) {
				Session s = (Session) o;
				TextView title = (TextView) convertView.findViewById(R.id.myagenda_sess_conf_name);
				title.setText(s.getTitle() + " (" + getString(R.string.session) + ")");
				String time = "";
				if (s.getStartTime() != null) {
					time += s.getStartTime().substring(s.getStartTime().indexOf(" ") + 1, s.getStartTime().lastIndexOf(":"));
					if (s.getEndTime() != null)
						time += "\n" + s.getEndTime().substring(s.getEndTime().indexOf(" ") + 1, s.getEndTime().lastIndexOf(":"));
				}
				TextView startTime = (TextView) convertView.findViewById(R.id.my_agenda_sess_start_time);
				startTime.setText(time);
				TextView track = (TextView) convertView.findViewById(R.id.my_agenda_sess_track);
				ArrayList<Track> tracks = s.getTracks();
				if (tracks != null && tracks.size() > 0) {
					try {
						// The first track's color string decides the stripe. If parsing throws, a
						// palette entry is used instead: colorIndex 7 with 5 colors gives index 2,
						// and 0 is the fallback when that entry has no color.
						track.setBackgroundColor(Color.parseColor(tracks.get(0).getColor()));
					} catch (Exception e) {
						track.setBackgroundColor(colorPalette.getColor(tracks.get(0).getColorIndex() % colorCount, 0));
					}
				} else {
					// A session with no tracks gets the shared subject color.
					track.setBackgroundColor(subjectColor);
				}
				RobotoTextView subject = (RobotoTextView) convertView.findViewById(R.id.myagenda_sess_elem_subject);
				subject.setText(s.getSubject());
				// Builds "Chair" followed by the non-blank full names joined by ", ", then drops
				// the trailing separator. An empty chair list still shows the view with the label
				// alone.
				ArrayList<StandPerson> chairs = s.getChairs();
				if (chairs != null) {
					String chairString = getString(R.string.chair) + " ";
					for (StandPerson p : chairs) {
						String person = p.getFirstName() + " " + p.getLastName();
						chairString += (person.trim().length() > 0 ? person + ", " : "");
					}
					if (chairString.endsWith(", ")) {
						chairString = chairString.substring(0, chairString.length() - 2);
					}
					RobotoTextView chairsView = (RobotoTextView) convertView.findViewById(R.id.myagenda_sess_elem_chairs);
					chairsView.setVisibility(View.VISIBLE);
					chairsView.setText(chairString);
				} else
					convertView.findViewById(R.id.myagenda_sess_elem_chairs).setVisibility(View.GONE);
				RobotoTextView location = (RobotoTextView) convertView.findViewById(R.id.myagenda_sess_elem_place);
				if (s.getLocation() != null)
					location.setText(getResources().getString(R.string.my_agenda_location_string) + " " + s.getLocation());
				else
					location.setText("");
			}
			return convertView;
		}

		public boolean isPresentation(int position) {
			Object o = items.get(position);
			return o instanceof Presentation;
		}

		/**
		 * Presentations give their presentation id. Every other entry is cast to Session and gives
		 * its session id.
		 */
		public int getEntryId(int position) {
			if (isPresentation(position))
				return ((Presentation) items.get(position)).getPresentationId();
			else
				return ((Session) items.get(position)).getSessionId();
		}

		/**
		 * Fills a presentation row, recycling only views tagged "eve". The time and track color
		 * follow the same rules as session rows, and a null subject or location is shown as empty
		 * text.
		 */
		public View bindEventView(int position, View convertView) {

			if (convertView == null || !convertView.getTag().equals("eve")) {
				convertView = inflater.inflate(R.layout.agenda_my_agenda_event_list_elem, null);
			}
			convertView.setTag("eve");
			Object o = items.get(position);
			if (isPresentation(position)) {
				Presentation s = (Presentation) o;
				TextView title = (TextView) convertView.findViewById(R.id.my_agenda_event_conf_name);
				title.setText(s.getTitle() + " (" + getString(R.string.presentation) + ")");
				String time = "";
				if (s.getStartTime() != null) {
					time += s.getStartTime().substring(s.getStartTime().indexOf(" ") + 1, s.getStartTime().lastIndexOf(":"));
					if (s.getEndTime() != null)
						time += "\n" + s.getEndTime().substring(s.getEndTime().indexOf(" ") + 1, s.getEndTime().lastIndexOf(":"));
				}
				TextView track = (TextView) convertView.findViewById(R.id.my_agenda_event_sess_track);
				ArrayList<Track> tracks = s.getTracks();
				if (tracks != null && tracks.size() > 0) {
					try {
						track.setBackgroundColor(Color.parseColor(tracks.get(0).getColor()));
					} catch (Exception e) {
						track.setBackgroundColor(colorPalette.getColor(tracks.get(0).getColorIndex() % colorCount, 0));
					}
				} else {
					track.setBackgroundColor(subjectColor);
				}
				TextView startTime = (TextView) convertView.findViewById(R.id.my_agenda_event_start_time);
				startTime.setText(time);
				RobotoTextView subject = (RobotoTextView) convertView.findViewById(R.id.my_agenda_event_elem_subject);
				if (s.getSubject() != null)
					subject.setText(s.getSubject());
				else
					subject.setText("");
				RobotoTextView location = (RobotoTextView) convertView.findViewById(R.id.myagenda_event_elem_place);
				if (s.getLocation() != null)
					location.setText(getResources().getString(R.string.my_agenda_location_string) + " " + s.getLocation());
				else
					location.setText("");
			}
			return convertView;
		}
	}

}
