/*
 * Registers the user's account behind a progress screen, using fields passed in the launching
 * intent's extras. When EnterNameAndEmail.infoComplete is set, it registers by email, name and
 * phone; otherwise it also sends bank details. resultAction is posted back on this activity's
 * handler and reads the static checkSucceeded and checkFailed flags, which onCreate resets.
 * Success clears infoComplete and opens EnterPassFromSMS. Failure shows the error and reveals
 * Back, which returns to EnterNameAndOthers.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CheckHealthAndGetSMS extends Activity {

	Button nextButton;
	Button backButton;
	TextView titleView;
	TextView statusView;
	ProgressBar progressBar;
	public static boolean checkSucceeded = false;
	public static boolean checkFailed = false;
	Bundle extras;
	private Handler handler = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep screen on
		AppUtils.acquireWakeLock(this);

		if (LoginScreen.layoutSize.equals("0")) {
			setContentView(R.layout.common_result);
		} else {
			setContentView(R.layout.common_result_big);
		}

		// Supplies the registration fields, read under keys such as "lasttName" and "GTbank"
		// exactly as spelled.
		extras = getIntent().getExtras();

		// The flags are static and reset here so a previous attempt's result is not reused.
		checkSucceeded = false;
		checkFailed = false;

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);

		titleView = (TextView) findViewById(R.id.textView2);
		statusView = (TextView) findViewById(R.id.textView1);

		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);

		titleView.setText(getString(R.string.Wizard_Init));

		titleView.setBackgroundColor(Color.LTGRAY);

		statusView.setText(getString(R.string.Wizard_Init));

		nextButton.setVisibility(View.INVISIBLE);
		backButton.setVisibility(View.INVISIBLE);

		// set portrait mode
		if (LoginScreen.portraitMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// The handler must exist before the registration call, which posts resultAction on it.
		handler = new Handler();

		// register the account; resultAction is posted back with the result
		if (EnterNameAndEmail.infoComplete) {
			// register with the email address, user name, surname and phone
			// number
			EcSoapClient.registerEmailAccount(this, handler,
					resultAction, extras.getString("firstName"),
					extras.getString("lasttName"), extras.getString("Email"),
					extras.getString("mobileNumber"));
		} else {
			// register with the bank details as well
			EcSoapClient.registerBankAccount(this, handler,
					resultAction, extras.getString("firstName"),
					extras.getString("lasttName"), extras.getString("GTbank"),
					extras.getString("bankID"), extras.getString("Email"),
					extras.getString("mobileNumber"));
		}

		// Back is hidden until a failure; the back key reaches it regardless.
		backButton // set cancel button listener
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(final View v) {

						MainActivity.launchIntent.setClass(
								CheckHealthAndGetSMS.this,
								EnterNameAndOthers.class);
						startActivity(MainActivity.launchIntent);
						finish();
					}
				});
	}

	final Runnable resultAction = new Runnable() {
		public void run() {
			progressBar.setVisibility(View.INVISIBLE);

			// Success clears infoComplete, so the next registration uses the bank-details path
			// unless the flag is set again.
			if (checkSucceeded == true && checkFailed == false) {
				EnterNameAndEmail.infoComplete = false;
				
				MainActivity.launchIntent.setClass(
						CheckHealthAndGetSMS.this,
						EnterPassFromSMS.class);
				startActivity(MainActivity.launchIntent);
				finish();

				// The status text is still set after finish(), on an activity that is closing.
				statusView.setText(EcSoapClient.resultMessage);
			} else if (checkFailed == true) {
				statusView.setText(getString(R.string.ID_ERROR)
						+ EcSoapClient.resultMessage);
				backButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key acts as Back, and every key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}

}
