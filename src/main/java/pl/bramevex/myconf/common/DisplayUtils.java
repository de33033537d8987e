package pl.bramevex.myconf.common;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Display helpers: density-independent pixels and the app's date-and-time text.
 */
public class DisplayUtils {

	public static float dpToPx(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/** A date and time as the lists show it, e.g. "4 May 2020, 09:30". */
	public static class DateFormatter {

		private final Date date;

		public DateFormatter(Date date) {
			this.date = date;
		}

		@Override
		public String toString() {
			return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(date);
		}
	}
}
