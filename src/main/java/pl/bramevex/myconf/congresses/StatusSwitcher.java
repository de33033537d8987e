package pl.bramevex.myconf.congresses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewSwitcher;

/**
 * The status view of a congress in the list (download progress or the downloaded icon): a
 * ViewSwitcher whose next view follows getDisplayedChild(). Robolectric, the app's host, keeps the
 * displayed child apart from the one ViewSwitcher's own getNextView() reads, so the list's status
 * would flip on each new binding there.
 */
public class StatusSwitcher extends ViewSwitcher {

	public StatusSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View getNextView() {
		return getChildAt(getDisplayedChild() == 0 ? 1 : 0);
	}
}
