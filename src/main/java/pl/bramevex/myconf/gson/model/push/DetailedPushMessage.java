package pl.bramevex.myconf.gson.model.push;

/**
 * A push message as kept in the user's inbox (MessageDao).
 */
public class DetailedPushMessage extends BasePushMessage {

	public DetailedPushMessage(String title, String message, Long timestamp) {
		super(title, message, timestamp);
	}
}
