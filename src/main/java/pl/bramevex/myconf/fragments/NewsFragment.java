/*
 * Shows conference tweets read from a local database through a tweet repository, opening the
 * database under a per-database read lock. Two AsyncTasks fill the shared tweets and metadata
 * fields: one uses only the repository's cached getters, the other its fetching getters, which
 * also get a flag saying whether a pull-to-refresh is running. Both merge hashtag tweets with
 * mentions, drop duplicates, sort and reverse the list. Back on the UI thread they swap in the
 * list, notify the adapter, hand the metadata to the hosting activity and switch to the progress,
 * list or empty state. The instance is retained, so these fields outlive activity recreation.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.BaseFragment;
import pl.bramevex.myconf.common.ViewUtils;
import pl.bramevex.myconf.common.DisplayUtils.DateFormatter;
import pl.bramevex.myconf.common.network.ConnectionUtils;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.gson.model.news.RetweetedStatus;
import pl.bramevex.myconf.gson.model.news.Tweet;
import pl.bramevex.myconf.gson.model.news.TwitterMetadata;
import pl.bramevex.myconf.gson.model.news.TwitterUser;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.twitter.TweetRepository;

/**
 * Fragment showing tweets
 */
public class NewsFragment extends BaseFragment {

	private ListView listView;
	/**
	 * The list the adapter reads directly. It is null until a load task assigns a result and is
	 * always replaced as a whole, never edited in place.
	 */
	private List<Tweet> tweets;
	/**
	 * Written on a background thread in doInBackground and read on the UI thread in
	 * onActivityCreated and onPostExecute.
	 */
	private List<TwitterMetadata> metadata;
	private ProgressBar progressBar;
	private TextView emptyView;
	private TweetAdapter adapter;
	/**
	 * Built in onCreate with Locale.ENGLISH, so day and month names parse whatever the device
	 * language. The pattern matches created_at strings such as "Wed Aug 27 13:08:45 +0000 2008".
	 */
	private SimpleDateFormat dateFormat;

	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Only RefreshTweetsTask changes this flag, and LoadCachedTweetsTask leaves it alone.
	 */
	private boolean loading = false;
	
	public static boolean isActive;
	/**
	 * Because the instance is retained, this stays true across activity recreation. The automatic
	 * refresh in onActivityCreated therefore runs once per fragment instance.
	 */
	private boolean initialLoadDone = false;
	
	/**
	 * Simple strings set for HTML entity replacement in tweets
	 */
	private final String[] htmlEntities = { "&amp;", };
	
	/**
	 * Attached to the empty view in onViewCreated, so a tap on the empty message retries the load.
	 */
	private View.OnClickListener refreshClickListener = new View.OnClickListener(){

		/**
		 * onClick starts and async task to update tweets
		 */
		@Override
		public void onClick(View v) {
			if(shouldSkipLoading()) return;
			
			// A running pull-to-refresh already has a task going, so a tap during it starts no
			// second one.
			if(swipeRefreshLayout.isRefreshing()) return;
			
			// Turning the spinner on before execute makes RefreshTweetsTask.onPreExecute read
			// refreshing as true.
			swipeRefreshLayout.setRefreshing(true);
			new RefreshTweetsTask().execute();
		}
	};

	private View.OnClickListener photoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// getView sets the tag only on rows whose tweet has media, so untagged views are
			// ignored.
			if(v == null || v.getTag() == null){
				return;
			}
			
			// When the device is offline the tap does nothing and gives no feedback.
			if(!ConnectionUtils.isOnline(getActivity())){
				return;
			}
						
			Intent photoViewIntent = new Intent();
			photoViewIntent.setAction(Intent.ACTION_VIEW);
			photoViewIntent.setDataAndType(Uri.parse(v.getTag().toString()), "image/*");
			
