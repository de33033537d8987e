package pl.bramevex.myconf.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/**
 * Shows and dismisses an activity's dialogs, such as the progress dialog of a data update.
 */
public class DialogManager {

	private final Activity activity;

	public DialogManager(Activity activity) {
		this.activity = activity;
	}

	public Dialog showProgress(String message) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	public boolean isShowing(Dialog dialog) {
		return dialog != null && dialog.isShowing();
	}

	public void dismiss(Dialog dialog) {
		if (isShowing(dialog) && !activity.isFinishing()) {
			dialog.dismiss();
		}
	}
}
