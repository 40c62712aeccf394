/*
 * Shows the voucher PIN, and for types other than VR also the amount, both taken from the starting
 * intent's extras. Back returns to EnterPin and Next goes to Result with result code 28. Both
 * forward the same extras unchanged through MainActivity.launchIntent.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ConfirmForeVoucher extends Activity {
	Button nextButton;
	Button backButton;
	TextView titleView;
	TextView pinTextView;
	EditText inputField;

	/**
	 * Kept for both listeners, which pass it on as received.
	 */
	Bundle extras = null;
	public static String voucherSerial;
	public static String voucherPin;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		if (LoginScreen.layoutSize.equals("0")) {
			setContentView(R.layout.confirmforevoucher);
		} else {
			setContentView(R.layout.confirmforevoucher_big);
		}

		titleView = (TextView) findViewById(R.id.textView2);
		pinTextView = (TextView) findViewById(R.id.textView1);
		inputField = (EditText) findViewById(R.id.editText1);
		titleView.setText(R.string.Confirm);
		titleView.setBackgroundColor(Color.LTGRAY);
		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);
		if (LoginScreen.portraitMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		extras = getIntent().getExtras();
		// The type extra must be present. VR shows the PIN alone; any other type adds an amount
		// line.
		if (extras.getString("type").equals("VR")) {
			pinTextView.setText(getString(R.string.ID_YOURPIN)
					+ extras.getString("pin"));
		} else {
			pinTextView.setText(getString(R.string.ID_YOURPIN)
					+ extras.getString("pin") + "\n"
					+ getString(R.string.ID_YOURAMOUNT)
					+ extras.getString("amount"));
		}

		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				MainActivity.launchIntent.setClass(
						ConfirmForeVoucher.this, EnterPin.class);
				MainActivity.launchIntent.putExtras(extras);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});
		nextButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Result code 28 is set before Result starts.
				Result.setResultCode(28);
				MainActivity.launchIntent.setClass(
						ConfirmForeVoucher.this, Result.class);
				MainActivity.launchIntent.putExtras(extras);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});
	}

	/**
	 * Every key event is consumed, and the back key is handled as a press of Back.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			backButton.performClick();
		}

		return true;

	}
}
