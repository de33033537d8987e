/*
 * End-to-end tests of the search screen and the detail screens it opens, run against a
 * TestCongress fixture. Before each test a congress is downloaded from a stub server into a
 * temporary folder; after each test the server is stopped. A test starts
 * SearchSherlockFragmentActivity with a search text, clicks a result and waits through
 * TestCongress.waitFor until the fragment in the search_content container shows loaded text. It
 * then checks texts, button lists, database row counts, dialogs found by tag, toasts, bodies
 * posted to the stub and started intents. Each search call replaces the activity and controller
 * fields, so every later helper works on the newest activity.
 */
package pl.bramevex.myconf.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.dialogs.ChatAccountDialog;
import pl.bramevex.myconf.testing.TestCongress;

@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

    /**
     * Gives each test its own folder for the copied server data, removed after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Rebuilt for every test by downloadCongress.
     */
    private TestCongress data;
    private SearchSherlockFragmentActivity activity;
    private ActivityController<SearchSherlockFragmentActivity> controller;

    @Before
    public void downloadCongress() throws Exception {
        // download fails the test unless the sync reports UPDATED, and makes the congress the
        // current one.
        data = new TestCongress(temp.getRoot()).download();
    }

    @After
    public void stopServer() {
        // Besides stopping the server, stop releases any database write lock this thread still
        // holds, so a failed test does not block the next.
        data.stop();
    }

    private ListView search(String text) {
        // The search text reaches the activity through the "textToSearch" extra; a new activity is
        // built on each call and the previous one is left as it is.
        controller = Robolectric.buildActivity(SearchSherlockFragmentActivity.class,
                new Intent(data.context, SearchSherlockFragmentActivity.class).putExtra("textToSearch", text)).setup();
        activity = controller.get();
        return activity.findViewById(R.id.search_list);
    }

    /** Searches and opens the first result's detail screen once it has loaded. */
    private View open(String text) throws Exception {
        ListView list = search(text);
        // Clicks position 0 with no row view and id 0, which is enough to open the first result's
        // detail screen.
        list.performItemClick(null, 0, 0);
        // Session and presentation screens share detail_title, so one wait serves both.
        return shown(R.id.detail_title);
    }

    /** The root of the screen shown in the search screen's container, once the view with that id has text. */
    private View shown(int id) throws Exception {
        // The condition is checked again after each wait step; waitFor gives up after 1000 rounds
        // of 10 ms plus looper idling and then fails its assertion.
        TestCongress.waitFor(() -> {
            View view = current().getView();
            // Checked in this order because the fragment may not have its view yet, or may be a
            // screen without this id; only non-empty text means the data has been loaded.
            return view != null && view.findViewById(id) != null && text(view, id).length() > 0;
        });
        return current().getView();
    }

    private Fragment current() {
        // Whatever screen currently fills the search screen's container: detail, person page or
        // chat room.
        return activity.getSupportFragmentManager().findFragmentById(R.id.search_content);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the buttons in a container of the screen. */
    private static List<String> buttons(View root, int containerId) {
        // Role headings are children too, so a session's list reads e.g. "Chairs", "Anna Nowak".
        List<String> texts = new ArrayList<>();
        ViewGroup container = root.findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            texts.add(((TextView) container.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * Returns the first child whose text matches exactly; no match throws AssertionError, which
     * fails the test with the missing label.
     */
    private Button button(ViewGroup container, String text) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (((TextView) container.getChildAt(i)).getText().toString().equals(text)) return (Button) container.getChildAt(i);
        }
        throw new AssertionError("no button " + text);
    }

    private DialogFragment dialog(String tag) {
        // Runs pending transactions first so a dialog just shown or dismissed is reflected; a
        // dismissed dialog gives null, which the tests use to check that an answer closed it.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private long rows(String table) {
        // Opens the congress's own database by name, counts the table's rows and closes the helper
        // again.
        DatabaseHelper helper = DatabaseHelper.getInstance(data.context, data.congress.getDatabaseName());
        long rows = DatabaseUtils.queryNumEntries(helper.openDatabase(), table);
        helper.close();
        return rows;
    }

    @Test
    public void searchFindsTitlesAndSubjectsAndTellsWhenNothingMatches() {
        ListView list = search("workshop");
        // Exactly one row matches; text1 carries the title and text2 the kind of item.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Dialysis workshop", text(row, android.R.id.text1));
        assertEquals("Session", text(row, android.R.id.text2));
        // Each search builds a new activity, so this list belongs to the second search.
        list = search("guidelines");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Presentation", text(list.getAdapter().getView(0, null, list), android.R.id.text2));
        assertEquals(0, search("xyz").getAdapter().getCount());
        // With nothing found, the list is empty and the empty-state view is shown in the third
        // activity.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_empty).getVisibility());
    }

    @Test
    public void sessionShowsItsDetailsAndChairs() throws Exception {
        View screen = open("Opening");
        // Opening a detail screen hides the result list; going back below shows it again.
        assertEquals(View.GONE, activity.findViewById(R.id.search_results).getVisibility());
        assertEquals("Opening", text(screen, R.id.detail_title));
        // The time reads as weekday, month, day, then start and end times.
        assertEquals("Mon, May 4, 09:00 - 10:00", text(screen, R.id.detail_time));
        assertEquals("Location: Hall A", text(screen, R.id.detail_location));
        assertEquals("Welcome and keynote", text(screen, R.id.detail_subject));
        assertEquals("Opening of the congress.", text(screen, R.id.detail_description));
        assertEquals("Nephrology", text(screen, R.id.detail_tracks));
        // The people container holds a role heading followed by the names under it.
        assertEquals(List.of("Chairs", "Anna Nowak"), buttons(screen, R.id.detail_people));
        // The chat button shows for this session, while the presentation below hides it.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.detail_chat_button).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_results).getVisibility());
    }

    @Test
    public void presentationShowsItsPeopleByRole() throws Exception {
        View screen = open("Blood pressure");
        assertEquals("Blood pressure targets", text(screen, R.id.detail_title));
        assertEquals("Mon, May 4, 10:30 - 11:15", text(screen, R.id.detail_time));
        assertEquals("Cardiology", text(screen, R.id.detail_tracks));
        assertEquals(List.of("Presenters", "Jan Kowalski", "Authors", "Maria Schmidt"), buttons(screen, R.id.detail_people));
        assertEquals(View.GONE, screen.findViewById(R.id.detail_chat_button).getVisibility());
        // The streams button is hidden for this presentation, unlike the session used in
        // streamChosenIsPlayed.
        assertEquals(View.GONE, screen.findViewById(R.id.detail_streams_button).getVisibility());
    }

    @Test
    public void personPageListsSessionsAndEventsThatOpenTheirScreens() throws Exception {
        // This row is what puts "Dialysis workshop" under Maria Schmidt's sessions below and under
        // "p3" at the end.
        data.exec("INSERT INTO session_chair (session_id, person_id) VALUES (3, 3)");
        View presentation = open("Blood pressure");
        // A name on a presentation opens that person's page in the same container.
        button(presentation.findViewById(R.id.detail_people), "Maria Schmidt").performClick();
        View person = shown(R.id.presenter_description_name);
        assertEquals("Maria Schmidt", text(person, R.id.presenter_description_name));
        assertEquals("Charite Berlin", text(person, R.id.presenter_description_aff));
        assertEquals(List.of("Dialysis workshop"), buttons(person, R.id.person_sessions_container));
        // Authored events and spoken events are listed in separate containers.
        assertEquals(List.of("Blood pressure targets"), buttons(person, R.id.author_events_container));
        assertEquals(List.of("New drugs"), buttons(person, R.id.speaker_events_container));
        // An event on the person page opens its own detail screen.
        button(person.findViewById(R.id.speaker_events_container), "New drugs").performClick();
        assertEquals("New drugs", text(shown(R.id.detail_title), R.id.detail_title));
        // Opens the person page directly rather than through a click, identified by "p3", and
        // expects the same session list.
        activity.changeFragment(R.id.search_content, PersonDescriptionFragment.newInstance(0, null, "p3", 0), FragmentTransaction.TRANSIT_NONE, "Child");
        assertEquals(List.of("Dialysis workshop"), buttons(shown(R.id.presenter_description_name), R.id.person_sessions_container));
    }

    @Test
    public void addingToMyAgendaAsksAboutTheCalendarAndEachAnswerClosesTheQuestion() throws Exception {
        Button agenda = open("Opening").findViewById(R.id.detail_agenda_button);
        // The first click stores a my_agenda row, relabels the button and shows the "calendar"
        // question.
        agenda.performClick();
        assertEquals(1, rows("my_agenda"));
        assertEquals("Remove from my agenda", agenda.getText().toString());
        // Answering "add" must close the question and start a calendar insert carrying the session
        // title.
        dialog("calendar").getDialog().findViewById(R.id.calendar_add_button).performClick();
        assertNull(dialog("calendar"));
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Opening", insert.getStringExtra(CalendarContract.Events.TITLE));

        // A second click removes the row; a third adds it again, which asks the question anew.
        agenda.performClick();
        assertEquals(0, rows("my_agenda"));
        agenda.performClick();
        View question = dialog("calendar").getDialog().findViewById(R.id.calendar_checkbox).getRootView();
        ((CheckBox) question.findViewById(R.id.calendar_checkbox)).setChecked(true);
        question.findViewById(R.id.calendar_dont_add_button).performClick();
        assertNull(dialog("calendar"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("2", Preferences.getAddToCalendarChoice(activity));
    }

    @Test
    public void theCalendarQuestionStillAnswersAfterTheScreenIsRecreated() throws Exception {
        open("Opening").findViewById(R.id.detail_agenda_button).performClick();
        // recreate destroys the activity and builds a new one, so the field is replaced; the
        // restored question dialog must still act once the screen has reloaded.
        activity = controller.recreate().get();
        shown(R.id.detail_title);
        dialog("calendar").getDialog().findViewById(R.id.calendar_add_button).performClick();
        assertNull(dialog("calendar"));
        assertEquals("Opening", shadowOf(activity).getNextStartedActivity().getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void aRememberedChoiceAddsToTheCalendarWithoutAsking() throws Exception {
        // With "1" remembered, the agenda click adds to the calendar without showing the question.
        Preferences.saveAddToCalendarChoice(data.context, "1");
        open("Blood pressure").findViewById(R.id.detail_agenda_button).performClick();
        // For this presentation the stored row goes to planner_event.
        assertEquals(1, rows("planner_event"));
        assertNull(dialog("calendar"));
        assertEquals("Blood pressure targets", shadowOf(activity).getNextStartedActivity().getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void ratingIsSentAndThanked() throws Exception {
        open("Opening").findViewById(R.id.detail_rate_button).performClick();
        View rate = dialog("rate").getDialog().findViewById(R.id.rate_dialog_rate_button);
        // The rate button stays disabled until a rating is set.
        assertFalse(rate.isEnabled());
        ((RatingBar) rate.getRootView().findViewById(R.id.rate_dialog_ratingbar)).setRating(4);
        ((EditText) rate.getRootView().findViewById(R.id.rate_dialog_comment)).setText("Great start");
        // The counter shows the comment length against the 300 limit: "Great start" is 11
        // characters.
        assertEquals("11/300", text(rate.getRootView(), R.id.rate_dialog_comment_length));
        rate.performClick();
        // Sending happens asynchronously, so wait until the dialog has closed before reading the
        // toast.
        TestCongress.waitFor(() -> dialog("rate") == null);
        assertEquals("Thank you for your rating", ShadowToast.getTextOfLatestToast());
        // The stub keeps each body posted to /ratings; congress id 1 and user id 1 come from
        // TestCongress, and id 1 is the Opening session.
        assertEquals("{\"congress_id\":1,\"type\":\"session\",\"id\":1,\"rate\":4,\"comment\":\"Great start\",\"user_id\":1}",
                data.stub.getPosted("/ratings").get(0));
    }

    @Test
    public void ratingIsRefusedWhenTheCommentIsTooLongOrOffline() throws Exception {
        open("Opening").findViewById(R.id.detail_rate_button).performClick();
        View rate = dialog("rate").getDialog().findViewById(R.id.rate_dialog_rate_button);
        ((RatingBar) rate.getRootView().findViewById(R.id.rate_dialog_ratingbar)).setRating(3);
        ((EditText) rate.getRootView().findViewById(R.id.rate_dialog_comment)).setText("x".repeat(301));
        rate.performClick();
        assertEquals("The comment is too long: at most 300 characters", ShadowToast.getTextOfLatestToast());
        // With no active network the click reports being offline instead of sending.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        rate.performClick();
        assertEquals("You are offline", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt reached the server.
        assertTrue(data.stub.getPosted("/ratings").isEmpty());
    }

    @Test
    public void streamChosenIsPlayed() throws Exception {
        open("Opening").findViewById(R.id.detail_streams_button).performClick();
        // Picking the first stream must start viewing that stream's URL from the congress data.
        shadowOf((AlertDialog) dialog("streams").getDialog()).clickOnItem(0);
        assertEquals(Uri.parse("https://stream.example.org/dghd2020/opening.m3u8"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void chatAsksForTheLoginAndItsRoomSendsAndShowsMessages() throws Exception {
        open("Opening").findViewById(R.id.detail_chat_button).performClick();
        // The chat button first asks for the login through a ChatAccountDialog under the "chat"
        // tag; the test closes it and opens the room directly as "anna.k".
        assertTrue(dialog("chat") instanceof ChatAccountDialog);
        dialog("chat").dismiss();
        activity.changeFragment(R.id.search_content, ChatRoomFragment.newInstance("anna.k", null, 1, "session", 1), FragmentTransaction.TRANSIT_NONE, "Child");
        View room = current().getView();
        ((EditText) room.findViewById(R.id.chat_message_input)).setText("Hello all");
        // Sending is asynchronous: the message appears in the list only after the wait, as "login:
        // text", and the input field is cleared.
        room.findViewById(R.id.chat_send_button).performClick();
        ListView messages = room.findViewById(R.id.chat_messages);
        TestCongress.waitFor(() -> messages.getAdapter().getCount() == 1);
        assertEquals("anna.k: Hello all", messages.getAdapter().getItem(0));
        assertEquals("", ((EditText) room.findViewById(R.id.chat_message_input)).getText().toString());
    }
}
