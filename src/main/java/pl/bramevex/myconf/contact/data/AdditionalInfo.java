package pl.bramevex.myconf.contact.data;

/**
 * One line of a stand's additional information (a stand_info row): name, value and description,
 * each an empty text when missing.
 */
public class AdditionalInfo {

	private final String name;
	private final String value;
	private final String description;

	public AdditionalInfo(String name, String value, String description) {
		this.name = name == null ? "" : name;
		this.value = value == null ? "" : value;
		this.description = description == null ? "" : description;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}
}
