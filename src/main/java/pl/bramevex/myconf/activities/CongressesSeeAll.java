package pl.bramevex.myconf.activities;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import java.util.Arrays;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.congresses.CongressFilter;
import pl.bramevex.myconf.fragments.CongressesFragment;

/**
 * "See all": the congresses as one vertical list, with the filters given in the extra "filters".
 */
public class CongressesSeeAll extends BaseActivity implements CongressesFragment.FragmentListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.congresses_see_all);
		if (savedInstanceState == null) {
			Parcelable[] extra = getIntent().getParcelableArrayExtra("filters");
			CongressFilter[] filters = Arrays.copyOf(extra, extra.length, CongressFilter[].class);
			// layout type 2: list rows; header mode 3: the filters without "See all"
			getSupportFragmentManager().beginTransaction()
					.add(R.id.see_all_congresses, CongressesFragment.newInstanceWithOptions("see_all", filters, 2, 3))
					.commit();
		}
	}

	@Override
	public View getContentView() {
		return findViewById(R.id.see_all_congresses);
	}

	@Override
	public void onNoItems(String containerViewType) {
	}

	@Override
	public void onItemsFound(String containerViewType) {
	}
}
