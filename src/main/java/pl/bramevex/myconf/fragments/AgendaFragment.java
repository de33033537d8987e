/*
 * Loads the agenda's dates on a background thread and shows one pager page per date, opened at
 * today or the next upcoming date. The dates are the user's session dates, plus planner and
 * voucher dates when a planner_event table exists. The load thread writes dates and todayPosition,
 * then posts a message to messageHandler. On the UI thread that message copies dates into
 * displayedDates, which the adapter reads, and toasts how many outdated sessions were removed.
 * onResume starts a load only while displayedDates is still null, so after a successful load it
 * does not load again.
 */
package pl.bramevex.myconf.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.agenda.dao.AgendaDao;
import pl.bramevex.myconf.common.BaseFragment;
import pl.bramevex.myconf.common.DisplayUtils;
import pl.bramevex.myconf.common.ui.FixedViewPager;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.locks.DatabaseLocks;

public class AgendaFragment extends BaseFragment {

	/**
	 * Written only by loadTask; null when no dates were found, which the handler turns into the
	 * empty state.
	 */
	private ArrayList<String> dates;
	/**
	 * The UI thread's copy that AgendaPagerAdapter reads; it stays null until a load finishes with
	 * dates, which keeps onResume reloading.
	 */
	private ArrayList<String> displayedDates;
	private FixedViewPager pager;
	private PagerTabStrip tabStrip;
	private LinearLayout pagerContainer;
	private TextView emptyText;
	private PagerAdapter pagerAdapter;
	/**
	 * Index of the page to open, from findTodayPosition; -1 only when dates is null.
	 */
	private int todayPosition;
	
	private Object lock = new Object();
	
	/**
	 * Handles only what == 1, posted by loadTask, with arg1 as the removed-session count.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Copying keeps the adapter's list separate from the field a later load thread
				// replaces.
				displayedDates = AgendaFragment.copyList(dates);
				if (displayedDates != null) {
					try {
						// Re-setting the adapter, with getItemPosition returning POSITION_NONE,
						// rebuilds every page for the new dates.
						pager.setAdapter(pagerAdapter);
						pager.setCurrentItem(todayPosition, false);
						pagerAdapter.notifyDataSetChanged();
						emptyText.setVisibility(View.GONE);
						pagerContainer.setVisibility(View.VISIBLE);
					} catch (Exception e) {}
				} else {
					emptyText.setVisibility(View.VISIBLE);
					pagerContainer.setVisibility(View.GONE);
				}
				
				// arg1 holds the number of sessions removed while loading
				if (msg.arg1 > 0 && isAdded()) {
					if (msg.arg1 == 1) {
						Toast.makeText(getActivity(), msg.arg1 + " " + getString(R.string.myagenda_removed_session), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), msg.arg1 + " " + getString(R.string.myagenda_removed_sessions), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	};
	
	/**
	 * Works on "yyyy-MM-dd" strings, so a match is a plain string lookup. Example: with three
	 * dates where today falls between the first and second, nothing matches, the scan finds the
	 * second as after now, and the result is 1. If every date is past it returns 0, and if dates
	 * is null it returns -1.
	 */
	private int findTodayPosition() {
		Date today = new GregorianCalendar().getTime();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String todays = format.format(today);
		if (dates != null) {
			if (dates.contains(todays)) {
				return dates.indexOf(todays);
			} else {
				for (int i = 0; i < dates.size(); i++) {
					try {
						Date found = format.parse(dates.get(i));
						if (found.after(today)) {
							return i;
						}
					} catch (ParseException e) {
						// A date that fails to parse is skipped and the scan goes on.
						e.printStackTrace();
					}
				}
		
				return 0;
			}
		} else {
			return -1;
		}
	}
	
