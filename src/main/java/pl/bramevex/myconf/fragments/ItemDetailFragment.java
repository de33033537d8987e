/*
 * Serves as the shared base of the session and presentation detail screens. Subclasses fix the
 * rating and note type, the agenda table and its column through the constructor, and load their
 * item and people in loadItem. onCreate reads the id and container from the arguments built by
 * arguments(); onCreateView wires the buttons and starts LoadTask. LoadTask loads the item, makes
 * sure the agenda table exists and checks membership on a background thread, then fills the views
 * through show. toggleAgenda runs on the main thread, updates the table, flips inAgenda and then
 * follows the calendar preference.
 */
package pl.bramevex.myconf.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.common.ActionBarFragment;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.dialogs.AddToCalendarDialog;
import pl.bramevex.myconf.dialogs.ChatAccountDialog;
import pl.bramevex.myconf.dialogs.RateDialog;
import pl.bramevex.myconf.dialogs.StreamChooserDialog;
import pl.bramevex.myconf.listeners.FragmentChangeListener;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.myagenda.model.Session;
import pl.bramevex.myconf.people.data.PersonInfo;
import pl.bramevex.myconf.tracks.model.Track;

/**
 * The detail screen of a session (SessionDetailFragment) or a presentation (PresentationDetailFragment):
 * title, time, place, subject, description, tracks and people, with adding to my agenda (and the
 * calendar), rating, a note, the streams and, for a session, the chat.
 */
abstract class ItemDetailFragment extends ActionBarFragment implements ChildFragment, RateDialog.OnRatingSubmittedListener {

	/**
	 * Every stored start and end time must match this pattern; otherwise parse throws.
	 */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** The note and rating type: "session" or "event" (a presentation). */
	private final String type;
	/** My agenda's table and its item column. */
	private final String agendaTable;
	private final String agendaColumn;

	/**
	 * Read from the "id" argument in onCreate and used by subclasses in loadItem.
	 */
	protected int itemId;
	/**
	 * This is 0 when no container was given, as with PresentationDetailFragment.newInstance, and
	 * container() then falls back to this fragment's own id.
	 */
	private int containerId;
	/** The people by role label, in the order shown; filled by loadItem. */
	protected final Map<Integer, ArrayList<PersonInfo>> people = new LinkedHashMap<Integer, ArrayList<PersonInfo>>();
	/**
	 * Only SessionDetailFragment replaces this list; while it stays empty, show hides the streams
	 * button.
	 */
	protected ArrayList<String> streams = new ArrayList<String>();
	/**
	 * Null until LoadTask returns an item; toggleAgenda and show rely on it being set.
	 */
	private Session item;
	/**
	 * True when a row for this user and item exists in agendaTable; LoadTask sets it and
	 * toggleAgenda flips it.
	 */
	private boolean inAgenda;
	private View view;
	/**
	 * Held so that addToCalendar and declineAddToCalendar can dismiss the question.
	 */
	private AddToCalendarDialog calendarDialog;

	ItemDetailFragment(String type, String agendaTable, String agendaColumn) {
		this.type = type;
		this.agendaTable = agendaTable;
		this.agendaColumn = agendaColumn;
	}

	/** Loads the item and fills people (and streams); runs under the database's read lock. */
	protected abstract Session loadItem(Context context, SQLiteDatabase db);

