package pl.bramevex.myconf.data.venue;

/**
 * An entry of the venue's other information (a venue_info_item row): name, HTML description, a
 * link and a map link.
 */
public class VenueInfoItem {

	private final String name;
	private final String description;
	private final String link;
	private final String mapLink;

	public VenueInfoItem(String name, String description, String link, String mapLink) {
		this.name = name;
		this.description = description;
		this.link = link;
		this.mapLink = mapLink;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public String getMapLink() {
		return mapLink;
	}
}
