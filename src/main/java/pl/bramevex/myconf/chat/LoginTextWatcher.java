/*
 * Keeps a button's enabled state in step with an input field: after each edit the field's whole
 * text, trimmed of surrounding spaces, must fully match the given pattern.
 */
package pl.bramevex.myconf.chat;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Enables the OK button only while the login field's trimmed text matches the login pattern.
 */
public class LoginTextWatcher implements TextWatcher {

	private final EditText input;
	private final Button okButton;
	private final Pattern pattern;

	public LoginTextWatcher(EditText input, Button okButton, Pattern pattern) {
		this.input = input;
		this.okButton = okButton;
		this.pattern = pattern;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Reads the field rather than s and uses matches(), so the pattern has to cover the entire
		// trimmed text, not just a part of it.
		okButton.setEnabled(pattern.matcher(input.getText().toString().trim()).matches());
	}
}
