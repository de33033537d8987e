package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.testing.TestCongress;

/** The stand search dialog: suggestions from the congress database, and what a search reports. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionSearchCategoriesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private TestCongress congress;

    @Before
    public void download() throws Exception {
        congress = new TestCongress(temp.getRoot()).download();
    }

    @After
    public void stop() {
        congress.stop();
    }

    private ExhibitionSearchCategories open() throws Exception {
        ExhibitionSearchCategories search = Robolectric.buildActivity(ExhibitionSearchCategories.class).setup().get();
        AutoCompleteTextView number = search.findViewById(R.id.exhibition_search_edit_cat_stand_no);
        TestCongress.waitFor(() -> number.getAdapter() != null);
        return search;
    }

    private static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString());
        return items;
    }

    /** Fills the fields, presses Search and returns the broadcast it sent. */
    private Intent search(String name, String number) throws Exception {
        ExhibitionSearchCategories search = open();
        ((AutoCompleteTextView) search.findViewById(R.id.exhibition_search_edit_cat_stand_name)).setText(name);
        ((AutoCompleteTextView) search.findViewById(R.id.exhibition_search_edit_cat_stand_no)).setText(number);
        search.findViewById(R.id.exhibition_search_cat_button).performClick();
        assertTrue(search.isFinishing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void suggestsTheStandNamesAndNumbersOfTheCongress() throws Exception {
        ExhibitionSearchCategories search = open();
        assertEquals(List.of("MedTech GmbH", "PharmaCo"),
                items(((AutoCompleteTextView) search.findViewById(R.id.exhibition_search_edit_cat_stand_name)).getAdapter()));
        assertEquals(List.of("A1", "B2"),
                items(((AutoCompleteTextView) search.findViewById(R.id.exhibition_search_edit_cat_stand_no)).getAdapter()));
    }

    @Test
    public void searchesByNameOrByNumberWithTrimmedText() throws Exception {
        Intent byName = search(" Pharma ", "");
        assertEquals("search_stand", byName.getAction());
        assertEquals("Pharma", byName.getStringExtra("standName"));
        assertFalse(byName.hasExtra("standNo"));
        Intent byNumber = search("", "B2 ");
        assertEquals("B2", byNumber.getStringExtra("standNo"));
        assertFalse(byNumber.hasExtra("standName"));
    }

    @Test
    public void anEmptySearchCancels() throws Exception {
        assertEquals("search_cancelled", search("", "").getAction());
    }
}
