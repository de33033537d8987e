package pl.bramevex.myconf.activities;

import android.os.Bundle;
import android.view.View;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.congresses.CongressFilter;
import pl.bramevex.myconf.fragments.CongressesFragment;
import pl.bramevex.myconf.fragments.TaskFragment;

/**
 * The app's start, the congress list: the downloaded congresses (shown when there are some) above
 * the server's congresses with the filters Upcoming, Past and All.
 */
public class CongressManager extends BaseActivity implements CongressesFragment.FragmentListener {

	private static final String CATALOG = "catalog";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.congress_manager);
		if (savedInstanceState == null) {
			CongressFilter[] downloaded = {new CongressFilter(getString(R.string.congresses_downloaded), TaskFragment.FILTER_DOWNLOADED)};
			CongressFilter[] catalog = {new CongressFilter(getString(R.string.congresses_filter_upcoming), "upcoming"),
					new CongressFilter(getString(R.string.congresses_filter_past), "past"),
					new CongressFilter(getString(R.string.congresses_filter_all), "all")};
			// layout type 1: cards in a row; header mode 1: no filters and no "See all"
			getSupportFragmentManager().beginTransaction()
					.add(R.id.downloaded_congresses, CongressesFragment.newInstanceWithOptions(
							TaskFragment.FILTER_DOWNLOADED, downloaded, 1, 1))
					.add(R.id.catalog_congresses, CongressesFragment.newInstance(CATALOG, catalog))
					.commit();
		}
	}

	@Override
	public View getContentView() {
		return findViewById(R.id.congress_manager_content);
	}

	@Override
	public void onNoItems(String containerViewType) {
		if (TaskFragment.FILTER_DOWNLOADED.equals(containerViewType)) {
			findViewById(R.id.downloaded_section).setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemsFound(String containerViewType) {
		if (TaskFragment.FILTER_DOWNLOADED.equals(containerViewType)) {
			findViewById(R.id.downloaded_section).setVisibility(View.VISIBLE);
		}
	}
}
