package pl.bramevex.myconf.myagenda.model;

/**
 * A presentation of a session: the session's fields hold the presentation's own title, times and
 * place, and getSessionId() names the session it belongs to.
 */
public class Presentation extends Session {

	private final int presentationId;

	public Presentation(int presentationId, int sessionId, String title, String subject, String description,
			String startTime, String endTime, String location) {
		super(sessionId, title, subject, description, startTime, endTime, location);
		this.presentationId = presentationId;
	}

	public int getPresentationId() {
		return presentationId;
	}
}
