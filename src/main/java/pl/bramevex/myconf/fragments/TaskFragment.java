/*
 * Loads pages of a congress filter on a background thread and merges each answer into the item
 * list on the main thread. It also downloads or updates a congress before opening its agenda, and
 * deletes a congress's files. Each fetch gets a load number, so only the newest load's answer is
 * applied, and the syncing map carries the status of busy items across reloads. Changes reach only
 * the adapter last passed to setAdapter and the target fragment's callbacks.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.common.network.ServerClient;
import pl.bramevex.myconf.congress.session.CongressRegistry;
import pl.bramevex.myconf.congresses.CongressFilter;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.datasync.SyncManager;
import pl.bramevex.myconf.datasync.exceptions.OfflineException;
import pl.bramevex.myconf.datasync.listeners.UpdateListener;
import pl.bramevex.myconf.model.Congress;
import pl.bramevex.myconf.model.RefreshEvent;
import pl.bramevex.myconf.sync.SyncHelper;

/**
 * The retained, headless worker of a CongressesFragment (its target fragment): it loads the pages of
 * a filter of the server's catalog (the filter "downloaded": the downloaded congresses), downloads
 * and starts a congress, and removes one. Statuses of the items: 1 not downloaded, 2 downloading,
 * 3 downloaded, 4 downloaded and being updated.
 */
public class TaskFragment extends Fragment {

	/** What the list hears of a load. */
	public interface TaskCallbacks {
		void onLoadSucceeded();

		void onLoadFailed(Exception e);

		void showEmptyState();
	}

	public static final String FILTER_DOWNLOADED = "downloaded";

	/**
	 * loaded is set by the first successful load. loading lasts from fetch until the current
	 * load's answer arrives. allLoaded is set when an answer has no "more".
	 */
	boolean loaded;
	boolean loading;
	boolean allLoaded;
	List<CongressesFragment.CongressItem> congresses;

