/*
 * Collects a voucher PIN and, unless the voucher type is "VR", an amount, then passes them on to
 * ConfirmForeVoucher through the shared MainActivity.launchIntent. The layout size and screen
 * orientation come from static settings in LoginScreen. The bundle that started this screen is
 * added to and forwarded whole. The back key and the Back button both return to NewMainScreen with
 * "where" set to 0.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EnterPin extends Activity {

	EditText pinEdit;
	EditText amountEdit;
	TextView amountLabel;
	TextView titleText;

	/**
	 * This is the launching intent's bundle; the Next handler writes into it before forwarding it.
	 */
	Bundle extras;
	Button nextButton;
	Button backButton;

	/**
	 * The back key runs the Back button's handler. Returning true for every key means all other
	 * keys are consumed as well.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		// A layoutSize of "0" selects the regular layout; any other value selects the big one.
		if (LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.enterpin);
		else
			setContentView(R.layout.enterpin_big);

		titleText = (TextView) findViewById(R.id.textView2);
		titleText.setBackgroundColor(Color.LTGRAY);

		amountLabel = (TextView) findViewById(R.id.textView4);
		pinEdit = (EditText) findViewById(R.id.editText1);
		amountEdit = (EditText) findViewById(R.id.editText2);
		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);

		if (LoginScreen.portraitMode)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		Intent i = getIntent();
		extras = i.getExtras();

		// Recharge vouchers carry no amount
		if (extras.getString("eVoucherType").equals("VR")) {
			amountLabel.setVisibility(View.INVISIBLE);
			amountEdit.setVisibility(View.INVISIBLE);
		}

		if (extras.getString("pin") != "")
			pinEdit.setText(extras.getString("pin"));

		if (extras.getString("amount") != "")
			amountEdit.setText(extras.getString("amount"));

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (extras.getString("eVoucherType").equals("VR")) {
					String p = pinEdit.getText().toString();
					// The PIN needs at least 16 characters, so a 15-digit entry shows the warning
					// and the screen stays open.
					if (p == null || p.equals("") || p.length() < 16) {
						Dialog d = new AlertDialog.Builder(EnterPin.this)
								.setTitle(getString(R.string.ID_WARNPINEMPTY))
								.setNegativeButton(
										getString(R.string.ID_OK),
										new Dialog.OnClickListener() {
											public void onClick(
													DialogInterface di, int i) {
												di.dismiss();
											}
										}).create();
						// The warning can only be closed with its OK button.
						d.setCancelable(false);
						d.show();
					} else {
						// The PIN and type "VR" go into extras, and the whole bundle is copied
						// onto the shared intent.
						extras.putString("pin", p);
						extras.putString("type", "VR");
						MainActivity.launchIntent.setClass(EnterPin.this,
								ConfirmForeVoucher.class);
						MainActivity.launchIntent.putExtras(extras);
						startActivity(MainActivity.launchIntent);
						// Finishing removes this screen from the back stack.
						finish();
					}
				} else {

					String p = pinEdit.getText().toString();
					String a = amountEdit.getText().toString();
					// Other voucher types also need a non-empty amount, and the same 16-character
					// PIN rule applies.
					if (a == null || a.equals("") || p == null || p.equals("")
							|| p.length() < 16) {
						Dialog d = new AlertDialog.Builder(EnterPin.this)
								.setTitle(getString(R.string.ID_WARNPINEMPTY))
								.setNegativeButton(
										getString(R.string.ID_OK),
										new Dialog.OnClickListener() {
											public void onClick(
													DialogInterface di, int i) {
												di.dismiss();
											}
										}).create();
						d.show();
					} else {
						extras.putString("type", "VA");
						extras.putString("pin", p);
						extras.putString("amount", a);
						MainActivity.launchIntent.setClass(EnterPin.this,
								ConfirmForeVoucher.class);
						MainActivity.launchIntent.putExtras(extras);
						startActivity(MainActivity.launchIntent);
						finish();
					}
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// putExtras adds "where" to whatever extras the shared intent already holds.
				Bundle dataPack = new Bundle();
				short where = 0;
				dataPack.putShort("where", where);
				MainActivity.launchIntent.setClass(EnterPin.this,
						NewMainScreen.class);
				MainActivity.launchIntent.putExtras(dataPack);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});

	}

}
