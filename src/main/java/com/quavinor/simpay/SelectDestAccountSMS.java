/*
 * Shows a list of account types to pick as the destination of an SMS transaction, with the prompt,
 * list content and next screen all chosen by the shared static Confirm.transactionType. onCreate
 * fills the list from getAccounts, and a tap writes a position-based account code into a Bundle
 * that is merged into the shared MainActivity.launchIntent before the next screen starts and this
 * one finishes. The back button and the hardware back key take a type-dependent route to an
 * earlier screen. Layout size and orientation come from static LoginScreen settings.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SelectDestAccountSMS extends Activity {

	ListView mList;
	ArrayAdapter<String> mAdapter;
	Button bb;
	/**
	 * Created in onCreate and reused for every tap; it carries the single "DestAccount type"
	 * entry.
	 */
	Bundle destAcc;
	TextView tv;
	/**
	 * List for every type except G2; positions 0, 1 and 2 map to codes "1", "2" and "3".
	 */
	String[] elements = { "Current", "Savings", "Wallet" };
	/**
	 * Used only for G2; its extra fourth row, position 3, maps to code "4".
	 */
	String[] elements2 = { "Current", "Savings", "Wallet",
			"Airtime Acc.", };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.acquireWakeLock(SelectDestAccountSMS.this);
		// "0" picks the regular layout; any other value picks the big variant.
		if (LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.balancesms);
		else
			setContentView(R.layout.balancesms_big);
		mList = (ListView) findViewById(R.id.balasms);
		bb = (Button) findViewById(R.id.BACK);
		tv = (TextView) findViewById(R.id.textView1);

		// Only G2, G4, G5 and G6 change the prompt; other types keep the layout's own text.
		if (Confirm.transactionType.equals("G2"))
			tv.setText("Enter Destination Account Number: ");
		else if (Confirm.transactionType.equals("G4"))
			tv.setText("Destination Account: ");
		else if (Confirm.transactionType.equals("G5"))
			tv.setText("Destination Account: ");
		else if (Confirm.transactionType.equals("G6"))
			tv.setText("Destination Account: ");

		// The rows are fixed here from the current transaction type; a later change to that type
		// does not refresh the list.
		mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, getAccounts());
		mList.setAdapter(mAdapter);
		if (LoginScreen.portraitMode)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		destAcc = new Bundle();
		// The back target depends on the type: G4 returns to source selection, G5 to bank name, G6
		// to amount, and any other type to EnterDestSMS.
		bb.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (Confirm.transactionType.equals("G4")) {
					MainActivity.launchIntent.setClass(
							SelectDestAccountSMS.this,
							SelectSourceAccountSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G5")) {
					MainActivity.launchIntent.setClass(
							SelectDestAccountSMS.this, EnterBankName.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G6")) {
					MainActivity.launchIntent.setClass(
							SelectDestAccountSMS.this, EnterAmount.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else {
					MainActivity.launchIntent.setClass(
							SelectDestAccountSMS.this, EnterDestSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				}

			}

		});

		mList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Example: under G2, tapping the third row (position 2) stores "3" and opens
				// EnterAmount; G6 follows the same mapping but opens ConfirmSMS instead.
				if (Confirm.transactionType.equals("G2")) {
					if (arg2 == 0) {
						destAcc.putString("DestAccount type", "1");
					} else if (arg2 == 1) {
						destAcc.putString("DestAccount type", "2");
					} else if (arg2 == 2) {
						destAcc.putString("DestAccount type", "3");
					} else if (arg2 == 3) {
						destAcc.putString("DestAccount type", "4");
					}
					MainActivity.launchIntent.setClass(
							SelectDestAccountSMS.this, EnterAmount.class);
					// putExtras merges into the shared intent, so extras set by earlier screens
					// stay and this key replaces any earlier value.
					MainActivity.launchIntent.putExtras(destAcc);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G4")) {
					if (arg2 == 0) {
						destAcc.putString("DestAccount type", "1");
					} else if (arg2 == 1) {
						destAcc.putString("DestAccount type", "2");
					} else if (arg2 == 2) {
						destAcc.putString("DestAccount type", "3");
					}
					MainActivity.launchIntent.setClass(
							SelectDestAccountSMS.this, EnterAmount.class);
					MainActivity.launchIntent.putExtras(destAcc);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G5")) {
					if (arg2 == 0) {
						destAcc.putString("DestAccount type", "1");
					} else if (arg2 == 1) {
						destAcc.putString("DestAccount type", "2");
					} else if (arg2 == 2) {
						destAcc.putString("DestAccount type", "3");
					}
					MainActivity.launchIntent.setClass(
							SelectDestAccountSMS.this, EnterAmount.class);
					MainActivity.launchIntent.putExtras(destAcc);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G6")) {
					if (arg2 == 0) {
						destAcc.putString("DestAccount type", "1");
					} else if (arg2 == 1) {
						destAcc.putString("DestAccount type", "2");
					} else if (arg2 == 2) {
						destAcc.putString("DestAccount type", "3");
					}
					MainActivity.launchIntent.setClass(
							SelectDestAccountSMS.this, ConfirmSMS.class);
					MainActivity.launchIntent.putExtras(destAcc);
					startActivity(MainActivity.launchIntent);
					finish();
				}

			}

		});

	}

	/**
	 * Builds a fresh list on each call; G1 and any type other than G2 get the three-entry list, so
	 * the G1 branch and the fallback give the same rows.
	 */
	private List<String> getAccounts() {
		List<String> data = new ArrayList<String>();
		if (Confirm.transactionType.equals("G1"))
			for (int i = 0; i < elements.length; i++) {
				data.add(elements[i]);
			}
		else if (Confirm.transactionType.equals("G2"))
			for (int i = 0; i < elements2.length; i++) {
				data.add(elements2[i]);
			}
		else
			for (int i = 0; i < elements.length; i++) {
				data.add(elements[i]);
			}
		return data;
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {

		// The hardware back key is routed through the back button so both follow the same
		// type-dependent navigation.
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			bb.performClick();
			break;
		}
		// Returning true for every key code marks each key press as handled, not just back.
		return true;
	}
}
