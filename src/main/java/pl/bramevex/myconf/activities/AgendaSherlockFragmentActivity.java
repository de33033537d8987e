/*
 * Hosts the conference agenda in one of two layouts, picked by whether the layout has the
 * my-agenda frame: three fixed panes, or action-bar tabs where each tab keeps its own stack of
 * fragment tags. onCreate starts background cache cleanup, an optional cache load and sync, a
 * repeating ten-minute task for stats and auto-update, and the b2match registration check.
 * Auto-update runs as a chain: checkUpdates reports to autoUpdateListener, which starts syncData,
 * and updateListener turns the sync result into messages on messageHandler. The back key, the tab
 * listeners and changeFragment all edit the same per-tab stacks, and the exiting flag stops the
 * repeating task once the activity is finishing.
 */
package pl.bramevex.myconf.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.congress.session.CongressRegistry;
import pl.bramevex.myconf.b2match.B2MatchTask;
import pl.bramevex.myconf.cache.CacheHelper;
import pl.bramevex.myconf.cache.loader.CacheLoader;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.common.BaseFragment;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.common.network.ConnectionUtils;
import pl.bramevex.myconf.datasync.SyncManager;
import pl.bramevex.myconf.datasync.UpdateChecker;
import pl.bramevex.myconf.datasync.exceptions.OfflineException;
import pl.bramevex.myconf.datasync.exceptions.UpdateException;
import pl.bramevex.myconf.datasync.listeners.SyncListener;
import pl.bramevex.myconf.datasync.listeners.UpdateListener;
import pl.bramevex.myconf.fragments.AgendaDaysPagerFragment;
import pl.bramevex.myconf.fragments.ChildFragment;
import pl.bramevex.myconf.fragments.AgendaFragment;
import pl.bramevex.myconf.fragments.OngoingFragment;
import pl.bramevex.myconf.fragments.ChatRoomFragment;
import pl.bramevex.myconf.dialogs.ChatAccountDialog;
import pl.bramevex.myconf.listeners.FragmentChangeListener;
import pl.bramevex.myconf.model.Congress;
import pl.bramevex.myconf.stats.StatsTask;
import pl.bramevex.myconf.storage.cleanup.CacheCleaner;
import pl.bramevex.myconf.sync.SyncHelper;

/**
 * Receives fragment swaps from child fragments through changeFragment, and opens the chat room
 * through onAccountSaved once a chat account has been saved.
 */
public class AgendaSherlockFragmentActivity extends BaseActivity implements FragmentChangeListener,ChatAccountDialog.OnAccountSavedListener {

	/**
	 * Keys for the three agenda tabs; each ActionBar tab carries one as its tag, and that tag is
	 * the key into tabStacks.
	 */
	enum AgendaTab {
		DAYS, ONGOING, MYAGENDA
	}

	/**
	 * Per tab, the tags of fragments added to android.R.id.tabcontent, with the root at the bottom
	 * and the visible fragment on top. It is only created in the tab layout, so a null value is
	 * how the back key, state saving and changeFragment recognise the pane layout.
	 */
	private HashMap<AgendaTab, Stack<String>> tabStacks;

	/**
	 * Runs once right after onCreate and then reposts itself every 10 * 60 * 1000 = 600000 ms,
	 * which is ten minutes. Once exiting is set it neither works nor reposts, so the chain ends;
	 * onDestroy also removes any pending run.
	 */
	private Runnable periodicTask = new Runnable() {
		@Override
		public void run() {
			if (!exiting) {
				Context context = getApplicationContext();

				Congress selectedCongress = getCongressSession().getCongress();
				if (selectedCongress.getSettings() != null) {
					// Stats are sent only when the settings map holds the key "stats" with exactly
					// the value "on". For example {"stats":"on"} runs a StatsTask with the
					// congress name on every pass, while "ON" or a missing key skips it.
					if (selectedCongress.getSettings().containsKey("stats")) {
						String statsSettings = selectedCongress.getSettings().get("stats");
						if (statsSettings.equals("on")) {
							new StatsTask(context).execute(selectedCongress.getName());
						}
					}
				}

				// The preference is read again on each pass, so turning auto-update off takes
				// effect at the next run.
				if (Preferences.isAutoUpdateEnabled(context)) {
					autoUpdate();
				}
				handler.postDelayed(this, 10 * 60 * 1000);
			}
		}
	};
	private BaseFragment mainFragment;
	/**
	 * Created while the activity is constructed, so it posts to the looper of that thread, and
	 * periodicTask runs there too.
	 */
	private Handler handler = new Handler();

