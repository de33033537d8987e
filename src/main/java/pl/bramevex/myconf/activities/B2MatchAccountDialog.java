/*
 * Asks for a B2Match login. On OK it saves the login for the congress named by the extra "cName",
 * starts fetching that congress's meetings in the background and closes.
 */
package pl.bramevex.myconf.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import pl.bramevex.dghd2020.R;
import pl.bramevex.myconf.b2match.B2MatchTask;
import pl.bramevex.myconf.common.BaseActivity;
import pl.bramevex.myconf.congress.session.CongressRegistry;

/**
 * Asks for the B2Match login of the congress named by the extra "cName"; OK registers it in
 * CongressRegistry and fetches its meetings. An empty login is refused.
 */
public class B2MatchAccountDialog extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.b2match_account);
		setTitle(R.string.b2match_account_title);
		final String congressName = getIntent().getStringExtra("cName");
		final EditText loginInput = findViewById(R.id.b2match_login);
		findViewById(R.id.b2match_ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a login of only spaces counts as empty; the toast then leaves the
				// dialog open for another try.
				String login = loginInput.getText().toString().trim();
				if (login.isEmpty()) {
					Toast.makeText(B2MatchAccountDialog.this, R.string.b2match_login_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				// Registered before the task starts, because B2MatchTask reads the login back from
				// CongressRegistry.
				CongressRegistry.registerAccount(getApplicationContext(), congressName, login);
				new B2MatchTask(getCongressSession(), congressName, getApplicationContext()).execute();
				// Closes at once; the task keeps running on the application context it was given.
				finish();
			}
		});
		findViewById(R.id.b2match_cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes without saving anything.
				finish();
			}
		});
	}
}
