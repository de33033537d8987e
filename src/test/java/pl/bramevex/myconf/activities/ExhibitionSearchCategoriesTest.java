/*
 * Robolectric test of the stand search dialog: it opens the dialog against congress data prepared
 * under a temporary folder and checks what its two autocomplete fields suggest. Each test gets new
 * data in download, and stop ends that data after the test.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;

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

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.testing.TestCongress;

/** The stand search dialog's suggestions from the congress database (searches: ExhibitionSherlockFragmentActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionSearchCategoriesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private TestCongress data;

    /**
     * Runs before each test, so every test starts from its own copy of the congress under the
     * rule's folder.
     */
    @Before
    public void download() throws Exception {
        data = new TestCongress(temp.getRoot()).download();
    }

    @After
    public void stop() {
        data.stop();
    }

    /**
     * Turns each adapter item into its string in adapter order, so the assertions check the order
     * as well as the content.
     */
    private static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString());
        return items;
    }

    @Test
    public void suggestsTheStandNamesAndNumbersOfTheCongress() throws Exception {
        ExhibitionSearchCategories search = Robolectric.buildActivity(ExhibitionSearchCategories.class).setup().get();
        AutoCompleteTextView name = search.findViewById(R.id.exhibition_search_edit_cat_stand_name);
        AutoCompleteTextView number = search.findViewById(R.id.exhibition_search_edit_cat_stand_no);
        // The suggestions arrive after setup returns, so the test polls until the number field has
        // an adapter before reading either field.
        TestCongress.waitFor(() -> number.getAdapter() != null);
        assertEquals(List.of("MedTech GmbH", "PharmaCo"), items(name.getAdapter()));
        assertEquals(List.of("A1", "B2"), items(number.getAdapter()));
    }
}
