package pl.bramevex.myconf.exhibition.data;

/**
 * A person named with a stand (a stand_person row) or as a session's chair: first and last name.
 */
public class StandPerson {

	private final String firstName;
	private final String lastName;

	public StandPerson(String firstName, String lastName) {
		this.firstName = firstName == null ? "" : firstName;
		this.lastName = lastName == null ? "" : lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}
