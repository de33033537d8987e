/*
 * Immutable holder of a stand's contact fields, built by StandRepository.getStand from one stand
 * row.
 */
package pl.bramevex.myconf.contact.data;

/**
 * A stand's contact: name, address, phone and e-mail, each an empty text when missing.
 */
public class ContactInfo {

	private final String firstName;
	private final String lastName;
	private final String address;
	private final String phone;
	private final String email;

	/**
	 * Null arguments become empty texts, so callers can join and trim the fields without null
	 * checks; getStand relies on this to test whether any field is filled.
	 */
	public ContactInfo(String firstName, String lastName, String address, String phone, String email) {
		this.firstName = firstName == null ? "" : firstName;
		this.lastName = lastName == null ? "" : lastName;
		this.address = address == null ? "" : address;
		this.phone = phone == null ? "" : phone;
		this.email = email == null ? "" : email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}
}
