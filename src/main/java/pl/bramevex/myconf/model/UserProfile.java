package pl.bramevex.myconf.model;

import android.graphics.drawable.Drawable;

/**
 * A profile row (the organiser's is the one whose id is the congress id): screen name and avatar.
 */
public class UserProfile {

	private final String screenName;
	private final Drawable avatar;

	public UserProfile(String screenName, Drawable avatar) {
		this.screenName = screenName;
		this.avatar = avatar;
	}

	public String getScreenName() {
		return screenName;
	}

	public Drawable getAvatar() {
		return avatar;
	}
}
