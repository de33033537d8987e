/*
 * Shows the chat room at one server path and lets the user post to it. newInstance puts the login,
 * account and path into the arguments, and onCreate reads them back. onCreateView builds the list
 * and the send box and starts a ChatTask that only loads the messages. Each send starts another
 * ChatTask that posts the text and then reloads. Every task replaces the adapter's contents with
 * the server's full message list.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.common.AppLog;
import pl.bramevex.myconf.common.network.ServerClient;

/**
 * The chat room of a session (or another room type): its messages and a send box, on the server's
 * /chat/<congressId>/<type>/<roomId>, as the user's chat login.
 */
public class ChatRoomFragment extends Fragment implements ChildFragment {

	private String login;
	private String accountName;
	/**
	 * The full room path built in newInstance, used both for posting and for reading.
	 */
	private String path;
	private ArrayAdapter<String> messages;
	private EditText input;

	public static ChatRoomFragment newInstance(String login, String accountName, int congressId, String type, int roomId) {
		ChatRoomFragment fragment = new ChatRoomFragment();
		Bundle args = new Bundle();
		args.putString("login", login);
		args.putString("account", accountName);
		// For example, congressId 12 and roomId 5 give "/chat/12/<type>/5".
		args.putString("path", "/chat/" + congressId + "/" + type + "/" + roomId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must come from newInstance. A fragment built any other way has no
		// arguments, and these reads throw.
		login = getArguments().getString("login");
		accountName = getArguments().getString("account");
		path = getArguments().getString("path");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_room, container, false);
		messages = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		((ListView) view.findViewById(R.id.chat_messages)).setAdapter(messages);
		input = view.findViewById(R.id.chat_message_input);
		view.findViewById(R.id.chat_send_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed, so a blank entry starts no task and is not sent.
				String text = input.getText().toString().trim();
				if (!text.isEmpty()) {
					new ChatTask(getActivity()).execute(text);
				}
			}
		});
		// With no argument the task skips the post and only reads the messages.
		new ChatTask(getActivity()).execute();
		return view;
	}

	/** Sends the message given (if any), then reads the room's messages as "login: text" lines. */
	private class ChatTask extends AsyncTask<String, Void, List<String>> {

		private final Context context;
		/**
		 * Stays false for a load-only task and when the post does not return 200, so the input is
		 * cleared only after a confirmed send.
		 */
		private boolean sent;

		ChatTask(Context context) {
			this.context = context.getApplicationContext();
		}

		@Override
		protected List<String> doInBackground(String... text) {
			try {
				// The varargs array is empty when execute() was called with no text, and then
				// nothing is posted.
				if (text.length > 0) {
					JsonObject message = new JsonObject();
					message.addProperty("login", login);
					message.addProperty("account", accountName);
					message.addProperty("text", text[0]);
					// Only HTTP 200 counts as sent. With any other code the messages are still
					// reloaded and the typed text stays in the box.
					sent = ServerClient.post(context, path, message.toString()) == HttpURLConnection.HTTP_OK;
				}
				List<String> lines = new ArrayList<String>();
				// The GET answer must be a JSON array of objects, each with "login" and "text"
				// fields.
				for (JsonElement element : JsonParser.parseString(ServerClient.get(context, path)).getAsJsonArray()) {
					JsonObject message = element.getAsJsonObject();
					lines.add(message.get("login").getAsString() + ": " + message.get("text").getAsString());
				}
				return lines;
			} catch (IOException e) {
				AppLog.error("ChatRoomFragment", "chat not reached: " + e.getMessage());
				// Null tells onPostExecute that the server could not be reached, as opposed to an
				// empty room, which gives an empty list.
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<String> lines) {
			// On failure only a toast is shown; the shown messages and the input stay as they
			// were.
			if (lines == null) {
				Toast.makeText(context, R.string.chat_unavailable, Toast.LENGTH_SHORT).show();
				return;
			}
			if (sent) {
				input.setText("");
			}
			// The list is cleared and refilled, so the server's answer replaces the messages
			// already shown instead of being appended.
			messages.clear();
			messages.addAll(lines);
		}
	}
}
