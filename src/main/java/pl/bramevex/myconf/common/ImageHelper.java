package pl.bramevex.myconf.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * The images that CacheLoader stored: a row holds the path of its cached file.
 */
public class ImageHelper {

	/** The stored path when its file exists, else null. */
	public static String getImagePath(String storedPath, Context context) {
		return storedPath != null && storedPath.length() > 0 && new File(storedPath).isFile() ? storedPath : null;
	}

	/** The image of a stored path, null when it has no file. */
	public static Drawable getDrawable(String storedPath, Context context) {
		return loadDrawable(getImagePath(storedPath, context), context);
	}

	/** The image file as a drawable, null when it is missing or no image. */
	public static Drawable loadDrawable(String path, Context context) {
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}
}
