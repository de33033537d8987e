package pl.bramevex.myconf.dialogs;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.BaseDialogFragment;
import pl.bramevex.myconf.common.ImageHelper;
import pl.bramevex.myconf.locks.DatabaseLocks;
import pl.bramevex.myconf.congress.session.CongressRegistry;
import pl.bramevex.myconf.contact.data.AdditionalInfo;
import pl.bramevex.myconf.contact.data.ContactInfo;
import pl.bramevex.myconf.database.DatabaseHelper;
import pl.bramevex.myconf.exhibition.data.StandInfo;
import pl.bramevex.myconf.exhibition.data.StandPerson;
import pl.bramevex.myconf.exhibition.data.StandRepository;

/**
 * Stand description dialog used in exhibitions screens
 *
 */
public class StandDescriptionDialog extends BaseDialogFragment {

	/**
	 * Stand info database id
	 */
	private int standId;

	/**
	 * Exhibition db id
	 */
	private Integer exhibitionId = null;

	/**
	 * Stand loaded from db
	 */
	private StandInfo stand;

	/**
	 * Text values for stand's name and description
	 */
	private TextView nameText, descriptionText;

	/**
	 * Vote status of the current user for the shown stand within its exhibition.
	 */
	public static enum VoteState {
		VOTED_THIS, VOTED_OTHER, NON_VOTED
	}

	/**
	 * Is voting enabled for this stand?
	 */
	private boolean voteEnabled;

	/**
	 * Did user voted for this stand?
	 */
	private VoteState voteState;

	/**
	 * Container for name
	 */
	private RelativeLayout nameContainer;

	/**
	 * Button used for voting action
	 */
	private Button voteButton;

	/**
	 * Image view for stand logo
	 */
	private ImageView logoImage;

	/**
	 * Scroll view for description
	 */
	private ScrollView descriptionScroll;

	/**
	 * Progress bar in center of screen indicating loading
	 */
	private ProgressBar loadingIndicator;

	/**
	 * Other outlets for various stand info's
	 */
	private TextView additionalInfoText, personsValue, personsLabel, contactPersonsValue, contactPersonsLabel;

	/**
	 * New instance with id values
	 */
	public static StandDescriptionDialog newInstance(int standId, int exhibitionId) {
		StandDescriptionDialog dialog = new StandDescriptionDialog();
		// Supply id values as an argument.
		Bundle args = new Bundle();
		// Both ids are stored only when both are positive; otherwise the bundle stays empty,
		// standId keeps 0 and exhibitionId stays null, so the voting lookup is skipped.
		if (standId > 0 && exhibitionId > 0) {
			args.putInt("stand_id", standId);
			args.putInt("exhibition_id", exhibitionId);
		}
		dialog.setArguments(args);
		return dialog;
	}
	
	/**
	 * Create main view without content
	 */
	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Setup dialog view
		View v = inflater.inflate(R.layout.new_stand_dialog_description_view, container, false);

		// Set up outlets
		this.logoImage = (ImageView) v.findViewById(R.id.new_stand_descripiton_logo);
		this.nameContainer = (RelativeLayout) v.findViewById(R.id.new_stand_description_name_cont);
		this.voteButton = (Button) v.findViewById(R.id.new_stand_description_vote);
		// Voting button is always hidden
		this.voteButton.setVisibility(View.GONE);

