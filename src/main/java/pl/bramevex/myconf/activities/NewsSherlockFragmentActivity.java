package pl.bramevex.myconf.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.fragments.InboxFragment;
import pl.bramevex.myconf.fragments.NewsFragment;
import pl.bramevex.myconf.gson.model.news.TwitterMetadata;

/**
 * The news: the congress's tweets (NewsFragment), or the organiser's messages (InboxFragment) when
 * started for the inbox. Its drawer holds the side panel (navigation) and the filter panel, which
 * lists the hashtags and mentions the tweets come from.
 */
public class NewsSherlockFragmentActivity extends BaseActivity {

	private RelativeLayout filterPanel;
	private RelativeLayout sidePanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_drawer);
		filterPanel = (RelativeLayout) findViewById(R.id.news_filter_panel);
		sidePanel = (RelativeLayout) findViewById(R.id.news_side_panel);
		boolean inbox = getIntent().getBooleanExtra(EXTRA_SHOW_INBOX, false);
		setTitleAndIcon(getString(inbox ? R.string.drawer_messages : R.string.drawer_news), R.drawable.news_toolbar_icon);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.news_content, inbox ? new InboxFragment() : new NewsFragment()).commit();
		}
	}

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	public RelativeLayout getFilterPanel() {
		return filterPanel;
	}

	public RelativeLayout getSidePanel() {
		return sidePanel;
	}

	/** Lists the hashtags and mentions in the filter panel. */
	public void setTwitterMetadata(List<TwitterMetadata> metadata) {
		List<String> values = new ArrayList<String>();
		for (TwitterMetadata item : metadata) {
			values.add(item.getValue());
		}
		((ListView) findViewById(R.id.news_filter_list)).setAdapter(
				new ArrayAdapter<String>(this, R.layout.navigation_drawer_item, values));
	}
}
