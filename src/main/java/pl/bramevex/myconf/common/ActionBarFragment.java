package pl.bramevex.myconf.common;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * A congress fragment that sets the activity's action bar.
 */
public abstract class ActionBarFragment extends BaseFragment {

	protected ActionBar getActionBar() {
		return getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
	}
}
