package pl.bramevex.myconf.venue.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A plan of the venue (a venue_map row): its name, the stored image path and the stands' hotspots.
 * Parcelable, so that the plans dialog keeps its maps across recreation.
 */
public class VenueMap implements Parcelable {

	private final Integer id;
	private final String name;
	private final String image;
	private final ArrayList<VenueHotspot> hotspots;

	public VenueMap(Integer id, String name, String image, ArrayList<VenueHotspot> hotspots) {
		this.id = id;
		this.name = name;
		this.image = image;
		this.hotspots = hotspots;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public ArrayList<VenueHotspot> getHotspots() {
		return hotspots;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeValue(id);
		out.writeString(name);
		out.writeString(image);
		out.writeSerializable(hotspots);
	}

	public static final Creator<VenueMap> CREATOR = new Creator<VenueMap>() {
		@SuppressWarnings("unchecked")
		@Override
		public VenueMap createFromParcel(Parcel in) {
			return new VenueMap((Integer) in.readValue(Integer.class.getClassLoader()), in.readString(), in.readString(),
					(ArrayList<VenueHotspot>) in.readSerializable());
		}

		@Override
		public VenueMap[] newArray(int size) {
			return new VenueMap[size];
		}
	};
}
