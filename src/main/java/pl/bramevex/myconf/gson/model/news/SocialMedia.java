package pl.bramevex.myconf.gson.model.news;

/**
 * A photo attached to a tweet (Gson).
 */
public class SocialMedia {

	private String media_url;

	public String getMedia_url() {
		return media_url;
	}
}
