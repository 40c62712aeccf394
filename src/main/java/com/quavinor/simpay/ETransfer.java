/*
 * Collects a merchant name and an amount for e-cash payment or collection and hands them to Result
 * with a result code. The static flags ecashMode and ecashCollectMode, set before this screen
 * opens, pick the titles and the code. Merchants already used are offered through autocomplete
 * from a 30-slot static list, which is stored in the "keySaveMer" preference as Arrays.toString
 * text. loadMerchants refills that list before the adapter is built, and saveMerchant updates and
 * saves it on each accepted entry.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

public class ETransfer extends Activity {

	AutoCompleteTextView merchantInput;
	EditText amountInput;
	Button nextButton, backButton;
	TextView titleText, terminalText, subtitleText;
	/**
	 * Static, so it is shared by every instance; it always has 30 slots, and empty slots hold ""
	 * after loading.
	 */
	private static String[] savedMerchants = new String[30];
	/**
	 * ecashMode is checked before ecashCollectMode everywhere, so if both are true the screen
	 * behaves as e-cash payment.
	 */
	public static boolean ecashMode;
	public static boolean ecashCollectMode;

	// ------------------------------------------------------------------
	// called first time the activity is loaded (to create it)
	// ------------------------------------------------------------------
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		if (LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.ecashtrans);
		else
			setContentView(R.layout.ecashtrans_big);

		titleText = (TextView) findViewById(R.id.textView2);
		terminalText = (TextView) findViewById(R.id.textView4);
		subtitleText = (TextView) findViewById(R.id.textView3);
		titleText.setBackgroundColor(Color.LTGRAY);

		if (ecashMode) {
			titleText.setText(getString(R.string.ecash));
			subtitleText.setText(getString(R.string.toMerchant));

		} else if (ecashCollectMode) {
			titleText.setText(getString(R.string.ID_ECASHCOLLECTION));
			subtitleText.setText(getString(R.string.ID_FROMMerchant));
		}

		if (LoginScreen.portraitMode)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// This must run before the adapter is built, because the adapter is handed the
		// savedMerchants array itself.
		loadMerchants();

		merchantInput = (AutoCompleteTextView) findViewById(R.id.editText1);
		merchantInput.requestFocus();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, savedMerchants);
		merchantInput.setAdapter(adapter);

		amountInput = (EditText) findViewById(R.id.editText2);

		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);

		// The stored "keyTer" value is appended on a new line after the label text from the
		// layout.
		String płayer = terminalText.getText() + " \n"
				+ ActivityHelper.accessPref(this, "keyTer", null, true);
		terminalText.setText(płayer);

		// --------------------------------------------------------------
		// on click next button listener
		// --------------------------------------------------------------
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				String strMerchant = merchantInput.getText().toString();
				String strAmount = amountInput.getText().toString();
				// getText().toString() never yields null, so in practice this checks that both
				// fields are non-empty.
				if (strMerchant != null && !strMerchant.equals("")
						&& strAmount != null && !strAmount.equals("")) {
					// Next is disabled so a second tap cannot submit the same entry again while
					// the next screen opens.
					nextButton.setEnabled(false);
					// An amount with no decimal point gets ".00", so "12" becomes "12.00" while
					// "12.5" is left as typed.
					if (!strAmount.contains("."))
						strAmount = strAmount + ".00";
					saveMerchant(strMerchant);
					if (ecashMode) {
						// Payment uses result code 5 and collection uses 26; Result receives the
						// code and the payee before it starts.
						Result.setResultCode(5);
						Result.setPayee(strMerchant, strAmount);
						MainActivity.launchIntent.setClass(ETransfer.this,
								Result.class);
						startActivity(MainActivity.launchIntent);
						finish();
					} else if (ecashCollectMode) {

						Result.setResultCode(26);
						Result.setPayee(strMerchant, strAmount);
						MainActivity.launchIntent.setClass(ETransfer.this,
								Result.class);
						startActivity(MainActivity.launchIntent);
						finish();
					}
				} else if (strMerchant.equals("") || strAmount.equals("")) {
					Dialog dlg = new AlertDialog.Builder(ETransfer.this)
							.setTitle(getString(R.string.ID_WMIABE))
							.setNegativeButton(getString(R.string.ID_OK),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}).create();
					dlg.setCancelable(false);
					dlg.show();
				}
			}// -----onClick()
		});

		// --------------------------------------------------------------
		// button listener (on click)
		// --------------------------------------------------------------
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Both mode flags are cleared so the next visit to this screen does not inherit
				// them, and "where" 1 is passed to NewMainScreen.
				ecashMode = false;
				ecashCollectMode = false;
				Bundle b = new Bundle();
				b.putShort("where", (short) 1);
				MainActivity.launchIntent.setClass(ETransfer.this,
						NewMainScreen.class);
				MainActivity.launchIntent.putExtras(b);
				startActivity(MainActivity.launchIntent);
				finish();

			}
		});
	}

	// --------------------------------------------------------------
	// key event
	// --------------------------------------------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs the back button's logic, and returning true consumes every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}

	// --------------------------------------------------------------
	// save merchant
	// --------------------------------------------------------------
	private void saveMerchant(String merchant) {
		// The merchant fills the first empty, "" or "null" slot, and the loop stops early if it is
		// already listed. When all 30 slots hold other names, the last slot is overwritten, so
		// slot 29 keeps changing once the list is full.
		for (int i = 0; i < savedMerchants.length; i++) {
			if (savedMerchants[i] == null || savedMerchants[i].equals("")
					|| savedMerchants[i].equals("null")) {
				savedMerchants[i] = merchant;
				break;
			} else if (savedMerchants[i].equals(merchant)) {
				break;
			} else if (i == (savedMerchants.length - 1)) { // list is full.
				savedMerchants[i] = merchant;

				break;
			}
		}
		// The whole array is saved as Arrays.toString text, for example "[A, B, , ]", which
		// loadMerchants parses back.
		ActivityHelper.accessPref(this, "keySaveMer",
				Arrays.toString(savedMerchants), false);
	}

	// --------------------------------------------------------------
	// load merchants names
	// --------------------------------------------------------------
	private void loadMerchants() {
		// The stored text is trimmed, then the brackets and all spaces are removed before
		// splitting on commas. As a result, spaces inside a merchant name are lost on reload.
		String strMerchants = ActivityHelper.accessPref(this, "keySaveMer", null,
				true).trim();
		// For example, "[A, B, , ]" becomes "A,B,," and splits to ["A","B"], because String.split
		// drops trailing empty strings.
		String[] savedMerchants1 = strMerchants.replace("[", "")
				.replace("]", "").replace(" ", "").split(",");
		// If more than 30 entries were parsed, the array is not refilled and keeps its previous
		// contents.
		if (savedMerchants1.length <= savedMerchants.length) {
			for (int i = 0; i < savedMerchants.length; i++) {
				if (i < savedMerchants1.length)
					savedMerchants[i] = savedMerchants1[i];
				else
					savedMerchants[i] = null;
			}
		}

		// change any missing or "null" entry to an empty string.
		for (int i = 0; i < savedMerchants.length; i++) {
			// Null and "null" entries become "", so the adapter never shows them and saveMerchant
			// treats those slots as free.
			if (savedMerchants[i] == null || savedMerchants[i].equals("null"))
				savedMerchants[i] = "";
		}

	}

}
