/*
 * Lets the user change their PIN by entering the current PIN and the new PIN twice. The entries
 * are checked in order: the current PIN must be non-empty and differ from the new one, then the
 * new PIN must be non-empty and match its confirmation. A valid change saves the new PIN under
 * "keyNewPas". It then encrypts "CHNPIN;" with the old and new PINs and hands the result to
 * ProcessingSMS with pendingPasswordChange set. Exit clears that flag and returns to
 * NewMainScreen.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ChangePass extends Activity {
	Button nextButton;
	Button exitButton;
	TextView label;
	EditText oldPassInput;
	EditText newPassInput;
	EditText confirmInput;
	TextView titleView;
	private Handler handler = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep screen on
		AppUtils.acquireWakeLock(this);

		EcSoapClient.accessPref(this, "keyCountry", null, true);

		if (LoginScreen.layoutSize.equals("0")) {
			setContentView(R.layout.changepasssms);
		} else {
			setContentView(R.layout.changepasssms_big);
		}

		label = (TextView) findViewById(R.id.textView1);
		titleView = (TextView) findViewById(R.id.textView2);
		titleView.setBackgroundColor(Color.LTGRAY);

		oldPassInput = (EditText) findViewById(R.id.enterOldPass);
		newPassInput = (EditText) findViewById(R.id.editText1);
		confirmInput = (EditText) findViewById(R.id.editText2);

		nextButton = (Button) findViewById(R.id.NEXT);
		exitButton = (Button) findViewById(R.id.EXIT);

		// set portrait mode
		if (LoginScreen.portraitMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		nextButton // set next button listener
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						String newPass1 = newPassInput.getText().toString();
						String newPass2 = confirmInput.getText().toString();
						String oldPass = oldPassInput.getText().toString();
						
						// put old password check in if the old pass is empty or is the same with the new pass
						if (oldPass == null || oldPass.equals("") || oldPass.equals(newPass1)){
							String dialogueMsg = "Current PIN can not be empty and can not be the same with new PIN!";
							Dialog errorDialog = new AlertDialog.Builder(
									ChangePass.this)
									.setTitle(
											getString(R.string.ID_ERROR))
									.setMessage(dialogueMsg)
									.setNegativeButton(
											getString(R.string.ID_OK),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

													dialog.dismiss();
												}
											}).create();
							errorDialog.setCancelable(false);
							errorDialog.show();
						}else if (newPass1 == null || newPass1.equals("")
								|| !newPass1.equals(newPass2)) {
							// The mismatch message is the default; an empty new PIN or an empty
							// confirmation picks a more specific one, e.g. new "1234" with
							// confirmation "" shows ID_WCPCBE.
							String dialogueMsg = getString(R.string.ID_WCPIDFNP);
							if (newPass1 == null || newPass1.equals("")) {
								dialogueMsg = getString(R.string.ID_WNEWPCE);
							} else if (newPass2 == null || newPass2.equals("")) {
								dialogueMsg = getString(R.string.ID_WCPCBE);
							}
							Dialog errorDialog = new AlertDialog.Builder(
									ChangePass.this)
									.setTitle(
											getString(R.string.ID_ERROR))
									.setMessage(dialogueMsg)
									.setNegativeButton(
											getString(R.string.ID_OK),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

													dialog.dismiss();
												}
											}).create();
							errorDialog.setCancelable(false);
							errorDialog.show();
						} else {
							// The new PIN is saved before the SMS flow starts, so it is stored
							// even if that flow does not finish.
							EcSoapClient.accessPref(
									ChangePass.this,
									"keyNewPas", newPass1, false);

							if (Integer.toString(13).equals(Integer.toString(13))) {
								// The encrypted command goes both into the "SMS" extra and into
								// the static Confirm.code.
								String sb = DesCrypto.encryptDataWithTwoKeys(ChangePass.this, "CHNPIN;", oldPass, newPass1);
								// Tells ProcessingSMS that this send is a PIN change; the exit
								// button resets it to false.
								ProcessingSMS.pendingPasswordChange=true;
								Bundle bundle = new Bundle();
								bundle.putString("SMS", sb);
								Confirm.code=sb;
								bundle.putString("PHONENUMBER", LoginScreen.unusedText);
								MainActivity.launchIntent.setClass(ChangePass.this, ProcessingSMS.class);
								MainActivity.launchIntent.putExtras(bundle);
								startActivity(MainActivity.launchIntent);
								finish();
							} else {
								Result.setResultCode(4);
								MainActivity.launchIntent.setClass(
										ChangePass.this,
										Result.class);
								startActivity(MainActivity.launchIntent);
								finish();
							}
						}
					}
				});

		exitButton // set cancel button listener
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Cancelling clears the pending flag so a later SMS flow is not treated as
						// a PIN change.
						ProcessingSMS.pendingPasswordChange=false;
						MainActivity.launchIntent.setClass(
								ChangePass.this,
								NewMainScreen.class);
						startActivity(MainActivity.launchIntent);
						finish();
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key acts as Exit, and every key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitButton.performClick();
		}
		return true;
	}

}
