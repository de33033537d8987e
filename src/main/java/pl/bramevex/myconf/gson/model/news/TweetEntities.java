package pl.bramevex.myconf.gson.model.news;

import java.util.List;

/**
 * The entities of a tweet (Gson): its media list.
 */
public class TweetEntities {

	private List<SocialMedia> media;

	public List<SocialMedia> getMedia() {
		return media;
	}
}
