package pl.bramevex.myconf.gson.model.push;

/**
 * A message from the organiser as it arrives by push: title, text and arrival time (Gson).
 */
public class BasePushMessage {

	private String title;
	private String message;
	private Long timestamp;

	public BasePushMessage(String title, String message, Long timestamp) {
		this.title = title;
		this.message = message;
		this.timestamp = timestamp;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public Long getTimestamp() {
		return timestamp;
	}
}
