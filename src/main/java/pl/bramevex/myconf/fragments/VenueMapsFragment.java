/*
 * Shows the congress venue: a title, a formatted description, a button that opens a maps link and
 * a button that opens a plans dialog. A background thread reads the venue and its maps from the
 * congress database under the shared read lock, then posts message 1 to a handler that fills and
 * shows the views and hides the progress bar. A load starts from onActivityCreated, and another
 * from onResume when the static pendingLoad flag is set. The host activity's dialogOpened flag,
 * which is saved across recreation, makes the handler reopen the plans dialog after a load.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.common.BaseFragment;
import pl.bramevex.myconf.common.ViewUtils;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.dialogs.VenuePlansDialog;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.venue.data.VenueInfoDao;
import pl.bramevex.myconf.venue.data.VenueMap;
import pl.bramevex.myconf.venuedata.VenueData;

public class VenueMapsFragment extends BaseFragment {

    private RobotoTextView titleView;
    private WebViewFormatted descriptionView;
    private Button mapsButton, plansButton;
    private ProgressBar progressBar;
    private ScrollView scrollView;

    private VenuePlansDialog plansDialog;
    /**
     * The tag under which the plans dialog is kept in the child fragment manager, so an existing
     * dialog is found instead of being shown twice.
     */
    private String dialogTag = "VenueMapsFragment";

    /**
     * Static, so all instances share it; onResume starts one reload when it is set and then clears
     * it.
     */
    public static boolean pendingLoad = false;

    private VenueData venueInfo;
    private boolean hasPlans;

    private View.OnClickListener plansClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final FragmentManager fragmentManager = getChildFragmentManager();
            // Finds a dialog that is still attached, for example after recreation, so a repeated
            // tap does not show a second copy.
            plansDialog = (VenuePlansDialog) fragmentManager.findFragmentByTag(dialogTag);
            if (plansDialog == null) {
                // venueInfo is non-null here, because the handler sets this listener only after a
                // venue was loaded.
                plansDialog = VenuePlansDialog
                        .newInstance(venueInfo.getSysId());
                plansDialog.show(
                        fragmentManager,
                        dialogTag);
            }

            ((BaseActivity) getActivity()).dialogOpened = true;
        }
    };

    private View.OnClickListener mapsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                String mapsLink = view.getTag().toString();
                if (!mapsLink.startsWith("http://")
                        && !mapsLink.startsWith("https://"))
                    mapsLink = "http://" + mapsLink;

                Intent i = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(mapsLink));
                startActivity(i);
            } catch (Exception e) {
                // Errors such as a missing tag or no app able to view the link are only printed.
                e.printStackTrace();
            }
        }
    };

    private Handler loadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (venueInfo != null) {
                    FragmentActivity activity = getActivity();
                    // A dialogOpened flag set by a plans click or restored from saved state
                    // reopens the dialog once data is back, unless it is still attached.
                    if (activity != null && ((BaseActivity) activity).dialogOpened) {
                        final FragmentManager fragmentManager = getChildFragmentManager();
                        plansDialog = (VenuePlansDialog) fragmentManager
                                .findFragmentByTag(dialogTag);
                        if (plansDialog == null) {
                            plansDialog = VenuePlansDialog.newInstance(
                                    venueInfo.getSysId());
                            plansDialog.show(
                                    fragmentManager, dialogTag);
                        }
                    }

                    // check if venueSysId has plan, if so, enable plans button

                    plansButton.setOnClickListener(plansClickListener);
                    // The plans button is shown for every loaded venue, and hasPlans later decides
                    // whether it is enabled.
                    plansButton.setVisibility(View.VISIBLE);

                    if (venueInfo.getTitle() != null) {
                        titleView.setText(venueInfo.getTitle());
                        titleView.setVisibility(View.VISIBLE);
                    }

                    if (venueInfo.getDescription() != null) {
                        descriptionView.setContent(venueInfo.getDescription());
                        descriptionView.setVisibility(View.VISIBLE);
                    }

                    if (venueInfo.getMapsUrl() != null) {
                        mapsButton.setOnClickListener(mapsClickListener);
                        mapsButton.setTag(venueInfo.getMapsUrl());
                        mapsButton.setVisibility(View.VISIBLE);
                        mapsButton.setEnabled(true);
                    }

                    plansButton.setEnabled(hasPlans);
                }

                // Also reached when no venue was found, so the progress bar always gives way to
                // the scroll view, which may then be empty.
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
            }
        }

    };

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            final Context context = getActivity();

            // Detached fragment: no load and no message, so the progress bar stays.
            if (context == null) {
                return;
            }

            final ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(
                    session.getCongress().getDatabaseName()).readLock();
            readLock.lock();

            DatabaseHelper helper = DatabaseHelper
                    .getInstance(context, session.getCongress().getDatabaseName());
            SQLiteDatabase db = helper.openDatabase();

            final int congressId = session.getCongress().getId();

            // Written on the loader thread and read by the handler, which runs only after the
            // message posted at the end of this method.
            venueInfo = VenueInfoDao
                    .getVenue(context, congressId, db);

            if (venueInfo != null) {
                ArrayList<VenueMap> venueMaps = VenueInfoDao
                        .getVenueMaps(context, venueInfo.getSysId(), db);
                // Set on every load, so a reload without plans clears it.
                hasPlans = venueMaps != null && venueMaps.size() > 0;
            }

            helper.close();
            readLock.unlock();

            Message msg = loadHandler.obtainMessage();
            msg.what = 1;
            loadHandler.sendMessage(msg);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // pendingLoad is cleared only when a load actually starts, so a skipped load leaves it set
        // for the next resume.
        if (pendingLoad && !shouldSkipLoading()) {
            new Thread(loadRunnable).start();
            pendingLoad = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every instance starts one load from onActivityCreated, independent of pendingLoad.
        if (!shouldSkipLoading()) {
            new Thread(loadRunnable).start();
        }
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The flag is restored only when it was saved by onSaveInstanceState.
            if (savedInstanceState.containsKey("isDialogOpened")) {
                ((BaseActivity) getActivity()).dialogOpened = savedInstanceState
                        .getBoolean("isDialogOpened");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore it into the recreated activity.
        outState.putBoolean("isDialogOpened", ((BaseActivity) getActivity()).dialogOpened);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.new_venue_info_view, container, false);

        titleView = (RobotoTextView) view
                .findViewById(R.id.venue_info_title);
        descriptionView = (WebViewFormatted) view
                .findViewById(R.id.venue_info_description);
        mapsButton = (Button) view.findViewById(R.id.venue_info_maps);
        plansButton = (Button) view.findViewById(R.id.venue_info_plans);
        scrollView = (ScrollView) view
                .findViewById(R.id.venue_venue_scrollview);
        progressBar = (ProgressBar) view
                .findViewById(R.id.venue_venue_progress_large);

        // The scroll view fades in and the progress bar fades out while the view is built, before
        // any data arrives; the handler later sets their final visibility.
        ViewUtils.animateView(scrollView, ViewUtils.FADE_IN, 100);
        ViewUtils.animateView(progressBar, ViewUtils.FADE_OUT, 50);

        return view;
    }
}
