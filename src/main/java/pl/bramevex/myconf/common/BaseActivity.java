/*
 * Base class of the congress screens. getCongressSession builds the session lazily from the
 * intent's congress id, falling back to the registry's current congress, and fragments reach it
 * through CongressProvider. setTitleAndIcon, called after the content view is set, fills the
 * action bar and wraps the screen in a navigation drawer whose entries open screens for the same
 * congress. checkForUpdates and refreshData run one sync whose listeners close the progress
 * dialog, post outcome codes to messageHandler for toasts, and on an update drop the session and
 * flag fragments to reload.
 */
package pl.bramevex.myconf.common;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Date;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivity;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.activities.VenueSherlockFragmentActivity;
import pl.bramevex.myconf.congress.session.CongressRegistry;
import pl.bramevex.myconf.congress.session.CongressSession;
import pl.bramevex.myconf.datasync.SyncManager;
import pl.bramevex.myconf.datasync.exceptions.OfflineException;
import pl.bramevex.myconf.datasync.listeners.SyncListener;
import pl.bramevex.myconf.datasync.listeners.UpdateListener;
import pl.bramevex.myconf.fragments.AgendaDaysPagerFragment;
import pl.bramevex.myconf.fragments.VenueMapsFragment;
import pl.bramevex.myconf.fragments.VenueOtherFragment;
import pl.bramevex.myconf.model.Congress;

/**
 * A screen of a congress: it builds the congress session (from the intent, else the saved current
 * congress), sets the action bar's title and icon with the navigation drawer, and runs data updates
 * with their progress dialog and messages.
 */
public abstract class BaseActivity extends AppCompatActivity implements CongressProvider {

	/**
	 * Intent extra naming the congress to show. getCongressSession reads it, and openDrawerEntry
	 * passes the current id on, so every screen opened from the drawer stays on the same congress.
	 */
	public static final String EXTRA_CONGRESS_ID = "congress_id";
	/** Starts the news screen on the organiser's messages. */
	public static final String EXTRA_SHOW_INBOX = "show_inbox";

	/**
	 * Codes posted to messageHandler; each one maps to one toast text, and any other code is
	 * ignored.
	 */
	public static final int MESSAGE_OFFLINE = 10;
	public static final int MESSAGE_UPDATE_FAILED = 11;
	public static final int MESSAGE_SERVER_NOT_REACHABLE = 12;
	public static final int MESSAGE_UP_TO_DATE = 13;

	/** The drawer's entries: label and the activity each one starts. */
	private static final int[] DRAWER_LABELS = {R.string.drawer_agenda, R.string.drawer_exhibition,
			R.string.drawer_venue, R.string.drawer_news, R.string.drawer_messages, R.string.drawer_notes};
	/**
	 * Matched to DRAWER_LABELS by index, so both arrays must keep the same length and order; news
	 * and messages start the same activity.
	 */
	private static final Class<?>[] DRAWER_ACTIVITIES = {AgendaSherlockFragmentActivity.class,
			ExhibitionSherlockFragmentActivity.class, VenueSherlockFragmentActivity.class,
			NewsSherlockFragmentActivity.class, NewsSherlockFragmentActivity.class, NotesFragmentActivity.class};

	protected NotificationManager notificationManager;
	protected boolean resumed;
	protected boolean exiting;
	protected boolean backPressedOnce;
	/** Whether a screen's dialog (the venue plans) is open, kept across recreation. */
	public boolean dialogOpened;
	protected DialogManager dialogManager;
	/**
	 * Progress dialog of the running sync. DialogManager.dismiss does nothing when it is null or
	 * already closed.
	 */
	protected Dialog currentDialog;
	protected DrawerLayout drawerLayout;
	protected View drawerView;

	/**
	 * Built on first use by getCongressSession and set back to null after an update, so the next
	 * call reloads the congress from the registry.
	 */
	private CongressSession congressSession;

