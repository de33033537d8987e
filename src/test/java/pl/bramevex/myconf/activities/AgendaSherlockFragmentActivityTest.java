/*
 * Drives the agenda screen of congress 1 through Robolectric against a TestCongress, which
 * supplies the context, a stub server and a congress database that tests change with SQL before or
 * during a run. Each test starts one or more screens through controllers kept in a list, so that
 * tearDown destroys them all before the stub stops. The helpers find the one visible top-level
 * fragment, then the day page inside it by its page_date argument. They poll until that page's
 * progress bar is gone and read row titles straight from the adapters. Tab 0 holds the days pager,
 * tab 1 the ongoing list and tab 2 my agenda, as the tab selections in the tests show.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.mikepenz.aboutlibraries.ui.LibsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.congress.session.CongressRegistry;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.fragments.AgendaDayFragment;
import pl.bramevex.myconf.fragments.AgendaDaysPagerFragment;
import pl.bramevex.myconf.fragments.AgendaFragment;
import pl.bramevex.myconf.fragments.ChatRoomFragment;
import pl.bramevex.myconf.fragments.MeetingDescriptionFragment;
import pl.bramevex.myconf.fragments.OngoingFragment;
import pl.bramevex.myconf.fragments.SessionDetailFragment;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.model.Congress;
import pl.bramevex.myconf.testing.TestCongress;

@RunWith(RobolectricTestRunner.class)
public class AgendaSherlockFragmentActivityTest {

    /**
     * The tests run this before inserting into planner_event; IF NOT EXISTS makes a second run
     * harmless.
     */
    private static final String PLANNER = "CREATE TABLE IF NOT EXISTS planner_event (user_id INTEGER, presentation_id INTEGER,"
            + " UNIQUE (user_id, presentation_id))";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private TestCongress data;
    private AgendaSherlockFragmentActivity activity;
    /**
     * Holds every controller built in a test, including a second start() and the notes screen, so
     * that tearDown can destroy each of them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        data = new TestCongress(temp.getRoot()).download();
    }

    @After
    public void tearDown() {
        // The screens are destroyed before the data helper is stopped, so their teardown still
        // runs while the stub server and database are up.
        screens.forEach(ActivityController::destroy);
        data.stop();
    }

    private void start() {
        // The intent carries congress id 1, the congress the b2match test also loads from the
        // registry. setup() takes the activity through create, start, resume and visible before
        // returning.
        ActivityController<AgendaSherlockFragmentActivity> controller = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class,
                new Intent(data.context, AgendaSherlockFragmentActivity.class).putExtra(BaseActivity.EXTRA_CONGRESS_ID, 1)).setup();
        screens.add(controller);
        activity = controller.get();
    }

    private FragmentManager fragments() {
        return activity.getSupportFragmentManager();
    }

    /**
     * Returns the first visible fragment in the activity's manager. It is null before any fragment
     * is attached, which is why the wait helpers test for null before using it.
     */
    private Fragment shown() {
        for (Fragment fragment : fragments().getFragments()) {
            if (fragment.isVisible()) return fragment;
        }
        return null;
    }

    /**
     * The looper is idled after selecting the tab so that the fragment transaction the tab
     * triggers has run before the caller checks shown().
     */
    private void select(int tab) {
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(tab));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a full press, down and then up, and then idles the looper so that any back-stack pop,
     * toast or finish has taken effect.
     */
    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for a visible host first, because just after start() or a tab switch shown() can still
     * be null.
     */
    private ListView day(String date) throws Exception {
        TestCongress.waitFor(() -> shown() != null);
        return day(shown(), date);
    }

    /**
     * The page is looked up again on each poll because the pager creates its pages later. It
     * counts as loaded only when its large progress bar is GONE.
     */
    private ListView day(Fragment host, String date) throws Exception {
        TestCongress.waitFor(() -> page(host, date) != null
                && page(host, date).findViewById(R.id.agenda_myagenda_progress_large).getVisibility() == View.GONE);
        return page(host, date).findViewById(R.id.agendamyagendalist);
    }

    /**
     * Searches only the host's child fragments and matches AgendaDayFragment pages by their
     * page_date argument. It returns null until the page exists or while it has no view.
     */
    private static View page(Fragment host, String date) {
        for (Fragment page : host.getChildFragmentManager().getFragments()) {
            if (page instanceof AgendaDayFragment && date.equals(page.getArguments().getString("page_date"))) return page.getView();
        }
        return null;
    }

    /**
     * Builds each row with getView(i, null, list), so rows that are not on screen are counted too.
     * A session-style row has myagenda_sess_conf_name; the other kind falls back to
     * my_agenda_event_conf_name.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.myagenda_sess_conf_name);
            titles.add((title != null ? title : (TextView) row.findViewById(R.id.my_agenda_event_conf_name)).getText().toString());
        }
        return titles;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Details load after the click, so this polls until the visible fragment has a detail_title
     * that is not empty, then returns that title.
     */
    private String opened() throws Exception {
        TestCongress.waitFor(() -> shown() != null && shown().getView().findViewById(R.id.detail_title) != null
                && text(shown().getView(), R.id.detail_title).length() > 0);
        return text(shown().getView(), R.id.detail_title);
    }

    /**
     * Counts rows through the congress database helper and then closes it again.
     */
    private long rows(String table) {
        DatabaseHelper helper = DatabaseHelper.getInstance(data.context, data.congress.getDatabaseName());
        long rows = DatabaseUtils.queryNumEntries(helper.openDatabase(), table);
        helper.close();
        return rows;
    }

    /**
     * Each call takes the next recorded started intent, so successive calls report successive
     * launches.
     */
    private String startedClass() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * my_agenda holds session 1 and planner_event holds presentation 2. The 2020-05-04 page lists
     * the session first, then the presentation. Page index 1 is the second congress date, titled
     * "Tue 5 May".
     */
    @Test
    public void daysTabHasAPagePerCongressDateWithMyAgendaAndRowsOpenTheirScreens() throws Exception {
        data.exec("INSERT INTO my_agenda (user_id, session_id) VALUES (1, 1)");
        data.exec(PLANNER);
        data.exec("INSERT INTO planner_event (user_id, presentation_id) VALUES (1, 2)");
        start();
        ListView list = day("2020-05-04");
        ViewPager pager = shown().getView().findViewById(R.id.pager);
        assertEquals("Tue 5 May", pager.getAdapter().getPageTitle(1));
        assertEquals(List.of("Opening (Session)", "New drugs (Presentation)"), titles(list));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("09:00\n10:00", text(row, R.id.my_agenda_sess_start_time));
        assertEquals("Chair: Anna Nowak", text(row, R.id.myagenda_sess_elem_chairs));
        // performItemClick(null, position, id) on row 1, the presentation, must open a detail
        // titled "New drugs".
        list.performItemClick(null, 1, 1);
        assertEquals("New drugs", opened());
    }

    /**
     * The detail is opened once from tab 0 and once from tab 2. The first back only pops tab 2's
     * detail and leaves the AgendaFragment shown. The second back shows the exit toast without
     * finishing, and the third finishes the activity.
     */
    @Test
    public void eachTabKeepsItsOwnStackAndBackTwiceLeaves() throws Exception {
        data.exec("INSERT INTO my_agenda (user_id, session_id) VALUES (1, 1)");
        start();
        day("2020-05-04").performItemClick(null, 0, 0);
        assertEquals("Opening", opened());
        select(2);
        assertTrue(shown() instanceof AgendaFragment);
        day("2020-05-04").performItemClick(null, 0, 0);
        assertEquals("Opening", opened());
        back();
        assertTrue(shown() instanceof AgendaFragment);
        back();
        assertTrue(ShadowToast.showedToast("Press back again to exit"));
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    /**
     * Both days are loaded before my_agenda gets sessions 98 and 99 and planner_event gets
     * presentation 3. Switching to tab 2 then reads the new rows.
     */
    @Test
    public void myAgendaMergesItsDatesAndCountsTheRemovedSessions() throws Exception {
        start();
        day("2020-05-04");
        day("2020-05-05");
        data.exec("INSERT INTO my_agenda (user_id, session_id) VALUES (1, 98), (1, 99)");
        data.exec(PLANNER);
        data.exec("INSERT INTO planner_event (user_id, presentation_id) VALUES (1, 3)");
        select(2);
        ListView list = day("2020-05-05");
        // The toast must count the 2 inserted sessions. Only the presentation remains on
        // 2020-05-05, while the pager still has 4 May as page 0.
        assertTrue(ShadowToast.showedToast("2 sessions were removed from your agenda: they are no longer in the programme"));
        ViewPager pager = shown().getView().findViewById(R.id.pager);
        assertEquals("Mon 4 May", pager.getAdapter().getPageTitle(0));
        assertEquals(List.of("Vascular access (Presentation)"), titles(list));
    }

    /**
     * The times are formatted in the default time zone. Session 10 runs from an hour before now to
     * an hour after, and session 11 from 7,200,000 ms (2 h) to 9,000,000 ms (2.5 h) ahead, so only
     * session 10 must be listed as ongoing.
     */
    @Test
    public void ongoingListsTheSessionsOnNowAndOpensThem() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = new Date().getTime();
        String insert = "INSERT INTO session (id, event_id, title, start_time, end_time, locale_id) VALUES (?, 1, ?, ?, ?, 1)";
        data.exec(insert, 10, "Live now", format.format(new Date(now - DateUtils.HOUR_IN_MILLIS)), format.format(new Date(now + DateUtils.HOUR_IN_MILLIS)));
        data.exec(insert, 11, "Later", format.format(new Date(now + 7200000)), format.format(new Date(now + 9000000)));
        start();
        select(1);
        TestCongress.waitFor(() -> shown() instanceof OngoingFragment
                && shown().getView().findViewById(R.id.ongoing_progress).getVisibility() == View.GONE);
        ListView list = shown().getView().findViewById(R.id.ongoing_list);
        assertEquals(List.of("Live now (Session)"), titles(list));
        list.performItemClick(null, 0, 0);
        assertEquals("Live now", opened());
    }

    /**
     * On a 600dp-wide screen the action bar has no tabs, and the three fragments sit in their own
     * containers. A my-agenda row click replaces the days container with the session detail, and
     * back restores the pager.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void tabletShowsTheThreeTabsSideBySide() throws Exception {
        data.exec("INSERT INTO my_agenda (user_id, session_id) VALUES (1, 1)");
        start();
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getSupportActionBar().getNavigationMode());
        assertTrue(fragments().findFragmentById(R.id.agenda_days_fragment) instanceof AgendaDaysPagerFragment);
        assertTrue(fragments().findFragmentById(R.id.agenda_current_fragment) instanceof OngoingFragment);
        day(fragments().findFragmentById(R.id.agenda_my_agenda_fragment), "2020-05-04").performItemClick(null, 0, 0);
        TestCongress.waitFor(() -> fragments().findFragmentById(R.id.agenda_days_fragment) instanceof SessionDetailFragment);
        back();
        assertTrue(fragments().findFragmentById(R.id.agenda_days_fragment) instanceof AgendaDaysPagerFragment);
        // The qualifiers switch to phone size and the same controller is recreated. Tab navigation
        // must return, and the saved session must be listed again.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        activity = (AgendaSherlockFragmentActivity) screens.get(0).recreate().get();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, activity.getSupportActionBar().getNavigationMode());
        assertEquals(List.of("Opening (Session)"), titles(day("2020-05-04")));
    }

    /**
     * While the test holds this congress database's write lock, any other thread that takes the
     * lock waits. Each round lets the screen start a load, pauses and resumes it for 99 or only
     * idles for 98, and switches tab while the lock is held. The test then unlocks so the blocked
     * work runs after the fragment has been left.
     */
    @Test
    public void daysAndMyAgendaLeftWhileTheyLoadTakeTheirLateResultsQuietly() throws Exception {
        ReentrantReadWriteLock.WriteLock write = DatabaseLocks.getLock(data.congress.getDatabaseName()).writeLock();
        start();
        day("2020-05-04");
        for (int session : new int[] {99, 98}) {
            data.exec("INSERT INTO my_agenda (user_id, session_id) VALUES (1, ?)", session);
            write.lock();
            if (session == 99) screens.get(0).pause().resume(); else shadowOf(Looper.getMainLooper()).idle();
            activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(session == 99 ? 2 : 0));
            write.unlock();
            // Polls up to 1000 × 10 ms, about 10 s, until my_agenda is empty again after the row
            // inserted in this round.
            for (int i = 0; i < 1000 && rows("my_agenda") > 0; i++) Thread.sleep(10);
            // Taking and dropping the write lock returns only once no other thread holds the lock
            // or a read lock on it.
            write.lock();
            write.unlock();
        }
        // A last sleep and idle deliver any late results to the main thread. The days pager picked
        // in the final round must still be shown.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof AgendaDaysPagerFragment);
    }

    /**
     * The search menu item is reached through its ActionMenuItemView. A 2-letter query gives the
     * "at least 3 characters" toast and starts nothing.
     */
    @Test
    public void searchFromTheDaysTabOpensTheSearchScreenAndClosingItReloadsTheDay() throws Exception {
        start();
        day("2020-05-04");
        TestCongress.waitFor(() -> activity.findViewById(R.id.menu_filter_agenda) != null);
        MenuItem search = ((ActionMenuItemView) activity.findViewById(R.id.menu_filter_agenda)).getItemData();
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        searchView.setQuery("ab", true);
        assertTrue(ShadowToast.showedToast("Type at least 3 characters"));
        data.exec("INSERT INTO my_agenda (user_id, session_id) VALUES (1, 1)");
        // my_agenda changes while the search is open, so the session appearing after collapse
        // shows that collapsing reloads the day.
        search.collapseActionView();
        assertEquals(List.of("Opening (Session)"), titles(day("2020-05-04")));
        search.expandActionView();
        // A valid query starts the search screen with the text in "textToSearch" and finishes this
        // activity.
        searchView.setQuery("workshop", true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchSherlockFragmentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("workshop", intent.getStringExtra("textToSearch"));
        assertTrue(activity.isFinishing());
    }

    /**
     * The chat button shows a dialog fragment tagged "chat". After a login is entered and
     * confirmed, a ChatRoomFragment is shown whose "path" argument is checked.
     */
    @Test
    public void chatFromASessionOpensItsRoom() throws Exception {
        data.exec("INSERT INTO my_agenda (user_id, session_id) VALUES (1, 1)");
        start();
        day("2020-05-04").performItemClick(null, 0, 0);
        opened();
        shown().getView().findViewById(R.id.detail_chat_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) fragments().findFragmentByTag("chat")).getDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.chat_user_login)).setText("anna");
        dialog.findViewById(R.id.chat_ok_button).performClick();
        TestCongress.waitFor(() -> shown() instanceof ChatRoomFragment);
        assertEquals("/chat/1/session/1", shown().getArguments().getString("path"));
    }

    /**
     * Robolectric only records started activities, so the notes screen is built from the recorded
     * intent and added to screens for teardown. Its subtitle holds the session title. Saving
     * finishes it and leaves the agenda on the same detail.
     */
    @Test
    public void noteFromASessionIsSavedOnTheNotesScreenAndTheAgendaStays() throws Exception {
        data.exec("INSERT INTO my_agenda (user_id, session_id) VALUES (1, 1)");
        start();
        day("2020-05-04").performItemClick(null, 0, 0);
        opened();
        shown().getView().findViewById(R.id.detail_note_button).performClick();
        ActivityController<NotesFragmentActivity> notes = Robolectric.buildActivity(NotesFragmentActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        screens.add(notes);
        TestCongress.waitFor(() -> "Opening".equals(notes.get().getSupportActionBar().getSubtitle()));
        ((EditText) notes.get().findViewById(R.id.note_edittext)).setText("Ask about late windows");
        NotesFragmentActivityTest.clickMenu(notes.get(), R.id.note_menu_save);
        assertTrue(ShadowToast.showedToast("Note saved"));
        assertTrue(notes.get().isFinishing());
        assertFalse(activity.isFinishing());
        assertEquals("Opening", opened());
    }

    /**
     * With the b2match setting on, the first start asks for an account and passes the congress
     * name as "cName". After an account is registered, a second screen waits for 2 b2match_meeting
     * rows. Tab 2 then lists the meeting after the session, and the meeting opens its own
     * description.
     */
    @Test
    public void b2matchAsksForTheLoginThenPutsTheMeetingsInMyAgenda() throws Exception {
        Congress congress = CongressRegistry.loadCongresses(data.context).get(1);
        congress.getSettings().put("b2match", "true");
        CongressRegistry.saveCongress(data.context, congress);
        start();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(B2MatchAccountDialog.class.getName(), ask.getComponent().getClassName());
        assertEquals("dghd2020", ask.getStringExtra("cName"));

        CongressRegistry.registerAccount(data.context, "dghd2020", "anna.b2m");
        data.exec("INSERT INTO my_agenda (user_id, session_id) VALUES (1, 1)");
        start();
        TestCongress.waitFor(() -> rows("b2match_meeting") == 2);
        select(2);
        ListView list = day("2020-05-04");
        assertEquals(List.of("Opening (Session)", "Dialysis equipment (B2Match)"), titles(list));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Meeting with\u00a0Eva Berg", text(row, R.id.myagenda_sess_elem_subject));
        assertEquals("Location: Hall B Table 12", text(row, R.id.myagenda_sess_elem_place));
        list.performItemClick(null, 1, 1);
        TestCongress.waitFor(() -> shown() instanceof MeetingDescriptionFragment);
        assertTrue(text(shown().getView(), R.id.event_description_title).contains("Eva Berg"));
    }

    /**
     * The start posts /stats once with the congress name. The congress file is then bumped from
     * version 1 to 2, and ten minutes of looper time must post stats again and store version 2.
     */
    @Test
    public void statsArePostedAndTheDataUpdatedEveryTenMinutes() throws Exception {
        start();
        TestCongress.waitFor(() -> data.stub.getPosted("/stats").size() == 1);
        assertTrue(data.stub.getPosted("/stats").get(0).contains("\"congress\":\"dghd2020\""));
        Path file = data.file("congresses/dghd2020.json").toPath();
        Files.writeString(file, Files.readString(file).replace("\"version\": 1", "\"version\": 2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        TestCongress.waitFor(() -> data.stub.getPosted("/stats").size() == 2 && CongressRegistry.getVersion(data.context, 1) == 2);
    }

    /**
     * Each menu item is clicked and the next recorded intent read. The rate item opens a market:
     * URI, not an activity class.
     */
    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.menuCongressInfo);
        assertEquals(CongressDescriptionListView.class.getName(), startedClass());
        shadowOf(activity).clickMenuItem(R.id.menuAbout);
        assertEquals(AboutView.class.getName(), startedClass());
        shadowOf(activity).clickMenuItem(R.id.menuSettings);
        assertEquals(Preferences.class.getName(), startedClass());
        shadowOf(activity).clickMenuItem(R.id.menuLicences);
        assertEquals(LibsActivity.class.getName(), startedClass());
        shadowOf(activity).clickMenuItem(R.id.menuRateApp);
        assertEquals("market://details?id=pl.bramevex.dghd2020", shadowOf(activity).getNextStartedActivity().getDataString());
        // The check already running from the start is awaited, and its toast cleared, before the
        // update item is clicked. That way the last wait can only pass on the toast of the manual
        // check.
        TestCongress.waitFor(() -> ShadowToast.showedToast("The data is up to date"));
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.menuCheckUpdate);
        assertTrue(ShadowToast.showedToast("Checking for updates…"));
        TestCongress.waitFor(() -> ShadowToast.showedToast("The data is up to date"));
        shadowOf(activity).clickMenuItem(R.id.menuCongresses);
        assertEquals(CongressManager.class.getName(), startedClass());
        assertTrue(activity.isFinishing());
    }
}
