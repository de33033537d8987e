/*
 * Robolectric tests of the news screen in its two modes, tweets and pushed inbox messages, each
 * run against a congress prepared under a temporary folder. The tests change that folder's files
 * to make fetches fail or return new content. They send push broadcasts to fill the inbox. Because
 * Robolectric draws no frames, they step the drawer and the pull-to-refresh animation by hand.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.common.DisplayUtils;
import pl.bramevex.myconf.push.storage.MessageDao;
import pl.bramevex.myconf.testing.TestCongress;

@RunWith(RobolectricTestRunner.class)
public class NewsSherlockFragmentActivityTest {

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
     * The inbox extra chooses between the tweets list and the pushed messages, both for congress
     * 1.
     */
    private NewsSherlockFragmentActivity open(boolean inbox) {
        return Robolectric.buildActivity(NewsSherlockFragmentActivity.class, new Intent(data.context,
                NewsSherlockFragmentActivity.class).putExtra(BaseActivity.EXTRA_CONGRESS_ID, 1)
                .putExtra(BaseActivity.EXTRA_SHOW_INBOX, inbox)).setup().get();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs the drawer's slide frame by frame (Robolectric draws none, so computeScroll is not called). */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    @Test
    public void tweetsShowNewestFirstWithTheRetweetedTextThePhotoOpensAndTheFilterPanelToggles() throws Exception {
        NewsSherlockFragmentActivity activity = open(false);
        ListView list = activity.findViewById(R.id.newsexpandablelist);
        // The list becomes visible only once the tweets have loaded, so its row count is read only
        // after that.
        TestCongress.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(3, list.getAdapter().getCount());
        // Rows are newest first, and the first row shows the retweeted text.
        assertEquals("Thanks @dghd for #dghd2020", text(row(list, 0), R.id.social_text));
        assertEquals("Posters are up in hall B #dghd2020", text(row(list, 1), R.id.social_text));
        View photoRow = row(list, 2);
        assertEquals("Anna Nowak", text(photoRow, R.id.social_screenname));
        assertEquals("Welcome to #dghd2020: Q&A at noon", text(photoRow, R.id.social_text));
        photoRow.findViewById(R.id.social_photo).performClick();
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, photo.getAction());
        // Tapping the photo opens it with ACTION_VIEW at an address built from the stub's base
        // URL.
        assertEquals(data.stub.getBaseUrl() + "/images/map.png", photo.getDataString());

        ListView filters = activity.findViewById(R.id.news_filter_list);
        assertEquals("@dghd", filters.getAdapter().getItem(1));
        RoboMenu menu = new RoboMenu(activity);
        // RoboMenu stands in for the options panel, and the activity fills it as it would the real
        // one. Clicking the filter item the first time opens the drawer and the second time closes
        // it.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        DrawerLayout drawer = activity.getDrawerLayout();
        ((RoboMenuItem) menu.findItem(R.id.social_menuitem_filter)).click();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(activity.getFilterPanel()));
        ((RoboMenuItem) menu.findItem(R.id.social_menuitem_filter)).click();
        settle(drawer);
        assertFalse(drawer.isDrawerVisible(activity.getFilterPanel()));
    }

    @Test
    public void tappingTheEmptyViewAndSwipingFetchTheTweetsAgain() throws Exception {
        // The tweets file is read and then deleted, so the first fetch finds nothing and the empty
        // view shows. Writing the file back and tapping the empty view must fetch again.
        File tweets = data.file("tweets.json");
        byte[] all = Files.readAllBytes(tweets.toPath());
        tweets.delete();
        NewsSherlockFragmentActivity activity = open(false);
        View empty = activity.findViewById(R.id.social_empty_view);
        TestCongress.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        Files.write(tweets.toPath(), all);
        empty.performClick();
        ListView list = activity.findViewById(R.id.newsexpandablelist);
        TestCongress.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 3);

        // The file is replaced with a single tweet, so after the swipe the list must shrink to one
        // row.
        Files.write(tweets.toPath(), "[{\"id_str\": \"105\", \"created_at\": \"Wed May 06 08:00:00 +0000 2020\", \"full_text\": \"Goodbye #dghd2020\"}]".getBytes("UTF-8"));
        View swipe = activity.findViewById(R.id.ptr_layout);
        long now = SystemClock.uptimeMillis();
        // Every event shares one timestamp. The drag goes from y = 100 down to y = 1500, in steps
        // of 100 from 110, to pull far enough to trigger a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 110; y <= 1500; y += 100) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 1500, 0));
        // Robolectric draws no frames: end the spinner's animation as a frame would.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        // onAnimationEnd is protected in View, so it is reached through reflection and called on
        // the layout's second child.
        animationEnd.setAccessible(true);
        animationEnd.invoke(((ViewGroup) swipe).getChildAt(1));
        TestCongress.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Goodbye #dghd2020", text(row(list, 0), R.id.social_text));
    }

    @Test
    public void pushedMessagesShowWithTheOrganiserAndTheEmptyViewWhenThereAreNone() throws Exception {
        NewsSherlockFragmentActivity none = open(true);
        // With no messages stored, the inbox's empty view shows.
        TestCongress.waitFor(() -> none.findViewById(R.id.pnotempty).getVisibility() == View.VISIBLE);
        // Both broadcasts go to this app's own package. The first has a title and the second has
        // only a message.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(data.context.getPackageName());
        data.context.sendBroadcast(new Intent(push).putExtra("title", "Lunch").putExtra("message", "Served in hall A"));
        data.context.sendBroadcast(new Intent(push).putExtra("message", "The gala starts at 8 pm"));
        // Running the main looper delivers the queued broadcasts before a new inbox is opened.
        ShadowLooper.idleMainLooper();

        // A freshly opened inbox must read the stored messages, with the newest first.
        ListView list = open(true).findViewById(R.id.pnotlist);
        TestCongress.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getAdapter().getCount());
        View newest = row(list, 0);
        // A message without a title is shown as coming from the organiser.
        assertEquals(data.context.getString(R.string.inbox_message_from_organiser), text(newest, R.id.inbox_title));
        assertEquals("The gala starts at 8 pm", text(newest, R.id.inbox_text));
        View lunch = row(list, 1);
        assertEquals("Lunch", text(lunch, R.id.inbox_title));
        assertEquals("Served in hall A", text(lunch, R.id.inbox_text));
        assertEquals("DGHD", text(lunch, R.id.inbox_screenname));
        // Index 1 of the stored messages is the lunch message, and its formatted timestamp must
        // match the row's text.
        long sent = MessageDao.getMessages(data.context, 1).get(1).getTimestamp();
        assertEquals(new DisplayUtils.DateFormatter(new Date(sent)).toString(), text(lunch, R.id.inbox_timestamp));
        ImageView avatar = lunch.findViewById(R.id.inbox_avatar);
        // The avatar must be a 16-pixel-wide bitmap.
        assertEquals(16, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }
}
