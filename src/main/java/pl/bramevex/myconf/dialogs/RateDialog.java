/*
 * Lets the user rate an event and add a comment, then submits both through RatingSubmitTask.
 * newInstance stores the event id, type and congress id in arguments and onCreate reads them.
 * onCreateView finds the widgets and onViewCreated wires their listeners, so the listeners depend
 * on the fields set in onCreateView. The task reports back only through resultHandler, which the
 * rate button's click handler passes to it.
 */
package pl.bramevex.myconf.dialogs;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.network.ConnectionUtils;
import pl.bramevex.myconf.tasks.RatingSubmitTask;

/**
 * Collects a star rating and an optional comment of at most 300 characters and sends them with
 * RatingSubmitTask. When the reply code is RATING_SENT, the target fragment is notified.
 */
public class RateDialog extends DialogFragment
{
	private RatingBar ratingBar;
	private EditText commentInput;
	private Button cancelButton;
	private Button rateButton;
	private TextView commentLengthText;

	private int eventId;
	private int congressId;
	private String type;
	/**
	 * Set just before a task starts; while it is true, further taps on the rate button do nothing.
	 */
	public boolean submitting = false;

	public static RateDialog newInstance(int id, String type, int congressId)
	{
		RateDialog f = new RateDialog();

		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putInt("congressId", congressId);
		args.putString("type", type);

		f.setArguments(args);
		return f;
	}

	/**
	 * Implemented by the target fragment; it receives the dialog instance itself.
	 */
	public interface OnRatingSubmittedListener
	{
		public void onRatingSubmitted(DialogFragment dialog);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.DialogPlatformDependent);


		Bundle args = getArguments();
		if(args != null && !args.isEmpty())
		{
			// The three values are read only together; if any key is missing, eventId and
			// congressId stay 0 and type stays null.
			if(args.containsKey("id") && args.containsKey("type") && args.containsKey("congressId"))
			{
				eventId = args.getInt("id");
				type = args.getString("type");
				congressId = args.getInt("congressId");
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.rate_dialog, container);

		cancelButton = (Button) view.findViewById(R.id.rate_dialog_cancel_button);
		rateButton = (Button) view.findViewById(R.id.rate_dialog_rate_button);
		ratingBar = (RatingBar) view.findViewById(R.id.rate_dialog_ratingbar);
		commentInput = (EditText) view.findViewById(R.id.rate_dialog_comment);
		commentLengthText = (TextView) view.findViewById(R.id.rate_dialog_comment_length);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		getDialog().setTitle(R.string.rating_dialog_rating_and_comment);
		// The left-icon feature is requested before its drawable is set, which
		// setFeatureDrawableResource needs.
		getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
		getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_edit);

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
				// A rating of 0 disables sending, so a rating must be chosen before the rate
				// button can act.
				if(rating > 0)
				{
					rateButton.setEnabled(true);
				}
				else
				{
					rateButton.setEnabled(false);
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismiss();
			}
		});

		commentInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
			{
				// The counter is blank for an empty comment and otherwise reads like "120/300"; at
				// 301 characters it shows "301/300" in red, matching the limit the rate button
				// enforces.
				if(charSequence != null && charSequence.toString().length() == 0)
				{
					commentLengthText.setText("");
				}
				else
				{
					commentLengthText.setText(charSequence.toString().length() + "/300");
				}

				if(charSequence != null && charSequence.toString().length() > 300)
				{
					commentLengthText.setTextColor(Color.RED);
				}
				else
				{
					commentLengthText.setTextColor(getResources().getColor(R.color.abs__primary_text_holo_light));
				}
			}

			@Override
			public void afterTextChanged(Editable editable)
			{

			}
		});

		rateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(!submitting)
				{
					if (ConnectionUtils.isOnline(getActivity().getApplicationContext()))
					{
						float rating = ratingBar.getRating();
						// The cast drops any fraction, so a rating of 3.5 is sent as 3.
						int rate = (int) rating;

						String comment = commentInput.getText().toString();

						// Over-long comments are refused with a toast rather than cut, and
						// submitting stays false so the user can shorten the text and try again.
						if (comment != null && comment.length() <= 300) {
							submitting = true;

							RatingSubmitTask task = new RatingSubmitTask(getActivity(), eventId, congressId, comment, type, rate, null, resultHandler);
							task.start();
						} else {
							Toast.makeText(getActivity().getApplicationContext(), getString(R.string.rating_dialog_edit_comment_too_long), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getActivity().getApplicationContext(), getString(R.string.session_event_list_view_offline_mode), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Created with the no-argument Handler constructor, so it uses the looper of the thread that
	 * builds the dialog, and messages from the task are handled on that thread.
	 */
	private Handler resultHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Messages with any other code are ignored here and reach no listener.
			if(msg.what == RatingSubmitTask.RATING_SENT)
			{
				Fragment target = getTargetFragment();
				if(target != null && target instanceof OnRatingSubmittedListener)
				{
					OnRatingSubmittedListener listener = (OnRatingSubmittedListener) target;
					listener.onRatingSubmitted(getSelf());
				}
			}
		}
	};

	/**
	 * Needed because inside the anonymous Handler, this refers to the handler rather than to the
	 * dialog.
	 */
	private RateDialog getSelf()
	{
		return this;
	}
}
