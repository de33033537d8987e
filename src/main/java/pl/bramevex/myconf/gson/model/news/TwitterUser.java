package pl.bramevex.myconf.gson.model.news;

/**
 * The author of a tweet (Gson).
 */
public class TwitterUser {

	private String name;
	private String profile_image_url;

	public String getName() {
		return name;
	}

	public String getProfile_image_url() {
		return profile_image_url;
	}
}
