/*
 * One hotspot as getVenueMaps builds it: the stand and exhibition it leads to, the stand's label
 * and its polygon. The polygon is null when the row's area column is null.
 */
package pl.bramevex.myconf.venue.data;

import java.io.Serializable;

/**
 * A stand's area on a venue map (a venue_hotspot row).
 */
public class VenueHotspot implements Serializable {

	private final int standId;
	private final int exhibitionId;
	private final String standName;
	private final Polygon area;

	public VenueHotspot(int standId, int exhibitionId, String standName, Polygon area) {
		this.standId = standId;
		this.exhibitionId = exhibitionId;
		this.standName = standName;
		this.area = area;
	}

	public int getStandId() {
		return standId;
	}

	public int getExhibitionId() {
		return exhibitionId;
	}

	public String getStandName() {
		return standName;
	}

	public Polygon getArea() {
		return area;
	}
}
