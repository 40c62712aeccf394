/*
 * Collects one typed value (a BBAN, a description, a voucher pin or a mobile or account number,
 * depending on Confirm.transactionType) and forwards it as the "BBAN" extra to the next screen.
 * onCreate picks the layout, orientation and labels from static settings on LoginScreen and
 * Confirm, then wires four buttons whose handlers all reuse the shared MainActivity.launchIntent.
 * Only the "S31" type makes the scan and paste buttons visible; they fill the input from a scanner
 * activity's result or from the clipboard. The hardware back key and a failed scan both run the
 * back button's handler.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EnterBBAN extends Activity {
	Button backButton, nextButton;
	EditText accountInput;
	TextView headingView, subLabel;
	/**
	 * Created once in onCreate and reused by every forward in the next handler, so it carries only
	 * the "BBAN" key.
	 */
	Bundle extras;
	Button scanButton, pasteButton;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		if (LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.common_enter);
		else
			setContentView(R.layout.common_enter_big);
		extras = new Bundle();
		backButton = (Button) findViewById(R.id.BACK);
		nextButton = (Button) findViewById(R.id.NEXT);
		accountInput = (EditText) findViewById(R.id.editText1);
		accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		scanButton = (Button) findViewById(R.id.SCAN);
		pasteButton = (Button) findViewById(R.id.paste);
        scanButton.setVisibility(View.INVISIBLE);
        pasteButton.setVisibility(View.INVISIBLE);

		subLabel = (TextView) findViewById(R.id.textView2);
		headingView = (TextView) findViewById(R.id.textView3);

		headingView.setText("BBAN(Basic Bank Account#):");
		subLabel.setText("BBAN");
		// "SW" and "RW" share the description labels; any type not listed keeps the BBAN labels
		// set just above.
		if (Confirm.transactionType.equals("SW")) {
			headingView.setText("Description");
			subLabel.setText("ENTER");
		}else 	if (Confirm.transactionType.equals("RW")) {
			headingView.setText("Description");
			subLabel.setText("ENTER");
		}
		else if (Confirm.transactionType.equals("FD")) {
			headingView.setText("Enter");
			subLabel.setText("Enter Voucheer's pin");
		}else if (Confirm.transactionType.equals("S31")) {
			headingView.setText("Enter");
			subLabel.setText("Enter mobile or account");
			scanButton.setVisibility(View.VISIBLE);
            pasteButton.setVisibility(View.VISIBLE);
		}

		subLabel.setBackgroundColor(Color.LTGRAY);

		if (LoginScreen.portraitMode)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		backButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "SW" and "RW" return to EnterAmount; "FD" and "S31" go to NewMainScreen with
				// "where" set to 0 and do not call finish, so this screen stays on the back stack;
				// any other type returns to SelectSourceAccountSMS.
				if (Confirm.transactionType.equals("SW")) {
					MainActivity.launchIntent.setClass(EnterBBAN.this, 	EnterAmount.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("RW")) {
					MainActivity.launchIntent.setClass(EnterBBAN.this, 	EnterAmount.class);
					startActivity(MainActivity.launchIntent);
					finish();
				}else if (Confirm.transactionType.equals("FD")) {
					Bundle extras = new Bundle();
					extras.putShort("where", (short) 0);
					MainActivity.launchIntent.setClass(EnterBBAN.this, NewMainScreen.class);
					MainActivity.launchIntent.putExtras(extras);
					startActivity(MainActivity.launchIntent);
					} else if (Confirm.transactionType.equals("S31")) {
							Bundle extras = new Bundle();
							extras.putShort("where", (short) 0);
							MainActivity.launchIntent.setClass(EnterBBAN.this, NewMainScreen.class);
							MainActivity.launchIntent.putExtras(extras);
							startActivity(MainActivity.launchIntent);
				} else {
					MainActivity.launchIntent.setClass(EnterBBAN.this, SelectSourceAccountSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				}
			}
		});
		
		nextButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the final fallback branch checks the length. "SW", "RW", "FD" and "S31"
				// forward whatever was typed, even an empty string.
				String BBAN = accountInput.getText().toString();
				if (Confirm.transactionType.equals("SW")) {
					extras.putString("BBAN", BBAN);
					MainActivity.launchIntent.setClass(EnterBBAN.this,	EnterPinSMS.class);
					// putExtras adds to the shared launchIntent without clearing it, so extras put
					// there by earlier screens travel along too.
					MainActivity.launchIntent.putExtras(extras);
					startActivity(MainActivity.launchIntent);
					finish();
				}  else if (Confirm.transactionType.equals("RW")) {
					extras.putString("BBAN", BBAN);
					MainActivity.launchIntent.setClass(EnterBBAN.this,	Confirm.class);
					MainActivity.launchIntent.putExtras(extras);
					startActivity(MainActivity.launchIntent);
					finish();						
				} else  if (Confirm.transactionType.equals("FD")) {
						extras.putString("BBAN", BBAN);
						MainActivity.launchIntent.setClass(EnterBBAN.this,	Confirm.class);
						MainActivity.launchIntent.putExtras(extras);
						startActivity(MainActivity.launchIntent);
						finish();
					} else if (Confirm.transactionType.equals("S31")) {
								extras.putString("BBAN", BBAN);
								MainActivity.launchIntent.setClass(EnterBBAN.this,	EnterAmount.class);
								MainActivity.launchIntent.putExtras(extras);
								startActivity(MainActivity.launchIntent);
								finish();
						} else 	if ((BBAN == null) || (BBAN.equals(""))||
									(BBAN.length() < 11)||
									(BBAN.length() > 18)) {
							Dialog dialog = new AlertDialog.Builder(EnterBBAN.this).setTitle("BBAN should be 11~18 length!").setNegativeButton(getString(R.string.ID_OK),
								new AlertDialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
							}).create();
							// The dialog can only be closed with its OK button, which dismisses it
							// and leaves the typed text for correction.
							dialog.setCancelable(false);
							dialog.show();					
						} else {
							extras.putString("BBAN", BBAN);
							MainActivity.launchIntent.setClass(EnterBBAN.this,	EnterDestPerson.class);
							MainActivity.launchIntent.putExtras(extras);
							startActivity(MainActivity.launchIntent);
							finish();
						}
			}
		});

		scanButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(EnterBBAN.this, TestScanActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is the value onActivityResult checks before reading the scan
                // result.
                startActivityForResult(intent, 1);
				
			}
		});
		
		pasteButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager myClipboard;
				myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				ClipData abc;
				String text;
				// With nothing on the clipboard the input is left unchanged; otherwise only the
				// first clip item is used.
				if (!(myClipboard.hasPrimaryClip())) {
					return;
						}
				abc = myClipboard.getPrimaryClip();
				ClipData.Item item = abc.getItemAt(0);
				// Gets the clipboard as text; a link or other non-text clip gives its text form.
				text = item.coerceToText(EnterBBAN.this).toString();
                // The pasted text replaces the whole field, not just the cursor position.
                accountInput.setText(text);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routing the back key through the back button applies the same per-type navigation. Every
		// other key also returns true, so the activity reports it as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
			return true;
		} else {
			return true;
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result of RESULT_OK puts the scanner's "result" string into the input; any other
        // result, such as a cancelled scan, runs the back button, which for "S31" opens
        // NewMainScreen.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
            	String value = bundle.getString("result");
                accountInput.setText(value);
            }
        	else {
        		backButton.performClick();
        	}
        }
    }
}
