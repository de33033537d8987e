package pl.bramevex.myconf.program.data;

/**
 * A session as lists and labels name it: its id and title.
 */
public class SessionInfo {

	private final int id;
	private final String title;

	public SessionInfo(int id, String title) {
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
