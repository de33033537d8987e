package pl.bramevex.myconf.data.venue;

/**
 * A type of the venue's other information (a venue_info_type row).
 */
public class VenueOtherItem {

	private final Integer id;
	private final String description;

	public VenueOtherItem(Integer id, String description) {
		this.id = id;
		this.description = description;
	}

	public Integer getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}
}
