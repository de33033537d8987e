package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that shows a piece of HTML text in the app's body style.
 */
public class WebViewFormatted extends WebView {

	public WebViewFormatted(Context context) {
		super(context);
	}

	public WebViewFormatted(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setContent(String html) {
		String page = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/>"
				+ "<style>body{font-family:sans-serif;color:#333333;margin:0}</style></head><body>"
				+ (html == null ? "" : html) + "</body></html>";
		loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
	}
}
