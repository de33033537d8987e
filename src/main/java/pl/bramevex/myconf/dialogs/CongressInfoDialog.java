/*
 * Shows a congress summary made of a banner, a logo, a title, a date and a place passed to
 * newInstance. The values are stored in the arguments bundle and copied to fields in onCreate.
 * onCreateView then loads both images with Universal Image Loader and fills the text views. The
 * constructor prepares one set of display options per image, each with its own placeholder for
 * loading, empty and failed loads, and each cached in memory and on disk.
 */
package pl.bramevex.myconf.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import pl.bramevex.dghd2020.R;

public class CongressInfoDialog extends DialogFragment {

	/**
	 * Built once per instance in the constructor and used only by onCreateView.
	 */
	private DisplayImageOptions logoOptions;
	private DisplayImageOptions bannerOptions;

	private String logoUrl;
	private String bannerUrl;
	private String title;
	private String date;
	private String place;

	public static CongressInfoDialog newInstance(String logoUrl, String bannerUrl, String title, String date, String place) {
		CongressInfoDialog f = new CongressInfoDialog();

		Bundle args = new Bundle();
		args.putString("ICON_PARAM", logoUrl);
		args.putString("BANNER_PARAM", bannerUrl);
		args.putString("TITLE_PARAM", title);
		args.putString("DATE_PARAM", date);
		args.putString("PLACE_PARAM", place);

		f.setArguments(args);
		return f;
	}

	/**
	 * Runs also when the system recreates the fragment, so the options are rebuilt then too;
	 * resetting the view before loading clears a recycled image before the new one arrives.
	 */
	public CongressInfoDialog() {
        DisplayImageOptions.Builder bannerBuilder = new DisplayImageOptions.Builder();
        bannerBuilder.displayer(new SimpleBitmapDisplayer());
        bannerBuilder.resetViewBeforeLoading(true);
        bannerBuilder.showImageOnLoading(R.drawable.drawer_bg);
        bannerBuilder.showImageForEmptyUri(R.drawable.drawer_bg);
        bannerBuilder.showImageOnFail(R.drawable.drawer_bg);
        bannerBuilder.cacheInMemory(true);
        bannerBuilder.cacheOnDisk(true);
        bannerOptions = bannerBuilder.build();

        DisplayImageOptions.Builder logoBuilder = new DisplayImageOptions.Builder();
        logoBuilder.displayer(new SimpleBitmapDisplayer());
        logoBuilder.resetViewBeforeLoading(true);
        logoBuilder.showImageOnLoading(R.drawable.grey_c4me_placeholder);
        logoBuilder.showImageForEmptyUri(R.drawable.grey_c4me_placeholder);
        logoBuilder.showImageOnFail(R.drawable.grey_c4me_placeholder);
        logoBuilder.cacheInMemory(true);
        logoBuilder.cacheOnDisk(true);
        logoOptions = logoBuilder.build();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments all five fields stay null, and onCreateView then shows both
        // placeholders and leaves the text views as the layout defines them.
        if (getArguments() != null) {
            logoUrl = getArguments().getString("ICON_PARAM");
            bannerUrl = getArguments().getString("BANNER_PARAM");
            title = getArguments().getString("TITLE_PARAM");
            date = getArguments().getString("DATE_PARAM");
            place = getArguments().getString("PLACE_PARAM");
        }
    }

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title bar is removed because the layout carries its own title view.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.congress_info_dialog, container);

		ImageView bannerView = (ImageView) view.findViewById(R.id.congress_banner_image);

		// The literal string "null" counts as missing as well, so such a value skips the loader
		// and sets the banner placeholder directly instead of attempting a request.
		if(bannerUrl == null || bannerUrl.isEmpty() || "null".equals(bannerUrl)){
			bannerView.setImageResource(R.drawable.drawer_bg);
		}
		else{
			ImageLoader.getInstance().displayImage(bannerUrl, bannerView, bannerOptions);
		}

		ImageView logoView = (ImageView) view.findViewById(R.id.congress_logo_image);

		// Same rule as for the banner, falling back to the grey placeholder that logoOptions also
		// uses while loading or on failure.
		if(logoUrl == null || logoUrl.isEmpty() || "null".equals(logoUrl)){
			logoView.setImageResource(R.drawable.grey_c4me_placeholder);
		}
		else{
            ImageLoader.getInstance().displayImage(logoUrl, logoView, logoOptions);
		}

		TextView titleView = (TextView) view.findViewById(R.id.congress_title);

		// A null value keeps the layout's own text instead of clearing it.
		if(title != null){
			titleView.setText(title);
		}

		TextView dateView = (TextView) view.findViewById(R.id.date_text);

		if(date != null){
			dateView.setText(date);
		}

		TextView placeView = (TextView) view.findViewById(R.id.place_text);

		if(place != null){
			placeView.setText(place);
		}

		return view;
	}
}
