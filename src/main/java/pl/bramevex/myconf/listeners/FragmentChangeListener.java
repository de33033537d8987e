package pl.bramevex.myconf.listeners;

import androidx.fragment.app.Fragment;

/**
 * An activity that shows a fragment in place of the current one: in a container, with an optional
 * transition and back stack name.
 */
public interface FragmentChangeListener {

	void changeFragment(int containerId, Fragment fragment, Integer transition, String backStackName);
}