	/**
	 * Removes cached files of sessions and presentations that the database reports as removable,
	 * then has CacheCleaner tidy its session and presentation records, and finally logs the cached
	 * ids that remain.
	 */
	private class SessionCacheTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			int congressId = getCongressSession().getCongressId();
			String databaseName = getCongressSession().getCongress().getDatabaseName();
			// The lock is per database name. A read lock lets other readers run at the same time
			// but waits for any writer, so the database is not rewritten while stale ids are read
			// and cleaned.
			final ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(databaseName).readLock();
			readLock.lock();

			DatabaseHelper dbOpenHelper = DatabaseHelper.getInstance(getApplicationContext(), databaseName);
			SQLiteDatabase database = dbOpenHelper.openDatabase();
			// Both id lists are read before any removal, so they reflect the database as it was
			// when the lock was taken; a null or empty list removes nothing.
			List<Integer> sessionIdsToRemove = CacheCleaner.getSessionIdsToRemove(getApplicationContext(), database);
			List<Integer> presentationIdsToRemove = CacheCleaner.getPresentationIdsToRemove(getApplicationContext(), database);
			if (sessionIdsToRemove != null && sessionIdsToRemove.size() > 0) {
				for (Integer sessionId : sessionIdsToRemove) {
					CacheCleaner.removeSession(congressId, sessionId, getApplicationContext());
				}
			}
			if (presentationIdsToRemove != null && presentationIdsToRemove.size() > 0) {
				for (Integer presId : presentationIdsToRemove) {
					CacheCleaner.removePresentation(congressId, presId, getApplicationContext());
				}
			}
			// The clean calls come after the per-id removals and still run inside the read lock
			// while the database is open.
			CacheCleaner.cleanSessions(getApplicationContext(), database);
			CacheCleaner.cleanPresentations(getApplicationContext(), database);
			dbOpenHelper.close();
			readLock.unlock();

