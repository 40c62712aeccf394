/*
 * Shows a list of source accounts and, when a row is tapped, records its 1-based index as the
 * "SourceAccount type" extra and opens the next screen of the current flow; the on-screen Back
 * button and the Back key open the previous screen instead. The static Confirm.transactionType
 * decides which rows are listed and which screen each click opens. The list is built once in
 * onCreate, while both click handlers read the code again on every click, so it must be set before
 * this activity starts. Every move reuses the shared MainActivity.launchIntent, retargets it with
 * setClass, and then calls finish(), which removes this activity from the back stack.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SelectSourceAccountSMS extends Activity {

	TextView titleView;
	ListView accountList;
	ArrayAdapter<String> accountAdapter;
	Button backButton;
	/**
	 * Created once in onCreate and filled only by the item click handler. Each branch that uses it
	 * also finishes the activity, so it carries at most one selection by the time it is copied
	 * onto the launch intent.
	 */
	Bundle selectionExtras;
	/**
	 * The three rows shown for every code except G2. Positions 0, 1 and 2 become source codes "1",
	 * "2" and "3".
	 */
	String[] defaultAccounts = { "Current", "Savings", "Wallet" };
	/**
	 * The four-row variant, used only when transactionType is G2. Its fourth row, position 3, maps
	 * to code "4", and only the G2 click branch handles that position.
	 */
	String[] accountsWithAirtime = { "Current", "Savings", "Wallet", "Airtime Acc." };

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.acquireWakeLock(this);
		// A layoutSize of "0" picks the standard layout and any other value picks the _big one.
		// Both layouts must define the balasms, BACK and textView1 ids that are looked up below.
		if (LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.balancesms);
		else
			setContentView(R.layout.balancesms_big);

		accountList = (ListView) findViewById(R.id.balasms);
		backButton = (Button) findViewById(R.id.BACK);
		titleView = (TextView) findViewById(R.id.textView1);
		titleView.setText("Select account");

		// The rows are fixed here: buildAccountList reads transactionType once, so changing the
		// code later does not change the rows already shown.
		accountAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, buildAccountList());
		accountList.setAdapter(accountAdapter);

		// The orientation follows the portraitMode flag set elsewhere and is requested on every
		// create.
		if (LoginScreen.portraitMode)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Created before the listeners are attached, so the click handler always has a bundle to
		// write into.
		selectionExtras = new Bundle();

		// Chooses the previous screen from transactionType. For G3, and for any code without a
		// branch here, nothing happens and the user stays on this screen. Every other listed code
		// retargets the shared intent, starts that screen and finishes.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Confirm.transactionType.equals("G1")) {
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G2")) {
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterDestSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G3")) {
					// stays on this screen
				} else if (Confirm.transactionType.equals("G4")) {
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G5")) {
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G7")) {
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G9")) {
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterDestPerson.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G10")) {
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterBankName.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G11")) {
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterBankName.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G17")) {
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G19")) {
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterDestPerson.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G20")) {
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G23")) {
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G24")) {
					// G24 is the only back path that adds an extra. It sends a short "where" of 0
					// to NewMainScreen, merged into whatever extras the shared intent already
					// holds.
					Bundle whereBack = new Bundle();
					whereBack.putShort("where", (short) 0);
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, NewMainScreen.class);
					MainActivity.launchIntent.putExtras(whereBack);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("QG")) {
					// The two quick codes go back to different screens: QG returns to Confirm,
					// while QS returns to EnterAmount.
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, Confirm.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("QS")) {
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterAmount.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G25")) {
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterBankName.class);
					startActivity(MainActivity.launchIntent);
					finish();
				}
				else if (Confirm.transactionType.equals("G26")) {
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterPinSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} 

			};
		});

		// position is the 0-based row index. Each branch maps rows 0, 1 and 2 to "1", "2" and "3",
		// copies selectionExtras onto the shared intent and opens the next screen. For example,
		// under G4, tapping Savings (position 1) stores "2" and opens SelectDestAccountSMS. A code
		// with no branch here, such as G3, ignores the tap.
		accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (Confirm.transactionType.equals("G1")) {
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterPinSMS.class);
					// putExtras merges the bundle into the intent's existing extras. The selection
					// is added alongside them and replaces any earlier "SourceAccount type" value.
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G2")) {
					// G2 is the only branch that handles four positions, which matches the
					// four-row list built for G2.
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");
					else if (position == 3)
						selectionExtras.putString("SourceAccount type", "4");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterAmount.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G4")) {
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					// Only G4 goes on to pick a destination account. Most other codes go to
					// EnterAmount or to screens that collect details about the recipient.
					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, SelectDestAccountSMS.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G5")) {
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterBBAN.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G7")) {
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, RegisteredPerson.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G9")) {
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterAmount.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G10")) {
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterAmount.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G11")) {
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterAmount.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G17")) {
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterAmount.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G19")) {
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterAmount.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G20")) {
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterBankName.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G23")) {
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterBankName.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G24")) {
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterAmount.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G25")) {
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterAmount.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("QG")) {
					// The code is rewritten to QG1 before Confirm starts. Because transactionType
					// is static, if this screen is opened again without the code changing, neither
					// the QG click branch nor the QG back branch matches.
					Confirm.transactionType = "QG1";
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, Confirm.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("QS")) {
					// QS is rewritten to QS1 in the same way. Both quick codes then open Confirm
					// rather than an amount screen.
					Confirm.transactionType = "QS1";
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, Confirm.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				}
				else if (Confirm.transactionType.equals("G26")) {
					// For G26, a tap opens EnterAmount, while Back opens EnterPinSMS.
					if (position == 0)
						selectionExtras.putString("SourceAccount type", "1");
					else if (position == 1)
						selectionExtras.putString("SourceAccount type", "2");
					else if (position == 2)
						selectionExtras.putString("SourceAccount type", "3");

					MainActivity.launchIntent.setClass(SelectSourceAccountSMS.this, EnterAmount.class);
					MainActivity.launchIntent.putExtras(selectionExtras);
					startActivity(MainActivity.launchIntent);
					finish();
				}
			}
		});
	}

	/**
	 * Builds a new list copied from one of the two arrays: the four-row variant for G2, and
	 * otherwise the three default rows. The explicit G1/G4/G5 branch and the final else give the
	 * same three rows.
	 */
	private List<String> buildAccountList() {
		List<String> list = new ArrayList<String>();
		if (Confirm.transactionType.equals("G1") || Confirm.transactionType.equals("G4")
				|| Confirm.transactionType.equals("G5")) {

			for (int i = 0; i < defaultAccounts.length; i++)
				list.add(defaultAccounts[i]);
		} else if (Confirm.transactionType.equals("G2")) {
			for (int i = 0; i < accountsWithAirtime.length; i++)
				list.add(accountsWithAirtime[i]);
		} else
			for (int i = 0; i < defaultAccounts.length; i++)
				list.add(defaultAccounts[i]);

		return list;
	}

	// Android Back Button handler
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key reuses the on-screen button's handler, so both follow the same per-code
		// navigation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		// Returns true for every key, so the system's default Back handling never runs. Leaving
		// this screen depends on the button handler's branches.
		return true;
	}
}
