package pl.bramevex.myconf.congress.session;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import pl.bramevex.myconf.congress.events.AgendaEvent;
import pl.bramevex.myconf.model.Congress;

/**
 * What the device keeps about congresses, in preferences: the downloaded congresses, their data
 * versions, last sync times and events, the current congress, the user id, the B2Match logins and
 * the stand votes.
 */
public class CongressRegistry {

	private static final String PREFERENCES = "congress_registry";
	private static final String CURRENT_PREFERENCES = "current_congress";
	private static final String CURRENT_KEY = "congressId";
	private static final String B2MATCH_ACCOUNT_TYPE = "b2match";
	private static final Gson GSON = new Gson();

	private static SharedPreferences preferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** The downloaded congresses by id, prepared. */
	public static Hashtable<Integer, Congress> loadCongresses(Context context) {
		Hashtable<Integer, Congress> congresses = new Hashtable<Integer, Congress>();
		for (String key : preferences(context).getAll().keySet()) {
			if (key.startsWith("congress_")) {
				Congress congress = GSON.fromJson(preferences(context).getString(key, null), Congress.class).prepare();
				congresses.put(congress.getId(), congress);
			}
		}
		return congresses;
	}

	public static void saveCongress(Context context, Congress congress) {
		preferences(context).edit().putString("congress_" + congress.getId(), GSON.toJson(congress)).commit();
	}

	/** Forgets a removed congress: its entry, version, sync time and events. */
	public static void removeCongress(Context context, int congressId) {
		preferences(context).edit().remove("congress_" + congressId).remove("version_" + congressId)
				.remove("synced_" + congressId).remove(getEventsKey(congressId)).commit();
		if (getCurrentCongressId(context) == congressId) {
			context.getApplicationContext().getSharedPreferences(CURRENT_PREFERENCES, Context.MODE_PRIVATE).edit()
					.remove(CURRENT_KEY).commit();
		}
	}

	public static int getCurrentCongressId(Context context) {
		return context.getApplicationContext().getSharedPreferences(CURRENT_PREFERENCES, Context.MODE_PRIVATE)
				.getInt(CURRENT_KEY, -1);
	}

	public static void setCurrentCongressId(Context context, int congressId) {
		context.getApplicationContext().getSharedPreferences(CURRENT_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putInt(CURRENT_KEY, congressId).commit();
	}

	/** The data version of the downloaded congress, -1 when it has none. */
	public static int getVersion(Context context, int congressId) {
		return preferences(context).getInt("version_" + congressId, -1);
	}

	/** Records a finished sync: the data version and the time. */
	public static void setSynced(Context context, int congressId, int version, long time) {
		preferences(context).edit().putInt("version_" + congressId, version).putLong("synced_" + congressId, time).commit();
	}

	public static long getLastSync(Context context, int congressId) {
		return preferences(context).getLong("synced_" + congressId, 0);
	}

	public static String getEventsKey(int congressId) {
		return "events_" + congressId;
	}

	public static ArrayList<AgendaEvent> getEvents(Context context, String eventsKey) {
		String json = preferences(context).getString(eventsKey, null);
		if (json == null) {
			return null;
		}
		return GSON.fromJson(json, new TypeToken<ArrayList<AgendaEvent>>() {}.getType());
	}

	public static void saveEvents(Context context, String eventsKey, ArrayList<AgendaEvent> events) {
		preferences(context).edit().putString(eventsKey, GSON.toJson(events)).commit();
	}

	/** The installation's user id: a positive number made on first use. */
	public static synchronized int getUserId(Context context) {
		int userId = preferences(context).getInt("user_id", 0);
		if (userId <= 0) {
			userId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
			preferences(context).edit().putInt("user_id", userId).commit();
		}
		return userId;
	}

	/** Whether a B2Match login is registered for the congress of that name. */
	public static boolean isRegistered(Context context, String congressName) {
		return preferences(context).contains("b2match_" + congressName);
	}

	public static void registerAccount(Context context, String congressName, String login) {
		preferences(context).edit().putString("b2match_" + congressName, login).putString("b2match_login", login).commit();
	}

	/** The B2Match login last registered, as an account; null when there is none. */
	public static Account getAccount(Context context) {
		String login = preferences(context).getString("b2match_login", null);
		return login == null ? null : new Account(login, B2MATCH_ACCOUNT_TYPE);
	}

	public static String getAccountName(Account account) {
		return account == null ? null : account.name;
	}

	/** The stand the user voted for in the exhibition, null when none. */
	public static Integer getVotedStandId(Context context, int userId, int exhibitionId) {
		String key = "vote_" + userId + "_" + exhibitionId;
		return preferences(context).contains(key) ? preferences(context).getInt(key, 0) : null;
	}

	public static void setVotedStandId(Context context, int userId, int exhibitionId, int standId) {
		preferences(context).edit().putInt("vote_" + userId + "_" + exhibitionId, standId).commit();
	}
}
