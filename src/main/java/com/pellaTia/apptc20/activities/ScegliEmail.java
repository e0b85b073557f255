/*
 * Asks a user whose username is not an email for an email address, then completes the login
 * through LoginTask.finishLogin. The constructor builds and shows the dialog at once, prefilled
 * with the saved email. The dialog cannot be cancelled, so one of its two buttons always decides.
 * OK with a valid address saves it as the event's email. The other button records the refusal and
 * finishes the login with the earlier email.
 */
package com.pellaTia.apptc20.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.StringUtils;

/**
 * Per un utente il cui username non è un'email: chiede l'email da usare e conclude il login; chi
 * rinuncia non viene più chiesto (USER_EMAIL_DENIED&lt;evento&gt;_&lt;utente&gt;).
 */
public class ScegliEmail implements DialogInterface.OnClickListener {

	private final Context context;
	private final LoginTask task;
	private final String user;
	private final boolean loginAMulti;
	private final String idEvento;
	private final String pwd;
	private final SharedPreferences prefs;
	private final String email;
	private final EditText campoEmail;

	public ScegliEmail(Context context, LoginTask task, String user, boolean loginAMulti, String idEvento, String pwd,
			SharedPreferences prefs, String email) {
		this.context = context;
		this.task = task;
		this.user = user;
		this.loginAMulti = loginAMulti;
		this.idEvento = idEvento;
		this.pwd = pwd;
		this.prefs = prefs;
		this.email = email;
		campoEmail = new EditText(context);
		campoEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		campoEmail.setText(email);
		new AlertDialog.Builder(context).setTitle(R.string.scegli_email_titolo).setView(campoEmail).setCancelable(false)
				.setPositiveButton(R.string.dialog_ok, this).setNegativeButton(R.string.annulla, this).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			String scelta = campoEmail.getText().toString().trim();
			// An invalid entry shows a message and opens a fresh dialog, prefilled with the
			// original email, because pressing a button has already dismissed this one.
			if (!StringUtils.isValidEmail(scelta)) {
				Toast.makeText(context, R.string.scegli_email_non_valida, Toast.LENGTH_SHORT).show();
				new ScegliEmail(context, task, user, loginAMulti, idEvento, pwd, prefs, email);
				return;
			}
			prefs.edit().putString("com.pellaTia.apptc20.EMAIL" + idEvento, scelta).commit();
			task.finishLogin(context, user, pwd, scelta, task.dLInt, task.apriActivity);
		} else {
			// The refusal flag is keyed by event and user, and LoginTask checks it before showing
			// this dialog again.
			prefs.edit().putBoolean("com.pellaTia.apptc20.USER_EMAIL_DENIED" + idEvento + "_" + user, true).commit();
			// The login still completes, using the email saved before the dialog, which may be "".
			task.finishLogin(context, user, pwd, email, task.dLInt, task.apriActivity);
		}
	}
}
