/*
 * Lists stand entries given as strings and opens StandDescriptionDialog for a tapped one. Each
 * entry carries two ids before a semicolon and a name after it; the adapter shows only the name,
 * while the click listener parses the ids. The list travels in the arguments bundle and is read in
 * onCreate before the adapter is built. The adapter and the listener both read the same stands
 * field.
 */
package pl.bramevex.myconf.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import pl.bramevex.dghd2020.R;

public class SelectedStandsDialog extends DialogFragment {

	private ArrayList<String> stands;
    private ListView standsList;
	private StandsAdapter adapter;

	public static SelectedStandsDialog newInstance(ArrayList<String> stands)
	{
		SelectedStandsDialog f = new SelectedStandsDialog();

		Bundle args = new Bundle();
		// A null list is left out, so onCreate finds no key, stands stays null and the list shows
		// no rows.
		if(stands != null)
		{
			args.putStringArrayList("stands", stands);
		}

		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_CustomDialog);

		Bundle args = getArguments();
		if(args != null && !args.isEmpty())
		{
			if(args.containsKey("stands"))
			{
				stands = args.getStringArrayList("stands");
			}
		}

		// The adapter reads stands directly rather than holding its own list, so it sees whatever
		// onCreate assigned.
		adapter = new StandsAdapter(getActivity());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.selected_stands, container);
		standsList = (ListView) view.findViewById(R.id.selected_stand_lv);
		standsList.setAdapter(adapter);
		standsList.setOnItemClickListener(itemClickListener);

		return view;
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			try
			{
				// entries have the form "<first id>,<second id>;<name>"
				String entry = stands.get(position);
				// For "34,12;Hall A" (stand 34 of exhibition 12, as VenuePlansDialog writes it), newInstance gets 34, the part before the comma,
				// as its first argument and 12 as its second.
				String exhibitionId = entry.substring(entry.indexOf(",") + 1, entry.indexOf(";"));
				// An entry lacking a comma or semicolon, or with non-numeric ids, throws here and
				// falls through to the toast instead of opening a dialog.
				StandDescriptionDialog dialog = StandDescriptionDialog.newInstance(Integer.parseInt(entry.substring(0, entry.indexOf(",")))
						, Integer.parseInt(exhibitionId));
				dialog.show(getFragmentManager(), "DialogStandDescription");
			}
			catch(Exception ex)
			{
				Toast.makeText(getActivity(), R.string.there_is_no_more_information, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private class StandsAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public StandsAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// Without a list the adapter reports zero rows, so getItem and getView are not called.
			return stands != null ? stands.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return stands.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused, and a new row is inflated only when none is offered.
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.selected_stands_list_elem, parent, false);
			}

			TextView name = (TextView) convertView.findViewById(R.id.selected_stands_name);
			try
			{
				// For "34,12;Hall A" this shows "Hall A"; an entry without a semicolon gives
				// indexOf -1, so the substring starts at 0 and the whole entry is shown.
				String standName = stands.get(position).substring((stands.get(position).indexOf(";") + 1));
				name.setText(standName);
			}
			catch(Exception ex)
			{
				// the row is shown without a name
			}
			return convertView;
		}
	}
}
