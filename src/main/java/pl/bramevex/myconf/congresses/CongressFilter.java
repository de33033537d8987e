package pl.bramevex.myconf.congresses;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A filter of the congress list: the title on its button and the key the list is loaded with
 * (the catalog's "upcoming", "past", "all", or "downloaded" for the downloaded congresses).
 */
public class CongressFilter implements Parcelable {

	private final String title;
	private final String key;

	public CongressFilter(String title, String key) {
		this.title = title;
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public String getKey() {
		return key;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(key);
	}

	public static final Creator<CongressFilter> CREATOR = new Creator<CongressFilter>() {
		@Override
		public CongressFilter createFromParcel(Parcel in) {
			return new CongressFilter(in.readString(), in.readString());
		}

		@Override
		public CongressFilter[] newArray(int size) {
			return new CongressFilter[size];
		}
	};
}
