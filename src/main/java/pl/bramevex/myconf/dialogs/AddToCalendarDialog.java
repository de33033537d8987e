package pl.bramevex.myconf.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.fragments.PresentationDetailFragment;
import pl.bramevex.myconf.fragments.SessionDetailFragment;

/**
 * Asks whether to add an item to the calendar. The answer goes to the fragment given to
 * newInstance, which is either a PresentationDetailFragment or a SessionDetailFragment.
 */
public class AddToCalendarDialog extends DialogFragment
{
	private Fragment listener;

	private Button dontAddButton;
	private Button addButton;

	private CheckBox addToCalendarCheckBox;

	private View.OnClickListener dontAddClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// remember the choice so the question is not asked again
			if(addToCalendarCheckBox.isChecked())
			{
				// Stored only when the checkbox is ticked. A decline is stored as the R.string.two
				// value and an accept as R.string.one.
				pl.bramevex.myconf.activities.Preferences.saveAddToCalendarChoice(getActivity(), getString(R.string.two));
			}

			try
			{
				// A listener that implements neither interface, or is null, gets no call. The
				// click then does nothing beyond the optional save, and the dialog is not
				// dismissed here.
				if(listener instanceof PresentationDetailFragment)
				{
					((PresentationDetailFragment) listener).declineAddToCalendar();
				}
				else if(listener instanceof SessionDetailFragment)
				{
					((SessionDetailFragment) listener).declineAddToCalendar();
				}
			}
			catch(Exception ex)
			{
				// An exception from the listener callback is logged and swallowed, so the click
				// never crashes the dialog.
				ex.printStackTrace();
			}
		}
	};

	private View.OnClickListener addClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// remember the choice so the question is not asked again
			if(addToCalendarCheckBox.isChecked())
			{
				pl.bramevex.myconf.activities.Preferences.saveAddToCalendarChoice(getActivity(), getString(R.string.one));
			}

			try
			{
				if(listener instanceof PresentationDetailFragment)
				{
					((PresentationDetailFragment) listener).addToCalendar();
				}
				else if(listener instanceof SessionDetailFragment)
				{
					((SessionDetailFragment) listener).addToCalendar();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		listener = getTargetFragment();

		setStyle(STYLE_NO_TITLE, R.style.Theme_CustomDialog);
	}

	public static AddToCalendarDialog newInstance(Fragment listener)
	{
		AddToCalendarDialog myDialog = new AddToCalendarDialog();

		// Kept in a field and as the target fragment, which the fragment manager restores.
		myDialog.listener = listener;
		myDialog.setTargetFragment(listener, 0);

		return myDialog;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.add_to_calendar_question_dialog, container, false);

		addToCalendarCheckBox = v.findViewById(R.id.calendar_checkbox);

		dontAddButton = v.findViewById(R.id.calendar_dont_add_button);
		dontAddButton.setOnClickListener(dontAddClickListener);

		addButton = v.findViewById(R.id.calendar_add_button);
		addButton.setOnClickListener(addClickListener);

		return v;
	}
}
