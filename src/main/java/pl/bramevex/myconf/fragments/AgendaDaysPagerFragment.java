/*
 * Shows a conference agenda as a swipeable pager with one page per agenda day, titled by weekday
 * and date. On resume, while no dates are held, a background thread reads the day list from the
 * congress database under its shared read lock and picks the page for today. It then posts message
 * 1 to a handler, which copies the loaded list into the list the adapter reads, refreshes the
 * pager, jumps to the chosen page and rebuilds the options menu. The menu offers a search field
 * only once the current day page exists, and submitting three or more characters opens the search
 * screen.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.BaseFragment;
import pl.bramevex.myconf.common.DisplayUtils;
import pl.bramevex.myconf.common.ui.FixedViewPager;
import pl.bramevex.myconf.congress.events.AgendaEvent;
import pl.bramevex.myconf.congress.session.CongressRegistry;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.program.data.EntityQueries;

public class AgendaDaysPagerFragment extends BaseFragment {

    public static boolean reloadPending = false;

    private PagerTabStrip pagerHeader;
    private PagerAdapter pagerAdapter;
    private FixedViewPager pager;

    /**
     * Two lists are kept: the loader thread writes loadedDates, while the adapter reads dates,
     * which is replaced only in the handler, so the pager never sees a list that is still being
     * filled.
     */
    private ArrayList<String> dates, loadedDates;

    private Object loadLock = new Object();
    /**
     * Both are set together by the loader from findTodayPosition and stay at 0 until a load finds
     * events.
     */
    private int currentPosition, todayPosition;

    private SearchView searchView;

    /**
     * Created without a Looper argument, so it handles messages on the thread that constructed the
     * fragment, not on the loader thread.
     */
    private Handler loadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // With a copy, a later load writing loadedDates does not change the list behind
                // the adapter until its own message arrives; if loadedDates is null, dates stays
                // null, getCount returns 0 and the next onResume tries again.
                AgendaDaysPagerFragment.this.dates = copyDates(AgendaDaysPagerFragment.this.loadedDates);

                pagerAdapter.notifyDataSetChanged();
                pager.setCurrentItem(currentPosition, false);
                // The search item comes with the page shown, so the menu is built again now.
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        }

    };

    // Index of today's date, else of the first later date, else 0; -1 when no dates are loaded.
    private int findTodayPosition() {
        // Now, including the time of day, which the after() comparison below depends on.
        Date date = new GregorianCalendar().getTime();

        // The same yyyy-MM-dd form the stored dates use, which both indexOf and parse need.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        final String todayDate = format.format(date);

        if (AgendaDaysPagerFragment.this.loadedDates != null) {
            if (AgendaDaysPagerFragment.this.loadedDates
                    .contains(todayDate)) {
                return AgendaDaysPagerFragment.this.loadedDates.indexOf(todayDate);
            } else {
                for (int i = 0; i < AgendaDaysPagerFragment.this.loadedDates
                        .size(); i++) {
                    try {
                        Date agendaDate = format.parse(AgendaDaysPagerFragment.this.loadedDates
                                .get(i));
                        // A parsed date is midnight at its start, so a past day is never after
                        // now; example: at 10:00 on 2020-03-02 with dates 2020-03-01 and
                        // 2020-03-03 there is no exact match, index 0 fails, and index 1 is after
                        // now and is returned.
                        if (agendaDate.after(date)) {
                            return i;
                        }
                    } catch (ParseException e) {
                        // An unparsable entry is skipped and the scan goes on with the next one.
                        e.printStackTrace();
                    }
                }

                // Every date lies in the past, so the first day is shown.
                return 0;
            }
        } else {
            return -1;
        }
    }

    /**
     * Runs on a new thread. If the fragment is still attached, it reads the agenda days while
     * holding the database's read lock and then posts message 1 even when nothing was found, so
     * the handler always refreshes the pager.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // Serialises loads so two threads started from onResume never fill loadedDates at the same
            // time.
            synchronized (loadLock) {
                final Context context = getActivity();

                // Detached fragment: nothing is loaded and no message is posted.
                if (context == null) {
                    return;
                }

                Context appContext = context.getApplicationContext();

                // The read lock lets other readers of the same database run in parallel while
                // keeping any writer out for the whole read.
                ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(
                        session.getCongress().getDatabaseName()).readLock();
                readLock.lock();

                DatabaseHelper helper = DatabaseHelper.getInstance(
                        appContext, session.getCongress().getDatabaseName());
                SQLiteDatabase db = helper.openDatabase();

                ArrayList<AgendaEvent> allEvents = CongressRegistry
                        .getEvents(appContext, session.getEventsKey());
                // With no events, loadedDates and both positions keep their earlier values, which
                // are null and 0 on a first load, so the pager stays empty.
                if (allEvents != null && allEvents.size() > 0) {
                    final int congressSysId = session.getCongress()
                            .getId();
                    AgendaDaysPagerFragment.this.loadedDates = EntityQueries
                            .getAgendaDates(appContext, congressSysId, allEvents, db);

                    AgendaDaysPagerFragment.this.currentPosition = AgendaDaysPagerFragment.this.todayPosition = findTodayPosition();

                }

                // The helper is closed before the lock is released, so no writer can take the lock
                // while this thread still has the database open.
                helper.close();
                readLock.unlock();

                Message msg = loadHandler.obtainMessage();
                msg.what = 1;
                loadHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Builds one AgendaDayFragment per entry of dates through the child fragment manager, and
     * records each attached page by position so the options menu can reach the page on screen.
     */
    private class AgendaPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        /**
         * Filled in instantiateItem and cleared in destroyItem, so it holds only the pages the
         * pager currently keeps.
         */
        SparseArray<AgendaDayFragment> fragmentsReferens = new SparseArray<AgendaDayFragment>();

        Calendar calendar = Calendar.getInstance();
        /**
         * Short weekday, day and short month in the default locale; for example, 2020-03-02
         * becomes "Mon 2 Mar" in English.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM");

        public AgendaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragmentsReferens.remove(position);
            super.destroyItem(container, position, object);
        }

        public AgendaDayFragment getCachedFragment(int position) {
            return fragmentsReferens.get(position);
        }

        @Override
        public AgendaDayFragment getItem(int position) {
            // The superclass calls this only when it has no kept or restored fragment for the
            // position; the position must index into dates.
            AgendaDayFragment fragment = AgendaDayFragment.newInstance(
                    position, AgendaDaysPagerFragment.this.dates.get(position));
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return an existing or restored fragment without calling getItem,
            // so recording the result here covers both cases.
            AgendaDayFragment fragment = (AgendaDayFragment) super
                    .instantiateItem(container, position);

            fragmentsReferens.put(position, fragment);

            return fragment;
        }

        @Override
        public int getCount() {

            if (AgendaDaysPagerFragment.this.dates != null) {
                return dates.size();
            } else {
                return 0;
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {

            if (AgendaDaysPagerFragment.this.dates != null) {
                // Reads year, month and day from fixed offsets of a yyyy-MM-dd string; Calendar
                // months start at 0, so "03" becomes 2.
                calendar.set(Calendar.YEAR, Integer.valueOf(dates.get(position)
                        .substring(0, 4)));
                calendar.set(Calendar.MONTH, Integer.valueOf(dates.get(position)
                        .substring(5, 7)) - 1);
                calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dates.get(position)
                        .substring(8, 10)));

                return sdf.format(calendar.getTime());
            } else {
                return "";
            }
        }

    }

    /**
     * Returns a new list of new String objects, or null for null input.
     */
    private static ArrayList<String> copyDates(ArrayList<String> dates) {
        ArrayList<String> copy = null;

        if (dates != null) {
            copy = new ArrayList<String>(dates.size());

            for (String date : dates) {
                copy.add(new String(date));
            }
        }

        return copy;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Loads only while no dates are held, so returning after a successful load does not query
        // again; shouldSkipLoading can block any load.
        if (dates == null && !shouldSkipLoading()) {
            new Thread(loadRunnable).start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance, before any view exists, so the adapter and its page
        // references outlive view recreation.
        pagerAdapter = new AgendaPagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.agenda_days_pager_fragment_view,
                container, false);

        setHasOptionsMenu(true);

        pager = (FixedViewPager) view.findViewById(R.id.pager);
        // A 5 dp gap between pages, converted to pixels.
        pager.setPageMargin((int) DisplayUtils.dpToPx(5.0f, getActivity().getApplication()));
        pagerHeader = (PagerTabStrip) view.findViewById(R.id.pager_header);
        pagerHeader.setDrawFullUnderline(false);
        pagerHeader.setTabIndicatorColorResource(R.color.actionbar_accent);

        pager.setAdapter(pagerAdapter);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the superclass.
        switch (item.getItemId()) {

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Before onCreateView the pager is null, and before the first load no day page exists; in
        // both cases the menu gets no search item.
        if (pagerAdapter != null && pager != null) {

            // The collapse listener below is tied to the page on screen at the time the menu is
            // built.
            AgendaDayFragment dayFragment = ((AgendaPagerAdapter) pagerAdapter).getCachedFragment(pager.getCurrentItem());
            if (dayFragment != null) {

                inflater.inflate(R.menu.search_within_fragment, menu);
                searchView = (SearchView) MenuItemCompat.getActionView(menu
                        .findItem(R.id.menu_filter_agenda));
                searchView.setQueryHint(getActivity().getString(
                        R.string.search_hint));

                SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // A query shorter than 3 characters shows the hint as a toast and is
                        // consumed without searching; a null query is consumed without a toast.
                        if (query == null || query.length() < 3) {

                            if (query != null && query.length() < 3) {
                                Toast.makeText(
                                        getActivity(),
                                        getActivity().getString(
                                                R.string.search_hint),
                                        Toast.LENGTH_SHORT).show();
                            }

                            return true;
                        }

                        Intent intent = new Intent(getActivity(),
                                SearchSherlockFragmentActivity.class);

                        intent.putExtra("textToSearch", query);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                        Activity activity = null;

                        // Only when the host is the agenda activity is it finished after search
                        // starts, so the search screen replaces it rather than stacking on top.
                        if (getActivity() instanceof AgendaSherlockFragmentActivity) {
                            activity = getActivity();
                        }

                        AgendaDaysPagerFragment.this.startActivity(intent);

                        if (activity != null) {
                            try {
                                // Any failure while finishing is only logged.
                                activity.finish();
                            } catch (Exception e) {
                                AppLog.log("AgendaDaysPagerFragment",
                                        "Activity could not be finished or already finished!");
                            }
                        }

                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Typing alone does nothing; only a submit searches.
                        return true;
                    }

                };

                MenuItemCompat.setOnActionExpandListener(
                        menu.findItem(R.id.menu_filter_agenda),
                        new MenuItemCompat.OnActionExpandListener() {

                            @Override
                            public boolean onMenuItemActionExpand(
                                    MenuItem item) {

                                return true;
                            }

                            @Override
                            public boolean onMenuItemActionCollapse(
                                    MenuItem item) {

                                // Tells the day page that was current when the menu was built that
                                // the search field closed.
                                dayFragment.onSearchCollapsed();

                                return true;
                            }
                        });

                searchView.setOnQueryTextListener(queryTextListener);

            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

}
