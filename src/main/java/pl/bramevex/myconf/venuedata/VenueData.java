package pl.bramevex.myconf.venuedata;

/**
 * The congress's venue (a venue row): title, HTML description and the link to its maps.
 */
public class VenueData {

	private final int sysId;
	private final String title;
	private final String description;
	private final String mapsUrl;

	public VenueData(int sysId, String title, String description, String mapsUrl) {
		this.sysId = sysId;
		this.title = title;
		this.description = description;
		this.mapsUrl = mapsUrl;
	}

	public int getSysId() {
		return sysId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getMapsUrl() {
		return mapsUrl;
	}
}
