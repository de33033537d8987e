package pl.bramevex.myconf.exhibition.data;

import java.util.ArrayList;

import pl.bramevex.myconf.contact.data.AdditionalInfo;
import pl.bramevex.myconf.contact.data.ContactInfo;

/**
 * A stand of an exhibition. The lists carry only the list's columns; StandRepository.getStand
 * adds the additional info, the persons and the contact (each null when the stand has none).
 */
public class StandInfo {

	int id;
	int exhibitionId;
	String name;
	String number;
	String type;
	String category;
	String description;
	String logo;
	ArrayList<AdditionalInfo> additionalInfo;
	ArrayList<StandPerson> persons;
	ContactInfo contact;

	public int getId() {
		return id;
	}

	public int getExhibitionId() {
		return exhibitionId;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getType() {
		return type;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public String getLogo() {
		return logo;
	}

	public ArrayList<AdditionalInfo> getAdditionalInfo() {
		return additionalInfo;
	}

	public ArrayList<StandPerson> getPersons() {
		return persons;
	}

	public ContactInfo getContact() {
		return contact;
	}
}
