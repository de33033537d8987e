package pl.bramevex.myconf.people.data;

import android.database.Cursor;

/**
 * A person of the programme (chair, presenter, author, speaker, discussant): name, contact,
 * affiliation and photo (the server's URL and the cached file's path).
 */
public class PersonInfo {

	private int id;
	private String firstName;
	private String lastName;
	private String email;
	private String affiliation;
	private String link;
	private String photoUrl;
	private String localPhotoPath;
	private String uniqueId;

	public int getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getAffiliation() {
		return affiliation;
	}

	public String getLink() {
		return link;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public String getLocalPhotoPath() {
		return localPhotoPath;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	/** Reads the columns of PersonLoader's queries, in their order. */
	static PersonInfo fromCursor(Cursor cursor) {
		PersonInfo person = new PersonInfo();
		person.id = cursor.getInt(0);
		person.firstName = cursor.getString(1);
		person.lastName = cursor.getString(2);
		person.email = cursor.getString(3);
		person.affiliation = cursor.getString(4);
		person.link = cursor.getString(5);
		person.photoUrl = cursor.getString(6);
		person.localPhotoPath = cursor.getString(7);
		person.uniqueId = cursor.getString(8);
		return person;
	}
}
