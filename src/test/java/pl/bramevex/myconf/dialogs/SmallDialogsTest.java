/*
 * Exercises four dialog fragments under Robolectric, each shown in a freshly set-up activity: the
 * congress info dialog with and without image URLs, the chat login dialog and the stream chooser.
 * Each test shows the fragment under a tag and runs executePendingTransactions, so the dialog
 * exists at once, then reaches its views through find. The assertions read visible texts, button
 * state, the listener callback on the host activity, the saved login and the intents recorded by
 * the activity's shadow. The image test sets up the process-wide ImageLoader singleton and
 * destroys it at the end, so other tests never see it initialised.
 */
package pl.bramevex.myconf.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.chat.ChatLoginUtils;

@RunWith(RobolectricTestRunner.class)
public class SmallDialogsTest {

    /** An activity that takes the saved chat login, as the agenda screen does. */
    public static class AccountActivity extends AppCompatActivity implements ChatAccountDialog.OnAccountSavedListener {
        /**
         * Null until onAccountSaved runs; then the arguments joined by slashes, e.g. login
         * "anna.k", congress 7, type "session", room 42 give "anna.k/7/session/42".
         */
        String saved;

        @Override
        public void onAccountSaved(String login, int congressId, String type, int roomId) {
            saved = login + "/" + congressId + "/" + type + "/" + roomId;
        }
    }

    /**
     * setup drives the activity through create, start and resume, so a fragment can be shown on it
     * right away.
     */
    private static <T extends AppCompatActivity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * The generic return lets the caller's variable type choose the view type; a mismatch throws
     * ClassCastException at the assignment, and an unknown tag makes the lookup null before
     * getDialog.
     */
    private static <V extends View> V find(AppCompatActivity activity, String tag, int id) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
    }

    @Test
    public void congressInfoShowsTextsAndPlaceholdersWithoutUrls() {
        AppCompatActivity activity = start(AppCompatActivity.class);
        // The logo URL is the text "null" and the banner URL is empty, and the test expects the
        // grey placeholder instead of a loaded logo.
        CongressInfoDialog.newInstance("null", "", "Heart Days", "1-3 May", "Gdansk")
                .show(activity.getSupportFragmentManager(), "info");
        // show only schedules the transaction; without running it now, findFragmentByTag in find
        // would return null.
        activity.getSupportFragmentManager().executePendingTransactions();
        TextView title = find(activity, "info", R.id.congress_title);
        assertEquals("Heart Days", title.getText().toString());
        // The dialog's other views are reached from the root of its window rather than through
        // another tag lookup.
        assertEquals("Gdansk", ((TextView) title.getRootView().findViewById(R.id.place_text)).getText().toString());
        ImageView logo = title.getRootView().findViewById(R.id.congress_logo_image);
        // The shadow records which resource a drawable was inflated from, so this checks that the
        // placeholder resource itself was set.
        assertEquals(R.drawable.grey_c4me_placeholder, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void congressInfoLoadsImagesFromUrls() {
        AppCompatActivity activity = start(AppCompatActivity.class);
        // The dialog hands real URLs to ImageLoader, which must be initialised first; it is
        // destroyed below so this state does not carry over.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
        CongressInfoDialog.newInstance("http://127.0.0.1:9/logo.png", "http://127.0.0.1:9/banner.png", "T", "D", "P")
                .show(activity.getSupportFragmentManager(), "info");
        activity.getSupportFragmentManager().executePendingTransactions();
        ImageView banner = find(activity, "info", R.id.congress_banner_image);
        ImageView logo = banner.getRootView().findViewById(R.id.congress_logo_image);
        // Only the URI the loader tied to each view is checked, not whether loading succeeded;
        // startsWith allows for anything the loader adds after the URI in its key.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(banner).startsWith("http://127.0.0.1:9/banner.png"));
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(logo).startsWith("http://127.0.0.1:9/logo.png"));
        ImageLoader.getInstance().destroy();
    }

    @Test
    public void chatLoginEnablesOkOnlyForValidLoginAndReportsIt() {
        AccountActivity activity = start(AccountActivity.class);
        // The 7, "session" and 42 come back from the callback as congress id, type and room id.
        ChatAccountDialog.newInstance(7, "session", 42).show(activity.getSupportFragmentManager(), "chat");
        activity.getSupportFragmentManager().executePendingTransactions();
        EditText login = find(activity, "chat", R.id.chat_user_login);
        Button ok = login.getRootView().findViewById(R.id.chat_ok_button);
        // The field starts empty, so OK starts disabled.
        assertEquals("", login.getText().toString());
        assertFalse(ok.isEnabled());
        // A space inside the login keeps OK disabled.
        login.setText("a b");
        assertFalse(ok.isEnabled());
        // Leading and trailing spaces are accepted; the reported and saved login below is trimmed
        // to "anna.k".
        login.setText("  anna.k ");
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertEquals("anna.k/7/session/42", activity.saved);
        // The login is also persisted, so ChatLoginUtils can read it back from the activity.
        assertEquals("anna.k", ChatLoginUtils.getSavedLogin(activity));
    }

    @Test
    public void streamChooserListsStreamsAndPlaysTheChosenOne() {
        AppCompatActivity activity = start(AppCompatActivity.class);
        StreamChooserDialog.newInstance(new ArrayList<>(Arrays.asList("rtsp://h/one", "rtsp://h/two")))
                .show(activity.getSupportFragmentManager(), "streams");
        activity.getSupportFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((StreamChooserDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("streams")).getDialog();
        // One list row per stream URL passed in.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Rows are labelled "Stream n", counting from 1; a non-breaking space in the label is
        // turned into a plain space before comparing.
        assertEquals("Stream 2", dialog.getListView().getAdapter().getItem(1).toString().replace('\u00a0', ' '));
        // Clicking row 1 must start a view intent for the second URL, not the first.
        shadowOf(dialog).clickOnItem(1);
        // getNextStartedActivity takes the oldest intent the shadow recorded as started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("rtsp://h/two"), started.getData());
    }
}
