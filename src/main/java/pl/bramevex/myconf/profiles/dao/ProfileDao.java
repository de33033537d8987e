package pl.bramevex.myconf.profiles.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.nostra13.universalimageloader.core.ImageLoader;

import pl.bramevex.myconf.model.UserProfile;

/**
 * Reads profiles from the congress database; the avatar's image is loaded from its URL (call off
 * the main thread).
 */
public class ProfileDao {

	/** The profile with that id, null when there is none. */
	public static UserProfile getProfile(Context context, int id, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT screen_name, avatar FROM profile WHERE id = ?", new String[] {String.valueOf(id)});
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			String avatar = cursor.getString(1);
			Bitmap bitmap = avatar == null || avatar.isEmpty() ? null : ImageLoader.getInstance().loadImageSync(avatar);
			return new UserProfile(cursor.getString(0), bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap));
		} finally {
			cursor.close();
		}
	}
}
