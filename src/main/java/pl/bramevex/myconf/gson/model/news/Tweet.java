package pl.bramevex.myconf.gson.model.news;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A tweet as the server relays it (Gson); tweets order by their creation time.
 */
public class Tweet implements Comparable<Tweet> {

	private String id_str;
	private String created_at;
	private String full_text;
	private TwitterUser user;
	private RetweetedStatus retweeted_status;
	private TweetEntities entities;

	public String getId_str() {
		return id_str;
	}

	public String getCreated_at() {
		return created_at;
	}

	public String getFull_text() {
		return full_text;
	}

	public TwitterUser getUser() {
		return user;
	}

	public RetweetedStatus getRetweeted_status() {
		return retweeted_status;
	}

	public TweetEntities getEntities() {
		return entities;
	}

	/** The creation time in milliseconds, 0 when created_at cannot be read. */
	public long getCreatedAtTime() {
		try {
			return new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH).parse(created_at).getTime();
		} catch (ParseException | NullPointerException e) {
			return 0;
		}
	}

	@Override
	public int compareTo(Tweet other) {
		return Long.compare(getCreatedAtTime(), other.getCreatedAtTime());
	}
}
