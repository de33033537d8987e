package pl.bramevex.myconf.b2match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.activities.B2MatchAccountDialog;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.congress.session.CongressRegistry;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.testing.TestCongress;

@RunWith(RobolectricTestRunner.class)
public class B2MatchAccountDialogTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private TestCongress data;

    @Before
    public void downloadCongress() throws Exception {
        data = new TestCongress(temp.getRoot()).download();
    }

    @After
    public void stopServer() {
        data.stop();
    }

    private B2MatchAccountDialog enter(String login) {
        B2MatchAccountDialog dialog = Robolectric.buildActivity(B2MatchAccountDialog.class,
                new Intent(data.context, B2MatchAccountDialog.class).putExtra("cName", "dghd2020")
                        .putExtra(BaseActivity.EXTRA_CONGRESS_ID, 1)).setup().get();
        ((EditText) dialog.findViewById(R.id.b2match_login)).setText(login);
        dialog.findViewById(R.id.b2match_ok_button).performClick();
        return dialog;
    }

    /** The stored meetings: title, begin, table and partner. */
    private List<String> meetings() {
        List<String> meetings = new ArrayList<>();
        DatabaseHelper helper = DatabaseHelper.getInstance(data.context, data.congress.getDatabaseName());
        Cursor cursor = helper.openDatabase().rawQuery(
                "SELECT title, begin, table_name, partner_name, partner_org FROM b2match_meeting ORDER BY begin", null);
        while (cursor.moveToNext()) {
            meetings.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2) + "|"
                    + cursor.getString(3) + "|" + cursor.getString(4));
        }
        cursor.close();
        helper.close();
        return meetings;
    }

    @Test
    public void loginIsRegisteredAndItsMeetingsFetched() throws Exception {
        B2MatchAccountDialog dialog = enter(" anna.b2m ");
        assertTrue(dialog.isFinishing());
        assertTrue(CongressRegistry.isRegistered(data.context, "dghd2020"));
        assertEquals("anna.b2m", CongressRegistry.getAccountName(CongressRegistry.getAccount(data.context)));
        TestCongress.waitFor(() -> meetings().size() == 2);
        assertEquals("Dialysis equipment|2020-05-04T09:30:00Z|12|Eva Berg|MedTech GmbH", meetings().get(0));
        assertEquals("Supply contract|2020-05-05T14:00:00Z|3|Tom Lee|PharmaCo", meetings().get(1));
    }

    @Test
    public void emptyLoginIsRefused() {
        B2MatchAccountDialog dialog = enter("  ");
        assertEquals("Enter your B2Match login", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());
        assertFalse(CongressRegistry.isRegistered(data.context, "dghd2020"));
    }
}
