package pl.bramevex.myconf.gson.model.news;

/**
 * A row of twitter_metadata: a hashtag or a mention whose tweets the news show.
 */
public class TwitterMetadata {

	public static final String HASHTAG = "hashtag";
	public static final String MENTION = "mention";

	private String type;
	private String value;

	public TwitterMetadata(String type, String value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
