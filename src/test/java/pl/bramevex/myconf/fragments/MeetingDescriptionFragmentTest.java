/*
 * Checks that MeetingDescriptionFragment renders a meeting purely from its newInstance arguments,
 * with no database or server. The fragment is added with commitNow into a bare activity, and the
 * test asserts the label, a title joining the person and the company, start and end times
 * formatted from ISO-8601 timestamps, and the location lines.
 */
package pl.bramevex.myconf.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.bramevex.dghd2020.R;

@RunWith(RobolectricTestRunner.class)
public class MeetingDescriptionFragmentTest {

    @Test
    public void showsTheMeetingFromItsArguments() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow runs the transaction synchronously, so the fragment's views exist on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                MeetingDescriptionFragment.newInstance("Meeting", "2020-05-04T09:30:00Z", "2020-05-04T10:00:00Z",
                        "12", "Hall A", "onsite", "Anna Nowak", "Acme")).commitNow();
        View view = activity.findViewById(R.id.event_description_title).getRootView();
        assertEquals("MEETING", text(view, R.id.event_description_title_label));
        // The person and company are joined on two lines; non-breaking spaces are turned into
        // plain ones before comparing.
        assertEquals("Meeting with Anna Nowak\nAcme", text(view, R.id.event_description_title).replace('\u00a0', ' '));
        // The start field ends with a dash and the end field carries only the end time.
        assertEquals("Mon, May 4, 09:30 -", text(view, R.id.event_description_start_date));
        assertEquals("10:00", text(view, R.id.event_description_end_date));
        // The location text starts with a line break and puts the place, "table" with the table
        // number, and the mode on separate lines.
        assertEquals("\nLocation: Hall A\ntable 12\nonsite", text(view, R.id.event_description_location));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
