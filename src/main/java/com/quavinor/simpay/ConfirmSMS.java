/*
 * Shows a confirmation prompt for a pending SMS transaction and then moves the user forward or
 * back. The kind of transaction comes from the static Confirm.transactionType, which is set before
 * this screen opens, and the details come from the launching intent's extras. onCreate builds the
 * message for that type, and the back and next listeners branch on the same type. Every move goes
 * through the shared MainActivity.launchIntent, which each branch points at its next class before
 * finishing this activity, so extras put on it by earlier screens travel along.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ConfirmSMS extends Activity {

	Button nextButton, backButton;
	TextView statusText, messageText;
	/**
	 * Extras of the launching intent, read in onCreate and reused by the next-button listener,
	 * which for G24 adds "SMS" to it and forwards the whole bundle.
	 */
	Bundle extras;
	ProgressBar progressBar;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		// A layoutSize of "0" selects the regular layout and any other value selects the big one;
		// both must define the BACK, NEXT, textView1, textView2 and progressBar1 ids looked up
		// below.
		if (LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.common_result);
		else
			setContentView(R.layout.common_result_big);

		extras = getIntent().getExtras();

		backButton = (Button) findViewById(R.id.BACK);
		nextButton = (Button) findViewById(R.id.NEXT);
		statusText = (TextView) findViewById(R.id.textView2);
		messageText = (TextView) findViewById(R.id.textView1);

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		// Nothing runs in the background on this screen, so the progress bar stays hidden.
		progressBar.setIndeterminate(false);
		progressBar.setVisibility(View.INVISIBLE);

		// The amount is shown exactly as the previous screen stored it, with no formatting added
		// here.
		String strAmount = extras.getString("AmountSMS");

		String tmpAccount = extras.getString("Account");
		String strAccountNo = tmpAccount;
		// Each branch writes its own prompt into textView1; a type not listed below leaves the
		// layout's own text in place.
		if (Confirm.transactionType.equals("G2"))
			messageText.setText("Deposit " + "\n" + strAmount
					+ " to Account# " + strAccountNo + " proceed?");
		else if (Confirm.transactionType.equals("G3"))
			messageText.setText("Withdraw " + "\n" + strAmount
					+ " from Account " + strAccountNo + " proceed?");
		else if (Confirm.transactionType.equals("G4")) {
			// Account types arrive as codes: "1" is Current, "2" Saving, "3" Wallet, and any other
			// code is shown unchanged. Bundle.getString returns null for a missing key, so both
			// extras must be present or equals throws.
			String sourceStr = extras.getString("SourceAccount type");
			String destStr = extras.getString("DestAccount type");

			if (sourceStr.equals("1"))
				sourceStr = "Current";
			else if (sourceStr.equals("2"))
				sourceStr = "Saving";
			else if (sourceStr.equals("3"))
				sourceStr = "Wallet";

			if (destStr.equals("1"))
				destStr = "Current";
			else if (destStr.equals("2"))
				destStr = "Saving";
			else if (destStr.equals("3"))
				destStr = "Wallet";

			messageText.setText("Transfer" + " " + strAmount + " from "
					+ sourceStr + " to " + destStr + " Account "
					+ " Proceed?");
		} else if (Confirm.transactionType.equals("G5")) {
			// G5 reads the same extras and builds the same prompt as G4.
			String sourceStr = extras.getString("SourceAccount type");
			String destStr = extras.getString("DestAccount type");

			if (sourceStr.equals("1"))
				sourceStr = "Current";
			else if (sourceStr.equals("2"))
				sourceStr = "Saving";
			else if (sourceStr.equals("3"))
				sourceStr = "Wallet";

			if (destStr.equals("1"))
				destStr = "Current";
			else if (destStr.equals("2"))
				destStr = "Saving";
			else if (destStr.equals("3"))
				destStr = "Wallet";

			messageText.setText("Transfer" + " " + strAmount + " from "
					+ sourceStr + " to " + destStr + " Account "
					+ " Proceed?");
		} else if (Confirm.transactionType.equals("G6")) {
			// G6 shows no amount, only the reference from "moneygram ref" and the mapped
			// destination account type.
			String sref = extras.getString("moneygram ref");
			String destStr = extras.getString("DestAccount type");
			if (destStr.equals("1"))
				destStr = "Current";
			else if (destStr.equals("2"))
				destStr = "Saving";
			else if (destStr.equals("3"))
				destStr = "Wallet";
			messageText.setText("Deposit " + "\n" + "MoneyGram to Ref:"
					+ sref + "\n" + destStr + " Account " + " Proceed?");
		} else if (Confirm.transactionType.equals("G7")) {
			// regPerson codes "1" to "4" name the registered person's slot, and other codes pass
			// through unchanged. For example, "2", source "3" and amount "50.00" give "Transfer
			// 50.00 From Wallet to Second person registered Proceed?".
			String person = extras.getString("regPerson");
			String sourceStr = extras.getString("SourceAccount type");
			if (person.equals("1")) {

				person = "First";
			} else if (person.equals("2")) {
				person = "Second";

			} else if (person.equals("3")) {
				person = "Thired";
			} else if (person.equals("4")) {
				person = "Fourth";

			}
			if (sourceStr.equals("1"))
				sourceStr = "Current";
			else if (sourceStr.equals("2"))
				sourceStr = "Saving";
			else if (sourceStr.equals("3"))
				sourceStr = "Wallet";

			messageText.setText("Transfer" + " " + strAmount + " From "
					+ sourceStr + " to " + person + " person registered"
					+ " Proceed?");

		}
		else if (Confirm.transactionType.equals("G9")) {

			String sourceStr = extras.getString("SourceAccount type");

			if (sourceStr.equals("1"))
				sourceStr = "Current";
			else if (sourceStr.equals("2"))
				sourceStr = "Saving";
			else if (sourceStr.equals("3"))
				sourceStr = "Wallet";

			// The bill account is read straight from "bill payaccount" and shown without any code
			// mapping.
			messageText.setText("Pay " + strAmount + "\n From " + sourceStr
					+ " to Bill " + extras.getString("bill payaccount")
					+ "\n Proceed?");
		} else if (Confirm.transactionType.equals("G10")) {
			String sourceStr = extras.getString("SourceAccount type");
			if (sourceStr.equals("1"))
				sourceStr = "Current";
			else if (sourceStr.equals("2"))
				sourceStr = "Saving";
			else if (sourceStr.equals("3"))
				sourceStr = "Wallet";
			messageText.setText("Pay " + strAmount
					+ "\n to Merchant\n"
					+ extras.getString("bill merchant") + "\n "
					+ "Proceed?");
		} else if (Confirm.transactionType.equals("G11")) {
			String sourceStr = extras.getString("SourceAccount type");
			if (sourceStr.equals("1"))
				sourceStr = "Current";
			else if (sourceStr.equals("2"))
				sourceStr = "Saving";
			else if (sourceStr.equals("3"))
				sourceStr = "Wallet";
			// The loan number comes from the "loan number" extra and sits on its own line after
			// "to Loan".
			messageText.setText("Pay " + strAmount + "\n From " + sourceStr
					+ " to Loan\n" + extras.getString("loan number")
					+ "\n Proceed?");
		} else if (Confirm.transactionType.equals("G13")) {
			// G13 reads no extras; its prompt is fixed text.
			messageText.setText("Bank Representant Will contact you Proceed?");
		} else if (Confirm.transactionType.equals("G15")) {
			// The reference here is the static Confirm.reference rather than an extra, so it must
			// already be set by the time this screen opens.
			messageText.setText("Recharge " + "\n"
					+ extras.getString("mobile or account") + " " + "\n"
					+ Confirm.reference + " " + "\n" + strAmount + "\nProceed?");

		}
		// G17
		else if (Confirm.transactionType.equals("G17")) {
			String sourceStr = extras.getString("SourceAccount type");
			if (sourceStr.equals("1"))
				sourceStr = "Current";
			else if (sourceStr.equals("2"))
				sourceStr = "Saving";
			else if (sourceStr.equals("3"))
				sourceStr = "Wallet";
			messageText.setText("Transfer " + strAmount + " From " + sourceStr
					+ "to Airtime Account?");

		}
		// G19
		else if (Confirm.transactionType.equals("G19")) {
			String sourceStr = extras.getString("SourceAccount type");
			if (sourceStr.equals("1"))
				sourceStr = "Current";
			else if (sourceStr.equals("2"))
				sourceStr = "Saving";
			else if (sourceStr.equals("3"))
				sourceStr = "Wallet";
			messageText.setText("Create " + strAmount + " Cheque from "
					+ sourceStr + "?");
		}
		// G20
		else if (Confirm.transactionType.equals("G20")) {
			String sourceStr = extras.getString("SourceAccount type");
			if (sourceStr.equals("1"))
				sourceStr = "Current";
			else if (sourceStr.equals("2"))
				sourceStr = "Saving";
			else if (sourceStr.equals("3"))
				sourceStr = "Wallet";
			// For G20 the mapped source account type is shown as the account the cheque goes into.
			messageText.setText("Deposit Cheque to " + sourceStr + "?");
		}
		// G21
		else if (Confirm.transactionType.equals("G21")) {
			// G21 shows the "eCheck" extra as the item whose balance is requested.
			String RefCode = extras.getString("eCheck");
			messageText.setText("Obtain balance for " + RefCode);
		} else if (Confirm.transactionType.equals("G23")) {
			String RefCode = extras.getString("SourceAccount type");
			if (RefCode.equals("1"))
				RefCode = "Current";
			else if (RefCode.equals("2"))
				RefCode = "Saving";
			else if (RefCode.equals("3"))
				RefCode = "Wallet";
			// G23 takes the destination from the "Account" extra, while G24 below reads
			// "accountNo" instead.
			messageText.setText("Transfer " + strAmount + "\n"
					+ "From " + RefCode + "\n" + "To " + "\n"
					+ strAccountNo + "\n" + "Proceed?");
		}

		else if (Confirm.transactionType.equals("G24")) {
			String RefCode = extras.getString("SourceAccount type");
			if (RefCode.equals("1"))
				RefCode = "Current";
			else if (RefCode.equals("2"))
				RefCode = "Saving";
			else if (RefCode.equals("3"))
				RefCode = "Wallet";
			String accNo = extras.getString("accountNo");
			messageText.setText("Transfer " + strAmount + "\n"
					+ "From " + RefCode + "\n" + "To " + "\n"
					+ accNo + "\n" + "Proceed?");
		} else if (Confirm.transactionType.equals("G25")) {
			String RefCode = extras.getString("SourceAccount type");
			if (RefCode.equals("1"))
				RefCode = "Current";
			else if (RefCode.equals("2"))
				RefCode = "Saving";
			else if (RefCode.equals("3"))
				RefCode = "Wallet";
			String accNo = extras.getString("accountNo");
			// G25 and G26 build the same prompt from the amount and the mapped source type.
			messageText.setText("Creat " + strAmount + " Cheque " + "From "
					+ RefCode + "\n" + "Proceed?");
		} else if (Confirm.transactionType.equals("G26")) {
			String RefCode = extras.getString("SourceAccount type");
			if (RefCode.equals("1"))
				RefCode = "Current";
			else if (RefCode.equals("2"))
				RefCode = "Saving";
			else if (RefCode.equals("3"))
				RefCode = "Wallet";
			String accNo = extras.getString("accountNo");
			messageText.setText("Creat " + strAmount + " Cheque " + "From "
					+ RefCode + "\n" + "Proceed?");
		} else if (Confirm.transactionType.equals("G28")) {
			// G28 shows a cheque range taken from "startChe" and "stopChe".
			messageText.setText("Start Number: "
					+ extras.getString("startChe") + "\n EndNumber: "
					+ extras.getString("stopChe") + "\nProceed?");
		} else if (Confirm.transactionType.equals("G29")) {
			// G29 reuses the same two keys with different meanings: "startChe" is the cheque
			// number and "stopChe" the amount.
			messageText.setText("Cheque: " + extras.getString("startChe")
					+ "\n Amount: " + extras.getString("stopChe")
					+ "\nProceed?");
		} else if (Confirm.transactionType.equals("G30")) {
			messageText.setText("Type: " + extras.getString("typeChe")
					+ "\n Number: " + extras.getString("NumChe") + "\nBranch: "
					+ extras.getString("branch") + "\nProceed?");
		}

		// The status line is cleared, and its grey background marks the header area.
		statusText.setText("");
		statusText.setBackgroundColor(Color.LTGRAY);

		if (LoginScreen.portraitMode)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Back sends the user to the screen that collected the last input for this type. Each
		// branch finishes this activity so it does not stay on the stack behind the next one.
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (Confirm.transactionType.equals("G6")) {
					MainActivity.launchIntent.setClass(ConfirmSMS.this,
							SelectDestAccountSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				}

				else if (Confirm.transactionType.equals("G13")) {
					MainActivity.launchIntent.setClass(ConfirmSMS.this,
							ProductScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();
				}
				// G20
				else if (Confirm.transactionType.equals("G20")) {
					MainActivity.launchIntent.setClass(ConfirmSMS.this,
							EnterDestPerson.class);
					startActivity(MainActivity.launchIntent);
					finish();
				}

				// G21
				else if (Confirm.transactionType.equals("G21")) {
					Bundle b = new Bundle();
					// Intent.putExtras merges into launchIntent's existing extras, so "where" and
					// "AmountSMS" are overwritten with 0 and "0" while the other keys remain.
					b.putShort("where", (short) 0);
					b.putString("AmountSMS", "0");
					MainActivity.launchIntent.setClass(ConfirmSMS.this,
							NewMainScreen.class);
					MainActivity.launchIntent.putExtras(b);
					startActivity(MainActivity.launchIntent);
					finish();
				}
				// G24
				else if (Confirm.transactionType.equals("G24")) {
					Bundle b = new Bundle();
					b.putShort("where", (short) 0);
					b.putString("AmountSMS", "0");

					MainActivity.launchIntent.setClass(ConfirmSMS.this,
							NewMainScreen.class);
					MainActivity.launchIntent.putExtras(b);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G28")) {
					MainActivity.launchIntent.setClass(ConfirmSMS.this,
							EnterInfo.class);
					startActivity(MainActivity.launchIntent);
					finish();
				}

				else if (Confirm.transactionType.equals("G29")) {
					MainActivity.launchIntent.setClass(ConfirmSMS.this,
							EnterInfo.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G30")) {
					MainActivity.launchIntent.setClass(ConfirmSMS.this,
							Enter3Info.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else {
					// Any type without its own branch returns to amount entry.
					MainActivity.launchIntent.setClass(ConfirmSMS.this,
							EnterAmount.class);
					startActivity(MainActivity.launchIntent);
					finish();
				}
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// G13 continues to amount entry because its prompt collected nothing.
				if (Confirm.transactionType.equals("G13")) {
					MainActivity.launchIntent.setClass(ConfirmSMS.this,
							EnterAmount.class);
					startActivity(MainActivity.launchIntent);
					finish();
				}

				else if (Confirm.transactionType.equals("G21")) {
					// G21 takes the ready-made "SMS" extra as Confirm.code and forwards all extras
					// to ProcessingSMS.
					Confirm.code = extras.getString("SMS");
					MainActivity.launchIntent.setClass(ConfirmSMS.this,
							ProcessingSMS.class);
					MainActivity.launchIntent.putExtras(extras);
					startActivity(MainActivity.launchIntent);
					finish();
				}

				// G24
				else if (Confirm.transactionType.equals("G24")) {
					// The G24 payload is title;accountNo;source type;amount; with a trailing
					// separator. For example, title "T", account "123", type "2" and amount
					// "50.00" give "T;123;2;50.00;" before it is passed to
					// DesCrypto.encryptDataSimple.
					String data = Confirm.title + ";";
					data += extras.getString("accountNo") + ";";
					data += extras.getString("SourceAccount type") + ";";
					data += extras.getString("AmountSMS") + ";";
					String sms = DesCrypto.encryptDataSimple(ConfirmSMS.this,
							data);
					extras.putString("SMS", sms);
					Confirm.code = sms;
					// The flag is set before ProcessingSMS starts, so it is in place when that
					// screen runs.
					ProcessingSMS.pinFlowActive = true;
					MainActivity.launchIntent.setClass(ConfirmSMS.this,
							ProcessingSMS.class);
					MainActivity.launchIntent.putExtras(extras);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (Confirm.transactionType.equals("G26")) {
					MainActivity.launchIntent.setClass(ConfirmSMS.this,
							EnterPinSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else {
					// All other types, G26 included, go to PIN entry with no extras added here,
					// relying on what launchIntent already carries.
					MainActivity.launchIntent.setClass(ConfirmSMS.this,
							EnterPinSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				}

			}// onClick()
		});

	}// onCreate()

	// --------------------------------------------------------------
	// key event
	// --------------------------------------------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key runs the same routing as the back button, and returning true
		// consumes every key, so none reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}

}
