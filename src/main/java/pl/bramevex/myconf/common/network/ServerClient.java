package pl.bramevex.myconf.common.network;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.bramevex.dghd2020.R;

/**
 * The platform's server: its base URL comes from the preference "server_url" (default: the
 * string resource server_url). Requests are plain HTTP with JSON bodies.
 */
public class ServerClient {

	public static final String PREFERENCE_SERVER_URL = "server_url";
	private static final int TIMEOUT_MS = 10000;

	public static String getBaseUrl(Context context) {
		String url = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREFERENCE_SERVER_URL, context.getString(R.string.server_url));
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/** The full URL of a server path ("/congresses", ...); absolute URLs are kept. */
	public static String url(Context context, String path) {
		return path.startsWith("http://") || path.startsWith("https://") ? path : getBaseUrl(context) + path;
	}

	/** GETs a server path and returns the body; a status other than 200 is an IOException. */
	public static String get(Context context, String path) throws IOException {
		HttpURLConnection connection = open(url(context, path));
		try {
			check(connection);
			return new String(read(connection.getInputStream()), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** POSTs a JSON body to a server path and returns the response status. */
	public static int post(Context context, String path, String json) throws IOException {
		HttpURLConnection connection = open(url(context, path));
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	/** Downloads a server path or URL into a file, replacing it. */
	public static void download(Context context, String pathOrUrl, File target) throws IOException {
		HttpURLConnection connection = open(url(context, pathOrUrl));
		try {
			check(connection);
			byte[] data = read(connection.getInputStream());
			target.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(target);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection;
	}

	private static void check(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + status + " from " + connection.getURL());
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
