/*
 * Holds the views of one congress list item, each looked up once by id when the holder is built,
 * so the adapter's binding reaches them through the getters without searching the item again.
 * cardView is the item's root view itself, and it is the only public field. Any getter returns
 * null when the inflated layout has no view with that id, because findViewById returns null for a
 * missing id.
 */
package pl.bramevex.myconf.congresses;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import pl.bramevex.dghd2020.R;

/**
 * The views of one congress in the list (layouts congress_rect_item and congress_list_item): the
 * card, logo, title, dates, place, the menu button and the status (download progress or the
 * downloaded icon).
 */
public class CongressViewHolder extends RecyclerView.ViewHolder {

	public final View cardView;
	private final ImageView logoView;
	private final TextView titleView;
	private final TextView dateView;
	private final TextView locationView;
	private final ImageButton menuButton;
	private final ViewSwitcher statusSwitcher;
	private final ProgressBar progressBar;
	private final ImageView statusIcon;

	public CongressViewHolder(View itemView) {
		super(itemView);
		// The root is kept as the card, so a listener set on cardView covers the whole item.
		cardView = itemView;
		logoView = itemView.findViewById(R.id.congress_logo);
		titleView = itemView.findViewById(R.id.congress_title);
		dateView = itemView.findViewById(R.id.congress_date);
		locationView = itemView.findViewById(R.id.congress_location);
		menuButton = itemView.findViewById(R.id.congress_menu_button);
		// The switcher and its progress bar and icon are found separately, so binding can set the
		// progress and the icon and then pick the shown child.
		statusSwitcher = itemView.findViewById(R.id.congress_status_switcher);
		progressBar = itemView.findViewById(R.id.congress_status_progressBar);
		statusIcon = itemView.findViewById(R.id.status_icon);
	}

	public ImageView getLogoView() {
		return logoView;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public TextView getDateView() {
		return dateView;
	}

	public TextView getLocationView() {
		return locationView;
	}

	public ImageButton getMenuButton() {
		return menuButton;
	}

	public ViewSwitcher getStatusSwitcher() {
		return statusSwitcher;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public ImageView getStatusIcon() {
		return statusIcon;
	}
}
