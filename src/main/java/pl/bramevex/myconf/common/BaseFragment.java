package pl.bramevex.myconf.common;

import android.content.Context;

import androidx.fragment.app.Fragment;

import pl.bramevex.myconf.congress.session.CongressSession;
import pl.bramevex.myconf.datasync.SyncManager;

/**
 * A fragment of a congress screen: it takes the session from its activity.
 */
public abstract class BaseFragment extends Fragment {

	protected CongressSession session;
	protected boolean tabActive;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof CongressProvider) {
			session = ((CongressProvider) context).getCongressSession();
		}
	}

	/** True while the congress's data is being replaced by a sync. */
	public boolean shouldSkipLoading() {
		return session != null && session.getCongress() != null
				&& SyncManager.isReplacing(session.getCongress().getDatabaseName());
	}

	/** Records whether this fragment's tab is the one shown. */
	public void setTabActive(boolean active) {
		this.tabActive = active;
	}
}
