/*
 * Shows venue floor plan images read from the congress database, lets the user switch plans
 * through a spinner and zoom them, and opens SelectedStandsDialog for the stands whose hotspot
 * area contains a tapped point. On a fresh start onActivityCreated runs a background loader that
 * reads the maps under the database read lock and posts message 1 to the main-thread handler,
 * which draws the selected plan and fills the spinner. After a restore, message 3 rebuilds the
 * spinner from the saved parcelable list without touching the database. The loader thread,
 * handler, listeners and adapter all share venueMaps and selectedMapPosition.
 */
package pl.bramevex.myconf.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.common.BaseDialogFragment;
import pl.bramevex.myconf.common.ImageHelper;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.venue.data.VenueHotspot;
import pl.bramevex.myconf.venue.data.VenueInfoDao;
import pl.bramevex.myconf.venue.data.VenueMap;

/**
 * Dialog containning venue map plans with custom tap events over stands
 *
 */
public class VenuePlansDialog extends BaseDialogFragment {

	/**
	 * Selected venue info drop down item position
	 */
	private int selectedMapPosition;

	/**
	 * Inflated view for dialog
	 */
	private Spinner venueSpinner;
	private TextView venueLabel;


	/**
	 * Venue info drop down adapter
	 */
	private VenueMapAdapter planAdapter;

	/**
	 * VenueInfo maps array
	 */
	private ArrayList<VenueMap> venueMaps;

	/**
	 * Active venueInfo record.
	 */
	private int venueInfoId;

	/**
	 * Loading bar at center of dialog
	 */
	private ProgressBar loadingBar;

	/**
	 * Photo attacher
	 */
	private PhotoViewAttacher mAttacher;

	/**
	 * Plan image
	 */
	private ImageView planImage;


