package pl.bramevex.myconf.chat;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * The chat login: the pattern a login must match, and the login kept in preferences.
 */
public class ChatLoginUtils {

	private static final String PREFERENCES = "chat";
	private static final String KEY_LOGIN = "login";
	private static final Pattern LOGIN_PATTERN = Pattern.compile("[A-Za-z0-9._-]{3,20}");

	public static Pattern getLoginPattern() {
		return LOGIN_PATTERN;
	}

	public static void saveLogin(Context context, String login) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_LOGIN, login).apply();
	}

	public static String getSavedLogin(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_LOGIN, null);
	}
}
