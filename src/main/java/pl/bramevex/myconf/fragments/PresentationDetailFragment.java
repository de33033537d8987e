package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.myagenda.model.Session;
import pl.bramevex.myconf.people.data.PersonLoader;
import pl.bramevex.myconf.program.data.EntityQueries;

/**
 * A presentation's detail screen: its presenters, authors, speakers and discussants besides what
 * every detail screen shows. Its own screens open in the container it is shown in.
 */
public class PresentationDetailFragment extends ItemDetailFragment {

	private static final String[] ROLES = {"presenter", "author", "speaker", "discussant"};
	private static final int[] ROLE_LABELS = {R.string.detail_presenters, R.string.detail_authors, R.string.detail_speakers,
			R.string.detail_discussants};

	public PresentationDetailFragment() {
		super("event", "planner_event", "presentation_id");
	}

	public static PresentationDetailFragment newInstance(int presentationId) {
		PresentationDetailFragment fragment = new PresentationDetailFragment();
		fragment.setArguments(arguments(presentationId, 0));
		return fragment;
	}

	@Override
	protected Session loadItem(Context context, SQLiteDatabase db) {
		for (int i = 0; i < ROLES.length; i++) {
			people.put(ROLE_LABELS[i], PersonLoader.loadPresentationPersons(itemId, ROLES[i], db));
		}
		return EntityQueries.loadPresentation(context, itemId, db);
	}
}
