package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.myagenda.model.Session;
import pl.bramevex.myconf.people.data.PersonLoader;
import pl.bramevex.myconf.program.data.EntityQueries;

/**
 * A session's detail screen: its chairs, its streams and its chat besides what every detail
 * screen shows. Its own screens open in the container it is given.
 */
public class SessionDetailFragment extends ItemDetailFragment {

	public SessionDetailFragment() {
		super("session", "my_agenda", "session_id");
	}

	public static SessionDetailFragment newInstance(int sessionId, int containerId) {
		SessionDetailFragment fragment = new SessionDetailFragment();
		fragment.setArguments(arguments(sessionId, containerId));
		return fragment;
	}

	@Override
	protected Session loadItem(Context context, SQLiteDatabase db) {
		people.put(R.string.detail_chairs, PersonLoader.loadSessionChairs(itemId, db));
		streams = EntityQueries.getSessionStreams(context, itemId, db);
		return EntityQueries.loadSession(context, itemId, db);
	}
}
