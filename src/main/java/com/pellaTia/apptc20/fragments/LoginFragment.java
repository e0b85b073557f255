/*
 * Shows the login form and, on the button press, hands the typed username and password to the
 * hosting LoginActivity, which does the check.
 */
package com.pellaTia.apptc20.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pellaTia.apptc20.activities.LoginActivity;
import com.pellaTia.apptc20.commons.R;

/** Il modulo di login: nome utente, password e il pulsante che avvia il controllo di LoginActivity. */
public class LoginFragment extends Fragment implements View.OnClickListener {

	private EditText username;
	private EditText password;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login_fragment, container, false);
		username = (EditText) v.findViewById(R.id.login_username);
		password = (EditText) v.findViewById(R.id.login_password);
		v.findViewById(R.id.login_button).setOnClickListener(this);
		return v;
	}

	/**
	 * The host must be a LoginActivity or the cast fails; the username is trimmed, the password is
	 * passed exactly as typed.
	 */
	@Override
	public void onClick(View v) {
		((LoginActivity) getActivity()).login(username.getText().toString().trim(), password.getText().toString());
	}
}
