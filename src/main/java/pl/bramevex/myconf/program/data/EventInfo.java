package pl.bramevex.myconf.program.data;

/**
 * A presentation (an "event" of the programme) as lists and labels name it: its id and title.
 */
public class EventInfo {

	private final int id;
	private final String title;

	public EventInfo(int id, String title) {
		this.id = id;
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
