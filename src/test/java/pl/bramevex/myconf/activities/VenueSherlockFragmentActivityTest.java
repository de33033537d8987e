package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivityTest.back;
import static pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivityTest.click;
import static pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivityTest.dialog;
import static pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivityTest.list;
import static pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivityTest.shows;
import static pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivityTest.text;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.cache.loader.CacheLoader;
import pl.bramevex.myconf.fragments.VenueMapsFragment;
import pl.bramevex.myconf.fragments.VenueOtherFragment;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.testing.TestCongress;

@RunWith(RobolectricTestRunner.class)
public class VenueSherlockFragmentActivityTest {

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

    private ActivityController<VenueSherlockFragmentActivity> start() {
        return Robolectric.buildActivity(VenueSherlockFragmentActivity.class).setup();
    }

    /** Waits for the hotels loader to deliver its answer. */
    private static void loaded() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        TestCongress.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        ShadowLooper.idleMainLooper();
    }

    /** The child fragments of the venue info (the plans dialog and the dialogs it opens). */
    private static FragmentManager plans(VenueSherlockFragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VenueMapsFragment) return fragment.getChildFragmentManager();
        }
        return null;
    }

    /** Taps the plan (once or twice) at a point of the map image and lets the gestures settle. */
    private static void tap(ImageView plan, float x, float y, int taps) {
        float[] point = {x, y};
        plan.getImageMatrix().mapPoints(point);
        for (int i = 0; i < taps; i++) {
            long now = SystemClock.uptimeMillis();
            plan.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
            plan.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private static float scale(ImageView plan) {
        float[] values = new float[9];
        plan.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void theVenueShowsItsTitleDescriptionMapsLinkAndPlansButton() throws Exception {
        Activity activity = start().get();
        shows(activity, R.id.venue_info_title, "Congress Centre");
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.venue_info_description))
                .getLastLoadDataWithBaseURL().data.contains("Next to the old town."));
        assertTrue(activity.findViewById(R.id.venue_info_plans).isEnabled());
        activity.findViewById(R.id.venue_info_maps).performClick();
        assertEquals("https://maps.example.org/?q=congress+centre", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aTapInsideStandsOnThePlanListsThemAndOpensTheChosenOneAndTheDialogComesBackAfterRecreation() throws Exception {
        data.exec("INSERT INTO venue_hotspot (map_id, stand_id, exhibition_id, stand_name, area) VALUES (1, 2, 1, 'PharmaCo', '30,20 70,20 70,50 30,50')");
        CacheLoader.create(1, data.context).execute().get(10, TimeUnit.SECONDS);
        ActivityController<VenueSherlockFragmentActivity> controller = start();
        VenueSherlockFragmentActivity activity = controller.get();
        shows(activity, R.id.venue_info_title, "Congress Centre");
        activity.findViewById(R.id.venue_info_plans).performClick();
        TestCongress.waitFor(() -> plans(activity).findFragmentByTag("VenueMapsFragment") != null);
        View dialog = plans(activity).findFragmentByTag("VenueMapsFragment").getView();
        ImageView plan = dialog.findViewById(R.id.venue_plans_wv);
        TestCongress.waitFor(() -> plan.getDrawable() != null && plan.getWidth() > 0);
        assertEquals("Ground floor", text(((Spinner) dialog.findViewById(R.id.venue_plans_gallery)).getSelectedView(), android.R.id.text1));

        tap(plan, 90, 60, 1);
        assertNull(plans(activity).findFragmentByTag("DialogStands"));
        tap(plan, 40, 30, 1);
        View stands = plans(activity).findFragmentByTag("DialogStands").getView();
        click(list(stands, R.id.selected_stand_lv, R.id.selected_stands_name, "MedTech GmbH, PharmaCo"), 1);
        assertEquals("sponsor: PharmaCo", text(dialog(plans(activity), "DialogStandDescription").getView(), R.id.new_stand_description_name));

        float fitted = scale(plan);
        tap(plan, 90, 60, 2);
        assertEquals(2.5f * fitted, scale(plan), 0.01f);

        VenueSherlockFragmentActivity recreated = controller.recreate().get();
        TestCongress.waitFor(() -> plans(recreated).findFragmentByTag("VenueMapsFragment") != null);
        DialogFragment shown = (DialogFragment) plans(recreated).findFragmentByTag("VenueMapsFragment");
        TestCongress.waitFor(() -> ((ImageView) shown.getView().findViewById(R.id.venue_plans_wv)).getDrawable() != null);
        assertTrue(shown.getDialog().isShowing());
    }

    @Test
    public void otherInformationListsItsTypesAndEachTypesItemsWithTheirLinksAndBackReturns() throws Exception {
        VenueSherlockFragmentActivity activity = start().get();
        activity.getSupportActionBar().getTabAt(1).select();
        click(list(activity, R.id.venueotherlist, R.id.venue_other_infotyp, "Transport"), 0);
        ListView items = list(activity, R.id.venueotherparticularlist, R.id.venu_extra_info_name, "Airport shuttle");
        View item = items.getAdapter().getView(0, null, items);
        assertEquals("Every 30 minutes from the airport.", text(item, R.id.venu_extra_info_description));
        item.findViewById(R.id.venu_extra_info_link).performClick();
        assertEquals("https://shuttle.example.org", shadowOf(activity).getNextStartedActivity().getDataString());
        item.findViewById(R.id.venu_extra_info_map).performClick();
        assertEquals("https://maps.example.org/?q=airport", shadowOf(activity).getNextStartedActivity().getDataString());
        back(activity);
        ShadowLooper.idleMainLooper();
        assertNull(activity.findViewById(R.id.venueotherparticularlist));
        back(activity);
        assertEquals(AgendaSherlockFragmentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void aTabletShowsVenueHotelsAndOtherSideBySide() throws Exception {
        ActivityController<VenueSherlockFragmentActivity> controller = start();
        VenueSherlockFragmentActivity activity = controller.get();
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getSupportActionBar().getNavigationMode());
        shows(activity, R.id.venue_info_title, "Congress Centre");
        list(activity, R.id.hotels_list, R.id.hotel_name, "Hotel Central");
        click(list(activity, R.id.venueotherlist, R.id.venue_other_infotyp, "Transport"), 0);
        list(activity, R.id.venueotherparticularlist, R.id.venu_extra_info_name, "Airport shuttle");
        back(activity);
        list(activity, R.id.venueotherlist, R.id.venue_other_infotyp, "Transport");
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        VenueSherlockFragmentActivity phone = controller.recreate().get();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, phone.getSupportActionBar().getNavigationMode());
        shows(phone, R.id.venue_info_title, "Congress Centre");
    }

    @Test
    public void theHotelsTabShowsOnlyWhenTheCongressHasHotels() throws Exception {
        ActivityController<VenueSherlockFragmentActivity> controller = start();
        VenueSherlockFragmentActivity activity = controller.get();
        loaded();
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        bar.getTabAt(2).select();
        list(activity, R.id.hotels_list, R.id.hotel_name, "Hotel Central");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        ReentrantReadWriteLock.WriteLock write = DatabaseLocks.getLock(data.congress.getDatabaseName()).writeLock();
        write.lock();
        VenueSherlockFragmentActivity restored = Robolectric.buildActivity(VenueSherlockFragmentActivity.class).setup(state).get();
        write.unlock();
        loaded();
        assertEquals(2, restored.getSupportActionBar().getSelectedNavigationIndex());
        list(restored, R.id.hotels_list, R.id.hotel_name, "Hotel Central");

        data.exec("DELETE FROM hotel");
        VenueSherlockFragmentActivity without = start().get();
        loaded();
        assertEquals(2, without.getSupportActionBar().getTabCount());
    }

    @Test
    public void otherInformationReloadedOnResumeChangesItsRowsOnlyWhenTheListIsTold() throws Exception {
        ActivityController<VenueSherlockFragmentActivity> controller = start();
        controller.get().getSupportActionBar().getTabAt(1).select();
        ListView list = list(controller.get(), R.id.venueotherlist, R.id.venue_other_infotyp, "Transport");
        data.exec("INSERT INTO venue_info_type (id, congress_id, description) VALUES (9, 1, 'Food')");
        VenueOtherFragment.needsLoad = true;
        ReentrantReadWriteLock.WriteLock write = DatabaseLocks.getLock(data.congress.getDatabaseName()).writeLock();
        write.lock();
        controller.pause().resume();
        write.unlock();
        Thread.sleep(300);
        assertEquals(1, list.getAdapter().getCount());
        list(controller.get(), R.id.venueotherlist, R.id.venue_other_infotyp, "Transport, Food");
    }

    @Test
    public void everyMenuItemOpensItsScreen() {
        ExhibitionSherlockFragmentActivityTest.walkMenu(start().get(), "");
    }
}