	/**
	 * Only a positive id is stored; for newInstance(0) the bundle stays empty, onActivityCreated
	 * finds no key, and venueInfoId keeps its default 0, which the loader then queries with.
	 */
	public static VenuePlansDialog newInstance(int venueInfoId) {
		VenuePlansDialog dialog = new VenuePlansDialog();
		// The fragment is kept across configuration changes; onDestroyView depends on this flag to
		// stop the old dialog's dismiss message.
		dialog.setRetainInstance(true);
		// Supply venue info id as an argument.
		Bundle args = new Bundle();
		if (venueInfoId > 0) {
			args.putInt("venueinfoId", venueInfoId);
		}
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This runs after onCreateView, so the views the handler and listeners touch already exist
		// when loading starts.
		Bundle args = this.getArguments();
		if (args != null && !args.isEmpty()) {
			if (args.containsKey("venueinfoId")) {
				this.venueInfoId = args.getInt("venueinfoId");
			}
		}

		// Load previous states
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("maps")) {
				this.venueMaps = savedInstanceState.getParcelableArrayList("maps");
			}
			if (savedInstanceState.containsKey("venueMapId")) {
				this.selectedMapPosition = savedInstanceState.getInt("venueMapId");
			}
		}

		// Refresh dialog from reference objects
		if (savedInstanceState != null && this.venueMaps != null) {
			// A message is used instead of a direct call, so the rebuild runs on the handler's
			// thread after the current lifecycle callback returns.
			Message msg = this.handler.obtainMessage();
			msg.what = 3;
			this.handler.sendMessage(msg);
		// Start fresh, load items
		} else {
			Thread th = new Thread(this.loadRunnable);
			th.start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Custom dialog theme
		this.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clears the activity's dialogOpened flag only when the dialog is no longer showing; the
		// cast requires the host activity to be a BaseActivity.
		if (getDialog() != null && !getDialog().isShowing()) {
			((BaseActivity)getActivity()).dialogOpened = false;
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onDestroyView() {
		// This retained dialog's own dismiss, as its view goes with the screen, would otherwise arrive
		// after the screen is recreated and remove the dialog shown again there.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Relies on getDialog() being non-null at save time.
		outState.putBoolean("isDialogOpened", getDialog().isShowing());
		// The "venueMapId" key holds the spinner position, not a map id; onActivityCreated reads it back with
		// the same key.
		outState.putInt("venueMapId", this.selectedMapPosition);
		// VenueMap must stay Parcelable for this save and the restore in onActivityCreated.
		outState.putParcelableArrayList("maps", this.venueMaps);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Setup dialog view
		View v = inflater.inflate(R.layout.venue_plans_gallery, container);

		this.planImage = (ImageView) v.findViewById(R.id.venue_plans_wv);

		this.venueLabel = (TextView) v.findViewById(R.id.venue_plans_gallery_label);
		this.venueSpinner = (Spinner) v.findViewById(R.id.venue_plans_gallery);

		this.loadingBar = (ProgressBar) v.findViewById(R.id.venu_plans_progress_large);
		return v;
	}

	/**
	 * Load Image drawable from path
	 */
	public Drawable loadDrawable(final String filePath) {
		try {
			final Drawable drawableTmp = Drawable.createFromPath(filePath);
			if (drawableTmp != null) {
				return drawableTmp;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Unknown map
		return getResources().getDrawable(R.drawable.unknown);
	}

	/**
	 * Thread to load associated stands with venue map id
	 */
	private Runnable loadRunnable = new Runnable() {

		// Runs off the main thread: the read lock is taken before the database is opened and
		// released only after it is closed, so readers exclude writers for the whole query, and
		// the result reaches the UI only through the venueMaps field and message 1.
		public void run() {
			// Read only lock
			ReentrantReadWriteLock.ReadLock readLock;
			// Acquire read lock
			readLock = DatabaseLocks.getLock(session.getCongress().getDatabaseName()).readLock();
			readLock.lock();
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity(), session.getCongress().getDatabaseName());
			SQLiteDatabase db = dbHelper.openDatabase();
			venueMaps = VenueInfoDao.getVenueMaps(getActivity(), venueInfoId, db);
			dbHelper.close();
			// Release lock
			readLock.unlock();

			Message msg = handler.obtainMessage();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	};

	/**
	 * Spinner listener
	 */
	private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The position is recorded before drawing, so onSaveInstanceState saves the latest
			// choice even if the image path is null and nothing is drawn.
			selectedMapPosition = position;
			// Change map path
			final String s = ImageHelper.getImagePath(venueMaps.get(position).getImage(), getActivity());
			// Draw map
			if (s != null) {
				planImage.setImageDrawable(loadDrawable(s));
				// Each plan gets a new PhotoViewAttacher with zoom limited to 1x to 5x, a 2.5x
				// middle step, and the hotspot tap listener.
				mAttacher = new PhotoViewAttacher(planImage);
				mAttacher.setMaximumScale(5.0f);
				mAttacher.setMinimumScale(1.0f);
				mAttacher.setMediumScale(2.5f);
				mAttacher.setOnPhotoTapListener(tapListener);
				planImage.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	/**
	 * On tap listener for getting tap coordinates in image
	 */
	OnPhotoTapListener tapListener = new OnPhotoTapListener() {

		@Override
		public void onPhotoTap(ImageView view, float xVal, float yVal) {
			// Tap position in image pixels
			final BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
			// PhotoView reports the tap as fractions of the image, so scaling by the bitmap size
			// gives pixel coordinates: xVal 0.5 on a 2000-pixel-wide bitmap gives x 1000, and yVal
			// 0.25 on a height of 1200 gives y 300.
			final int y = (int) (drawable.getBitmap().getHeight() * yVal);
			final int x = (int) (drawable.getBitmap().getWidth() * xVal);

			// Map id
			final Integer origId = ((VenueMap) planAdapter.getItem(venueSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION ? 0 : venueSpinner.getSelectedItemPosition())).getId();
			final VenueMap map = (VenueMap) planAdapter.getItem(venueSpinner.getSelectedItemPosition());

			if (venueMaps != null && venueMaps.size() > 0 && origId != null && map.getHotspots() != null) {
				final Point tapped = new Point(x, y);

				final ArrayList<String> stands = new ArrayList<String>();
				// The selected map's hotspots are checked once for each list entry whose id equals
				// origId; entries with a null id are skipped.
				for (int i = 0; i < venueMaps.size(); i++) {
					final Integer id = venueMaps.get(i).getId();
					if (id == null) {
						continue;
					}
					if (id.equals(origId)) {
						// Check if tapped inside polygon
						final ArrayList<VenueHotspot> hotspots = map.getHotspots();
						if (hotspots != null && hotspots.size() > 0) {
							for (VenueHotspot h : hotspots) {
								if (h.getArea() != null && h.getArea().contains(tapped)) {
									// Each match is encoded as "standId,exhibitionId;standName",
									// so stand 12 in exhibition 3 named A1 becomes "12,3;A1".
									stands.add(h.getStandId() + "," + h.getExhibitionId() + ";" + h.getStandName());
								}
							}
						}
					}
				}
				// The stands dialog opens only if at least one hotspot contains the point;
				// overlapping hotspots each add their own entry.
				if (stands.size() > 0) {
					// Show stands dialog
					SelectedStandsDialog.newInstance(stands).show(getFragmentManager(), "DialogStands");
				}
			}
		}
	};

	/**
	 * Adapter class for venue maps drop down
	 */
	public class VenueMapAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;

		public VenueMapAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return venueMaps.size();
		}

		@Override
		public Object getItem(int position) {
			return venueMaps.get(position);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				// A recycled row view is reused; a new one is inflated only when none is passed
				// in.
				view = this.inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
			}
			TextView text = (TextView)view.findViewById(android.R.id.text1);
			text.setText(venueMaps.get(i).getName());
			return view;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
	}

	/**
	 * Handler to update dialog's UI
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 1 comes from the loader, message 2 carries tap coordinates in its data
			// bundle, and message 3 follows a state restore.
			switch (msg.what) {
			// Init view
			case 1:
				FragmentActivity context = getActivity();
				// getActivity() is null if the fragment was detached before the load finished;
				// then the message is ignored and nothing is shown.
				if (context != null) {
					if (venueMaps != null && venueMaps.size() > 0) {
						// Draw map
						final String s = ImageHelper.getImagePath(venueMaps.get(selectedMapPosition).getImage(), context);
						if (s != null) {
							planImage.setImageDrawable(loadDrawable(s));
							mAttacher = new PhotoViewAttacher(planImage);
							mAttacher.setMaximumScale(5.0f);
							mAttacher.setMinimumScale(1.0f);
							mAttacher.setMediumScale(2.5f);
							mAttacher.setOnPhotoTapListener(tapListener);
							planImage.setVisibility(View.VISIBLE);
						}
						// Set up spinner
						planAdapter = new VenueMapAdapter(context);
						venueSpinner.setAdapter(planAdapter);
						venueSpinner.setSelection(selectedMapPosition, true);
						venueSpinner.setOnItemSelectedListener(spinnerListener);
					}
					// The progress bar is hidden and the plan, label and spinner are shown even
					// when no maps were found.
					loadingBar.setVisibility(View.GONE);
					planImage.setVisibility(View.VISIBLE);
					venueLabel.setVisibility(View.VISIBLE);
					venueSpinner.setVisibility(View.VISIBLE);
				}
				break;

				// Tap coordinates passed in message data
			case 2:
				// With no adapter there is no map list to look up, so the message is dropped.
				if (planAdapter == null) {
					return;
				}

				// Map id
				final Integer origId = ((VenueMap) planAdapter.getItem(venueSpinner.getSelectedItemPosition() == AdapterView.INVALID_POSITION ? 0 : venueSpinner.getSelectedItemPosition())).getId();
				final VenueMap map = (VenueMap) planAdapter.getItem(venueSpinner.getSelectedItemPosition());

				if (venueMaps != null && venueMaps.size() > 0 && origId != null && map.getHotspots() != null) {
					final float xVal = msg.getData().getFloat("x");
					final float yVal = msg.getData().getFloat("y");
					final int xScrl = msg.getData().getInt("scrlx");
					final int yScrl = msg.getData().getInt("scrly");
					final float scaleVal = msg.getData().getFloat("scale");

					// View coordinates are converted to image pixels by adding the scroll offset
					// and dividing by the scale: xVal 100, scrlx 300 and scale 2.0 give x (100 +
					// 300) / 2 = 200.
					final int x = (int) ((xVal + (float) xScrl) / scaleVal);
					final int y = (int) ((yVal + (float) yScrl) / scaleVal);
					final Point tapped = new Point(x, y);

					AppLog.debug("Webview", "X:" + xVal + " Y:" +yVal);
					AppLog.debug("Webview", "XSCRL:" + xScrl + " YSCRL:" + yScrl);
					AppLog.debug("Webview", "int x = (int) ((xVal + (float) xScrl) / scaleVal) ======== " + x);
					AppLog.debug("Webview", "int y = (int) ((yVal + (float) yScrl) / scaleVal) ======== " + y);
					AppLog.debug("Webview", "Tapped point: " + tapped  + " Scale:" + scaleVal);

					// Builds the same "standId,exhibitionId;standName" list that the tap listener
					// builds, from the converted point.
					final ArrayList<String> stands = new ArrayList<String>();
					for (int i = 0; i < venueMaps.size(); i++) {
						final Integer id = venueMaps.get(i).getId();
						if (id == null) {
							continue;
						}
						if (id.equals(origId)) {
							// Check if tapped inside polygon
							final ArrayList<VenueHotspot> hotspots = map.getHotspots();
							if (hotspots != null && hotspots.size() > 0) {
								for (VenueHotspot h : hotspots) {
									if (h.getArea() != null && h.getArea().contains(tapped)) {
										stands.add(h.getStandId() + "," + h.getExhibitionId() + ";" + h.getStandName());
									}
								}
							}
						}
					}
					if (stands.size() > 0) {
						SelectedStandsDialog.newInstance(stands).show(getFragmentManager(), "DialogStands");
					}
				}
				break;

				// State restored
			case 3:
				// Rebuilds the spinner from the restored venueMaps and selectedMapPosition without
				// reading the database; it is skipped if the fragment has no activity.
				FragmentActivity activity = getActivity();
				if (activity != null) {
					planAdapter = new VenueMapAdapter(activity);
					venueSpinner.setAdapter(planAdapter);
					venueSpinner.setSelection(selectedMapPosition, true);
					venueSpinner.setOnItemSelectedListener(spinnerListener);
					// The listener came after the selection, so the selected map is drawn here.
					spinnerListener.onItemSelected(venueSpinner, null, selectedMapPosition, selectedMapPosition);
					loadingBar.setVisibility(View.GONE);
					planImage.setVisibility(View.VISIBLE);
					venueLabel.setVisibility(View.VISIBLE);
					venueSpinner.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};
}
