/*
 * Asks for a chat login, stores it through ChatLoginUtils and hands it to the hosting activity
 * together with the congress id, type and room id given to newInstance. Those three values travel
 * in the arguments bundle and are read back in onCreate, so they survive recreation of the
 * fragment. onCreateView builds the form and the button handlers. onResume then refills the input
 * with any saved login, relying on the context field that onCreateView sets.
 */
package pl.bramevex.myconf.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.regex.Pattern;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.chat.ChatLoginUtils;
import pl.bramevex.myconf.chat.LoginTextWatcher;

public class ChatAccountDialog extends DialogFragment {

        /**
         * Set in onCreateView and read in onResume, which the fragment lifecycle calls later.
         */
        private Context context;
        private Button okButton;
        private Button cancelButton;
        private EditText loginInput;
        private String type;

        private int congressId;
        private int roomId;

        private Pattern loginPattern;

        /**
         * Implemented by the hosting activity to receive the confirmed login; an activity without
         * it still gets the login saved but receives no callback.
         */
        public static interface OnAccountSavedListener
        {
            public void onAccountSaved(String login, int congressId, String type, int roomId);
        }

        public static ChatAccountDialog newInstance(int congressId, String type, int roomId)
        {
            ChatAccountDialog dialog = new ChatAccountDialog();

            Bundle bundle = new Bundle();
            bundle.putInt("congress_id", congressId);
            bundle.putString("type", type);
            bundle.putInt("room_id", roomId);
            dialog.setArguments(bundle);

            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            // A missing key leaves its field at its default, which is 0 for the ids and null for
            // type.
            if(args != null && !args.isEmpty())
            {
                if(args.containsKey("congress_id"))
                {
                    congressId = args.getInt("congress_id");
                }


                if(args.containsKey("type"))
                {
                    type = args.getString("type");
                }

                if(args.containsKey("room_id"))
                {
                    roomId = args.getInt("room_id");
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            context = getActivity();
            View v = inflater.inflate(R.layout.chat_account, container);
            this.loginPattern = ChatLoginUtils.getLoginPattern();

            loginInput = (EditText) v.findViewById(R.id.chat_user_login);
            okButton = (Button) v.findViewById(R.id.chat_ok_button);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The trimmed text is stored before the callback, so a saved login exists even
                    // when the activity does not listen; for input "  guest42 " the stored and
                    // passed login is "guest42".
                    Context context = getActivity().getApplicationContext();
                    String login = loginInput.getText().toString().trim();
                    ChatLoginUtils.saveLogin(context, login);

                    FragmentActivity activity = getActivity();

                    if(activity != null && activity instanceof OnAccountSavedListener)
                    {
                        ((OnAccountSavedListener) activity).onAccountSaved(login, congressId, type, roomId);
                    }

                    dismiss();
                }
            });

            cancelButton = (Button) v.findViewById(R.id.chat_cancel_button);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // loginPattern must already be set at this point, since the watcher receives it here
            // along with the input and the OK button.
            loginInput.addTextChangedListener(new LoginTextWatcher(loginInput, okButton, loginPattern));

            loginInput.requestFocus();
            // Focus is requested first so the soft keyboard opens straight onto the login field.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            getDialog().setTitle(getString(R.string.chat_dialog_title));

            return v;
        }

        @Override
        public void onResume()
        {
            super.onResume();

            // Runs on every resume, so a saved login replaces whatever was typed before the dialog
            // was paused; with no saved login the field keeps its text.
            String savedLogin = ChatLoginUtils.getSavedLogin(context);

            if(savedLogin != null)
            {
                loginInput.setText(savedLogin);
            }
        }
}