	private CongressFilter filter;
	private int page;
	/** Counts the loads: the answer of a load that a newer one replaced is dropped. */
	private int loadNumber;
	/** The items being downloaded or updated, by congress id: a reload keeps their status. */
	private final Map<Integer, CongressesFragment.CongressItem> syncing = new HashMap<Integer, CongressesFragment.CongressItem>();
	private RecyclerView.Adapter adapter;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance, with its lists, running threads and syncing map, survives the activity
		// being recreated.
		setRetainInstance(true);
	}

	public void setAdapter(RecyclerView.Adapter adapter) {
		this.adapter = adapter;
	}

	public List<CongressesFragment.CongressItem> getCongresses() {
		return congresses;
	}

	public boolean isRunning() {
		return loading;
	}

	/** Loads the first page of the filter; a new filter starts from no items. */
	public void load(CongressFilter filter, Context context) {
		// Clearing on a filter change keeps the old filter's items from showing while the new ones
		// load. On the first load there is no old filter, so nothing is cleared.
		if (this.filter != null && !this.filter.getKey().equals(filter.getKey())) {
			congresses = null;
			notifyChanged();
		}
		this.filter = filter;
		fetch(context, 0);
	}

	/** Loads the next page of the current filter. */
	public void loadMore(Context context) {
		// This guard stops a second page request while one is running, or after the last page.
		if (!loading && !allLoaded && filter != null) {
			fetch(context, page + 1);
		}
	}

	private void fetch(Context context, final int pageToLoad) {
		// The thread and the sync may outlive the activity, so only the application context is
		// kept.
		final Context appContext = context.getApplicationContext();
		final String key = filter.getKey();
		// The number is taken before the thread starts, so any later fetch makes this one stale.
		// For example, if load 3 is followed by load 4, then when load 3's answer arrives
		// loadNumber is 4, and onFetched drops it.
		final int number = ++loadNumber;
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Congress> found = null;
				boolean more = false;
				Exception error = null;
				try {
					// Downloaded congresses come from the local registry, sorted by start date, as
					// a single page: more stays false, so allLoaded becomes true.
					if (FILTER_DOWNLOADED.equals(key)) {
						found = new ArrayList<Congress>(CongressRegistry.loadCongresses(appContext).values());
						Collections.sort(found, new Comparator<Congress>() {
							@Override
							public int compare(Congress a, Congress b) {
								return a.getStartDate().compareTo(b.getStartDate());
							}
						});
					} else {
						JsonObject answer = JsonParser.parseString(ServerClient.get(appContext,
								"/congresses?filter=" + key + "&page=" + pageToLoad)).getAsJsonObject();
						found = new Gson().fromJson(answer.get("congresses"), new TypeToken<List<Congress>>() {}.getType());
						more = answer.get("more").getAsBoolean();
					}
				} catch (Exception e) {
					error = e;
				}
				final List<Congress> result = found;
				final boolean hasMore = more;
				final Exception failure = error;
				// Posting to the main looper keeps every change of fields and adapter on the main
				// thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						onFetched(appContext, number, pageToLoad, result, hasMore, failure);
					}
				});
			}
		}).start();
	}

	private void onFetched(Context context, int number, int pageLoaded, List<Congress> found, boolean more, Exception error) {
		// The answer of a replaced load is dropped. loading stays true because the newer load is
		// still running.
		if (number != loadNumber) {
			return;
		}
		loading = false;
		TaskCallbacks callbacks = (TaskCallbacks) getTargetFragment();
		// On failure the list and page are kept, so a later loadMore asks for the same next page
		// again.
		if (error != null) {
			if (callbacks != null) {
				callbacks.onLoadFailed(error);
			}
			return;
		}
		List<CongressesFragment.CongressItem> items = new ArrayList<CongressesFragment.CongressItem>();
		// A later page appends to the current items. Page 0 replaces them.
		if (pageLoaded > 0) {
			items.addAll(congresses);
		}
		Map<Integer, Congress> downloaded = CongressRegistry.loadCongresses(context);
		for (Congress congress : found) {
			CongressesFragment.CongressItem item = new CongressesFragment.CongressItem(congress.prepare(),
					downloaded.containsKey(congress.getId()) ? 3 : 1);
			CongressesFragment.CongressItem busy = syncing.get(congress.getId());
			// The sync listener in startCongress holds the busy item itself. Keeping that instance
			// in the list lets its final status show in the row.
			if (busy != null) {
				busy.updateFrom(item);
				item = busy;
			}
			items.add(item);
		}
		congresses = items;
		page = pageLoaded;
		allLoaded = !more;
		loaded = true;
		notifyChanged();
		if (callbacks != null) {
			// An empty answer shows the empty state instead of reporting success.
			if (items.isEmpty()) {
				callbacks.showEmptyState();
			} else {
				callbacks.onLoadSucceeded();
			}
		}
	}

	private void notifyChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Opens the congress: a congress not downloaded yet is downloaded first (status 2), one due for
	 * an update is updated first (status 4). Nothing happens while it is being synced.
	 */
	public void startCongress(final int congressId, Context context) {
		// Only congresses in the loaded pages can be started.
		final CongressesFragment.CongressItem item = findItem(congressId);
		if (item == null || item.getStatus() == 2 || item.getStatus() == 4) {
			return;
		}
		final Context appContext = context.getApplicationContext();
		final boolean download = item.getStatus() == 1;
		// A downloaded congress that needs no sync opens at once.
		if (!download && !SyncHelper.needsSync(appContext, congressId)) {
			openCongress(appContext, congressId);
			return;
		}
		try {
			new SyncManager().syncData(appContext, new UpdateListener() {
				@Override
				public void onUpdateResult(int updateResult, Congress updatedCongress) {
					syncing.remove(congressId);
					boolean synced = updateResult == UPDATED || updateResult == UP_TO_DATE;
					// A failed download goes back to 1. A failed update stays 3, since the old
					// data remains and the congress still opens; for example, update failure gives
					// status 3 and opens, download failure gives status 1 and a toast.
					item.setStatus(synced || !download ? 3 : 1);
					item.setProgress(synced ? 100 : 0);
					notifyChanged();
					if (synced) {
						BusProvider.getInstance().post(new RefreshEvent());
					}
					// Only a congress with usable data is opened.
					if (item.getStatus() == 3) {
						openCongress(appContext, congressId);
					} else {
						Toast.makeText(appContext, updateResult == SERVER_NOT_REACHABLE
								? R.string.update_server_not_reachable : R.string.update_failed, Toast.LENGTH_LONG).show();
					}
				}
			}, null, item.getCongress(), download);
		} catch (OfflineException e) {
			// The offline check throws before any status change, so the item stays as it was.
			Toast.makeText(appContext, R.string.update_offline, Toast.LENGTH_LONG).show();
			return;
		}
		// Recording the item in syncing lets a reload in the meantime keep status 2 or 4.
		item.setStatus(download ? 2 : 4);
		item.setProgress(0);
		syncing.put(congressId, item);
		notifyChanged();
	}

	private CongressesFragment.CongressItem findItem(int congressId) {
		// With no list loaded, the search finds nothing and returns null.
		for (CongressesFragment.CongressItem item : congresses == null
				? new ArrayList<CongressesFragment.CongressItem>() : congresses) {
			if (item.getCongressId() == congressId) {
				return item;
			}
		}
		return null;
	}

	/** Makes the congress the current one and opens its agenda in place of the list. */
	private void openCongress(Context context, int congressId) {
		// The current congress is stored even when the fragment has no activity to open the agenda
		// from.
		CongressRegistry.setCurrentCongressId(context, congressId);
		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = new Intent(activity, AgendaSherlockFragmentActivity.class);
			intent.putExtra(BaseActivity.EXTRA_CONGRESS_ID, congressId);
			activity.startActivity(intent);
			// Finishing takes the list off the back stack.
			activity.finish();
		}
	}

	/** Deletes the congress's database and images and forgets it. */
	public void removeCongress(Congress congress, Context context) {
		Context appContext = context.getApplicationContext();
		DatabaseHelper.delete(appContext, congress.getDatabaseName());
		delete(new File(appContext.getFilesDir(), "cache/" + congress.getId()));
		// The item list is not changed here; the RefreshEvent makes the lists load again.
		CongressRegistry.removeCongress(appContext, congress.getId());
		BusProvider.getInstance().post(new RefreshEvent());
	}

	/**
	 * Children are deleted first because File.delete removes only empty directories. listFiles
	 * gives null for a plain file or a missing path, so a missing cache folder is harmless.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
