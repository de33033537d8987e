/*
 * Lists the venue information types of the current congress and opens a detail fragment for the
 * one tapped. loadRunnable queries the database on a new thread under the congress database's read
 * lock, then posts the result to handler. handler stores it in items and shows either the list or
 * the empty text. The adapter and openItem both read items by position, so they see only what the
 * main thread last stored. A load starts in onCreateView, and again in onResume when the static
 * needsLoad flag is set, in both cases only if shouldSkipLoading returns false.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseFragment;
import pl.bramevex.myconf.common.ViewUtils;
import pl.bramevex.myconf.venue.data.VenueInfoDao;
import pl.bramevex.myconf.data.venue.VenueOtherItem;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.listeners.FragmentChangeListener;

public class VenueOtherFragment extends BaseFragment {
	
	private ProgressBar progressBar;
	private ListView listView;
	private ArrayList<VenueOtherItem> items;
	private TextView emptyText;
	private VenueOtherAdapter adapter;
	/**
	 * Static, so one flag is shared by every instance; onResume starts a reload when it is true
	 * and clears it right after starting the thread.
	 */
	public static boolean needsLoad = false;
	
	@Override
	public void onResume() {
		super.onResume();
		if (needsLoad && !shouldSkipLoading()) {
			new Thread(loadRunnable).start();
			needsLoad = false;
		}
	}

	private Runnable loadRunnable = new Runnable() {
		public void run() {
		    FragmentActivity activity = getActivity();
		    if (activity == null)
		    	return;

		    // The read lock for this congress database is held from opening to closing, so any
		    // holder of the same database's write lock is kept out for the whole query.
		    ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(session.getCongress().getDatabaseName()).readLock();
		    readLock.lock();
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(activity, session.getCongress().getDatabaseName());
			SQLiteDatabase db = databaseHelper.openDatabase();
		    int congressId = session.getCongress().getId();
		    ArrayList<VenueOtherItem> items = VenueInfoDao.getInfoTypes(activity, congressId, db);
		    // The helper is closed before the lock is released, so the connection is not left open
		    // once other threads may take the write lock.
		    databaseHelper.close();
		    readLock.unlock();

		    Message message = handler.obtainMessage();		
		    // The list reaches the adapter's field only on the main thread, in handleMessage.
		    message.obj = items;
		    // Code 1 means a non-empty list; a null or empty result is sent as code 2.
		    if (items != null && items.size() > 0)
		    	message.what = 1;
		    else
		    	message.what = 2;
	    	handler.sendMessage(message);	    	
		};
	};
	
	private Handler handler = new Handler() {
  		public void handleMessage(Message message) {
  			// Stored for both codes, so after an empty result items is null or empty and getCount
  			// returns 0.
  			items = (ArrayList<VenueOtherItem>) message.obj;
  			switch (message.what) {
  			case 1:
  				// The adapter is set again on each successful load, and the click listener is
  				// attached only once data exists.
  				listView.setAdapter(adapter);
  				adapter.notifyDataSetChanged();
  				listView.setOnItemClickListener(itemClickListener);
  				emptyText.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
    			listView.setVisibility(View.VISIBLE);
  				break;
  			case 2:
  				progressBar.setVisibility(View.GONE);
    			listView.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
				break;
  				} 
    	} 
  	};
  	
  	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
  		@Override
  		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
  			openItem(position);
  		}
  	};
  	
  	/**
  	 * The position indexes the same items list the adapter draws rows from.
  	 */
  	private void openItem(int position) {
  		Integer id = items.get(position).getId();
  		String description = items.get(position).getDescription();
  		
  		FragmentActivity activity = getActivity();
  		// Navigation happens only when the hosting activity implements FragmentChangeListener;
  		// otherwise the tap does nothing. The new fragment is handed to changeFragment with the
  		// venue_other_fragment container id and the tag Child.
  		if (activity instanceof FragmentChangeListener) {
  			VenueOtherParticularFragment venueOtherParticularFragment = VenueOtherParticularFragment.newInstance(id, description);
  			((FragmentChangeListener)activity).changeFragment(R.id.venue_other_fragment, venueOtherParticularFragment, FragmentTransaction.TRANSIT_NONE, "Child");
  		}
  	}
	
  	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, before onCreateView starts the first load, so handler finds an adapter
		// when it attaches one.
		adapter = new VenueOtherAdapter(getActivity());
	}
  	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.venue_other_view, container, false);
		
		listView = (ListView)rootView.findViewById(R.id.venueotherlist);
		progressBar = (ProgressBar) rootView.findViewById(R.id.venue_other_progress_large);
		emptyText = (TextView)rootView.findViewById(R.id.venueotheremptytext);
		
		ViewUtils.animateView(listView, ViewUtils.FADE_IN, 100);
		ViewUtils.animateView(progressBar, ViewUtils.FADE_OUT, 50);
		
		// The first load starts together with the view; handler later hides the progress bar and
		// reveals either the list or the empty text.
		if (!shouldSkipLoading())
			new Thread(loadRunnable).start();
		
		return rootView;		
	};
	
	/**
	 * Reads the outer items field directly instead of holding its own copy; getItem and getItemId
	 * both return the position itself.
	 */
	private class VenueOtherAdapter extends BaseAdapter {

		private LayoutInflater inflater;

	    public VenueOtherAdapter(Context context) {
	        inflater = LayoutInflater.from(context);
	    }

	    public int getCount() {
	    	if (items != null)
	    		return items.size();
	        return 0;
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Reuses a recycled row when given one and inflates a new row only when convertView is
	     * null; the description is set on every call, so reused rows show the current item.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        if (view == null) {
	            view = inflater.inflate(R.layout.venue_other_list_elem, parent, false);
	        }
	        
	        TextView infoTypView = (TextView)view.findViewById(R.id.venue_other_infotyp);
	        VenueOtherItem infoTyp = items.get (position);
	        infoTypView.setText(infoTyp.getDescription());
	        
	        return view;
	    }
	}
}
