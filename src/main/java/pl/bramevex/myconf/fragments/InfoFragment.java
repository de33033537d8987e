/*
 * Shows one exhibition's title and description. onCreateView starts a thread, unless
 * shouldSkipLoading says otherwise, that reads the record under the database's read lock and
 * stores it in the exhibition field. The thread then posts showRunnable to the main-looper
 * handler, which copies the stored fields into the two text views. The field is written before the
 * post, so showRunnable always sees the finished result.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseFragment;
import pl.bramevex.myconf.dao.exhibition.ExhibitionQueries;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.locks.DatabaseLocks;

/**
 * The exhibition screen's Info tab: the exhibition's title and description.
 */
public class InfoFragment extends BaseFragment {

	private TextView titleView;
	private TextView descriptionView;
	/**
	 * Index 0 holds the title and index 1 the description as HTML; the field stays null until a
	 * load finishes.
	 */
	private String[] exhibition;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.exhibition_info_view, container, false);
		titleView = (TextView) view.findViewById(R.id.exhibition_info_title);
		descriptionView = (TextView) view.findViewById(R.id.exhibition_info_description);
		if (!shouldSkipLoading()) {
			new Thread(loadRunnable).start();
		}
		return view;
	}

	private final Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			Context context = getActivity();
			// No attached activity means no context for the helper, so nothing is loaded.
			if (context == null) {
				return;
			}
			String databaseName = session.getCongress().getDatabaseName();
			ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(databaseName).readLock();
			readLock.lock();
			DatabaseHelper helper = DatabaseHelper.getInstance(context, databaseName);
			// The finally block releases the helper and the lock even when the query throws.
			try {
				exhibition = ExhibitionQueries.getExhibition(helper.openDatabase());
			} finally {
				helper.close();
				readLock.unlock();
			}
			handler.post(showRunnable);
		}
	};

	private final Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			// A null result leaves the views as the layout inflated them.
			if (exhibition != null) {
				titleView.setText(exhibition[0]);
				// The description is rendered from HTML; a null description clears the view
				// instead of being passed to the parser.
				descriptionView.setText(exhibition[1] == null ? "" : Html.fromHtml(exhibition[1]));
			}
		}
	};
}