	/**
	 * Bound to the main looper, so the toasts show on the UI thread whatever thread the sync
	 * callbacks post from.
	 */
	protected Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int text;
			switch (msg.what) {
			case MESSAGE_OFFLINE:
				text = R.string.update_offline;
				break;
			case MESSAGE_UPDATE_FAILED:
				text = R.string.update_failed;
				break;
			case MESSAGE_SERVER_NOT_REACHABLE:
				text = R.string.update_server_not_reachable;
				break;
			case MESSAGE_UP_TO_DATE:
				text = R.string.update_up_to_date;
				break;
			default:
				return;
			}
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		dialogManager = new DialogManager(this);
		// ImageLoader is a process-wide singleton, so only the first activity created configures
		// it, with memory and disk caching by default.
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
			imageLoader.init(new ImageLoaderConfiguration.Builder(getApplicationContext())
					.defaultDisplayImageOptions(options).build());
		}
	}

	@Override
	public CongressSession getCongressSession() {
		if (congressSession == null) {
			// Example: with no extra and a saved current id of 7, the session is for congress 7;
			// with neither, the id is -1.
			int congressId = getIntent().getIntExtra(EXTRA_CONGRESS_ID, CongressRegistry.getCurrentCongressId(this));
			congressSession = new CongressSession(this);
			congressSession.setCongressId(congressId);
			// Hashtable.get returns null for an id with no stored congress, so the session may
			// hold a null congress.
			congressSession.setCongress(CongressRegistry.loadCongresses(this).get(congressId));
		}
		return congressSession;
	}

	public Congress getCongress() {
		return getCongressSession().getCongress();
	}

	/**
	 * Sets the action bar's title and icon and puts the screen's content into the navigation
	 * drawer's layout (or uses the drawer the layout already has, R.id.drawer_layout).
	 */
	protected void setTitleAndIcon(String title, int icon) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
			actionBar.setIcon(icon);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		drawerLayout = findViewById(R.id.drawer_layout);
		// The layout has no drawer of its own, so the screen's root view is moved into the drawer
		// layout's content frame. setContentView must have run first, and a later call finds
		// drawer_layout and does not wrap twice.
		if (drawerLayout == null) {
			ViewGroup content = findViewById(android.R.id.content);
			View screen = content.getChildAt(0);
			drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.navigation_drawer, content, false);
			content.removeView(screen);
			((FrameLayout) drawerLayout.findViewById(R.id.drawer_content)).addView(screen);
			content.addView(drawerLayout);
		}
		drawerView = findViewById(R.id.drawer_view);
		String[] labels = new String[DRAWER_LABELS.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = getString(DRAWER_LABELS[i]);
		}
		ListView list = (ListView) drawerView;
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.navigation_drawer_item, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openDrawerEntry(position);
			}
		});
	}

	private void openDrawerEntry(int position) {
		Intent intent = new Intent(this, DRAWER_ACTIVITIES[position]);
		intent.putExtra(EXTRA_CONGRESS_ID, getCongressSession().getCongressId());
		// True only for the messages entry, which is how the shared news activity knows to open
		// the inbox.
		intent.putExtra(EXTRA_SHOW_INBOX, DRAWER_LABELS[position] == R.string.drawer_messages);
		intent.putExtra("fromDrawer", true);
		drawerLayout.closeDrawer(Gravity.START);
		startActivity(intent);
		// Finishing this screen makes drawer navigation replace it rather than stack screens on
		// the back stack.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button toggles the drawer only once setTitleAndIcon has made one; otherwise it
		// falls through to the default handling.
		if (item.getItemId() == android.R.id.home && drawerLayout != null) {
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
			} else {
				drawerLayout.openDrawer(Gravity.START);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public SyncManager getDataSync() {
		return new SyncManager();
	}

	/** Updates the congress's data now, with the progress dialog, and tells the outcome. */
	protected void checkForUpdates() {
		sync(true);
	}

	/** Updates the congress's data when it is due; only the outcome's failures are told. */
	protected void refreshData() {
		sync(false);
	}

	/**
	 * Shared body of checkForUpdates and refreshData. tellUpToDate only decides whether the
	 * up-to-date outcome gets a toast; failures and an unreachable server are always reported.
	 */
	private void sync(final boolean tellUpToDate) {
		try {
			getDataSync().syncData(getApplicationContext(), new UpdateListener() {
				@Override
				public void onUpdateResult(int updateResult, Congress updatedCongress) {
					// Dismissed here as well as in onSyncFinished, so the dialog closes on
					// whichever callback comes first.
					dialogManager.dismiss(currentDialog);
					if (updateResult == UPDATED) {
						// Dropping the session makes the next getCongressSession read the updated
						// congress from the registry instead of the stale one.
						congressSession = null;
						reloadData();
					} else if (updateResult == FAILED) {
						messageHandler.sendEmptyMessage(MESSAGE_UPDATE_FAILED);
					} else if (updateResult == SERVER_NOT_REACHABLE) {
						messageHandler.sendEmptyMessage(MESSAGE_SERVER_NOT_REACHABLE);
					} else if (updateResult == UP_TO_DATE && tellUpToDate) {
						messageHandler.sendEmptyMessage(MESSAGE_UP_TO_DATE);
					}
				}
			}, new SyncListener() {
				@Override
				public void onSyncStarted(Congress congressToSync) {
					// A finishing activity gets no progress dialog; DialogManager.dismiss likewise
					// skips dismissing once the activity is finishing.
					if (!isFinishing()) {
						currentDialog = dialogManager.showProgress(getString(R.string.update_in_progress));
					}
				}

				@Override
				public void onSyncFinished(boolean success, Date syncDate, Congress congress) {
					dialogManager.dismiss(currentDialog);
				}
			}, getCongress(), false);
		} catch (OfflineException e) {
			messageHandler.sendEmptyMessage(MESSAGE_OFFLINE);
		}
	}

	/** Makes the screens' fragments load their data again when they resume. */
	protected void reloadData() {
		// Sets static flags shared by every instance of these fragments instead of reloading now;
		// the reload waits until the fragments act on them.
		AgendaDaysPagerFragment.reloadPending = true;
		VenueMapsFragment.pendingLoad = true;
		VenueOtherFragment.needsLoad = true;
	}
}
