/*
 * Shows the extra venue entries for one information type, each with a name, an HTML description
 * and optional web link and map buttons. newInstance stores the type id and description as
 * arguments, and onCreate reads the id into infoTypeId. onCreateView starts loadRunnable on a new
 * thread, which queries the entries under the congress database's read lock, stores them in
 * extraInfos and posts code 1 to handler. handler attaches the adapter and swaps the progress bar
 * for the list. The adapter binds each row through a cached view holder and sets click handlers
 * that open the link or map in a browser.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.ActionBarFragment;
import pl.bramevex.myconf.common.ViewUtils;
import pl.bramevex.myconf.venue.data.VenueInfoDao;
import pl.bramevex.myconf.data.venue.VenueInfoItem;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.locks.DatabaseLocks;

public class VenueOtherParticularFragment extends ActionBarFragment {
	
	private ProgressBar progressBar;
	private ListView listView;
	/**
	 * Assigned on the loader thread and read by the adapter; until a load finishes it is null,
	 * which the adapter counts as zero rows.
	 */
	private ArrayList<VenueInfoItem> extraInfos;
	/**
	 * Stays 0 when the arguments lack infotype_id.
	 */
	private int infoTypeId;
	private ExtraInfoAdapter extraInfoAdapter;
	
	private Runnable loadRunnable = new Runnable() {
		public void run() {
		    Context context = getActivity();
		    if (context == null)
		    	return;
		    // The application context, rather than the activity, is passed to the database helper
		    // and the query.
		    Context appContext = context.getApplicationContext();
		    ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(session.getCongress().getDatabaseName()).readLock();
		    readLock.lock();
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(appContext, session.getCongress().getDatabaseName());
			SQLiteDatabase db = databaseHelper.openDatabase();

		    int congressId = session.getCongress().getId();
		    extraInfos = VenueInfoDao.getExtraInfos(appContext, infoTypeId, congressId, db);
		    databaseHelper.close();
		    readLock.unlock();

		    Message message = handler.obtainMessage();
	    	// Code 1 is sent even when the query returns nothing or null; getCount then yields 0
	    	// and an empty list is shown.
	    	message.what = 1;
	    	handler.sendMessage(message);	    	
		};
	};
	
	private Handler handler = new Handler() {
  		public void handleMessage(Message message) {
  			// Only code 1 is handled; any other code would leave the progress bar showing.
  			switch (message.what) {
  			case 1:
  				listView.setAdapter(extraInfoAdapter);
  				extraInfoAdapter.notifyDataSetChanged();
				progressBar.setVisibility(View.GONE);
    			listView.setVisibility(View.VISIBLE);
  				break;
  				} 
    	} 
  	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before onCreateView starts the load, so handler has an adapter to attach.
		extraInfoAdapter = new ExtraInfoAdapter(getActivity());
		
		Bundle arguments = getArguments();
		if (arguments != null && !arguments.isEmpty()) {
			String type_description = null;
			if (arguments.containsKey("infotype_description")) {
				type_description = arguments.getString("infotype_description");
			}
			if (arguments.containsKey("infotype_id")) {
				infoTypeId = arguments.getInt("infotype_id");
			}
		}
	}
	
	/**
	 * Null values are left out of the bundle, so a null type id leaves infoTypeId at 0 in
	 * onCreate.
	 */
	static VenueOtherParticularFragment newInstance(Integer infoType, String infoTypeDescription) {
		VenueOtherParticularFragment fragment = new VenueOtherParticularFragment();
	    Bundle args = new Bundle();
	    if (infoType != null)
	    	args.putInt("infotype_id", infoType);
	    if (infoTypeDescription != null)
	        args.putString("infotype_description", infoTypeDescription);
	    fragment.setArguments(args);
	    return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		View rootView = inflater.inflate(R.layout.venue_other_particular_view, container, false);
		listView = (ListView)rootView.findViewById(R.id.venueotherparticularlist);
		progressBar = (ProgressBar) rootView.findViewById(R.id.venue_other_particular_progress_large);
		
		ViewUtils.animateView(listView, ViewUtils.FADE_IN, 100);
		ViewUtils.animateView(progressBar, ViewUtils.FADE_OUT, 50);
		
		// Every view creation starts a fresh load, with no skip check.
		new Thread(loadRunnable).start();
		return rootView;
	}
	
	private class ExtraInfoAdapter extends BaseAdapter {

		private LayoutInflater inflater;

	    public ExtraInfoAdapter(Context context) {
	        inflater = LayoutInflater.from(context);
	    }

	    public int getCount() {
	    	if (extraInfos != null)
	    		return extraInfos.size();
	        return 0;
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * A new row caches its four child views in a holder stored as the row's tag, and a
	     * recycled row takes that holder back from its tag. Every field below is therefore set on
	     * each bind, so nothing from the row's previous item remains.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {    	
	    	ExtraInfoViewHolder extraInfoViewHolder;
	        if (convertView == null) {
	            convertView = inflater.inflate(R.layout.venue_extra_info_other_list_elem, parent, false);	            
	            extraInfoViewHolder = new ExtraInfoViewHolder();
	            
	            extraInfoViewHolder.titleView = (TextView)convertView.findViewById(R.id.venu_extra_info_name);
	            extraInfoViewHolder.descriptionView = (TextView)convertView.findViewById(R.id.venu_extra_info_description);
	            extraInfoViewHolder.linkButton = (ImageView)convertView.findViewById(R.id.venu_extra_info_link);
	            extraInfoViewHolder.mapButton = (ImageView)convertView.findViewById(R.id.venu_extra_info_map);
	          
	            convertView.setTag(extraInfoViewHolder);
	        }
	        else  {
	        	extraInfoViewHolder = (ExtraInfoViewHolder) convertView.getTag();
	        }
	        
	        VenueInfoItem extraInfoItem = extraInfos.get (position);
	        String infoText   = extraInfoItem.getName();
	        String infoDescr  = extraInfoItem.getDescription();
	        
	        // A null name or description shows empty text, which also clears text left from a
	        // recycled row; the description is rendered as HTML after trimming.
	        if (infoText != null)
	        	extraInfoViewHolder.titleView.setText(infoText.trim());
	        else
	        	extraInfoViewHolder.titleView.setText("");
	        if (infoDescr != null)
	        	extraInfoViewHolder.descriptionView.setText(Html.fromHtml(infoDescr.trim()));
	        else
	        	extraInfoViewHolder.descriptionView.setText("");
	        
	        // link
	        
	        if (extraInfoItem.getLink() != null && extraInfoItem.getLink().length() > 0) {
	        	// The link lives in the button's tag and the listener reads it at click time, so a
	        	// recycled row opens the link of the item it currently shows.
	        	extraInfoViewHolder.linkButton.setTag(extraInfoItem.getLink());
	        	extraInfoViewHolder.linkButton.setVisibility(View.VISIBLE);
	        	extraInfoViewHolder.linkButton.setFocusable(true);
	        	extraInfoViewHolder.linkButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							String link = v.getTag().toString();							
							String finalLink = link;
							if (!link.startsWith("http://") && !link.startsWith("https://"))
			            		finalLink = "http://" + link;
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(finalLink));
							startActivity(i);
						}
						catch(Exception ex) {
							ex.printStackTrace();
						}
					}
	        		
	        	});
	        }
	        else {
	        	// A null or empty link hides the button.
	        	extraInfoViewHolder.linkButton.setVisibility(View.GONE);
	        }
	        
	        // map link		
			if (extraInfoItem.getMapLink() != null) {
				extraInfoViewHolder.mapButton.setTag(extraInfoItem.getMapLink());
				extraInfoViewHolder.mapButton.setFocusable(false);
				extraInfoViewHolder.mapButton.setVisibility(View.VISIBLE);
				extraInfoViewHolder.mapButton.setOnClickListener(new View.OnClickListener() {
											
					@Override
					public void onClick(View v) {
						// A missing tag produces the no-map toast instead of an intent.
						if (v.getTag() == null)
							Toast.makeText(getActivity(), getString(R.string.no_map), Toast.LENGTH_SHORT).show();
						else {
							try {
								String url = v.getTag().toString();
								// An empty map link leads to no intent and no toast.
								if (!url.equals("")) {
									
									if (!url.startsWith("http://") && !url.startsWith("https://"))
					            		url = "http://" + url;
									
									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(i);
								}
							}
							catch(Exception ex) {
								// Failures here show the no-map toast instead of printing the
								// stack trace.
								Toast.makeText(getActivity(), getString(R.string.no_map), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
			else {
				// A null map link hides the button.
				extraInfoViewHolder.mapButton.setVisibility(View.GONE);
			}	        
	        return convertView;
	    }
	}
	
	/**
	 * Holds one row's four views; getView keeps an instance in the row's tag so recycled rows skip
	 * the lookups.
	 */
	static class ExtraInfoViewHolder {
		TextView titleView;	    
		TextView descriptionView;
		ImageView linkButton;	    
		ImageView mapButton;
	    
	}
}
