package pl.bramevex.myconf.twitter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.network.ConnectionUtils;
import pl.bramevex.myconf.common.network.ServerClient;
import pl.bramevex.myconf.gson.model.news.Tweet;
import pl.bramevex.myconf.gson.model.news.TwitterMetadata;

/**
 * The congress's tweets: for each twitter_metadata row (hashtag or mention) the server's tweets
 * endpoint is asked, and what it answers is kept in the congress database's tweet table.
 */
public class TweetRepository {

	private static final TweetRepository INSTANCE = new TweetRepository();

	private final Gson gson = new Gson();

	public static TweetRepository getInstance() {
		return INSTANCE;
	}

	/** The hashtags' tweets from the server; when that fails, the cached ones (none for a user's refresh). */
	public List<Tweet> getHashtagTweets(Context context, int congressId, SQLiteDatabase db, boolean refreshing) {
		return fetch(context, congressId, db, TwitterMetadata.HASHTAG, refreshing);
	}

	/** The mentions from the server; when that fails, the cached ones (none for a user's refresh). */
	public List<Tweet> getMentions(Context context, int congressId, SQLiteDatabase db, boolean refreshing) {
		return fetch(context, congressId, db, TwitterMetadata.MENTION, refreshing);
	}

	public List<Tweet> getCachedHashtagTweets(Context context, int congressId, SQLiteDatabase db) {
		return readCached(db, TwitterMetadata.HASHTAG);
	}

	public List<Tweet> getCachedMentions(Context context, int congressId, SQLiteDatabase db) {
		return readCached(db, TwitterMetadata.MENTION);
	}

	public List<TwitterMetadata> getMetadata(Context context, int congressId, SQLiteDatabase db) {
		List<TwitterMetadata> metadata = new ArrayList<TwitterMetadata>();
		Cursor cursor = db.rawQuery("SELECT type, value FROM twitter_metadata", null);
		while (cursor.moveToNext()) {
			metadata.add(new TwitterMetadata(cursor.getString(0), cursor.getString(1)));
		}
		cursor.close();
		return metadata;
	}

	/** The tweets with each tweet id once (its first occurrence). */
	public static List<Tweet> removeDuplicates(List<Tweet> tweets) {
		Map<String, Tweet> byId = new LinkedHashMap<String, Tweet>();
		for (Tweet tweet : tweets) {
			if (!byId.containsKey(tweet.getId_str())) {
				byId.put(tweet.getId_str(), tweet);
			}
		}
		return new ArrayList<Tweet>(byId.values());
	}

	private List<Tweet> fetch(Context context, int congressId, SQLiteDatabase db, String kind, boolean refreshing) {
		List<Tweet> tweets = ConnectionUtils.isOnline(context) ? download(context, congressId, db, kind) : null;
		if (tweets == null) {
			return refreshing ? new ArrayList<Tweet>() : readCached(db, kind);
		}
		db.beginTransaction();
		try {
			db.delete("tweet", "kind = ?", new String[] {kind});
			for (Tweet tweet : tweets) {
				ContentValues values = new ContentValues();
				values.put("id", tweet.getId_str());
				values.put("kind", kind);
				values.put("json", gson.toJson(tweet));
				values.put("created_at", tweet.getCreatedAtTime());
				db.insert("tweet", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return tweets;
	}

	/** The tweets of the metadata rows of that kind, null when the server does not answer them. */
	private List<Tweet> download(Context context, int congressId, SQLiteDatabase db, String kind) {
		List<Tweet> tweets = new ArrayList<Tweet>();
		try {
			for (TwitterMetadata metadata : getMetadata(context, congressId, db)) {
				if (kind.equals(metadata.getType())) {
					String json = ServerClient.get(context, "/tweets?q=" + URLEncoder.encode(metadata.getValue(), "UTF-8"));
					tweets.addAll(Arrays.asList(gson.fromJson(json, Tweet[].class)));
				}
			}
			return tweets;
		} catch (IOException e) {
			AppLog.error("TweetRepository", "Tweets not loaded: " + e.getMessage());
			return null;
		}
	}

	private List<Tweet> readCached(SQLiteDatabase db, String kind) {
		List<Tweet> tweets = new ArrayList<Tweet>();
		Cursor cursor = db.rawQuery("SELECT json FROM tweet WHERE kind = ?", new String[] {kind});
		while (cursor.moveToNext()) {
			tweets.add(gson.fromJson(cursor.getString(0), Tweet.class));
		}
		cursor.close();
		return tweets;
	}
}
