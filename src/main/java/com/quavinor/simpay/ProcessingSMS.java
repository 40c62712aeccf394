/*
 * Sends one SMS holding Confirm.code and shows its progress. onCreate picks the number
 * (LoginScreen.unusedText if it is not empty, otherwise a fixed fallback), schedules the send four
 * seconds later and advances the keyENSeq counter; in demo mode it sends nothing and leaves at
 * once. onResume registers receivers for the sent and delivered broadcasts fired by the
 * PendingIntents built in onCreate, and onPause removes them, so results arriving while paused are
 * not shown. A successful send applies any pending password change and leaves through the Back
 * button, whose handler picks the next screen.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProcessingSMS extends Activity {

	TextView titleText, statusText;

	Bundle extras;

	ProgressBar progressBar;

	Button backButton;

	String sentAction = "SMS_SENT";

	String deliveredAction = "SMS_DELIVERED";

	PendingIntent sentIntent;

	PendingIntent deliveredIntent;

	BroadcastReceiver sentReceiver;

	BroadcastReceiver deliveredReceiver;

	String pin = null;

	/**
	 * When set, Back goes to EnterPinSMS for a G24 transaction instead of the main screen, and the
	 * flag is cleared as it is used.
	 */
	public static boolean pinFlowActive = false;
	/**
	 * When set, a successful send copies keyNewPas into keyPas, then clears the flag.
	 */
	public static boolean pendingPasswordChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);

		// check if device is big screen
		if (LoginScreen.layoutSize.equals("0")) {
			setContentView(R.layout.processing);
		} else {
			setContentView(R.layout.processing_big);
		}

		extras = getIntent().getExtras();

		backButton = (Button) findViewById(R.id.BACK);

		titleText = (TextView) findViewById(R.id.textView2);
		statusText = (TextView) findViewById(R.id.textView1);
		titleText.setText("Processing");
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);

		// Both use request code 0, but their actions differ, so the two PendingIntents stay
		// distinct and neither replaces the other.
		sentIntent = PendingIntent.getBroadcast(this, 0, new Intent(sentAction), 0);
		deliveredIntent = PendingIntent.getBroadcast(this, 0, new Intent(deliveredAction), 0);

		if (LoginScreen.portraitMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		backButton.setVisibility(View.INVISIBLE);

		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if ((Confirm.transactionType != null) && Confirm.transactionType.equals("G24") && pinFlowActive) {
					pinFlowActive = false;
					MainActivity.launchIntent.setClass(ProcessingSMS.this, EnterPinSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else {
					// where set to 0 is merged into the shared launchIntent along with the extras
					// this screen was started with.
					extras.putShort("where", (short) 0);
					MainActivity.launchIntent.setClass(ProcessingSMS.this, NewMainScreen.class);
					MainActivity.launchIntent.putExtras(extras);
					startActivity(MainActivity.launchIntent);
					finish();
				}
			}
		});

		// Fallback number used when LoginScreen.unusedText is null or empty.
		String tempNum = "1234";
		if (LoginScreen.unusedText != null && !LoginScreen.unusedText.equals("")) {
			tempNum = LoginScreen.unusedText;
		}

		String code = Confirm.code;

		if (LoginScreen.demoMode) {
			backButton.performClick();
		} else {
			sendSms(tempNum, code);
			// The counter advances when the send is scheduled, not when it succeeds; a stored
			// value that is not a number makes parseInt throw.
			final int nextSeq = Integer.parseInt(ActivityHelper.accessPref(this, "keyENSeq", "", true)) + 1;
			ActivityHelper.accessPref(this, "keyENSeq", String.valueOf(nextSeq), false);
		}

	}

	private void sendSms(final String telNumber, final String tempCode) {
		SmsManager sm = SmsManager.getDefault();
		String code = tempCode;
		final String tempNumber = telNumber;
		final SmsManager smsManager = sm;
		smsManager.divideMessage(code);

		// The 4000 ms delay runs on the main thread, so onResume has already registered the result
		// receivers by the time the message is sent.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Sending SMS
				smsManager.sendTextMessage(tempNumber, null, code, sentIntent, deliveredIntent);
			}
		}, 4000);

	}

	@Override
	public void onResume() {
		super.onResume();

		statusText.setText("Sending...");
		progressBar.setVisibility(View.VISIBLE);

		// Every sent result shows Back, but only RESULT_OK leaves on its own; error codes stay on
		// screen with a message, and an unlisted code leaves the progress bar running.
		sentReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				backButton.setVisibility(View.VISIBLE);

				switch (getResultCode()) {
				case Activity.RESULT_OK:
					progressBar.setVisibility(View.INVISIBLE);
					statusText.setText("Success");
					savePendingPassword();
					backButton.performClick();
					break;

				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					progressBar.setVisibility(View.INVISIBLE);
					statusText.setText("Generic failure");
					break;

				case SmsManager.RESULT_ERROR_NO_SERVICE:
					progressBar.setVisibility(View.INVISIBLE);
					statusText.setText("No service");
					break;

				case SmsManager.RESULT_ERROR_NULL_PDU:
					progressBar.setVisibility(View.INVISIBLE);
					statusText.setText("Null PDU");
					break;

				case SmsManager.RESULT_ERROR_RADIO_OFF:
					progressBar.setVisibility(View.INVISIBLE);
					statusText.setText("Radio off");
					break;

				default:
					break;
				}

			}
		};

		deliveredReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				backButton.setVisibility(View.VISIBLE);

				switch (getResultCode()) {
				case Activity.RESULT_OK:
					progressBar.setVisibility(View.INVISIBLE);
					statusText.setText("SMS delivered");
					break;

				case Activity.RESULT_CANCELED:
					progressBar.setVisibility(View.INVISIBLE);
					statusText.setText("SMS not delivered");
					break;
				}
			}
		};

		// New receiver objects are made and registered on each resume, matching the unregister
		// calls in onPause.
		registerReceiver(deliveredReceiver, new IntentFilter(deliveredAction));
		registerReceiver(sentReceiver, new IntentFilter(sentAction));

	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(sentReceiver);
		unregisterReceiver(deliveredReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backButton.performClick();
			// keys never exit the application from here
			break;
		}
		return true;
	}

	/**
	 * Called only after a successful send, so the stored password changes only once the message
	 * has gone out.
	 */
	private void savePendingPassword() {
		if (pendingPasswordChange) {
			final String newPassword = ActivityHelper.accessPref(this, "keyNewPas", null, true);
			ActivityHelper.accessPref(this, "keyPas", newPassword, false);
			pendingPasswordChange = false;
		}
	}

}
