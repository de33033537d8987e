/*
 * Drives the congress list screen and the see-all screen against a TestCongress stub server,
 * adding extra congresses by writing JSON files into its congresses folder. Every screen is
 * started through a helper that waits until no congress loading spinner is shown. Views are found
 * by walking the tree depth first, by id or by a predicate, and visible texts are joined one per
 * line. Popup menus are reached through Robolectric's window manager shadow, taking the last
 * window added. Controllers are kept for teardown, which destroys them before the stub stops.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.congress.session.CongressRegistry;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.testing.TestCongress;

@RunWith(RobolectricTestRunner.class)
public class CongressManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private TestCongress data;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Unlike the agenda tests nothing is downloaded here, so the downloaded section starts
        // hidden; tests that need it call download().
        data = new TestCongress(temp.getRoot());
    }

    @After
    public void tearDown() {
        screens.forEach(ActivityController::destroy);
        data.stop();
    }

    /**
     * Writes a one-day congress with no tables. For id 2 and date 2099-06-01 that gives name "c2"
     * and title "Congress 2", which lands under the Upcoming filter.
     */
    private void addCongress(int id, String date) throws Exception {
        Files.writeString(data.file("congresses/c" + id + ".json").toPath(), "{\"id\":" + id + ",\"name\":\"c" + id
                + "\",\"title\":\"Congress " + id + "\",\"start_date\":\"" + date + "\",\"end_date\":\"" + date + "\",\"version\":1,\"tables\":{}}");
    }

    /**
     * Returns only after the new screen's content has no shown loading progress bar.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        waitLoaded(controller.get().findViewById(android.R.id.content));
        return controller.get();
    }

    /**
     * noneMatch is also true when no such progress bar exists, so a screen without one counts as
     * loaded at once.
     */
    private static void waitLoaded(View screen) throws Exception {
        TestCongress.waitFor(() -> find(screen, R.id.congresses_loading_progressbar).stream().noneMatch(View::isShown));
    }

    /** The views under view that pass the test, in layout order. */
    private static List<View> find(View view, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        // The view is tested before its children, which keeps the result in layout order, parent
        // first.
        if (test.test(view)) found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), test));
        }
        return found;
    }

    private static List<View> find(View view, int id) {
        return find(view, v -> v.getId() == id);
    }

    /** The texts that the view shows. */
    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        // Hidden text views are skipped but their children are still visited, and each text ends
        // with a newline.
        if (view instanceof TextView && view.isShown()) texts.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * Filter index 0 is Upcoming, 1 Past and 2 All, as the see-all text shows. The waits
     * afterwards cover the reload each filter starts.
     */
    private static void clickFilter(View section, int index) throws Exception {
        ((ViewGroup) section.findViewById(R.id.congresses_filters)).getChildAt(index).performClick();
        waitLoaded(section);
    }

    /** Opens the menu of the section's first congress and chooses the entry of that title. */
    private static void choose(Activity screen, View section, String title) throws Exception {
        find(section, R.id.congress_menu_button).get(0).performClick();
        // The popup menu lives in its own window, the last view added to the window manager. Its
        // first ListView holds the entries. A title with no match clicks nothing.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
        ListView menu = (ListView) find(windows.get(windows.size() - 1), v -> v instanceof ListView).get(0);
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(menu.getItemAtPosition(i).toString())) menu.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Congress 2 (2099) shows under the default filter, while DGHD 2020 shows only under Past,
     * with its dates and place.
     */
    @Test
    public void listLoadsFromTheServerAndSwitchesFilters() throws Exception {
        addCongress(2, "2099-06-01");
        CongressManager screen = start(CongressManager.class, null);
        View catalog = screen.findViewById(R.id.catalog_congresses);
        assertTrue(texts(catalog).contains("Congress 2"));
        assertFalse(texts(catalog).contains("DGHD 2020"));
        assertFalse(screen.findViewById(R.id.downloaded_section).isShown());
        clickFilter(catalog, 1);
        assertTrue(texts(catalog).contains("DGHD 2020\n2020 May 4 - 5\nWroclaw, Congress Centre"));
        assertFalse(texts(catalog).contains("Congress 2"));
    }

    /**
     * Twelve congresses, ids 10 to 21, are added. The adapter reports 11 items at first, and
     * scrolling to position 10 must grow it to 12.
     */
    @Test
    public void pagesOnScroll() throws Exception {
        for (int id = 10; id < 22; id++) addCongress(id, "2099-01-" + id);
        View catalog = start(CongressManager.class, null).findViewById(R.id.catalog_congresses);
        RecyclerView list = catalog.findViewById(R.id.congresses_recyclerview);
        assertEquals(11, list.getAdapter().getItemCount());
        list.scrollToPosition(10);
        TestCongress.waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    /**
     * The see-all screen is built from the recorded intent. Its text lists the three filters, then
     * the one upcoming congress with its date range and a blank line.
     */
    @Test
    public void seeAllOpensTheListWithTheFilters() throws Exception {
        addCongress(2, "2099-06-01");
        CongressManager screen = start(CongressManager.class, null);
        screen.findViewById(R.id.catalog_congresses).findViewById(R.id.see_all_button).performClick();
        Intent seeAll = shadowOf(screen).getNextStartedActivity();
        CongressesSeeAll all = start(CongressesSeeAll.class, seeAll);
        assertEquals("Upcoming\nPast\nAll\nCongress 2\n2099 Jun 1 - 1\n\n", texts(all.findViewById(android.R.id.content)));
        RecyclerView list = all.findViewById(R.id.congresses_recyclerview);
        assertEquals(RecyclerView.VERTICAL, ((LinearLayoutManager) list.getLayoutManager()).getOrientation());
    }

    @Test
    public void infoDialogShowsTheCongress() throws Exception {
        CongressManager screen = start(CongressManager.class, null);
        View catalog = screen.findViewById(R.id.catalog_congresses);
        clickFilter(catalog, 1);
        choose(screen, catalog, "Info");
        DialogFragment info = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("info_dialog_fragment");
        assertEquals("Wroclaw, Congress Centre", ((TextView) info.getDialog().findViewById(R.id.place_text)).getText().toString());
    }

    /**
     * Checks that the agenda was started for congress 1, that 1 is stored as the current congress,
     * and that the manager finishes.
     */
    private static void assertAgendaOpened(Activity screen) {
        Intent agenda = shadowOf(screen).getNextStartedActivity();
        assertEquals("pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity", agenda.getComponent().getClassName());
        assertEquals(1, agenda.getIntExtra(BaseActivity.EXTRA_CONGRESS_ID, -1));
        assertEquals(1, CongressRegistry.getCurrentCongressId(screen));
        assertTrue(screen.isFinishing());
    }

    /**
     * While the test holds the congress database's write lock, the congress's status switcher must
     * show its progress bar. After unlocking, the screen must finish, open the agenda and have
     * congress 1 in the registry.
     */
    @Test
    public void downloadAndStartShowsProgressThenOpensTheAgenda() throws Exception {
        CongressManager screen = start(CongressManager.class, null);
        View catalog = screen.findViewById(R.id.catalog_congresses);
        clickFilter(catalog, 1);
        Lock sync = DatabaseLocks.getLock(data.congress.getDatabaseName()).writeLock();
        sync.lock();
        choose(screen, catalog, "Download & start");
        ViewSwitcher status = (ViewSwitcher) find(catalog, R.id.congress_status_switcher).get(0);
        assertTrue(status.isShown());
        assertEquals(R.id.congress_status_progressBar, status.getCurrentView().getId());
        sync.unlock();
        TestCongress.waitFor(() -> screen.isFinishing());
        assertAgendaOpened(screen);
        assertTrue(CongressRegistry.loadCongresses(screen).containsKey(1));
    }

    /**
     * The current congress id is set to -1 so that the card click must store 1 again. The status
     * switcher shows the status icon, not the progress bar.
     */
    @Test
    public void startOpensADownloadedCongress() throws Exception {
        data.download();
        CongressRegistry.setCurrentCongressId(data.context, -1);
        CongressManager screen = start(CongressManager.class, null);
        View downloaded = screen.findViewById(R.id.downloaded_section);
        assertTrue(texts(downloaded).contains("DGHD 2020"));
        View status = find(downloaded, R.id.congress_status_switcher).get(0);
        assertEquals(R.id.status_icon, ((ViewSwitcher) status).getCurrentView().getId());
        find(downloaded, v -> v instanceof CardView).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertAgendaOpened(screen);
    }

    /**
     * An empty file under cache/1 checks that Remove also deletes the congress's cache folder, as
     * well as its database and its registry entry.
     */
    @Test
    public void removeDeletesTheCongress() throws Exception {
        data.download();
        File cached = new File(data.context.getFilesDir(), "cache/1/stand/1/logo.png");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        CongressManager screen = start(CongressManager.class, null);
        choose(screen, screen.findViewById(R.id.downloaded_section), "Remove");
        waitLoaded(screen.findViewById(R.id.congress_manager_content));
        assertFalse(screen.findViewById(R.id.downloaded_section).isShown());
        assertTrue(CongressRegistry.loadCongresses(screen).isEmpty());
        assertFalse(data.context.getDatabasePath(data.congress.getDatabaseName()).exists());
        assertFalse(new File(data.context.getFilesDir(), "cache/1").exists());
    }

    @Test
    public void hintsTellNoCongressesAndServerDown() throws Exception {
        View catalog = start(CongressManager.class, null).findViewById(R.id.catalog_congresses);
        // The filter labels and "See all" are stripped from the text so that only the empty-list
        // hint remains.
        assertEquals("There are no congresses here.\n", texts(catalog).replaceAll("(Upcoming|Past|All|See all)\n", ""));
        data.stop();
        clickFilter(catalog, 2);
        assertTrue(texts(catalog).contains("The congresses could not be loaded."));
    }

    /**
     * After the server stops, switching filter must replace Congress 2 with the load-error hint
     * rather than keep the earlier list.
     */
    @Test
    public void aFilterThatFailsToLoadShowsTheHintNotTheEarlierFilter() throws Exception {
        addCongress(2, "2099-06-01");
        View catalog = start(CongressManager.class, null).findViewById(R.id.catalog_congresses);
        assertTrue(texts(catalog).contains("Congress 2"));
        data.stop();
        clickFilter(catalog, 1);
        assertTrue(texts(catalog).contains("The congresses could not be loaded."));
        assertFalse(texts(catalog).contains("Congress 2"));
    }
}
