/*
 * Keeps each user's push messages as one JSON array in a private preferences file, under the key
 * "messages_" plus the user id. addMessage reads the list through getMessages, puts the new
 * message first and writes the whole array back.
 */
package pl.bramevex.myconf.push.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.myconf.gson.model.push.DetailedPushMessage;

/**
 * The users' push messages, kept as Gson in preferences, one list per user, newest first.
 */
public class MessageDao {

	private static final String PREFERENCES = "push_messages";

	public static synchronized List<DetailedPushMessage> getMessages(Context context, int userId) {
		String json = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("messages_" + userId, null);
		// A missing key, or stored JSON that Gson reads as null, gives an empty ArrayList, so
		// addMessage can always insert into the result.
		List<DetailedPushMessage> messages = json == null ? null
				: new Gson().fromJson(json, new TypeToken<List<DetailedPushMessage>>() {}.getType());
		return messages == null ? new ArrayList<DetailedPushMessage>() : messages;
	}

	/**
	 * Both methods lock the class, and the lock is reentrant, so within this process two adds
	 * cannot interleave their read, insert and write.
	 */
	public static synchronized void addMessage(Context context, int userId, DetailedPushMessage message) {
		List<DetailedPushMessage> messages = getMessages(context, userId);
		messages.add(0, message);
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		preferences.edit().putString("messages_" + userId, new Gson().toJson(messages)).apply();
	}
}
