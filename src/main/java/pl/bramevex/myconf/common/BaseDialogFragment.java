package pl.bramevex.myconf.common;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

import pl.bramevex.myconf.congress.session.CongressSession;

/**
 * A dialog of a congress screen: it takes the session from its activity.
 */
public abstract class BaseDialogFragment extends DialogFragment {

	protected CongressSession session;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof CongressProvider) {
			session = ((CongressProvider) context).getCongressSession();
		}
	}
}
