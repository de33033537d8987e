package pl.bramevex.myconf.common;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

/**
 * View animation helpers.
 */
public class ViewUtils {

	public static final int FADE_IN = 1;
	public static final int FADE_OUT = 2;

	/**
	 * Gives the view's parent a LayoutTransition whose children fade in when they appear (mode 1)
	 * or fade out when they go (mode 2) over durationMs.
	 */
	public static void animateView(View view, int mode, int durationMs) {
		if (!(view.getParent() instanceof ViewGroup)) {
			return;
		}
		ViewGroup parent = (ViewGroup) view.getParent();
		LayoutTransition transition = parent.getLayoutTransition();
		if (transition == null) {
			transition = new LayoutTransition();
			parent.setLayoutTransition(transition);
		}
		int type = mode == FADE_IN ? LayoutTransition.APPEARING : LayoutTransition.DISAPPEARING;
		transition.enableTransitionType(type);
		transition.setDuration(type, durationMs);
	}
}