			//logging
			try {
				Integer[] sessionIds = CacheCleaner.getSessionIds(congressId,getApplicationContext());
				Integer[] presentationIds = CacheCleaner.getPresentationIds(congressId,getApplicationContext());
				if((sessionIds!=null)&&(sessionIds.length>0)){
					for (Integer sess : sessionIds) {
						AppLog.debug("AgendaSherlockFragmentActivity/Session"+sess,""+sess);
					}
				}
				if((presentationIds!=null)&&(presentationIds.length>0)){
					for (Integer presId : presentationIds) {
						AppLog.debug("AgendaSherlockFragmentActivity/Presentation"+presId,""+presId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Follows the same pattern as SessionCacheTask, for exhibitor stands: under the read lock it
	 * removes each stand the database marks as removable, cleans the stand records, closes the
	 * helper, then logs the stand ids still cached.
	 */
	private class StandCacheTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			int congressId = getCongressSession().getCongressId();
			String databaseName = getCongressSession().getCongress().getDatabaseName();
			final ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(databaseName).readLock();
			readLock.lock();

			DatabaseHelper dbOpenHelper = DatabaseHelper.getInstance(getApplicationContext(), databaseName);
			SQLiteDatabase database = dbOpenHelper.openDatabase();
			List<Integer> exhibitorIdsToRemove = CacheCleaner.getStandIdsToRemove(getApplicationContext(), database);
			if (exhibitorIdsToRemove != null && exhibitorIdsToRemove.size() > 0) {
				for (Integer exId : exhibitorIdsToRemove) {
					CacheCleaner.removeStand(congressId, exId, getApplicationContext());
				}
			}
			CacheCleaner.cleanStands(getApplicationContext(), database);
			dbOpenHelper.close();
			readLock.unlock();
			//logging
			try {
				Integer[] exSponsorsIds = CacheCleaner.getStandIds(congressId,getApplicationContext());
				if((exSponsorsIds!=null)&&(exSponsorsIds.length>0)){
					for (Integer exSponsorId : exSponsorsIds) {
						AppLog.debug("AgendaSherlockFragmentActivity/Stand"+exSponsorId,""+exSponsorId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * First link of the auto-update chain: checkUpdates reports to autoUpdateListener. An
	 * UpdateException is only logged, so the periodic task keeps its schedule.
	 */
	private void autoUpdate() {
		SyncManager sync = getDataSync();
		try {
			sync.checkUpdates(getApplicationContext(), autoUpdateListener);
		} catch (UpdateException e) {
			AppLog.log("doAutoUpdate", e.getMessage());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agenda_fragment_view);
		ActionBar actionBar = getSupportActionBar();
		super.setTitleAndIcon(getString(R.string.main_app_tabs_view_button_agenda),R.drawable.agenda_toolbar_icon_merge);

		// Both cache-cleanup tasks are started before any loading or sync; they run in the
		// background, so onCreate does not wait for them.
		final int congressId = getCongressSession().getCongressId();
		new SessionCacheTask().execute();
		new StandCacheTask().execute();
		// A CacheLoader starts only when CacheHelper says the congress cache needs a refresh. A
		// data refresh starts only when SyncHelper says a sync is due.
		if (CacheHelper.needsRefresh(getApplicationContext(), congressId)) {
			CacheLoader cacheLoader = CacheLoader.create(congressId, this);
			cacheLoader.execute();
		}

		if (SyncHelper.needsSync(getApplicationContext(), congressId)) {
			refreshData();
		}

		// Single-pane layout: tabs, each with its own back stack
		FrameLayout fl = (FrameLayout) findViewById(R.id.agenda_my_agenda_fragment);
		// Without the my-agenda frame the layout is single-pane and tabs are used. With it, each
		// of the three fragments goes into its own container and tabStacks stays null.
		if (fl == null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			// After a restart the saved stacks are copied into new HashMap and Stack objects, so
			// each tab resumes with its earlier fragment tags in the same order. A fresh start
			// gives each tab an empty stack, which makes onTabSelected create that tab's root
			// fragment.
			if (savedInstanceState != null && savedInstanceState.containsKey("stacks")) {
				@SuppressWarnings("unchecked")
				HashMap<AgendaTab, Stack<String>> sStacks = (HashMap<AgendaTab, Stack<String>>) savedInstanceState
						.getSerializable("stacks");
				if (sStacks != null) {
					tabStacks = new HashMap<AgendaTab, Stack<String>>();
					Stack<String> backstack;
					for (AgendaTab tab : sStacks.keySet()) {
						backstack = new Stack<String>();
						backstack.addAll(sStacks.get(tab));
						tabStacks.put(tab, backstack);
					}
				}
			} else {
				tabStacks = new HashMap<AgendaTab, Stack<String>>();
				tabStacks.put(AgendaTab.DAYS, new Stack<String>());
				tabStacks.put(AgendaTab.ONGOING, new Stack<String>());
				tabStacks.put(AgendaTab.MYAGENDA, new Stack<String>());
			}

			// Each tab is tagged with its AgendaTab so the listener can find the tab's stack; each
			// tab gets its own TabChangeListener, though the listener keeps no state of its own.
			ActionBar.Tab tabDays = actionBar.newTab();
			tabDays.setTag(AgendaTab.DAYS);
			ActionBar.Tab tabOngoing = actionBar.newTab();
			tabOngoing.setTag(AgendaTab.ONGOING);
			ActionBar.Tab tabMyagenda = actionBar.newTab();
			tabMyagenda.setTag(AgendaTab.MYAGENDA);

			tabDays.setText(getString(R.string.agenda_tabs_view_button_days));
			tabOngoing.setText(getString(R.string.agenda_tabs_view_button_current));
			tabMyagenda.setText(getString(R.string.agenda_tabs_view_button_myagenda));

			tabDays.setTabListener(new TabChangeListener());
			tabOngoing.setTabListener(new TabChangeListener());
			tabMyagenda.setTabListener(new TabChangeListener());

			actionBar.addTab(tabDays);
			actionBar.addTab(tabOngoing);
			actionBar.addTab(tabMyagenda);
		} else {
			// Pane layout: each fragment replaces whatever its container held.
			// executePendingTransactions runs the three commits at once rather than on a later
			// pass of the main thread.
			AgendaDaysPagerFragment fragmentDays = new AgendaDaysPagerFragment();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.agenda_days_fragment, fragmentDays);
			fragmentTransaction.commit();

			OngoingFragment fragmentOngoing = new OngoingFragment();
			FragmentTransaction ongoingFragmentTransaction = getSupportFragmentManager().beginTransaction();
			ongoingFragmentTransaction.replace(R.id.agenda_current_fragment, fragmentOngoing);
			ongoingFragmentTransaction.commit();

			AgendaFragment myAgendaFragment = new AgendaFragment();
			FragmentTransaction myAgendaFragmentTransaction = getSupportFragmentManager().beginTransaction();
			myAgendaFragmentTransaction.replace(R.id.agenda_my_agenda_fragment, myAgendaFragment);
			myAgendaFragmentTransaction.commit();

			getSupportFragmentManager().executePendingTransactions();
		}

		// Queues periodicTask at once, so its first pass runs on the handler after onCreate
		// returns.
		handler.post(periodicTask);
		Congress selectedCongress = getCongressSession().getCongress();
		if (selectedCongress.getSettings() != null) {
			// b2match applies only when the settings map "b2match" to "true". An unregistered
			// congress opens the account dialog activity with the congress name and id; a
			// registered one runs B2MatchTask right away.
			if (selectedCongress.getSettings().containsKey("b2match")) {
				String b2match = selectedCongress.getSettings().get("b2match");
				if (b2match.equals("true")) {
					if (!CongressRegistry.isRegistered(getApplicationContext(), selectedCongress.getName())) {
						Intent intent = new Intent(getApplicationContext(), B2MatchAccountDialog.class);
						intent.putExtra("cName", selectedCongress.getName());
						intent.putExtra(BaseActivity.EXTRA_CONGRESS_ID, getCongressSession().getCongressId());
						startActivity(intent);
					} else {
						new B2MatchTask(getCongressSession(), selectedCongress.getName(), getApplicationContext()).execute();
					}
				}
			}
		}
	}

	/**
	 * Second link of the auto-update chain; it receives the result of checkUpdates.
	 */
	private UpdateChecker.AutoUpdateListener autoUpdateListener = new UpdateChecker.AutoUpdateListener() {

		@Override
		public void onUpdateChecked(UpdateChecker.Result result) {

			// A sync starts only after a successful check while online. Offline sends MESSAGE_OFFLINE
			// instead.
			if (!result.isSuccessful()) {
				// do nothing
			} else {
				if (ConnectionUtils.isOnline(getApplicationContext())) {
					SyncManager sync = getDataSync();
					try {
						// An OfflineException here is swallowed, so a connection lost between the
						// online check and the start of the sync sends no message.
						sync.syncData(getApplicationContext(), updateListener, syncListener, null, false);
					} catch (OfflineException e) {
					}
				} else {
					Message msg = messageHandler.obtainMessage();
					msg.what = MESSAGE_OFFLINE;
					messageHandler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * Both callbacks are empty, so sync results reach the user only through updateListener.
	 */
	private SyncListener syncListener = new SyncListener() {

		@Override
		public void onSyncStarted(Congress congressToSync) {
		}

		@Override
		public void onSyncFinished(boolean success, Date syncDate, Congress c) {
		}
	};

	/**
	 * Last link of the auto-update chain: it turns the sync result code into a message on
	 * messageHandler.
	 */
	private UpdateListener updateListener = new UpdateListener() {

		@Override
		public void onUpdateResult(int updateResult, Congress updatedCongress) {
			// The message is taken from the handler's pool before the switch; for UPDATED and
			// unknown codes it is never sent.
			Message msg = messageHandler.obtainMessage();
			// FAILED, UP_TO_DATE and SERVER_NOT_REACHABLE each send their message. UPDATED and any
			// other value send nothing.
			switch (updateResult) {
			case UPDATED:
				break;
			case FAILED:
				msg.what = MESSAGE_UPDATE_FAILED;
				messageHandler.sendMessage(msg);
				break;
			case UP_TO_DATE:
				msg.what = MESSAGE_UP_TO_DATE;
				messageHandler.sendMessage(msg);
				break;
			case SERVER_NOT_REACHABLE:
				msg.what = MESSAGE_SERVER_NOT_REACHABLE;
				messageHandler.sendMessage(msg);
				break;
			default:
				break;
			}
		}

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// The menu resource depends on whether the session is a custom app.
		if (!getCongressSession().isCustomApp()) {
			inflater.inflate(R.menu.main_app_menu, menu);
		} else {
			inflater.inflate(R.menu.custom_app_menu, menu);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		AppLog.log(AgendaSherlockFragmentActivity.class.getName(), ": onDestroy");
		// Removes any pending periodicTask, so the handler's queue no longer holds the runnable,
		// which refers to this activity.
		handler.removeCallbacks(periodicTask);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A showing dialog is dismissed first, and that press ends there.
			if (dialogManager != null && currentDialog != null & dialogManager.isShowing(currentDialog)) {
				dialogManager.dismiss(currentDialog);
				return true;
			}
			// Fragments added with addToBackStack, as changeFragment does in the pane layout, are
			// left to the default handling, which pops them.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {

				// In the tab layout a press pops one level from the selected tab's stack. For
				// example, a stack of [root, detail] pops detail, removes that fragment and shows
				// root in one transaction; when only the root is left, the press counts toward
				// exit instead.
				if (tabStacks != null) {
					ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
					Stack<String> stack = tabStacks.get(tab.getTag());
					FragmentTransaction fragmentTransaction;
					if (stack.size() < 2) {
						// Exit needs two presses. The first sets backPressedOnce and shows a
						// toast; the second, if nothing reset the flag in between, sets exiting,
						// cancels all notifications and finishes. onResume, tab selection and
						// changeFragment reset the flag.
						if (backPressedOnce) {
							exiting = true;
							notificationManager.cancelAll();
							finish();
						} else {
							backPressedOnce = true;
							Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
						}
					} else {
						String fragmentTag = stack.pop();
						fragmentTransaction = getSupportFragmentManager().beginTransaction();

						Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
						if (fragment != null) {
							fragmentTransaction.remove(fragment);
						}
						showTopFragment(stack, fragmentTransaction);
						fragmentTransaction.commit();
					}
					return true;
				}

				// The same two-press exit applies in the pane layout, where there are no tab
				// stacks.
				if (backPressedOnce) {
					exiting = true;
					notificationManager.cancelAll();
					finish();
				} else {
					backPressedOnce = true;
					Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result of the superclass call is ignored, and every item, handled or not, returns
		// true.
		super.onOptionsItemSelected(item);
		Intent intent;
		switch ((item.getItemId())) {
		case R.id.menuCongressInfo:
			intent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
			intent.putExtra(BaseActivity.EXTRA_CONGRESS_ID, getCongressSession().getCongressId());
			startActivity(intent);
			break;
		// Leaving for the congress list finishes this activity; exiting is set first so
		// periodicTask stops reposting.
		case R.id.menuCongresses:
			startActivity(new Intent(getApplicationContext(), CongressManager.class));
			exiting = true;
			notificationManager.cancelAll();
			finish();
			break;
		case R.id.menuRateApp:
			Intent intentRate = null;
			// If no app can open the store link, the exception is printed and the menu item does
			// nothing.
			try {
				intentRate = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url)));
				startActivity(intentRate);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case R.id.menuAbout:
			intent = new Intent(getApplicationContext(), AboutView.class);
			startActivity(intent);
			break;
		case R.id.menuSettings:
			intent = new Intent(getApplicationContext(), Preferences.class);
			intent.putExtra(BaseActivity.EXTRA_CONGRESS_ID, getCongressSession().getCongressId());
			startActivity(intent);
			break;
		case R.id.menuLicences:
			// The library list is built from auto-detection plus the fields of the string resource
			// class passed to withFields.
			LibsBuilder libsBuilder = new LibsBuilder().withAutoDetect(true).withLicenseShown(true)
					.withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
					.withFields(pl.bramevex.myconf.R.string.class.getFields());
			libsBuilder.start(this);
			break;
		case R.id.menuCheckUpdate:
			// A manual check shows a toast, then calls checkForUpdates and reloadData, in that
			// order.
			Toast
					.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT)
					.show();
			checkForUpdates();
			reloadData();
			break;
		}
		return true;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// resumed tracks whether the activity is in the foreground; it is cleared here and set in
		// onResume.
		this.resumed = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, so the tabs already exist. The saved tab index, which defaults to
		// 0, is applied only if it differs from the current selection. Any throwable is reported
		// to Crashlytics rather than ending the restore with a crash.
		try {
			super.onRestoreInstanceState(savedInstanceState);
			if (tabStacks != null) {
				int savedTab = savedInstanceState.getInt("tab", 0);
				if (savedTab != getSupportActionBar().getSelectedNavigationIndex()) {
					getSupportActionBar().setSelectedNavigationItem(savedTab);
				}
			}
		} catch (Throwable t) {
			Crashlytics.logException(t);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.resumed = true;
		// Coming back to the activity resets the two-press exit, so a press made before the pause
		// does not count.
		backPressedOnce = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the tab layout saves state: the selected index and the stacks map. onCreate copies
		// the stacks back, and onRestoreInstanceState uses the index to reselect the tab.
		if (tabStacks != null) {
			int currentTab = getSupportActionBar().getSelectedNavigationIndex();
			outState.putInt("tab", currentTab);
			outState.putSerializable("stacks", tabStacks);
		}

	}

	/**
	 * Opens a new screen inside the selected tab. The current top fragment is hidden, not removed,
	 * so a later back press can show it again, and the new fragment is pushed onto the same stack.
	 * The stack must not be empty, because Stack.peek throws EmptyStackException.
	 */
	private void replaceTopFragment(Fragment fragment) {
		ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
		Stack<String> stack = tabStacks.get(tab.getTag());
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

		String fragmentTag = stack.peek();
		Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
		if (currentFragment != null) {
			fragmentTransaction.hide(currentFragment);
		}
		pushFragment(fragment, stack, fragmentTransaction);
		fragmentTransaction.commit();
	}

	/**
	 * Keeps each tab's stack in step with the ActionBar's selection, working inside the
	 * transaction that the ActionBar supplies.
	 */
	private class TabChangeListener implements ActionBar.TabListener {

		/**
		 * Leaving a tab discards its whole stack: popToRoot removes every fragment above the root,
		 * then the root itself is popped and removed. For example, [root, a, b] ends empty, so
		 * returning to that tab creates a fresh root fragment.
		 */
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Stack<String> stack = tabStacks.get(tab.getTag());
			popToRoot(tab, ft, stack);
			String top = stack.pop();
			Fragment frag = getSupportFragmentManager().findFragmentByTag(top);
			if (frag != null) {
				ft.remove(frag);
			}
		}

		/**
		 * Tapping the selected tab again returns it to its root fragment, removing everything
		 * above it and showing the root.
		 */
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			backPressedOnce = false;
			Stack<String> stack = tabStacks.get(tab.getTag());
			popToRoot(tab, ft, stack);
			showTopFragment(stack, ft);
		}

		/**
		 * An empty stack, as after unselecting or at first start, gets a new root fragment chosen
		 * by the tab's AgendaTab; a non-empty stack just shows its top. A tag that matches no case
		 * throws IllegalArgumentException.
		 */
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			backPressedOnce = false;
			if (mainFragment != null) {
				mainFragment.setTabActive(true);
			}
			Stack<String> stack = tabStacks.get(tab.getTag());
			if (stack.isEmpty()) {
				Fragment fragment;
				switch ((AgendaTab) tab.getTag()) {
				case DAYS:
					fragment = Fragment.instantiate(AgendaSherlockFragmentActivity.this,
							AgendaDaysPagerFragment.class.getName());
					break;
				case MYAGENDA:
					fragment = Fragment.instantiate(AgendaSherlockFragmentActivity.this, AgendaFragment.class
							.getName());
					break;
				case ONGOING:
					fragment = Fragment.instantiate(AgendaSherlockFragmentActivity.this,
							OngoingFragment.class.getName());
					break;
				default:
					throw new IllegalArgumentException("Unknown tab");
				}
				pushFragment(fragment, stack, ft);
			} else {
				showTopFragment(stack, ft);
			}
		}

		/**
		 * Pops every tag except the bottom one and queues each fragment's removal in the given
		 * transaction; a tag with no matching fragment is simply dropped.
		 * executePendingTransactions then runs transactions that were already committed, not the
		 * one passed in.
		 */
		private void popToRoot(ActionBar.Tab tab, FragmentTransaction fragmentTransaction, Stack<String> stack) {
			while (stack.size() > 1) {
				String fragmentTag = stack.pop();
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
				if (fragment != null) {
					fragmentTransaction.remove(fragment);
				}
			}
			getSupportFragmentManager().executePendingTransactions();
		}

	}

	/**
	 * In the tab layout the container, transition and back-stack name are ignored, and the
	 * fragment is pushed onto the selected tab's stack.
	 */
	@Override
	public void changeFragment(int containerId, Fragment fragment, Integer transition, String backStackName) {
		this.backPressedOnce = false;
		if (tabStacks != null) {
			replaceTopFragment(fragment);
		} else {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			FrameLayout fl = (FrameLayout) findViewById(R.id.agenda_my_agenda_fragment);
			// When tabStacks is null but the layout has no my-agenda frame, the fragment goes into
			// android.R.id.tabcontent. Only a fragment that is neither a ChildFragment nor a
			// BaseFragment is put on the back stack, under "Child".
			int id = containerId;
			if (fl == null) {
				id = android.R.id.tabcontent;
				if (!(fragment instanceof ChildFragment) && !(fragment instanceof BaseFragment)) {
					backStackName = "Child";
				} else {
					backStackName = null;
				}
			}
			// In the pane layout the requested container is used as given, with the caller's
			// transition and back-stack name, and the commit is run at once.
			fragmentTransaction.replace(id, fragment);
			if (transition != null) {
				fragmentTransaction.setTransition(transition);
			}
			if (backStackName != null) {
				fragmentTransaction.addToBackStack(backStackName);
			}
			fragmentTransaction.commit();
			getSupportFragmentManager().executePendingTransactions();
		}

	}

	/**
	 * Each fragment gets a random UUID tag, so tags in different stacks do not clash in practice
	 * and findFragmentByTag can find the fragment later; the stack stores only the tag.
	 */
	private void pushFragment(Fragment fragment, Stack<String> stack,
			FragmentTransaction fragmentTransaction) {
		String fragmentTag = UUID.randomUUID().toString();
		fragmentTransaction.add(android.R.id.tabcontent, fragment, fragmentTag);
		stack.push(fragmentTag);
	}


	/**
	 * Shows the fragment on top of the given stack.
	 */
	private void showTopFragment(Stack<String> stack,
			FragmentTransaction fragmentTransaction) {
		// If no fragment matches the top tag, the transaction is left unchanged; an empty stack
		// would make peek throw.
		String fragmentTag = stack.peek();
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
		if (fragment != null) {
			fragmentTransaction.show(fragment);
		}
	}

	/**
	 * In the tab layout the chat room is pushed onto the selected tab's stack; in the pane layout
	 * it replaces the days pane and goes on the back stack.
	 */
	@Override
	public void onAccountSaved(String login, int congressId, String type, int roomId) {
		// TRANSIT_NONE is non-null, so setTransition(TRANSIT_NONE) is called. The name "Child" puts
		// this detail view on the back stack.
		changeFragment(R.id.agenda_days_fragment, ChatRoomFragment.newInstance(login, CongressRegistry
				.getAccountName(CongressRegistry.getAccount(getApplicationContext())), getCongressSession()
				.getCongressId(), type, roomId), FragmentTransaction.TRANSIT_NONE, "Child");
	}

}
