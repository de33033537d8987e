package pl.bramevex.myconf.tracks.model;

/**
 * A track of the programme: its name and colour (a colour string, and an index into the app's
 * palette for when the string does not parse).
 */
public class Track {

	private final String name;
	private final String color;
	private final int colorIndex;

	public Track(String name, String color, int colorIndex) {
		this.name = name;
		this.color = color;
		this.colorIndex = colorIndex;
	}

	public String getName() {
		return name;
	}

	public String getColor() {
		return color;
	}

	public int getColorIndex() {
		return colorIndex;
	}
}
