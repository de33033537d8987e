/*
 * Shows the details of one meeting: a bold title with the organizer, the start and end times, and
 * the location lines. newInstance packs eight strings into the fragment's arguments, and onCreate
 * copies them into fields. onCreateView binds the five text views and then calls populateViews,
 * which builds HTML text from those fields. populateViews writes to the bound views, so it must
 * run after they are found, and it is only called from onCreateView.
 */
package pl.bramevex.myconf.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.AppLog;

public class MeetingDescriptionFragment  extends Fragment {

	/**
	 * Bound in onCreateView before populateViews writes to them.
	 */
	private TextView titleView;
	private TextView titleLabelView;
	private TextView locationView;
	private TextView startDateView;
	private TextView endDateView;

	/**
	 * Copied from the arguments in onCreate; each stays null when the fragment has no arguments or
	 * they are empty.
	 */
	private String beginText;
	private String endText;
	private String tableText;
	private String locationText;
	private String typeText;
	private String personName;
	private String organizerName;


	/**
	 * The keys written here must match the keys onCreate reads back.
	 */
	public static MeetingDescriptionFragment newInstance(String title, String begin, String end, String table, String location, String type, String pName, String pOrg) {
		MeetingDescriptionFragment descriptionFragment = new MeetingDescriptionFragment();
		Bundle args = new Bundle();
		args.putString("seT", title);
		args.putString("beg", begin);
		args.putString("end", end);
		args.putString("table", table);
		args.putString("locat", location);
		args.putString("type", type);
		args.putString("pName", pName);
		args.putString("pOrg", pOrg);
		descriptionFragment.setArguments(args);
		return descriptionFragment;
	}


	/**
	 * Parses a yyyy-MM-dd string and reformats it with the pattern EEE, MMM d, an abbreviated
	 * weekday, abbreviated month and day number in the default locale.
	 */
	private String formatDate(String begin) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date beginDate = null;

		try {
			beginDate = dateFormat.parse(begin);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		SimpleDateFormat outDateFormat = new SimpleDateFormat("EEE, MMM d");
		return outDateFormat.format(beginDate);
	}

	private void populateViews() {

		String meetingWith = getString(R.string.meeting_with_);

		// The opening <b> is prepended below, so the bold run covers the prefix and the person
		// name, and the organizer follows on a new line in normal weight.
		String titleText = meetingWith + personName + "</b><br />" +
				organizerName;

		// Upper-cases whatever label text the layout supplies.
		titleLabelView.setText(titleLabelView.getText().toString().toUpperCase());
		titleLabelView.setVisibility(View.VISIBLE);

		titleText = "<b>" + titleText;
		titleView.setText(Html.fromHtml(titleText));
		titleView.setVisibility(View.VISIBLE);

		// Both values are needed; when either is null or blank, the two date views are left
		// untouched.
		if (isNotBlank(beginText) && isNotBlank(endText)) {
			// Values are expected as date, 'T', time and one trailing character. For a value
			// ending in T14:30:00Z, the date is everything before the last T, the time is 14:30:00
			// once the last character is dropped, and cutting at the last colon leaves 14:30.
			String date = beginText.substring(0, beginText.lastIndexOf('T'));
			String time = beginText.substring(beginText.lastIndexOf('T') + 1, beginText.length() - 1);
			time = time.substring(0, time.lastIndexOf(":"));
			startDateView.setText(Html.fromHtml(formatDate(date) + ", " + "<b>" +time + "</b>" + " -"));
			startDateView.setVisibility(View.VISIBLE);

			// The end value is cut the same way but only its time is shown, so with the start's
			// trailing dash the two views read as a range.
			time = endText.substring(endText.lastIndexOf('T') + 1, endText.length() - 1);
			time = time.substring(0, time.lastIndexOf(":"));
			endDateView.setText(Html.fromHtml("<b>" + time + "</b>"));
			endDateView.setVisibility(View.VISIBLE);
		}

		// Each present part starts with a line break, so non-empty text always begins with one;
		// the view is made visible even when every part is empty.
		String locationString = "";

		if (locationText != null && locationText.length() > 0)
			locationString += "<br />" + getString(R.string.my_agenda_location_string) + " <b>" + locationText + "</b>";

		if (tableText != null && tableText.length() > 0)
			locationString += "<br />" + "table <b>" + tableText + "</b>";

		if (typeText != null && typeText.length() > 0)
			locationString += "<br />" + "<b>" + typeText + "</b>";

		locationView.setText(Html.fromHtml(locationString));
		locationView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Bundle arguments = getArguments();
		if (arguments != null && !arguments.isEmpty()) {
			String title = arguments.getString("seT");
			beginText = arguments.getString("beg");
			endText = arguments.getString("end");
			tableText = arguments.getString("table");
			locationText = arguments.getString("locat");
			typeText = arguments.getString("type");
			personName = arguments.getString("pName");
			organizerName = arguments.getString("pOrg");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.log("B2matchMeetingDescriptionFragment", "onCreateView");
		View view = inflater.inflate(R.layout.b2match_meeting_description, container, false);
		titleView = (TextView)view.findViewById(R.id.event_description_title);
		titleLabelView = (TextView)view.findViewById(R.id.event_description_title_label);
		locationView = (TextView)view.findViewById(R.id.event_description_location);
		startDateView = (TextView)view.findViewById(R.id.event_description_start_date);
		endDateView = (TextView)view.findViewById(R.id.event_description_end_date);

		// Runs only after every view field above is assigned.
		populateViews();
		return view;
	}
	/**
	 * True only for a non-null string containing at least one non-whitespace character.
	 */
	private static boolean isNotBlank (String str) {
		if (str != null && !str.trim().equals(""))
			return true;
		return false;
	}
}
