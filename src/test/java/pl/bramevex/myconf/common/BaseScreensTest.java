package pl.bramevex.myconf.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.mikepenz.aboutlibraries.ui.LibsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.activities.AboutView;
import pl.bramevex.myconf.activities.CongressDescriptionListView;
import pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.congress.session.CongressRegistry;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.model.Congress;

@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void registerCongresses() {
        for (int id = 1; id <= 2; id++) {
            CongressRegistry.saveCongress(context, new Gson().fromJson(
                    "{\"id\":" + id + ",\"name\":\"c" + id + "\",\"title\":\"Congress " + id + "\"}", Congress.class));
        }
        CongressRegistry.setCurrentCongressId(context, 1);
    }

    private static RecyclerView findRecycler(android.view.View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Intent forCongress(Class<?> type, int congressId) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra(BaseActivity.EXTRA_CONGRESS_ID, congressId);
    }

    @Test
    public void sessionComesFromTheExtraElseFromTheSavedCurrentCongress() {
        ExhibitionSherlockFragmentActivity withExtra = Robolectric.buildActivity(ExhibitionSherlockFragmentActivity.class, forCongress(ExhibitionSherlockFragmentActivity.class, 2)).setup().get();
        assertEquals(2, withExtra.getCongressSession().getCongressId());
        assertEquals("Congress 2", withExtra.getCongress().getTitle());
        ExhibitionSherlockFragmentActivity saved = Robolectric.buildActivity(ExhibitionSherlockFragmentActivity.class).setup().get();
        assertEquals("Congress 1", saved.getCongress().getTitle());
    }

    @Test
    public void drawerEntryStartsItsScreenWithTheCongressIdAndFinishes() {
        ExhibitionSherlockFragmentActivity screen = Robolectric.buildActivity(ExhibitionSherlockFragmentActivity.class, forCongress(ExhibitionSherlockFragmentActivity.class, 2)).setup().get();
        ListView drawer = (ListView) screen.drawerView;
        assertEquals(6, drawer.getAdapter().getCount());
        assertEquals("Messages", drawer.getAdapter().getItem(4));
        shadowOf(drawer).performItemClick(4);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("pl.bramevex.myconf.activities.NewsSherlockFragmentActivity", started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra(BaseActivity.EXTRA_CONGRESS_ID, -1));
        assertTrue(started.getBooleanExtra(BaseActivity.EXTRA_SHOW_INBOX, false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void updateMessagesShowTheirTexts() {
        ExhibitionSherlockFragmentActivity screen = Robolectric.buildActivity(ExhibitionSherlockFragmentActivity.class).setup().get();
        int[] texts = {R.string.update_offline, R.string.update_failed, R.string.update_server_not_reachable,
                R.string.update_up_to_date};
        for (int what = BaseActivity.MESSAGE_OFFLINE; what <= BaseActivity.MESSAGE_UP_TO_DATE; what++) {
            screen.messageHandler.sendEmptyMessage(what);
            ShadowLooper.idleMainLooper();
            assertEquals(context.getString(texts[what - BaseActivity.MESSAGE_OFFLINE]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void settingsReadBackWhatWasChosen() {
        Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
        assertTrue(Preferences.isAutoUpdateEnabled(context));
        assertEquals("0", Preferences.getAddToCalendarChoice(context));
        ((CheckBoxPreference) preferences.findPreference(Preferences.KEY_AUTO_UPDATE)).setChecked(false);
        ((ListPreference) preferences.findPreference(Preferences.KEY_ADD_TO_CALENDAR)).setValue("2");
        assertFalse(Preferences.isAutoUpdateEnabled(context));
        assertEquals("2", Preferences.getAddToCalendarChoice(context));
        Preferences.saveAddToCalendarChoice(context, "1");
        assertEquals("1", Preferences.getAddToCalendarChoice(context));
    }

    @Test
    public void menuTargetsOpenWithACongressAndShowTheirContent() throws Exception {
        DatabaseHelper helper = DatabaseHelper.getInstance(context, "congress_2.db");
        helper.openDatabase().execSQL("INSERT INTO congress_description (id, title, content) VALUES (1, 'Welcome', '<b>Hello</b> all')");
        helper.close();
        CongressDescriptionListView info = Robolectric.buildActivity(CongressDescriptionListView.class,
                forCongress(CongressDescriptionListView.class, 2)).setup().get();
        ListView list = info.findViewById(R.id.congress_description_list);
        assertEquals(1, list.getAdapter().getCount());
        TextView content = list.getAdapter().getView(0, null, list).findViewById(R.id.congress_description_item_content);
        assertEquals("Hello all", content.getText().toString());

        AboutView about = Robolectric.buildActivity(AboutView.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        new LibsBuilder().withAutoDetect(true).withLicenseShown(true).withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                .withFields(pl.bramevex.myconf.R.string.class.getFields()).start(about);
        Intent licences = shadowOf(about).getNextStartedActivity();
        LibsActivity libs = Robolectric.buildActivity(LibsActivity.class, licences).setup().get();
        RecyclerView libraries = findRecycler(libs.getWindow().getDecorView());
        for (int i = 0; i < 100 && libraries.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(libraries.getAdapter().getItemCount() > 1);
    }
}
