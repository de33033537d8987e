package pl.bramevex.myconf.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import pl.bramevex.dghd2020.R;

/**
 * The settings: automatic updates, and whether an item added to my agenda also goes to the device
 * calendar ("0" ask, "1" add, "2" don't add).
 */
public class Preferences extends PreferenceActivity {

	public static final String KEY_AUTO_UPDATE = "auto_update";
	public static final String KEY_ADD_TO_CALENDAR = "add_to_calendar";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.preferences_title);
		addPreferencesFromResource(R.xml.preferences);
	}

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static boolean isAutoUpdateEnabled(Context context) {
		return preferences(context).getBoolean(KEY_AUTO_UPDATE, true);
	}

	public static void saveAddToCalendarChoice(Context context, String choice) {
		preferences(context).edit().putString(KEY_ADD_TO_CALENDAR, choice).commit();
	}

	/** The remembered add-to-calendar choice; "0" (ask) when none was made. */
	public static String getAddToCalendarChoice(Context context) {
		return preferences(context).getString(KEY_ADD_TO_CALENDAR, context.getString(R.string.zero));
	}
}
