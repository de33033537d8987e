package pl.bramevex.myconf.gson.model.b2match;

/**
 * A B2Match meeting as the server sends it (Gson): title, begin and end ("yyyy-MM-ddTHH:mm:ssZ"),
 * table, location, type and the partner met.
 */
public class Meeting {

	private String title;
	private String begin;
	private String end;
	private String table;
	private String location;
	private String type;
	private Partner partner;

	/** The partner of a meeting: name and organisation. */
	public static class Partner {

		private String name;
		private String organisation;

		public String getName() {
			return name;
		}

		public String getOrganisation() {
			return organisation;
		}
	}

	/** A meeting read back from the b2match_meeting table. */
	public Meeting(String title, String begin, String end, String table, String location, String type, String partnerName,
			String partnerOrganisation) {
		this.title = title;
		this.begin = begin;
		this.end = end;
		this.table = table;
		this.location = location;
		this.type = type;
		partner = new Partner();
		partner.name = partnerName;
		partner.organisation = partnerOrganisation;
	}

	public String getTitle() {
		return title;
	}

	public String getBegin() {
		return begin;
	}

	public String getEnd() {
		return end;
	}

	public String getTable() {
		return table;
	}

	public String getLocation() {
		return location;
	}

	public String getType() {
		return type;
	}

	public Partner getPartner() {
		return partner;
	}
}
