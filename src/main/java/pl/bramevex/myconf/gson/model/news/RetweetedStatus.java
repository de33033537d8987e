package pl.bramevex.myconf.gson.model.news;

/**
 * The original tweet of a retweet (Gson).
 */
public class RetweetedStatus {

	private String full_text;

	public String getFull_text() {
		return full_text;
	}
}