	/**
	 * The keys "id" and "container" are the ones onCreate reads back; a fragment created without
	 * these arguments fails in onCreate.
	 */
	static Bundle arguments(int id, int containerId) {
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putInt("container", containerId);
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		itemId = getArguments().getInt("id");
		containerId = getArguments().getInt("container");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.item_detail, container, false);
		view.findViewById(R.id.detail_agenda_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAgenda();
			}
		});
		view.findViewById(R.id.detail_rate_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RateDialog dialog = RateDialog.newInstance(itemId, type, session.getCongressId());
				// The target fragment is set so RateDialog can reach onRatingSubmitted.
				dialog.setTargetFragment(ItemDetailFragment.this, 0);
				dialog.show(getFragmentManager(), "rate");
			}
		});
		view.findViewById(R.id.detail_note_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), NotesFragmentActivity.class).putExtra("type", type).putExtra("id", itemId)
						.putExtra("fromDrawer", false));
			}
		});
		view.findViewById(R.id.detail_streams_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StreamChooserDialog.newInstance(streams).show(getFragmentManager(), "streams");
			}
		});
		view.findViewById(R.id.detail_chat_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatAccountDialog.newInstance(session.getCongressId(), type, itemId).show(getFragmentManager(), "chat");
			}
		});
		// The view is rebuilt on each onCreateView, so the item is loaded again each time.
		new LoadTask().execute();
		return view;
	}

	private int container() {
		// SessionDetailFragment.newInstance(id, R.id.agenda_current_fragment) keeps child screens
		// in that container; a presentation, given 0, uses the id of the container it sits in.
		return containerId != 0 ? containerId : getId();
	}

	/** Shows a screen in this one's place, when the activity changes fragments. */
	private void open(Fragment fragment) {
		// Outside a FragmentChangeListener activity, a person's button does nothing.
		if (getActivity() instanceof FragmentChangeListener) {
			((FragmentChangeListener) getActivity()).changeFragment(container(), fragment, FragmentTransaction.TRANSIT_NONE, "Child");
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Session> {

		@Override
		protected Session doInBackground(Void... params) {
			Context context = getActivity();
			if (context == null) {
				return null;
			}
			String databaseName = session.getCongress().getDatabaseName();
			ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(databaseName).readLock();
			lock.lock();
			DatabaseHelper helper = DatabaseHelper.getInstance(context, databaseName);
			try {
				SQLiteDatabase db = helper.openDatabase();
				// loadItem fills people and streams on this background thread; show reads them
				// only after onPostExecute.
				Session loaded = loadItem(context, db);
				// The table is created before the count because planner_event may not exist yet,
				// and counting a missing table would throw.
				createAgendaTable(db);
				// The UNIQUE constraint keeps the count at 0 or 1 for a user and item.
				inAgenda = DatabaseUtils.queryNumEntries(db, agendaTable, "user_id = ? AND " + agendaColumn + " = ?",
						agendaArgs()) > 0;
				return loaded;
			} finally {
				helper.close();
				lock.unlock();
			}
		}

		@Override
		protected void onPostExecute(Session loaded) {
			// The item is stored even if the fragment was removed meanwhile; the views are filled
			// only while it is added.
			item = loaded;
			if (item != null && isAdded()) {
				show();
			}
		}
	}

	private void show() {
		setText(R.id.detail_title, item.getTitle());
		// The start is shown in full and the end only as HH:mm. For example, a start of 09:30:00
		// and an end of 11:00:00 give "<weekday>, <month> <day>, 09:30 - 11:00".
		setText(R.id.detail_time, format(item.getStartTime(), "EEE, MMM d, HH:mm") + " - " + format(item.getEndTime(), "HH:mm"));
		setText(R.id.detail_location, getString(R.string.my_agenda_location_string) + " " + item.getLocation());
		setText(R.id.detail_subject, item.getSubject());
		setText(R.id.detail_description, item.getDescription());
		// The track names are joined with ", ", so tracks A and B give "A, B" and no tracks gives
		// "".
		String tracks = "";
		for (Track track : item.getTracks()) {
			tracks += (tracks.isEmpty() ? "" : ", ") + track.getName();
		}
		setText(R.id.detail_tracks, tracks);
		LinearLayout peopleView = view.findViewById(R.id.detail_people);
		// The people are cleared first so that showing the item again doesn't add the buttons
		// twice.
		peopleView.removeAllViews();
		for (Map.Entry<Integer, ArrayList<PersonInfo>> role : people.entrySet()) {
			// A role with nobody gets no label. The key is a string resource id, which
			// setText(int) resolves.
			if (role.getValue().isEmpty()) {
				continue;
			}
			TextView label = new TextView(getActivity());
			label.setText(role.getKey());
			peopleView.addView(label);
			for (final PersonInfo person : role.getValue()) {
				Button button = new Button(getActivity());
				button.setText(person.getFirstName() + " " + person.getLastName());
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The person's screen opens in the same container as this screen.
						open(PersonDescriptionFragment.newInstance(person.getId(), person.getEmail(), person.getUniqueId(), container()));
					}
				});
				peopleView.addView(button);
			}
		}
		view.findViewById(R.id.detail_streams_button).setVisibility(streams.isEmpty() ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.detail_chat_button).setVisibility(type.equals("session") ? View.VISIBLE : View.GONE);
		showAgendaButton();
	}

	private void setText(int id, String text) {
		((TextView) view.findViewById(id)).setText(text);
	}

	private void showAgendaButton() {
		((Button) view.findViewById(R.id.detail_agenda_button)).setText(inAgenda ? R.string.detail_remove_from_agenda
				: R.string.detail_add_to_agenda);
	}

	private String[] agendaArgs() {
		// The order is user id first, then item id, matching the two placeholders in the where
		// clauses.
		return new String[] {String.valueOf(session.getUserId()), String.valueOf(itemId)};
	}

	/** My agenda's tables: planner_event is made on the first presentation added. */
	private void createAgendaTable(SQLiteDatabase db) {
		// UNIQUE on the pair makes a second insert for the same user and item a conflict, which
		// the insert ignores.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + agendaTable + " (user_id INTEGER, " + agendaColumn + " INTEGER, UNIQUE (user_id, "
				+ agendaColumn + "))");
	}

	/** Adds the item to my agenda, or removes it; after an add, the calendar as Preferences says. */
	private void toggleAgenda() {
		// Before LoadTask returns an item there is nothing to add or remove.
		if (item == null) {
			return;
		}
		String databaseName = session.getCongress().getDatabaseName();
		ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(databaseName).readLock();
		lock.lock();
		DatabaseHelper helper = DatabaseHelper.getInstance(getActivity(), databaseName);
		try {
			SQLiteDatabase db = helper.openDatabase();
			if (inAgenda) {
				db.delete(agendaTable, "user_id = ? AND " + agendaColumn + " = ?", agendaArgs());
			} else {
				// The table is created here as well, in case it doesn't exist yet when the first
				// item is added.
				createAgendaTable(db);
				ContentValues values = new ContentValues();
				values.put("user_id", session.getUserId());
				values.put(agendaColumn, itemId);
				db.insertWithOnConflict(agendaTable, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
		} finally {
			helper.close();
			lock.unlock();
		}
		// The flag flips only after the database call returns; if that call throws, the finally
		// block releases the lock and the flag is left unchanged.
		inAgenda = !inAgenda;
		showAgendaButton();
		if (inAgenda) {
			// If the stored choice equals the R.string.one text, the calendar opens at once. If it
			// equals the R.string.zero text, a dialog asks. Any other value skips the calendar.
			String choice = Preferences.getAddToCalendarChoice(getActivity());
			if (choice.equals(getString(R.string.one))) {
				addToCalendar();
			} else if (choice.equals(getString(R.string.zero))) {
				calendarDialog = AddToCalendarDialog.newInstance(this);
				calendarDialog.show(getFragmentManager(), "calendar");
			}
		}
	}

	/** Opens the device calendar's new event with the item's title, times and place. */
	public void addToCalendar() {
		// Any open calendar question is dismissed before the calendar activity starts.
		declineAddToCalendar();
		// The times go to the calendar as epoch milliseconds from parse, read in the device's
		// default time zone.
		startActivity(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.Events.TITLE, item.getTitle())
				.putExtra(CalendarContract.Events.EVENT_LOCATION, item.getLocation())
				.putExtra(CalendarContract.Events.DESCRIPTION, item.getSubject())
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, parse(item.getStartTime()))
				.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, parse(item.getEndTime())));
	}

	/** Closes the calendar question. */
	public void declineAddToCalendar() {
		if (calendarDialog == null) {
			// After the fragment is re-created the field is null, but the restored dialog can
			// still be found under the tag "calendar".
			calendarDialog = (AddToCalendarDialog) getFragmentManager().findFragmentByTag("calendar");
		}
		if (calendarDialog != null) {
			calendarDialog.dismiss();
			calendarDialog = null;
		}
	}

	@Override
	public void onRatingSubmitted(DialogFragment dialog) {
		dialog.dismiss();
		Toast.makeText(getActivity(), R.string.rating_thanks, Toast.LENGTH_SHORT).show();
	}

	private static long parse(String time) {
		try {
			// Locale.US fixes the digits and separators, so parsing doesn't depend on the device
			// locale.
			return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time).getTime();
		} catch (ParseException e) {
			// The checked ParseException becomes unchecked, so a malformed time makes show or
			// addToCalendar throw.
			throw new IllegalArgumentException("Not a time: " + time, e);
		}
	}

	private static String format(String time, String pattern) {
		// The time is parsed with the fixed storage pattern and then formatted with the given
		// pattern in the device locale.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(parse(time));
	}
}
