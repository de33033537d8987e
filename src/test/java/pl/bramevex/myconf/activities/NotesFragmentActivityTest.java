/*
 * Robolectric tests of the notes screen, as a list and as an editor, against a congress prepared
 * under a temporary folder. Each test starts with one note for session 1 at MAY_4. Tests drive the
 * editor's menu through clickMenu, step the activity lifecycle through its controller, and check
 * the outcome in the database through storedNote rather than through the UI.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.DisplayUtils;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.fragments.NoteEditFragment;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.testing.TestCongress;

@RunWith(RobolectricTestRunner.class)
public class NotesFragmentActivityTest {

    /**
     * The timestamp given to the seeded note, and the base for the second note in the list test.
     */
    private static final long MAY_4 = 1588579200000L;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private TestCongress data;

    @Before
    public void downloadCongress() throws Exception {
        data = new TestCongress(temp.getRoot()).download();
        // Every test starts with this note, and the editor tests open it through type "session"
        // and id 1.
        data.exec("INSERT INTO note (type, item_id, content, timestamp) VALUES ('session', 1, 'Bring slides', ?)", MAY_4);
    }

    @After
    public void stopServer() {
        data.stop();
    }

    /**
     * setClass keeps the intent's extras and only points the intent at the notes screen.
     */
    private ActivityController<NotesFragmentActivity> open(Intent extras) {
        return Robolectric.buildActivity(NotesFragmentActivity.class,
                extras.setClass(data.context, NotesFragmentActivity.class)).setup();
    }

    private ActivityController<NotesFragmentActivity> openEditor() throws Exception {
        ActivityController<NotesFragmentActivity> controller = open(new Intent().putExtra("type", "session")
                .putExtra("id", 1).putExtra("fromDrawer", false));
        // The subtitle changes to the session's title once the note has loaded, so the tests read
        // the editor only after that.
        TestCongress.waitFor(() -> "Opening".equals(controller.get().getSupportActionBar().getSubtitle()));
        return controller;
    }

    /** Clicks an item of the editor's menu as the action bar does. */
    static void clickMenu(NotesFragmentActivity activity, int itemId) {
        NoteEditFragment editor = (NoteEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.notes_content);
        // A PopupMenu is used only to obtain an empty Menu that the editor fragment fills the way
        // it fills the action bar.
        Menu menu = new PopupMenu(activity, editor.getView()).getMenu();
        editor.onCreateOptionsMenu(menu, activity.getMenuInflater());
        menu.performIdentifierAction(itemId, 0);
    }

    /** The stored content and time of the session 1 note, null when it is gone. */
    private String[] storedNote() {
        // The database is read directly, so the check does not depend on the screen. The cursor
        // and the helper are closed on every call. The timestamp comes back as the stored string,
        // and the method returns null when no row matches.
        DatabaseHelper helper = DatabaseHelper.getInstance(data.context, data.congress.getDatabaseName());
        Cursor cursor = helper.openDatabase().rawQuery("SELECT content, timestamp FROM note WHERE type = 'session' AND item_id = 1", null);
        String[] note = cursor.moveToFirst() ? new String[] {cursor.getString(0), cursor.getString(1)} : null;
        cursor.close();
        helper.close();
        return note;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsNotesNewestFirstAndARowOpensTheEditor() throws Exception {
        // This note is one hour newer, so it must come first in the list, titled with event 2's
        // name.
        data.exec("INSERT INTO note (type, item_id, content, timestamp) VALUES ('event', 2, 'Ask about trials', ?)", MAY_4 + DateUtils.HOUR_IN_MILLIS);
        NotesFragmentActivity activity = open(new Intent().putExtra("fromDrawer", true)).get();
        ListView list = activity.findViewById(R.id.note_list);
        TestCongress.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Note for New drugs", text(first, R.id.note_title));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Note for Opening", text(second, R.id.note_title));
        assertEquals(new DisplayUtils.DateFormatter(new Date(MAY_4)).toString(), text(second, R.id.note_timestamp));
        assertEquals("Bring slides", text(second, R.id.note_content));

        // Clicking a row opens the editor for that note, with fromDrawer false.
        second.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotesFragmentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("session", started.getStringExtra("type"));
        assertEquals(1, started.getIntExtra("id", 0));
        assertFalse(started.getBooleanExtra("fromDrawer", true));
    }

    @Test
    public void listWithoutNotesShowsTheEmptyText() throws Exception {
        data.exec("DELETE FROM note");
        NotesFragmentActivity activity = open(new Intent()).get();
        TestCongress.waitFor(() -> activity.findViewById(R.id.note_empty_list).getVisibility() == View.VISIBLE);
        // With no notes, the empty text replaces the list, and the list is GONE rather than merely
        // empty.
        assertEquals(View.GONE, activity.findViewById(R.id.note_list).getVisibility());
    }

    @Test
    public void editorShowsTheNoteAndSavesFromTheMenu() throws Exception {
        NotesFragmentActivity activity = openEditor().get();
        EditText edit = activity.findViewById(R.id.note_edittext);
        assertEquals("Bring slides", edit.getText().toString());
        // The editor's title is "Note for" and its subtitle is the item's name.
        assertEquals("Note for", activity.getSupportActionBar().getTitle());
        edit.setText("Bring slides and a pointer");
        clickMenu(activity, R.id.note_menu_save);
        assertEquals("Bring slides and a pointer", storedNote()[0]);
        assertEquals("Note saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editorSavesWhenItStopsOnlyAfterAChange() throws Exception {
        ActivityController<NotesFragmentActivity> controller = openEditor();
        // Stopping with no change must leave the stored timestamp at MAY_4. After an edit,
        // stopping must save the new text with a later timestamp.
        controller.pause().stop();
        assertEquals(String.valueOf(MAY_4), storedNote()[1]);
        controller.restart().resume();
        ((EditText) controller.get().findViewById(R.id.note_edittext)).setText("Changed");
        controller.pause().stop();
        assertEquals("Changed", storedNote()[0]);
        assertTrue(Long.parseLong(storedNote()[1]) > MAY_4);
    }

    @Test
    public void editorLeftWhileItsNoteLoadsKeepsTheNote() throws Exception {
        // The database's write lock is held while the editor is created, then released. The loop
        // then waits for the AsyncTask pool to be idle, up to 1000 tries of 10 ms, before the
        // editor stops, and the note must still hold its original text.
        ReentrantReadWriteLock.WriteLock write = DatabaseLocks.getLock(data.congress.getDatabaseName()).writeLock();
        write.lock();
        ActivityController<NotesFragmentActivity> controller = open(new Intent().putExtra("type", "session").putExtra("id", 1).putExtra("fromDrawer", false));
        write.unlock();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 1000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) Thread.sleep(10);
        controller.pause().stop();
        assertEquals("Bring slides", storedNote()[0]);
    }

    @Test
    public void editorDeletesAfterTheQuestion() throws Exception {
        NotesFragmentActivity activity = openEditor().get();
        clickMenu(activity, R.id.note_menu_delete);
        // Deleting first asks "Are you sure?", and only the positive button goes ahead.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure?", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the deletion and the finish complete before the row is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(storedNote());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editorSharesTheNoteAsText() throws Exception {
        NotesFragmentActivity activity = openEditor().get();
        clickMenu(activity, R.id.note_menu_share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        // The shared text is the session title, a blank line, then the note. A second share must
        // use the unsaved text now in the field.
        assertEquals("Opening\n\nBring slides", shared.getStringExtra(Intent.EXTRA_TEXT));
        ((EditText) activity.findViewById(R.id.note_edittext)).setText("Bring slides, unsaved");
        clickMenu(activity, R.id.note_menu_share);
        assertEquals("Opening\n\nBring slides, unsaved", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