		this.nameText = (TextView) v.findViewById(R.id.new_stand_description_name);
		this.descriptionText = (TextView) v.findViewById(R.id.new_stand_description_description);
		this.additionalInfoText = (TextView) v.findViewById(R.id.new_stand_description_additional_info);
		this.personsValue = (TextView) v.findViewById(R.id.new_stand_persons_value);
		this.personsLabel = (TextView) v.findViewById(R.id.new_stand_persons_label);
		this.contactPersonsLabel = (TextView) v.findViewById(R.id.new_contact_persons_label);
		this.contactPersonsValue = (TextView) v.findViewById(R.id.new_contact_persons_value);
		this.descriptionScroll = (ScrollView) v.findViewById(R.id.stand_description_scrollview);
		this.loadingIndicator = (ProgressBar) v.findViewById(R.id.stand_description_progress_large);
		// Thread for fetching data from db
		Thread th = new Thread(this.loadRunnable);
		th.start();

		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Custom dialog theme
		this.setStyle(STYLE_NO_TITLE, R.style.Theme_CustomDialog);
		// Restore id values
		Bundle bundle = this.getArguments();
		// Keys must match those written in newInstance; a missing key leaves the field at its
		// default.
		if (bundle != null && !bundle.isEmpty()) {
			if (bundle.containsKey("stand_id")) {
				this.standId = bundle.getInt("stand_id");
			}
			if (bundle.containsKey("exhibition_id")) {
				this.exhibitionId = bundle.getInt("exhibition_id");
			}
		}
	}

	/**
	 * Thread for loading data from db
	 */
	private Runnable loadRunnable = new Runnable() {
		// Runs off the UI thread; results go into fields that uiHandler reads after message 1
		// arrives.
		public void run() {
			ReentrantReadWriteLock.ReadLock readLock;
			// Acquire read lock
			readLock = DatabaseLocks.getLock(session.getCongress().getDatabaseName()).readLock();
			// The read lock is held until the helper is closed, so writers on the same database
			// name wait for this read to finish.
			readLock.lock();
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(getActivity(), session.getCongress().getDatabaseName());
			SQLiteDatabase db = dbHelper.openDatabase();
			FragmentActivity ctx = getActivity();

			// A null stand is handled later by showing only the empty scroll view.
			stand = StandRepository.getStand(standId, ctx, db);
			// If id values are present then check if user voted for this stand
			if (exhibitionId != null &&
					StandRepository.hasVoting(exhibitionId, ctx, db)) {
				voteEnabled = false;

				Integer result = CongressRegistry.getVotedStandId(ctx, session.getUserId(), exhibitionId);
				if (result != null) {
					// Integer is unboxed against the int id, so this compares values, not
					// references.
					if (result == standId) {
						voteState = VoteState.VOTED_THIS;
					} else {
						voteState = VoteState.VOTED_OTHER;
					}
				}
			}
			dbHelper.close();
			readLock.unlock();

			// Views are touched only in uiHandler, which is bound to the thread that created this
			// dialog, not this worker thread.
			Message msg = uiHandler.obtainMessage();
			msg.what = 1;
			uiHandler.sendMessage(msg);
		}
	};

	/**
	 * Helper handler used for proper UI update
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {

				// With no stand loaded, only the loading indicator is swapped for the empty
				// description area.
				if (stand != null) {

					// Reveal name if available
					nameContainer.setVisibility(View.VISIBLE);
					final String s = stand.getName();
					if (s != null) {

						// Stand type
						String standType = stand.getType();
						if (standType != null && standType.length() > 0) {
							standType = standType + ": ";
						} else {
							standType = "";
						}
						// Optional type prefix, e.g. type "Gold" and name "North" give "Gold:
						// North"; an empty type gives just "North".
						nameText.setText(standType + stand.getName());
						nameText.setVisibility(View.VISIBLE);
					}

					// Show description
					if (!isBlank(stand.getDescription())) {
						descriptionText.setText(Html.fromHtml(stand.getDescription()));
						descriptionText.setVisibility(View.VISIBLE);
					}
					// Show additional info if available
					if (stand.getAdditionalInfo() != null) {
						String info = "<b>Additional info:</b><br />";
						for (AdditionalInfo ai : stand.getAdditionalInfo()) {
							info += ai.getName().length() > 0 ? ai.getName() + "<br />" : "";
							info += ai.getValue().length() > 0 ? ai.getValue() + "<br />" : "";
							info += ai.getDescription().length() > 0 ? ai.getDescription() + "<br />" : "";
						}
						// info always ends with "<br />" (the header ends with it and every append
						// ends with it), so this drops exactly those 6 characters, e.g.
						// "...Value<br />" becomes "...Value".
						info = info.substring(0, info.length() - 6);
						additionalInfoText.setText(Html.fromHtml(info));
						additionalInfoText.setVisibility(View.VISIBLE);
					}
					// Show persons if available
					if (stand.getPersons() != null) {
						personsLabel.setVisibility(View.VISIBLE);
						String persons = "";
						String person;
						for (StandPerson sp : stand.getPersons()) {
							person = sp.getFirstName() + " " + sp.getLastName();
							// Entries whose first and last names trim to nothing are left out; the
							// rest are joined with ", ".
							persons += person.trim().length() > 0 ? person + ", " : "";
						}
						if (persons.endsWith(", ")) {
							// Removes the final 2-character ", " separator; an all-blank list
							// stays "".
							persons = persons.substring(0, persons.length() - 2);
						}

						personsValue.setText(Html.fromHtml(persons));
						personsValue.setVisibility(View.VISIBLE);
					}
					final ContactInfo contactInfo = stand.getContact();
					if (contactInfo != null) {
						contactPersonsLabel.setVisibility(View.VISIBLE);
						String contactPersons = "";
						String person = contactInfo.getFirstName() + " " + contactInfo.getLastName();
						contactPersons += person.trim().length() > 0 ? person + "<br />" : "";
						contactPersons += contactInfo.getAddress().length() > 0 ? contactInfo.getAddress() + "<br />" : "";
						contactPersons += contactInfo.getPhone().length() > 0 ? contactInfo.getPhone() + "<br />" : "";
						// The email is appended last without a separator or an empty check.
						contactPersons += contactInfo.getEmail();

						contactPersonsValue.setText(Html.fromHtml(contactPersons));
						contactPersonsValue.setVisibility(View.VISIBLE);
					}
					// Show stand logo if available
					final Drawable logoDrawable = ImageHelper.getDrawable(stand.getLogo(), getActivity());
					// The logo is shown only when the image resolves to a drawable.
					if (logoDrawable != null) {
						logoImage.setImageDrawable(logoDrawable);
						logoImage.setVisibility(View.VISIBLE);
					}
				}

				// Hide progress and show data
				loadingIndicator.setVisibility(View.GONE);
				descriptionScroll.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * @return if is null or empty
	 */
	private static boolean isBlank(String str) {
		// Whitespace-only text counts as blank.
		return str == null || str.trim().equals("");
	}
}
