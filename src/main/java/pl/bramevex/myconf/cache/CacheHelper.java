package pl.bramevex.myconf.cache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Scanner;

import pl.bramevex.myconf.congress.session.CongressRegistry;

/**
 * The congress's image cache under files/cache/<congressId>/<type>/<id>/, and the data version
 * whose images it holds (kept in the congress's cache folder, so it goes with the folder).
 */
public class CacheHelper {

	private static final String LOADED_VERSION = "loaded_version";

	/** files/cache/<congressId>/<type>/ */
	public static File getTypeFolder(Context context, int congressId, String type) {
		return new File(context.getFilesDir(), "cache/" + congressId + "/" + type);
	}

	/** files/cache/<congressId>/<type>/<id>/ */
	public static File getItemFolder(Context context, int congressId, String type, int id) {
		return new File(getTypeFolder(context, congressId, type), String.valueOf(id));
	}

	/** True when the images were not loaded for the congress's current data version. */
	public static boolean needsRefresh(Context context, int congressId) {
		File file = new File(context.getFilesDir(), "cache/" + congressId + "/" + LOADED_VERSION);
		try {
			Scanner scanner = new Scanner(file, "UTF-8");
			try {
				return !scanner.hasNextInt() || scanner.nextInt() != CongressRegistry.getVersion(context, congressId);
			} finally {
				scanner.close();
			}
		} catch (IOException e) {
			return true;
		}
	}

	/** Records that the images of that data version were loaded. */
	public static void setLoaded(Context context, int congressId, int version) throws IOException {
		File file = new File(context.getFilesDir(), "cache/" + congressId + "/" + LOADED_VERSION);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(String.valueOf(version).getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
