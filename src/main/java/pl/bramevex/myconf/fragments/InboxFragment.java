/*
 * Shows the user's push messages as a list, each row with the congress organiser's screen name and
 * avatar. LoadInboxTask runs once per fragment instance. In the background it reads the organiser
 * profile under the congress database's read lock, along with the messages. onPostExecute stores
 * the messages in the field InboxAdapter reads, then switches between the progress bar, the list
 * and the empty text. onViewCreated restores that visibility when the view is rebuilt after
 * loading.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseFragment;
import pl.bramevex.myconf.common.DisplayUtils;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.gson.model.push.BasePushMessage;
import pl.bramevex.myconf.gson.model.push.DetailedPushMessage;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.model.UserProfile;
import pl.bramevex.myconf.profiles.dao.ProfileDao;
import pl.bramevex.myconf.push.storage.MessageDao;

public class InboxFragment extends BaseFragment {

	private ProgressBar progressBar;
	private TextView emptyView;
	private ListView listView;
	private List<DetailedPushMessage> messages;
	private InboxAdapter adapter;
	private UserProfile organiser;
	/**
	 * Set true on the first onActivityCreated even when loading was skipped, so no later call
	 * starts the task.
	 */
	private boolean loaded = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Messages are loaded only once per fragment instance
		if (!loaded && !shouldSkipLoading()) {
			@SuppressWarnings("unchecked")
			LoadInboxTask task = new LoadInboxTask();
			task.execute();
		}
		
		loaded = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new InboxAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.inbox_list, container, false);
		
		listView = (ListView) view.findViewById(R.id.pnotlist);
		listView.setAdapter(adapter);
		
		this.progressBar = (ProgressBar) view.findViewById(R.id.pnot_particular_progress_large);
		this.emptyView = (TextView) view.findViewById(R.id.pnotempty);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Before loading, the layout's own visibility is left as inflated.
		if (loaded && messages != null && messages.size() > 0) {
			emptyView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else if (loaded && (messages == null || messages.size() == 0)) {
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns null when the fragment has no activity, which onPostExecute shows as an empty inbox.
	 */
	private class LoadInboxTask extends AsyncTask<Void, Void, List<DetailedPushMessage>> {
		@Override
		protected List<DetailedPushMessage> doInBackground(Void... params) {
			FragmentActivity activity = getActivity();
			
			if (activity == null) {
				return null;
			}
			
			int userId = session.getUserId();
			// The organiser profile is looked up by the congress id.
			int organiserId = session.getCongress().getId();
			ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(session.getCongress().getDatabaseName()).readLock();
			readLock.lock();
			DatabaseHelper helper = DatabaseHelper.getInstance(activity, session.getCongress().getDatabaseName());
			SQLiteDatabase database = helper.openDatabase();

			// Assigned off the UI thread and read by getView only after onPostExecute notifies the
			// adapter.
			organiser = ProfileDao.getProfile(activity, organiserId, database);		
			// Messages are read with the activity and user id, not through the opened database.
			List<DetailedPushMessage> messages = MessageDao.getMessages(activity, userId);
			
			// Closed and unlocked before returning, so the lock is not held during the UI update.
			helper.close();
			readLock.unlock();
			return messages;
		}
		
		@Override
		protected void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(List<DetailedPushMessage> result) {
			messages = result;
			if (messages == null || messages.size() == 0) {
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			} else {
				// The adapter reads the messages field directly, so the refresh only has to signal
				// a change.
				adapter.notifyDataSetChanged();
				emptyView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private class InboxAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		
		public InboxAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			
		}

		@Override
		public int getCount() {
			if (messages != null) {
				return messages.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the message; getView reads messages itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InboxViewHolder holder;
			
			// Inflates a row only when there is none to recycle, caching its child views in the
			// tag.
			if (convertView == null) {		
				convertView = inflater.inflate(R.layout.inbox_message, parent, false);
				
				holder = new InboxViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.inbox_text);
				holder.avatar = (ImageView) convertView.findViewById(R.id.inbox_avatar);
				holder.timestamp = (TextView) convertView.findViewById(R.id.inbox_timestamp);
				holder.title = (TextView) convertView.findViewById(R.id.inbox_title);
				holder.screenName = (TextView) convertView.findViewById(R.id.inbox_screenname);
				
				convertView.setTag(holder);
			} else {
				holder = (InboxViewHolder) convertView.getTag();
			}
			
			
			BasePushMessage message = messages.get(position);
			
			// A null message leaves the recycled row's earlier text in place.
			if (message != null) {
				if (message.getTimestamp() != null) {
					DisplayUtils.DateFormatter formatter = new DisplayUtils.DateFormatter(new Date(message.getTimestamp()));
					holder.timestamp.setText(formatter.toString());
				} else {
					holder.timestamp.setText("");
				}
				
				// An empty or missing title falls back to the organiser-message string.
				holder.title.setText((message.getTitle() != null && message.getTitle().length() > 0) ? message.getTitle() : parent.getContext().getString(R.string.inbox_message_from_organiser));
				
				// A row without body text hides the text view so it takes no space.
				if (message.getMessage() != null && !message.getMessage().isEmpty()) {
					holder.text.setText(message.getMessage());
					holder.text.setVisibility(View.VISIBLE);
				} else {
					holder.text.setText("");
					holder.text.setVisibility(View.GONE);
				}
			}
			
			// set the organiser details
			if (organiser != null) {
				// An empty screen name leaves whatever text the recycled row had.
				if (organiser.getScreenName() != null && organiser.getScreenName().length() > 0) {
					holder.screenName.setText(organiser.getScreenName());
				}
				if (organiser.getAvatar() != null) {
					holder.avatar.setImageDrawable(organiser.getAvatar());
				} else {
					// Rows fall back to the bundled logo when the organiser has no avatar.
					holder.avatar.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.c4me_logo_2_200_200));
				}
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Child views of one inbox row, kept in the row's tag so recycling skips the lookups.
	 */
	static class InboxViewHolder {
		TextView screenName;
		ImageView avatar;
		TextView timestamp;
		TextView title;
		TextView text;
	}
}
