/*
 * Collects one text value whose meaning depends on the current transaction type in
 * Confirm.transactionType, checks it against that type's length rule, and forwards it to the next
 * screen. onCreate reads the type once to set the prompt, hint, keyboard and scan/paste
 * visibility. The Next handler reads the type again to pick the length rule, the extras key and
 * the next activity. Every move to another screen reuses the shared MainActivity.launchIntent,
 * copies pendingExtras onto it, starts it and finishes this activity, so values gathered here
 * travel forward inside that one intent. A scan result comes back through onActivityResult and is
 * submitted at once.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EnterBankName extends Activity {
	Button	nextButton;
	Button	backButton;
	Button	scanButton;
	Button	pasteButton;

	EditText	inputField;
	EditText	tempInput;
	TextView	hintView;
	TextView	promptLabel;

	/**
	 * A new bundle is made on each onCreate, so it holds only the value entered on this screen.
	 * putExtras adds its keys to the extras launchIntent already carries, so earlier screens'
	 * values stay unless a key repeats.
	 */
	Bundle pendingExtras;

	static String lastInput = "";
	boolean	firstRun = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		// A LoginScreen.layoutSize of "0" selects the compact layout and any other value selects
		// the big one. Both layouts must supply every view id looked up below.
		if (LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.common_enter);
		else
			setContentView(R.layout.common_enter_big);

		backButton = (Button) findViewById(R.id.BACK);
		nextButton = (Button) findViewById(R.id.NEXT);
		scanButton = (Button) findViewById(R.id.SCAN);
		pasteButton = (Button) findViewById(R.id.paste);
		inputField = (EditText) findViewById(R.id.editText1);
		hintView = (TextView) findViewById(R.id.textView2);
		promptLabel = (TextView) findViewById(R.id.textView3);
		tempInput = new EditText(this);

		// Scan and paste start hidden for every type, and only the G20 branch shows them again.
		scanButton.setVisibility(View.INVISIBLE);
		pasteButton.setVisibility(View.INVISIBLE);
		// Types not listed here keep the layout's own prompt and hint texts. G5 is the only listed
		// type that does not force TYPE_CLASS_NUMBER on the input field.
		if (Confirm.transactionType.equals("G5")) {
			promptLabel.setText("Bank Name:");
			hintView.setText("Bank Name");
		} else if (Confirm.transactionType.equals("G6")) {
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
			promptLabel.setText("Enter MoneyGram Reference#:");
			hintView.setText("Reference");
		} else if (Confirm.transactionType.equals("G9")) {
			promptLabel.setText("Enter Bill or Account Number:");
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
			hintView.setText("Enter");
		} else if (Confirm.transactionType.equals("G10")) {
			promptLabel.setText("Enter Merchant Number:");
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
			hintView.setText("Enter");
		} else if (Confirm.transactionType.equals("G11")) {
			promptLabel.setText("Enter Loan Number:");
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
			hintView.setText("Enter");
		} else if (Confirm.transactionType.equals("G12")) {
			promptLabel.setText("Enter Loan Number or leave empty to use your account");
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
			hintView.setText("Enter");
		} else if (Confirm.transactionType.equals("G15")) {
			promptLabel.setText("Enter mobile :");
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
			hintView.setText("Enter");
		} else if (Confirm.transactionType.equals("G19")) {
			promptLabel.setText("Enter 6 digit Secret code, you must not forget to give it to the receiver");
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
			hintView.setText("Enter");
		} else if (Confirm.transactionType.equals("G20")) {
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
			scanButton.setVisibility(View.VISIBLE);
			pasteButton.setVisibility(View.VISIBLE);
			promptLabel.setText("Enter eCheque:");
			hintView.setText("Enter");
		} else if (Confirm.transactionType.equals("G21")) {
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
			promptLabel.setText("Enter eCheque Number:");
			hintView.setText("Enter");
		} else if (Confirm.transactionType.equals("G23")) {
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
			promptLabel.setText("Destination Bank Account #");
			hintView.setText("Enter");
		} else if (Confirm.transactionType.equals("G25")) {
			inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
			promptLabel.setText("Enter 6 digit secret code must not forget to give to the receiver");
			hintView.setText("Enter");
		}

		hintView.setBackgroundColor(Color.LTGRAY);
		pendingExtras = new Bundle();

		// Orientation is fixed from the app-wide LoginScreen.portraitMode flag rather than
		// following the device.
		if (LoginScreen.portraitMode)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// G20 and G23 go back to SelectSourceAccountSMS. G6, G9, G10, G11, G12, G15, G19, G21 and
		// G25 go back to ProductScreen. Every other type, G5 included, falls through to
		// EnterDestPerson. Nothing is added to the extras on the way back, so launchIntent keeps
		// whatever it already held.
		backButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (Confirm.transactionType.equals("G6")) {
					MainActivity.launchIntent.setClass(EnterBankName.this,
							ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G9")) {
					MainActivity.launchIntent.setClass(EnterBankName.this,
							ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();

				} else if (Confirm.transactionType.equals("G10")) {
					MainActivity.launchIntent.setClass(EnterBankName.this,
							ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();

				} else if (Confirm.transactionType.equals("G11")) {
					MainActivity.launchIntent.setClass(EnterBankName.this,
							ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();

				} else if (Confirm.transactionType.equals("G12")) {
					MainActivity.launchIntent.setClass(EnterBankName.this,
							ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();

				} else if (Confirm.transactionType.equals("G15")) {
					MainActivity.launchIntent.setClass(EnterBankName.this,
							ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();

				} else if (Confirm.transactionType.equals("G19")) {
					MainActivity.launchIntent.setClass(EnterBankName.this,
							ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G20")) {
					MainActivity.launchIntent.setClass(EnterBankName.this,
							SelectSourceAccountSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G21")) {
					MainActivity.launchIntent.setClass(EnterBankName.this,
							ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G23")) {
					MainActivity.launchIntent.setClass(EnterBankName.this,
							SelectSourceAccountSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G25")) {
					MainActivity.launchIntent.setClass(EnterBankName.this,
							ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else {
					MainActivity.launchIntent.setClass(EnterBankName.this,
							EnterDestPerson.class);
					startActivity(MainActivity.launchIntent);
					finish();
				}
			}
		});

		// Each known type either shows a non-cancelable OK dialog and stays on this screen, or
		// stores the text under its own key and moves on. For a type with no branch here, the
		// button does nothing.
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The text is used as typed, without trimming, so spaces count toward the lengths
				// checked below.
				String text = inputField.getText().toString();
				if (Confirm.transactionType.equals("G5")) {
					// G5 accepts 4 to 16 characters inclusive. "Abc" (3) and a 17-character name
					// both raise the dialog, while "Abcd" passes and goes to SelectDestAccountSMS
					// under "bank name".
					if (text == null || text.equals("") || text.length() > 16
							|| text.length() < 4) {
						Dialog dialog = new AlertDialog.Builder(
								EnterBankName.this)
								.setTitle("Name should be 4~16 length!")
								.setNegativeButton(
										getString(R.string.ID_OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).create();
						// With setCancelable(false) the back key cannot close the dialog. Only the
						// OK button, which just dismisses it, returns the user to the input.
						dialog.setCancelable(false);
						dialog.show();
					} else {
						pendingExtras.putString("bank name", text);
						MainActivity.launchIntent.setClass(EnterBankName.this,
	                			SelectDestAccountSMS.class);
						MainActivity.launchIntent.putExtras(pendingExtras);
						startActivity(MainActivity.launchIntent);
						finish();
					}
				} else if (Confirm.transactionType.equals("G6")) {
					// G6 accepts 1 to 8 characters and sends the value to EnterAmount under
					// "moneygram ref".
					if (text == null || text.equals("") || text.length() > 8) {
						Dialog dialog = new AlertDialog.Builder(
								EnterBankName.this)
								.setTitle("Reference should be less than 8 length!")
								.setNegativeButton(
										getString(R.string.ID_OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).create();
						dialog.setCancelable(false);
						dialog.show();
					} else {
						pendingExtras.putString("moneygram ref", text);
						MainActivity.launchIntent.setClass(EnterBankName.this,
								EnterAmount.class);
						MainActivity.launchIntent.putExtras(pendingExtras);
						startActivity(MainActivity.launchIntent);
						finish();
					}

				} else if (Confirm.transactionType.equals("G9")) {
					// For G9, any text of four or more characters passes, for example "1234". It
					// is stored as "bill payaccount" and leads to EnterDestPerson.
					if (text == null || text.equals("") || text.length() < 4) {
						Dialog dialog = new AlertDialog.Builder(
								EnterBankName.this)
								.setTitle("Number should be 4~18 length!")
								.setNegativeButton(
										getString(R.string.ID_OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).create();
						dialog.setCancelable(false);
						dialog.show();
					} else {
						pendingExtras.putString("bill payaccount", text);
						MainActivity.launchIntent.setClass(EnterBankName.this,
	                			EnterDestPerson.class);
						MainActivity.launchIntent.putExtras(pendingExtras);
						startActivity(MainActivity.launchIntent);
						finish();
					}

				} else if (Confirm.transactionType.equals("G10")) {
					// G10 uses the same four-character minimum as G9, but stores the value under
					// "bill merchant" and goes to SelectSourceAccountSMS.
					if (text == null || text.equals("") || text.length() < 4) {
						Dialog dialog = new AlertDialog.Builder(
								EnterBankName.this)
								.setTitle("Number should be 4~18 length!")
								.setNegativeButton(
										getString(R.string.ID_OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).create();
						dialog.setCancelable(false);
						dialog.show();
					} else {
						pendingExtras.putString("bill merchant", text);
						MainActivity.launchIntent.setClass(EnterBankName.this,
	                			SelectSourceAccountSMS.class);
						MainActivity.launchIntent.putExtras(pendingExtras);
						startActivity(MainActivity.launchIntent);
						finish();
					}

				} else if (Confirm.transactionType.equals("G11")) {
					// G11 rejects only empty input. Text of any other length is stored as "loan
					// number" and goes to SelectSourceAccountSMS.
					if (text == null || text.equals("")) {
						Dialog dialog = new AlertDialog.Builder(
								EnterBankName.this)
								.setTitle("Number should be 0~18 length!")
								.setNegativeButton(
										getString(R.string.ID_OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).create();
						dialog.setCancelable(false);
						dialog.show();
					} else {
						pendingExtras.putString("loan number", text);
						MainActivity.launchIntent.setClass(EnterBankName.this,
								SelectSourceAccountSMS.class);
						MainActivity.launchIntent.putExtras(pendingExtras);
						startActivity(MainActivity.launchIntent);
						finish();
					}

				} else if (Confirm.transactionType.equals("G12")) {
					// empty asks about the own account, as the prompt says
					if (text == null || text.length() > 18) {
						Dialog dialog = new AlertDialog.Builder(
								EnterBankName.this)
								.setTitle("Number should be 0~18 length!")
								.setNegativeButton(
										getString(R.string.ID_OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).create();
						dialog.setCancelable(false);
						dialog.show();
					} else {
						// G12 shares the "loan number" key with G11. An empty string passes and is
						// stored as is, more than 18 characters is refused, and this branch goes
						// straight to EnterPinSMS.
						pendingExtras.putString("loan number", text);
						MainActivity.launchIntent.setClass(EnterBankName.this,
								EnterPinSMS.class);
						MainActivity.launchIntent.putExtras(pendingExtras);
						startActivity(MainActivity.launchIntent);
						finish();
					}

				} else if (Confirm.transactionType.equals("G15")) {
					// G15 rejects only empty input and passes the value to EnterAmount under
					// "mobile or account".
					if (text == null || text.equals("")) {
						Dialog dialog = new AlertDialog.Builder(
								EnterBankName.this)
								.setTitle("Number should be 0~18 length!")
								.setNegativeButton(
										getString(R.string.ID_OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).create();
						dialog.setCancelable(false);
						dialog.show();
					} else {
						pendingExtras.putString("mobile or account", text);
						MainActivity.launchIntent.setClass(EnterBankName.this,
								EnterAmount.class);
						MainActivity.launchIntent.putExtras(pendingExtras);
						startActivity(MainActivity.launchIntent);
						finish();
					}

				} else if (Confirm.transactionType.equals("G19")) {
					// G19 needs exactly six characters, so "12345" and "1234567" are both refused.
					// The accepted value is stored as "Secret" and goes on to EnterDestPerson.
					if (text == null || text.equals("") || text.length() != 6) {
						Dialog dialog = new AlertDialog.Builder(
								EnterBankName.this)
								.setTitle("PIN should be 6 length!")
								.setNegativeButton(
										getString(R.string.ID_OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).create();
						dialog.setCancelable(false);
						dialog.show();
					} else {
						pendingExtras.putString("Secret", text);
						MainActivity.launchIntent.setClass(EnterBankName.this,
	                			EnterDestPerson.class);
						MainActivity.launchIntent.putExtras(pendingExtras);
						startActivity(MainActivity.launchIntent);
						finish();
					}

				} else if (Confirm.transactionType.equals("G20")) {
					// G20 needs exactly 16 characters, whether typed, pasted or scanned. The value
					// is stored as "eCheck" and leads to EnterDestPerson.
					if (text == null || text.equals("") || text.length() != 16) {
						Dialog dialog = new AlertDialog.Builder(
								EnterBankName.this)
								.setTitle("eCheck should be 16 length!")
								.setNegativeButton(
										getString(R.string.ID_OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).create();
						dialog.setCancelable(false);
						dialog.show();
					} else {
						pendingExtras.putString("eCheck", text);
						MainActivity.launchIntent.setClass(EnterBankName.this,
	                			EnterDestPerson.class);
						MainActivity.launchIntent.putExtras(pendingExtras);
						startActivity(MainActivity.launchIntent);
						finish();
					}

				} else if (Confirm.transactionType.equals("G21")) {
					// G21 applies the same 16-character rule, but it builds the whole request on
					// this screen and goes to ConfirmSMS instead of another input screen.
					if (text == null || text.equals("") || text.length() != 16) {
						Dialog dialog = new AlertDialog.Builder(
								EnterBankName.this)
								.setTitle("eCheck should be 16 length!")
								.setNegativeButton(
										getString(R.string.ID_OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).create();
						dialog.setCancelable(false);
						dialog.show();
					} else {
						pendingExtras.putString("eCheck", text);

						// Encrypted SMS payload for the eCheque request
						String shortcut = Confirm.title + ";" + text;
						// The string handed to DesCrypto.encryptDataSimple is Confirm.title, a
						// semicolon and the entered number. For example, a title "X" and text
						// "1234567890123456" give "X;1234567890123456". The result is kept under
						// "SMS".
						String sms = DesCrypto.encryptDataSimple(
								EnterBankName.this, shortcut);
						pendingExtras.putString("SMS", sms);

						// LoginScreen.unusedText supplies the phone number. When it is null or
						// empty, the dialog is shown and the handler returns, so nothing is
						// started and the "eCheck" and "SMS" values stay only in pendingExtras.
						if (LoginScreen.unusedText == null
								|| LoginScreen.unusedText.equals("")) {
							Dialog dialog = new AlertDialog.Builder(
									EnterBankName.this)
									.setTitle("No phone number!")
									.setNegativeButton(
											getString(R.string.ID_OK),
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
												}
											}).create();
							dialog.show();
							dialog.setCancelable(false);
							return;
						} else
							pendingExtras.putString("PHONENUMBER",
									LoginScreen.unusedText);
	                        // This is reached only when a phone number exists, because the empty
	                        // case returned above. The unbraced else covers just the putString.
	                        MainActivity.launchIntent.setClass(EnterBankName.this,
	                        		ConfirmSMS.class);
	                        MainActivity.launchIntent.putExtras(pendingExtras);
							startActivity(MainActivity.launchIntent);
	                        finish();
					}

				} else if (Confirm.transactionType.equals("G23")) {
					// G23 requires at least 11 characters and accepts any longer value. The
					// account number goes to EnterAmount under "Account".
					if (text == null || text.equals("")  || text.length() < 11) {
						Dialog dialog = new AlertDialog.Builder(
								EnterBankName.this)
								.setTitle("Account should be 11~14 length!")
								.setNegativeButton(
										getString(R.string.ID_OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).create();
						dialog.setCancelable(false);
						dialog.show();
					} else {
						pendingExtras.putString("Account", text);
						MainActivity.launchIntent.setClass(EnterBankName.this,
	                			EnterAmount.class);
						MainActivity.launchIntent.putExtras(pendingExtras);
						startActivity(MainActivity.launchIntent);
						finish();
					}

				} else if (Confirm.transactionType.equals("G25")) {
					// G25 needs exactly six characters. The value is stored under "eCheck", the
					// same key G20 and G21 use, and the flow goes to SelectSourceAccountSMS.
					if (text == null || text.equals("") || text.length() != 6) {
						Dialog dialog = new AlertDialog.Builder(
								EnterBankName.this)
								.setTitle("Should be 6 length!")
								.setNegativeButton(
										getString(R.string.ID_OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												dialog.dismiss();
											}
										}).create();
						dialog.setCancelable(false);
						dialog.show();
					} else {
						pendingExtras.putString("eCheck", text);
						MainActivity.launchIntent.setClass(EnterBankName.this,
	                			SelectSourceAccountSMS.class);
						MainActivity.launchIntent.putExtras(pendingExtras);
						startActivity(MainActivity.launchIntent);
						finish();
					}

				}

			}
		});

		// Starts TestScanActivity with request code 1, which is the code onActivityResult checks.
		// FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing TestScanActivity
		// instance in the task.
		scanButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent mainIntent = new Intent();
				mainIntent.setClass(EnterBankName.this, TestScanActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(mainIntent, 1);
			}
		});

		// Only the first clip item is read, and it replaces the current input rather than
		// appending to it. Nothing is validated until Next is pressed.
		pasteButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				if (clipboard.hasPrimaryClip()) {
					ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

					// Gets the clipboard as text.
					String pasteData = item.getText().toString();
					inputField.setText(pasteData);
				}
			}
		});
	}

	/**
	 * The hardware back key is routed through backButton so it follows the same per-type route.
	 * Returning true marks every key event as handled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)

	{
		if (keyCode == KeyEvent.KEYCODE_BACK)

		{
			backButton.performClick();
		}
		return true;
	}

	/**
	 * Only a RESULT_OK reply to request 1 is used. The "result" string replaces the input and Next
	 * is clicked in code, so a valid 16-character G20 scan moves straight to EnterDestPerson,
	 * while a wrong length shows the usual dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			String result = bundle.getString("result");
			inputField.setText(result);
			nextButton.performClick();
		}

	}

}
