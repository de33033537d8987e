package pl.bramevex.myconf.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.stream.StreamPlayer;

/**
 * Dialog containning multiple streams
 *
 */
public class StreamChooserDialog extends DialogFragment  {

	/**
	 * Kept so the click handler can map a list position back to its URI.
	 */
	private ArrayList<String> streamUris;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get names of streams
		this.streamUris = this.getArguments().getStringArrayList("stream_uris");

		// Convert string streams to array
		String[] items = new String[this.streamUris.size()]; 
		// Labels are the stream_space text plus a 1-based number, e.g. three URIs give suffixes 1,
		// 2 and 3.
		for (int i = 0; i < items.length; i++) { 
			items[i] = getActivity().getString(R.string.stream_space) + (i + 1); 
		} 

		// Show dialog's content
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.available_streams)
		// Set up items
		.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Play selected stream
				StreamPlayer player = new StreamPlayer(getActivity(), streamUris.get(which));
				player.play();
			}
		});
		return builder.create();
	}

	/**
	 * New instance with stream uris
	 */
	public static StreamChooserDialog newInstance(ArrayList<String> streamUris) {
		StreamChooserDialog dialog = new StreamChooserDialog();
		// Supply stream uris as an argument.
		Bundle args = new Bundle();
		// The key must match the one read in onCreateDialog().
		args.putStringArrayList("stream_uris", streamUris);
		dialog.setArguments(args);
		return dialog;
	}
}
