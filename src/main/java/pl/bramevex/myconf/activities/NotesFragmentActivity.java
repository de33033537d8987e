package pl.bramevex.myconf.activities;

import android.os.Bundle;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.fragments.NoteEditFragment;
import pl.bramevex.myconf.fragments.NotesListFragment;

/**
 * The notes screen: the list of notes when opened from the drawer ("fromDrawer"), otherwise the
 * editor of the note given by the extras "type" and "id".
 */
public class NotesFragmentActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes_view);
		setTitleAndIcon(getString(R.string.drawer_notes), R.drawable.notes_toolbar_icon);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.notes_content,
					getIntent().getBooleanExtra("fromDrawer", true) ? new NotesListFragment()
							: NoteEditFragment.newInstance(getIntent().getStringExtra("type"), getIntent().getIntExtra("id", 0)))
					.commit();
		}
	}
}
