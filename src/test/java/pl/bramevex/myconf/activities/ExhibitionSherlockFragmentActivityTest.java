/*
 * Robolectric tests of the exhibition screen: its tabs, the tablet layout, stand details, the
 * search dialog, the visited list and the options menu, all run against a congress prepared in a
 * temporary folder. The static helpers poll with TestCongress.waitFor until lists, texts or
 * dialogs show what is expected, because loading runs after setup returns. The tests then drive
 * the screen as a user would, by selecting tabs, clicking rows, choosing menu items and pressing
 * back. walkMenu and menu stand in for the action bar, which Robolectric does not drive.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.cache.loader.CacheLoader;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.testing.TestCongress;

@RunWith(RobolectricTestRunner.class)
public class ExhibitionSherlockFragmentActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private TestCongress data;

    @Before
    public void download() throws Exception {
        data = new TestCongress(temp.getRoot()).download();
    }

    @After
    public void stop() {
        data.stop();
    }

    /**
     * setup takes the activity through creation to resumed, so its views and action bar exist once
     * this returns.
     */
    private ExhibitionSherlockFragmentActivity open() {
        return Robolectric.buildActivity(ExhibitionSherlockFragmentActivity.class).setup().get();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of the view textId of the list's rows, joined by ", ". */
    static String rows(View root, int listId, int textId) {
        ListView list = root.findViewById(listId);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.append(i > 0 ? ", " : "").append(text(list.getAdapter().getView(i, null, list), textId));
        }
        return rows.toString();
    }

    /** Waits until the list shows these rows, and returns it. */
    static ListView list(View root, int listId, int textId, String shown) throws Exception {
        // The whole joined string must match, so a missing, extra or reordered row keeps the wait
        // going.
        TestCongress.waitFor(() -> shown.equals(rows(root, listId, textId)));
        return root.findViewById(listId);
    }

    static ListView list(Activity activity, int listId, int textId, String shown) throws Exception {
        return list(activity.getWindow().getDecorView(), listId, textId, shown);
    }

    static void click(ListView list, int position) {
        // The position is passed as both the position and the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The dialog shown under the tag, once it has loaded. */
    static DialogFragment dialog(FragmentManager manager, String tag) throws Exception {
        TestCongress.waitFor(() -> manager.findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) manager.findFragmentByTag(tag);
        // Finding the fragment is not enough, because its content loads later; the test waits
        // until the description scroll view is visible, which is taken as the sign that loading
        // has finished.
        TestCongress.waitFor(() -> dialog.getView().findViewById(R.id.stand_description_scrollview).getVisibility() == View.VISIBLE);
        return dialog;
    }

    static void back(Activity activity) {
        // Both the down and the up event are sent, because Activity only handles back when the key
        // is released after a tracked press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The options menu, whose items are chosen as the action bar does (their own listener, else the activity). */
    static MenuBuilder menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        // performItemAction calls this callback only when the item has no listener or intent of
        // its own, which is the same fallback the action bar uses.
        menu.setCallback(new MenuBuilder.Callback() {
            public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
                return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
            public void onMenuModeChange(MenuBuilder m) {
            }
        });
        // The activity fills the menu the same way it would for the real options panel.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Chooses each menu item and checks what it opens (screen and congress id, link or toast): the congress items, then more. */
    static void walkMenu(Activity activity, String more) {
        MenuBuilder menu = menu(activity);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Each chosen item is expected to start at most one activity, so one call to
            // getNextStartedActivity per item lines the results up with the menu order.
            menu.performItemAction(menu.getItem(i), 0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // When no activity was started, the latest toast is recorded. An intent with no
            // component is a link, so its data string is recorded. Otherwise the class name is cut
            // after its last dot and the congress id is added, with 0 when missing:
            // "pl.bramevex.myconf.activities.Preferences" with id 1 gives "Preferences 1".
            opened.add(intent == null ? ShadowToast.getTextOfLatestToast() : intent.getComponent() == null ? intent.getDataString()
                    : intent.getComponent().getClassName().replaceAll(".*\\.", "") + " " + intent.getIntExtra(BaseActivity.EXTRA_CONGRESS_ID, 0));
        }
        // The seven shared items come first, in menu order, and the screen's own items (more)
        // follow them.
        assertEquals("CongressDescriptionListView 1, CongressManager 0, " + activity.getString(R.string.update_checking_updates) + ", Preferences 1, "
                + activity.getString(R.string.google_play_store_c4me_url) + ", AboutView 0, LibsActivity 0" + more, String.join(", ", opened));
        assertTrue(activity.isFinishing());
    }

    /**
     * Both stands, in the order the stand list shows them.
     */
    static final String ALL = "MedTech GmbH, PharmaCo";

    /** Waits until the view shows the text. */
    static void shows(Activity activity, int id, String shown) throws Exception {
        // The view may not exist until its fragment is attached, hence the null check. The same id
        // is used both to find the view and to read its text.
        TestCongress.waitFor(() -> activity.findViewById(id) != null && shown.equals(text(activity.findViewById(id), id)));
    }

    @Test
    public void theStandsTabComesFirstTabsStartFromTheirRootAndBackLeavesForTheAgenda() throws Exception {
        ExhibitionSherlockFragmentActivity activity = open();
        ActionBar bar = activity.getSupportActionBar();
        // There are three tabs, and index 1, the stands tab, is selected when the screen opens.
        assertEquals(3, bar.getTabCount());
        assertEquals(1, bar.getSelectedNavigationIndex());
        list(activity, R.id.stands_list, R.id.stand_name, ALL);
        bar.getTabAt(0).select();
        shows(activity, R.id.exhibition_info_title, "Industry exhibition");
        shows(activity, R.id.exhibition_info_description, "Exhibitors and sponsors.");
        // The info tab replaces the stand list, so the list is no longer in the hierarchy.
        assertNull(activity.findViewById(R.id.stands_list));
        bar.getTabAt(1).select();
        list(activity, R.id.stands_list, R.id.stand_name, ALL);
        // Back does not simply close the screen: it starts the agenda and finishes.
        back(activity);
        assertEquals(AgendaSherlockFragmentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void aTabletShowsInfoStandsAndVisitedSideBySide() throws Exception {
        ActivityController<ExhibitionSherlockFragmentActivity> controller = Robolectric.buildActivity(ExhibitionSherlockFragmentActivity.class).setup();
        ExhibitionSherlockFragmentActivity activity = controller.get();
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getSupportActionBar().getNavigationMode());
        shows(activity, R.id.exhibition_info_title, "Industry exhibition");
        click(list(activity, R.id.stands_list, R.id.stand_name, ALL), 1);
        list(activity, R.id.visited_list, R.id.stand_name, "PharmaCo");
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        ExhibitionSherlockFragmentActivity phone = controller.recreate().get();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, phone.getSupportActionBar().getNavigationMode());
        shows(phone, R.id.exhibition_info_title, "Industry exhibition");
    }

    @Test
    public void aStandShowsItsDetails() throws Exception {
        // Waits up to 10 seconds for the cache loader of congress 1 to finish before opening the
        // screen, and get throws if it takes longer. The assertions below rely on data that is in
        // place only once loading has finished.
        CacheLoader.create(1, data.context).execute().get(10, TimeUnit.SECONDS);
        ExhibitionSherlockFragmentActivity activity = open();
        click(list(activity, R.id.stands_list, R.id.stand_name, ALL), 0);
        View stand = dialog(activity.getSupportFragmentManager(), "DialogStandDescription").getView();
        assertEquals("exhibitor: MedTech GmbH", text(stand, R.id.new_stand_description_name));
        assertEquals("Dialysis machines.", text(stand, R.id.new_stand_description_description));
        assertEquals("Additional info:\nWebsite\nhttps://medtech.example.org\nCompany site", text(stand, R.id.new_stand_description_additional_info));
        assertEquals("Eva Berg", text(stand, R.id.new_stand_persons_value));
        assertEquals("Eva Berg\nHauptstrasse 1, Berlin\n+49 30 0000\neva.berg@example.org", text(stand, R.id.new_contact_persons_value));
        assertEquals(View.VISIBLE, stand.findViewById(R.id.new_stand_descripiton_logo).getVisibility());
    }

    @Test
    public void theSearchItemFiltersTheStandsByNameOrNumberAndAnEmptySearchShowsAllAgain() throws Exception {
        ExhibitionSherlockFragmentActivity activity = open();
        list(activity, R.id.stands_list, R.id.stand_name, ALL);
        MenuBuilder menu = menu(activity);
        // Each row holds the name, the number and the expected list. Padded input (" Pharma ", "A1
        // ") must still match. The last row, with both fields empty, must bring back every stand.
        String[][] searches = {{" Pharma ", "", "PharmaCo"}, {"", "A1 ", "MedTech GmbH"}, {"", "", ALL}};
        for (String[] search : searches) {
            menu.performIdentifierAction(R.id.menuSearchStands, 0);
            // Robolectric only records the started intent, so the test builds the search activity
            // from that intent itself.
            ExhibitionSearchCategories dialog = Robolectric.buildActivity(ExhibitionSearchCategories.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            ((AutoCompleteTextView) dialog.findViewById(R.id.exhibition_search_edit_cat_stand_name)).setText(search[0]);
            ((AutoCompleteTextView) dialog.findViewById(R.id.exhibition_search_edit_cat_stand_no)).setText(search[1]);
            // Pressing the button must filter the list on the exhibition screen that is already
            // open.
            dialog.findViewById(R.id.exhibition_search_cat_button).performClick();
            list(activity, R.id.stands_list, R.id.stand_name, search[2]);
        }
    }

    @Test
    public void openedStandsAreListedAsVisitedAndOpenFromThere() throws Exception {
        ExhibitionSherlockFragmentActivity activity = open();
        click(list(activity, R.id.stands_list, R.id.stand_name, ALL), 1);
        // The dialog is dismissed before the tab changes, so the next dialog lookup finds only the
        // one opened from the visited list.
        dialog(activity.getSupportFragmentManager(), "DialogStandDescription").dismiss();
        activity.getSupportActionBar().getTabAt(2).select();
        click(list(activity, R.id.visited_list, R.id.stand_name, "PharmaCo"), 0);
        assertEquals("sponsor: PharmaCo", text(dialog(activity.getSupportFragmentManager(), "DialogStandDescription").getView(), R.id.new_stand_description_name));
    }

    @Test
    public void everyMenuItemOpensItsScreen() {
        // The stands screen adds the search item, which opens the search dialog for congress 1.
        walkMenu(open(), ", ExhibitionSearchCategories 1");
    }
}
