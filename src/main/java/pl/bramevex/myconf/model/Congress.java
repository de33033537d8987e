package pl.bramevex.myconf.model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A congress as the server's catalog describes it. The catalog's dates are kept as text;
 * prepare() parses them and makes the settings map usable.
 */
public class Congress {

	private int id;
	private String name;
	private String title;
	private String place;
	@SerializedName("logo_url")
	private String logoUrl;
	@SerializedName("banner_url")
	private String bannerUrl;
	@SerializedName("start_date")
	private String startDateText;
	@SerializedName("end_date")
	private String endDateText;
	private Map<String, String> settings;
	@SerializedName("custom_app")
	private boolean customApp;
	@SerializedName("locale_id")
	private int localeId;

	private transient Date startDate;
	private transient Date endDate;

	public static Congress copyOf(Congress other) {
		Congress copy = new Congress();
		copy.id = other.id;
		copy.name = other.name;
		copy.title = other.title;
		copy.place = other.place;
		copy.logoUrl = other.logoUrl;
		copy.bannerUrl = other.bannerUrl;
		copy.startDateText = other.startDateText;
		copy.endDateText = other.endDateText;
		copy.settings = other.settings == null ? null : new HashMap<String, String>(other.settings);
		copy.customApp = other.customApp;
		copy.localeId = other.localeId;
		copy.prepare();
		return copy;
	}

	/**
	 * Parses the catalog's "yyyy-MM-dd" dates and gives the congress an empty settings map when the
	 * catalog has none.
	 */
	public Congress prepare() {
		startDate = parse(startDateText);
		endDate = parse(endDateText);
		if (settings == null) {
			settings = new HashMap<String, String>();
		}
		return this;
	}

	private static Date parse(String text) {
		if (text == null) {
			return null;
		}
		try {
			// The congress list shows these dates in the Warsaw zone, where they are meant.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The name of the congress's own SQLite database. */
	public String getDatabaseName() {
		return "congress_" + id + ".db";
	}

	public String getTitle() {
		return title;
	}

	public String getPlace() {
		return place;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public Map<String, String> getSettings() {
		return settings;
	}

	public boolean isCustomApp() {
		return customApp;
	}

	/** The congress's locale id, 1 when the catalog gives none. */
	public int getLocaleId() {
		return localeId > 0 ? localeId : 1;
	}
}