	private Runnable loadTask = new Runnable() {
		@Override
		public void run() {
			
			// Serialises load threads started from onResume so two runs never rebuild dates at once.
			synchronized (lock) {
				FragmentActivity activity = getActivity();
				
				if (activity == null) {
					return;
				}
	
				// The read lock spans every database call below and is released only after
				// helper.close.
				ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(session.getCongress().getDatabaseName()).readLock();
				readLock.lock();
	
				DatabaseHelper helper = DatabaseHelper.getInstance(activity, session.getCongress().getDatabaseName());
				SQLiteDatabase database = helper.openDatabase();
	
				int congressId = session.getCongress().getId();
				int userId = session.getUserId();
	
				// The count goes to the handler as arg1 for the toast.
				int sessionsRemoved = AgendaDao.removeOutdatedSessions(activity, database);
	
				// Built in a local list and published once complete, so the UI thread never copies
				// a list that is still being merged and sorted.
				ArrayList<String> dates = AgendaDao.getSessionDates(activity, congressId, userId, database);
	
				if (AgendaDao.tableExists("planner_event", activity, database)) {
	
					AgendaDao.preparePlannerEvents(activity, database);
	
					// Merge planner dates into the sorted list of dates
					ArrayList<String> plannerdates = AgendaDao.getPlannerDates(activity, congressId, userId, database);
					if (plannerdates != null && dates != null) {
						for (String item : plannerdates) {
							// A negative result means the date is absent; re-sorting after each
							// add keeps the list valid for the next binary search.
							if (Collections.binarySearch(dates, item) < 0) {
								dates.add(item);
								Collections.sort(dates);
							}
						}
					} else if (plannerdates != null && dates == null) {
						// With no session dates, the planner list is used as it is.
						dates = plannerdates;
					}
	
					// Voucher dates come from the session, not from the database.
					ArrayList<String> voucherDates = AgendaDao.getVoucherDates(activity, userId, session);
	
					if (voucherDates != null && voucherDates.size() > 0) {
						if (dates == null) {
							dates = voucherDates;
						} else {
							for (String item : voucherDates) {
								if (Collections.binarySearch(dates, item) < 0) {
									dates.add(item);
									Collections.sort(dates);
								}
							}
						}
					}
	
				}
	
	
				// Published only after all merging, then used by findTodayPosition.
				AgendaFragment.this.dates = dates;
				todayPosition = findTodayPosition();
	
				helper.close();
	
				readLock.unlock();
	
	
				// Sent after the lock is released, so the UI work never waits on the database.
				Message message = messageHandler.obtainMessage();
				message.what = 1;
				message.arg1 = sessionsRemoved;
	
				messageHandler.sendMessage(message);
	
				return;
			}
		}
	};

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	

	}

	
	@Override
	public void onResume() {
		super.onResume();
		// An already shown agenda, or a skip request from the base class, starts no new load
		// thread.
		if (displayedDates == null && !shouldSkipLoading()) {
			Thread myNewDBThread = new Thread(loadTask);
			myNewDBThread.start();
		}
	}

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pagerAdapter = new AgendaPagerAdapter(getChildFragmentManager());
	}

	/**
	 * Returns null for null input, so the handler can still tell there are no dates.
	 */
	private static ArrayList<String> copyList(ArrayList<String> list) {
		ArrayList<String> copy = null;
		
		if (list != null) {
			copy = new ArrayList<String>(list.size());
			
			for(String item : list) {
				copy.add(new String(item));
			}
		}

		return copy;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.myagenda_pager_fragment_view, container, false);

		pager = (FixedViewPager) view.findViewById(R.id.pager);
		// Gap of 5 dp between neighbouring day pages.
		pager.setPageMargin((int) DisplayUtils.dpToPx(5.0F, getActivity().getApplication()));
		
		tabStrip = (PagerTabStrip) view.findViewById(R.id.pager_header);
		
		tabStrip.setDrawFullUnderline(false);
		tabStrip.setTabIndicatorColorResource(R.color.actionbar_accent);

		emptyText = (TextView) view.findViewById(R.id.myagendaemptytext);
		pagerContainer = (LinearLayout) view.findViewById(R.id.myagenda_pager_container);
		
		pager.setAdapter(pagerAdapter);
		
		return view;
	}
	
	/**
	 * Serves one AgendaDayFragment per entry of displayedDates, titled by weekday, day and month.
	 */
	private class AgendaPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM");
		
		public AgendaPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			if (displayedDates != null)
				return displayedDates.size();
			
			return 0;
		}
		
		@Override
		public AgendaDayFragment getItem(int position) {

			// Each day page gets its index and its "yyyy-MM-dd" string.
			return AgendaDayFragment.newInstance(position, displayedDates.get(position));
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (displayedDates != null) {
				// Reads the date by fixed offsets: year at 0–4, month at 5–7, day at 8–10. Month
				// is reduced by one because Calendar months start at zero. The shared calendar is
				// reused for each title.
				calendar.set(GregorianCalendar.YEAR, Integer.valueOf(displayedDates.get(position).substring(0, 4)));
				calendar.set(GregorianCalendar.MONTH, Integer.valueOf(displayedDates.get(position).substring(5, 7)) - 1);
				calendar.set(GregorianCalendar.DAY_OF_MONTH, Integer.valueOf(displayedDates.get(position).substring(8, 10)));
				return dateFormat.format(calendar.getTime());
			}

			return "";
		}

		@Override
		public int getItemPosition(Object object) {
			// This tells the pager that each page is different and so it
			// should always be redrawn
			return POSITION_NONE;
		}

	}

}