			try {
				startActivity(photoViewIntent);
			} catch (ActivityNotFoundException e) {
				AppLog.error(NewsFragment.class.getSimpleName(), "No activity found for handling this situation");
			}
			
		}
		
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	public void loadCachedTweets() {		
		new LoadCachedTweetsTask().execute();
	}

	/**
	 * Unlike the empty-view tap, this does not turn the spinner on, so the task passes the
	 * spinner's current state as its refreshing flag.
	 */
	public void refreshTweets() {
		new RefreshTweetsTask().execute();		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);
		dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
		// Lenient parsing accepts out-of-range fields by rolling them over instead of throwing
		// ParseException.
		dateFormat.setLenient(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
				
		// Created here rather than in onCreateView because it needs the activity as its context.
		// listView already exists at this point.
		adapter = new TweetAdapter(getActivity());
		listView.setAdapter(adapter);
		
		// Sync metadata shown with content
		androidx.fragment.app.FragmentActivity activity = getActivity();		
		if(activity != null && activity instanceof NewsSherlockFragmentActivity){
			if(metadata != null) {
				((NewsSherlockFragmentActivity) activity).setTwitterMetadata(metadata);
			}			
		}
		
		// Mangage progress view state
		showProgress();
		// The checks below pick the final state after showProgress. Tweets give the list, and no
		// tweets with no refresh running give the empty view. When a refresh is still running with
		// no tweets, for example after a rotation mid-load, the spinner stays.
		if(tweets != null && tweets.size() > 0){
			showList();
		}
		if((tweets == null || tweets.size() == 0) && !loading){
			showEmpty();
		}
					
		// shouldSkipLoading comes from BaseFragment and also guards the empty-view tap.
		if(shouldSkipLoading()) return;
		if(!initialLoadDone) {
			new RefreshTweetsTask().execute();
			initialLoadDone = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news_view,  container , false);
		
		listView = (ListView) view.findViewById(R.id.newsexpandablelist);
		progressBar = (ProgressBar) view.findViewById(R.id.news_progress_large);
		emptyView = (TextView) view.findViewById(R.id.social_empty_view);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
		
		ViewUtils.animateView(listView, ViewUtils.FADE_OUT, 100);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		
		emptyView.setOnClickListener(refreshClickListener);
		if(swipeRefreshLayout != null) {
			// A swipe gesture puts the layout into its refreshing state before calling onRefresh,
			// so the task started here sends refreshing as true.
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
				@Override
				public void onRefresh()
				{
					new RefreshTweetsTask().execute();
				}
			});
		}
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);

	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.social_menu, menu);
		// The filter item toggles the activity's filter panel in its drawer. Opening the filter
		// panel first closes the side panel, so the two are not open together.
		MenuItem mi = menu.findItem(R.id.social_menuitem_filter); 
		mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	        @Override
	        public boolean onMenuItemClick(MenuItem item) {
	            
	        	NewsSherlockFragmentActivity activity = (NewsSherlockFragmentActivity)getActivity(); 
	        	if(activity != null){
	        		DrawerLayout drawer = activity.getDrawerLayout();
	        		RelativeLayout filterPanel = activity.getFilterPanel();
	        		RelativeLayout sidePanel = activity.getSidePanel();
	        		
	        		
	        		if(filterPanel != null && drawer != null) {
	        			if(!drawer.isDrawerOpen(filterPanel)){
			        		drawer.closeDrawer(sidePanel);
			        		drawer.openDrawer(filterPanel);
	        			}else {
	        				drawer.closeDrawer(filterPanel);
	        			}
	        		}
	        		// The click is reported as handled whenever the activity is attached, even if
	        		// the drawer or filter panel is missing and nothing changes.
	        		return true;
	        	}
	            return false;
	        }
	    });
	}
	
	/**
	 * Replaces html entities with correct values for display
	 */
	private String unescapeHtml(String text){
		// replaced stays null unless an entity matched, and the return line then falls back to the
		// input.
		String replaced = null;
		
		if(text != null){
			for(String entity : htmlEntities){
				if(text.contains(entity)){
					// Only &amp; is decoded; null or entity-free text is returned unchanged. For
					// example, "Q&amp;A" becomes "Q&A". The entity is used as a regex, and "&amp;"
					// holds no regex metacharacters.
					if(entity.equals("&amp;")){
						replaced = text.replaceAll(entity, "&");
					}
				}
			}
		}
		
		return replaced != null ? replaced :  text;
	}

	
	/**
	 * Binds one row per element of the fragment's tweets field. It sees a new list only after a
	 * load task assigns it and calls notifyDataSetChanged.
	 */
	private class TweetAdapter extends BaseAdapter implements
			Filterable {
		private LayoutInflater inflater;
						
		public TweetAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public Object getItem(int position) {
			return tweets.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, so ids are not stable across reloads.
			return position;
		}

		@Override
		public int getCount() {
			// Before the first load the field is null and the list shows no rows.
			return tweets != null ? tweets.size() : 0;
		}
	
		@Override
		public Filter getFilter() {
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
						
			// New rows cache their child views in a ViewHolder stored as the row's tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.social_item, parent, false);		
				holder = new ViewHolder();
				holder.screenName = (TextView) convertView.findViewById(R.id.social_screenname);
				holder.timestamp = (TextView)convertView.findViewById(R.id.social_timestamp);
				holder.text = (TextView) convertView.findViewById(R.id.social_text);
				holder.avatar = (ImageView) convertView.findViewById(R.id.social_avatar);
				holder.photo = (ImageView) convertView.findViewById(R.id.social_photo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
									
			Tweet tweet = tweets.get(position);
			
			TwitterUser user = tweet.getUser();
			if(user != null) {
				holder.screenName.setText(user.getName());
				if(user.getProfile_image_url() != null){
					holder.avatar.setVisibility(View.VISIBLE);
					// The avatar is fetched and set asynchronously by the image loader singleton,
					// keyed by the profile image URL.
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(user.getProfile_image_url(), holder.avatar);
				}
			}

			// Pick up the raw or retweeted tweet - display retweeted only when not empty/null
			String tweetText = tweet.getFull_text();
			
			RetweetedStatus retweetedStatus = tweet.getRetweeted_status();
			if(retweetedStatus != null && retweetedStatus.getFull_text() != null && !retweetedStatus.getFull_text().isEmpty()){
				tweetText = retweetedStatus.getFull_text();
			}
			
			if(tweetText != null){
				// Text is passed through unescapeHtml so "&amp;" from the API shows as "&".
				holder.text.setText(unescapeHtml(tweetText));
			}
			
			// A null entities object, null media list or null first element throws
			// NullPointerException, and the catch hides the photo. Otherwise the first media URL
			// is loaded into the photo and stored as its tag for photoClickListener.
			try {
				String mediaUrl = tweet.getEntities().getMedia().get(0).getMedia_url();
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(mediaUrl, holder.photo);
				holder.photo.setTag(mediaUrl);
				holder.photo.setVisibility(View.VISIBLE); 
				holder.photo.setOnClickListener(photoClickListener);
			}catch ( NullPointerException e){
				holder.photo.setVisibility(View.GONE);				
			}
			// Formatting for time display
			try{
				// The parsed date goes to DateFormatter for display. On ParseException the raw
				// string is printed and the timestamp view keeps whatever text it already had.
				Date createdAtDate = dateFormat.parse(tweet.getCreated_at());
				if(createdAtDate != null) {
					DateFormatter formatter = new DateFormatter(createdAtDate);
					holder.timestamp.setText(formatter.toString());
				}else {					
					holder.timestamp.setText(tweet.getCreated_at());
				}
				
			}catch(ParseException ex){
				System.out.println(tweet.getCreated_at());
				ex.printStackTrace();
			}
			
			return convertView;
		}
		
	
		/**
		 * Holds one row's child views between getView calls.
		 */
		class ViewHolder {
			TextView screenName;
			ImageView avatar;
			TextView text;
			TextView timestamp;
			ImageView photo;
		}
	}

	
	/**
	 * Shows only tweets already stored for the conference, without going through the repository's
	 * refreshing getters.
	 */
	private class LoadCachedTweetsTask extends AsyncTask<Void, Void, List<Tweet>> {
		Context context;

		protected List<Tweet> doInBackground(Void... args) {
						
			List<Tweet> tweets = new ArrayList<Tweet>();
			
			TweetRepository tweetRepository = TweetRepository.getInstance();
			
			// The read lock is keyed by database name and taken before opening the database.
			// Holders of that lock's write side are kept out until unlock.
			ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(session.getCongress().getDatabaseName()).readLock();			
			readLock.lock();			
			DatabaseHelper helper = DatabaseHelper.getInstance(context, session.getCongress().getDatabaseName());			
			SQLiteDatabase db = helper.openDatabase();
			int conferenceId = session.getCongress().getId(); 			
			List<Tweet> hashTags = tweetRepository.getCachedHashtagTweets(context, conferenceId, db);			
			List<Tweet> mentions = tweetRepository.getCachedMentions(context, conferenceId, db);
			
			if(hashTags != null){
				tweets.addAll(hashTags);
			}
			if(mentions != null){
				tweets.addAll(mentions);
			}
			// As in a refresh, a tweet that is both a hashtag hit and a mention is kept once.
			tweets = TweetRepository.removeDuplicates(tweets);
			Collections.sort(tweets);
			Collections.reverse(tweets);
			
			// The metadata is read with the same open database so it matches the tweets just
			// loaded.
			NewsFragment.this.metadata = tweetRepository.getMetadata(context, conferenceId, db);
			
			// The helper is closed before the lock is released, so the database is never left open
			// outside the lock.
			helper.close();
			readLock.unlock();
									
			return tweets;
		}
		
		protected void onPreExecute() {
		    super.onPreExecute();
		    // The application context is captured on the UI thread because doInBackground cannot
		    // rely on getActivity, and it outlives the activity.
		    context = getActivity().getApplicationContext();
		    showProgress();
		}
		
		protected void onPostExecute(List<Tweet> tweets) {
					
			swipeRefreshLayout.setRefreshing(false);

			// An empty, non-null result still replaces the field. The size check below then
			// switches to the empty view.
			if(tweets != null){
				NewsFragment.this.tweets = tweets;
				showList();
				adapter.notifyDataSetChanged();					
			}
			
			if(NewsFragment.this.tweets == null || NewsFragment.this.tweets.size() == 0){
				showEmpty();
			}		
			
			androidx.fragment.app.FragmentActivity activity = getActivity();
			
			if(activity != null && activity instanceof NewsSherlockFragmentActivity) {	
				if(metadata != null){							
					((NewsSherlockFragmentActivity) activity).setTwitterMetadata(metadata);
				}				
			}
			
		}


		
	}
	
	/**
	 * Fetches hashtag tweets and mentions for the current conference and passes the refreshing
	 * flag on to the repository.
	 */
	private class RefreshTweetsTask extends AsyncTask<Void, Void, List<Tweet>> {
		Context context;
		boolean refreshing = false;

		protected List<Tweet> doInBackground(Void... args) {
		
			List<Tweet> tweets = new ArrayList<Tweet>();
			
			TweetRepository tweetRepository = TweetRepository.getInstance();
			
			ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(session.getCongress().getDatabaseName()).readLock();
			
			readLock.lock();
			
			DatabaseHelper helper = DatabaseHelper.getInstance(context, session.getCongress().getDatabaseName());
			SQLiteDatabase db = helper.openDatabase();
			int conferenceId = session.getCongress().getId();
			
			List<Tweet> conferenceHashtagTweets = tweetRepository.getHashtagTweets(context, conferenceId, db, refreshing);
			
			List<Tweet> conferenceTwitterMentions = tweetRepository.getMentions(context, conferenceId, db, refreshing);
			
			// Null or empty lists from the repository are skipped, so an empty result gives an
			// empty list and never null.
			if(conferenceHashtagTweets != null && conferenceHashtagTweets.size() > 0){
				tweets.addAll(conferenceHashtagTweets);
			}
			
			if(conferenceTwitterMentions != null&& conferenceTwitterMentions.size() > 0) {
				tweets.addAll(conferenceTwitterMentions);
			}
			
			tweets = TweetRepository.removeDuplicates(tweets);						
			Collections.sort(tweets);
			Collections.reverse(tweets);
			
			NewsFragment.this.metadata = tweetRepository.getMetadata(context, conferenceId, db);
			
			helper.close();
			readLock.unlock();
									
			return tweets;
		}
		
		protected void onPreExecute() 
		{
		    super.onPreExecute();
		    // This flag is cleared only in onPostExecute. While it is set, onActivityCreated leaves the spinner
		    // up instead of showing the empty view.
		    loading = true;
		    
		    context = getActivity().getApplicationContext();
		    // The full-screen progress bar replaces the content only when the swipe layout is not
		    // on screen. A list already shown stays visible during a refresh.
		    if(!swipeRefreshLayout.isShown()){
		    	showProgress();		    	
		    }
		    // This is true for a swipe or an empty-view tap, and false for the initial load or
		    // refreshTweets unless a spinner is already running.
		    refreshing = swipeRefreshLayout.isRefreshing();
		}
		
		protected void onPostExecute(List<Tweet> tweets) {
					
			swipeRefreshLayout.setRefreshing(false);

			loading = false;
			// An empty result keeps the previous list in the field but still switches to the empty
			// view.
			if(tweets != null && tweets.size() > 0){
				NewsFragment.this.tweets = tweets;
				showList();
				adapter.notifyDataSetChanged();
			}else {
				showEmpty();
			}
								
			// Sync metadata shown with content
			
			androidx.fragment.app.FragmentActivity activity = getActivity();
			
			if(activity != null && activity instanceof NewsSherlockFragmentActivity) {	
				if(metadata != null){							
					((NewsSherlockFragmentActivity) activity).setTwitterMetadata(metadata);
				}				
			}
		}

		
	}	
    
	/**
	 * Each of the three state helpers makes exactly one of the progress bar, list and empty view
	 * visible and hides the other two.
	 */
	private void showList(){
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
	}
	
	private void showProgress(){
		progressBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
	}
	
	private void showEmpty(){
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
	}
	
}
