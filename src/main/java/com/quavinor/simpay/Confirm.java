/*
 * Shows a confirmation screen for a pending transaction whose details other screens place in the
 * public static fields (title, amount, phoneNumber, transactionType and the rest) before starting
 * it. onCreate picks the visible views from transactionType, and for several types it first
 * launches TestScanActivity with request code 1. onActivityResult writes the scan text into
 * messageView. For QG and QS it also splits that text on ';' and presses Next itself. The Next
 * listener routes on transactionType to Result, EnterAmount or EnterPinSMS through the shared
 * MainActivity.launchIntent, and Back returns to NewMainScreen; each route finishes this activity
 * after starting the next one.
 */
package com.quavinor.simpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class Confirm extends Activity {
	public static Handler handler;
	private EditText quantityInput;
	/**
	 * Preset quantity from other screens; Next parses it as the base count that a typed quantity
	 * is compared against, and treats null or empty as 0.
	 */
	public static String quantity;
	/**
	 * Both are static and are reset to 0 in every onCreate. extraQuantity is set only when the
	 * typed quantity exceeds baseQuantity, as their difference.
	 */
	public static int extraQuantity = 0, baseQuantity = 0;
	public static String title;
	public static String amount;
	public static String phoneNumber = "";
	public static String customerId;
	public static String accountNumber = "";
	public static String pin = "";
	public static String serial;
	public static String code;
	public static String saleAmount;
	public static String cardPin;
	public static String reference;
	/**
	 * Selects the onCreate branch and the Next route. Codes such as EP, QR, QG, QS, SW and EL are
	 * compared as exact, case-sensitive strings.
	 */
	public static String transactionType;
	public static int mode;
	public static String lastMessage = "";
	public static String btnStr;
	/**
	 * Static so that onActivityResult and the Next listener read the same view; it holds the
	 * customer name for EL, the scan text after a scan, or the QG1/QS1 pay summary.
	 */
	static TextView messageView;
	static Context context;
	static Button backButton;
	static Button resetPrinterButton;
	static Button nextButton;

	static TextView realStatusView;
	static TextView printerStatusView;

	private static BluetoothSocket bluetoothSocket = null;
	private static OutputStream outputStream = null;
	private static final UUID sppUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Replaced with a new list in each onCreate and set to null by Back.
	 */
	static List<String> resultList = new ArrayList<String>();

	public static Runnable noOpRunnable = new Runnable() {
        public void run() {
        }
	};
	
	private BluetoothDevice bluetoothDevice = null;
	
	boolean printing = false;
	
	Button testPrinterButton;

	TextView titleView;
	TextView confirmView;
	TextView confirmAmountView;
	TextView confirmPhoneView;
	TextView textMessageView;

	/**
	 * Fields of the last scan split on ';'. Stays null until onActivityResult sees a ';' in a QG
	 * or QS scan.
	 */
	String[] parts = null;
	/**
	 * Scan text with each ';' turned into a newline; QG passes it as tempShow to EnterAmount.
	 */
	String displayText = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		// The counts are static, so they are cleared here to drop values left from an earlier
		// confirmation.
		extraQuantity = 0;
		baseQuantity = 0;
		context = this;
		resultList = new ArrayList<String>();

		// Layout size "0" selects the small layout; any other value selects the big one.
		if (LoginScreen.layoutSize.equals("0")) {
			setContentView(R.layout.confirmation);
		} else {
			setContentView(R.layout.confirmation_big);
		}
		ActivityHelper.accessPref(Confirm.this, "keyPA", null, true);

		backButton = (Button) findViewById(R.id.BACK);
		testPrinterButton = (Button) findViewById(R.id.testprinter);
		nextButton = (Button) findViewById(R.id.NEXT);
		resetPrinterButton = (Button) findViewById(R.id.resetPrinter);
		titleView = (TextView) findViewById(R.id.textView2);
		titleView.setBackgroundColor(Color.LTGRAY);
		confirmView = (TextView) findViewById(R.id.confirm);
		confirmAmountView = (TextView) findViewById(R.id.confirmAmt);
		confirmPhoneView = (TextView) findViewById(R.id.confirmPhe);

		printerStatusView = (TextView) findViewById(R.id.printerStatus);
		realStatusView = (TextView) findViewById(R.id.realStatus);
		quantityInput = (EditText) findViewById(R.id.enterQuentity);
		textMessageView = (TextView) findViewById(R.id.textMessage);

		realStatusView.setVisibility(View.INVISIBLE);

		nextButton.setVisibility(View.INVISIBLE);
		messageView = (TextView) findViewById(R.id.message);
		if (LoginScreen.portraitMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// Quantity entry is offered only when the saved multi flag is "1" and the type is null,
		// empty or EP. Next later checks whether quantityInput is shown to tell whether this
		// branch was taken.
		if (ActivityHelper.accessPref(Confirm.this, "keySaveIsMulti", null,
				true).equals("1")
				&& (transactionType == null || transactionType.equals("EP")
						|| transactionType.equals(""))) {
			quantityInput.setVisibility(View.VISIBLE);
			messageView.setVisibility(View.VISIBLE);
			textMessageView.setVisibility(View.VISIBLE);
		} else if (transactionType.equals("QR")) {
			// QR only scans; its result is shown, and Next then sends the user back.
			quantityInput.setVisibility(View.INVISIBLE);
			textMessageView.setVisibility(View.INVISIBLE);
			confirmView.setVisibility(View.INVISIBLE);
			confirmAmountView.setVisibility(View.INVISIBLE);

			Intent scanActivity = new Intent();
			scanActivity.setClass(this, TestScanActivity.class);
			scanActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(scanActivity, 1);
		} else if (transactionType.equals("QG")) {
			// Scan first; onActivityResult splits the result and presses Next to go on to amount
			// entry.
			quantityInput.setVisibility(View.INVISIBLE);
			textMessageView.setVisibility(View.INVISIBLE);
			confirmView.setVisibility(View.INVISIBLE);
			confirmAmountView.setVisibility(View.INVISIBLE);

			messageView.setText("");
			Intent scanActivity = new Intent();
			scanActivity.setClass(this, TestScanActivity.class);
			scanActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(scanActivity, 1);

		} else if (transactionType.equals("QG1")) {

			// QG1 arrives with the scanned data already in the intent extras and shows a summary
			// built from AmountSMS and tempShow; it starts no new scan.
			Bundle scaned = getIntent().getExtras();

			quantityInput.setVisibility(View.INVISIBLE);
			textMessageView.setVisibility(View.INVISIBLE);
			confirmView.setVisibility(View.INVISIBLE);
			confirmAmountView.setVisibility(View.INVISIBLE);

			String displayText = "Pay: " + scaned.getString("AmountSMS")
					+ "\n\nTo: " + " " + scaned.getString("tempShow");

			messageView.setText(displayText);
		}

		else if (transactionType.equals("QS")) {
			quantityInput.setVisibility(View.INVISIBLE);
			textMessageView.setVisibility(View.INVISIBLE);
			confirmView.setVisibility(View.INVISIBLE);
			confirmAmountView.setVisibility(View.INVISIBLE);

			messageView.setText("");
			Intent scanActivity = new Intent();
			scanActivity.setClass(this, TestScanActivity.class);
			scanActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(scanActivity, 1);

		} else if (transactionType.equals("QS1")) {

			quantityInput.setVisibility(View.INVISIBLE);
			textMessageView.setVisibility(View.INVISIBLE);
			confirmView.setVisibility(View.INVISIBLE);
			confirmAmountView.setVisibility(View.INVISIBLE);

			// QS1 shows the pay summary from the extras but still starts a scan, whose text
			// replaces the summary in messageView when it returns.
			Bundle scaned = getIntent().getExtras();
			String displayText = "Pay: " + scaned.getString("AmountSMS")
					+ "\n\nTo: " + " " + scaned.getString("QRmessage");

			messageView.setText(displayText);

			Intent scanActivity = new Intent();
			scanActivity.setClass(this, TestScanActivity.class);
			scanActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(scanActivity, 1);
		} else if (transactionType.equals("EL")) {
			// EL shows the meter number and the customer name read from EnterAmount.customerName
			// further down.
			quantityInput.setVisibility(View.INVISIBLE);
			messageView.setVisibility(View.VISIBLE);
			textMessageView.setVisibility(View.INVISIBLE);
		} else if (transactionType.equals("SW")) {

			// SW scans; Next later stores the scanned text as phoneNumber.
			quantityInput.setVisibility(View.INVISIBLE);
			textMessageView.setVisibility(View.INVISIBLE);
			confirmView.setVisibility(View.INVISIBLE);
			confirmAmountView.setVisibility(View.INVISIBLE);

			Intent scanActivity = new Intent();
			scanActivity.setClass(this, TestScanActivity.class);
			scanActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(scanActivity, 1);
		} else if (transactionType.equals("G32")) {

			// G32 opens a web page through ACTION_VIEW instead of scanning.
			quantityInput.setVisibility(View.INVISIBLE);
			textMessageView.setVisibility(View.INVISIBLE);
			confirmView.setVisibility(View.INVISIBLE);
			confirmAmountView.setVisibility(View.INVISIBLE);

			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri
					.parse("http://merchant-locator.example/web/");
			intent.setData(content_url);
			startActivity(intent);
		} else if (transactionType.equals("SW2")) {

			quantityInput.setVisibility(View.INVISIBLE);
			messageView.setVisibility(View.VISIBLE);
			textMessageView.setVisibility(View.INVISIBLE);
		} else {
			quantityInput.setVisibility(View.INVISIBLE);
			messageView.setVisibility(View.INVISIBLE);
			textMessageView.setVisibility(View.INVISIBLE);
		}

		handler = new Handler(getMainLooper()) {
			public void handleMessage(android.os.Message msg) {

				super.handleMessage(msg);

				msg.getData();
			}

		};
		titleView.setText(getString(R.string.ID_CONFIRM));
		titleView.setBackgroundColor(Color.GRAY);

		// built but never used
		StringBuffer sb = new StringBuffer();
		sb.append(String.valueOf((char) 0xc0) + String.valueOf((char) 0x53)
				+ String.valueOf((char) 0xc1));

		if (LoginScreen.pushOn) {
			nextButton.setVisibility(View.VISIBLE);
			printerStatusView.setVisibility(View.INVISIBLE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
			printerStatusView.setVisibility(View.INVISIBLE);
		}

		resetPrinterButton.setVisibility(View.INVISIBLE);

		// The summary lines come from the static fields set by the calling screen.
		confirmView.setText(title);
		confirmAmountView.setText("Amount: " + amount);
		// For null, empty or EP the amount is shown bare, replacing the "Amount: " text set just
		// above.
		if (transactionType == null || transactionType.equals("EP")
				|| transactionType.equals("")) {
			confirmAmountView.setText(amount + "\n");
		}
		if (phoneNumber != null && phoneNumber.length() > 0) {
			confirmPhoneView.setText("Phone Number: " + phoneNumber);
		}
		// EL relabels the same phoneNumber value as a meter number.
		if (transactionType.equals("EL")) {
			confirmPhoneView.setText("Meter: " + phoneNumber);

			messageView.setText(EnterAmount.customerName);

		}
		printerStatusView.setText(getString(R.string.ID_PRINTERSTATUES));
		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Passes where=0 to NewMainScreen through the shared launchIntent. The hardware
				// back key and failed or cancelled scans also end up here through performClick.
				Bundle bundle = new Bundle();
				bundle.putShort("where", (short) 0);
				resultList = null;
				MainActivity.launchIntent.setClass(Confirm.this,
						NewMainScreen.class);
				MainActivity.launchIntent.putExtras(bundle);
				startActivity(MainActivity.launchIntent);
				finish();

			}
		});

		resetPrinterButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		
		testPrinterButton.setVisibility(View.INVISIBLE);
		
		nextButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// quantityInput is visible only in the multi branch of onCreate, so this detects
				// that branch at click time.
				if (quantityInput.isShown()) {
					if (quantity != null && !quantity.equals("")) {
						baseQuantity = Integer.parseInt(quantity);
					} else {
						baseQuantity = 0;
					}
					String qvalue = quantityInput.getText().toString();
					// An empty entry, 1 or 0 falls through to a single item; any other entry is a
					// multi-voucher request.
					if (qvalue != null && !qvalue.equals("")
							&& !qvalue.equals("1") && !qvalue.equals("0")) {
						// The entry must parse as an integer here.
						if (Integer.parseInt(qvalue) > baseQuantity) {
							// More than the preset count makes a bulk run. For example, base 2 and
							// entry 5 give totalCount 5 and extraQuantity 3, and Result receives
							// the preset 2 as quentity.
							VoucherScreen.multiVoucher = true;
							VoucherScreen.isBulk = true;
							VoucherScreen.totalCount = Integer.parseInt(qvalue);
							extraQuantity = Integer.parseInt(qvalue)
									- baseQuantity;
							bundle.putString("quentity", quantity);
							MainActivity.launchIntent.setClass(Confirm.this,
									Result.class);
							MainActivity.launchIntent.putExtras(bundle);
							startActivity(MainActivity.launchIntent);
							finish();
						} else {
							// Entries up to the preset count stay non-bulk and send the typed
							// count itself.
							VoucherScreen.multiVoucher = true;
							VoucherScreen.isBulk = false;
							VoucherScreen.totalCount = Integer.parseInt(qvalue);
							bundle.putString("quentity", qvalue);
							MainActivity.launchIntent.setClass(Confirm.this,
									Result.class);
							MainActivity.launchIntent.putExtras(bundle);
							startActivity(MainActivity.launchIntent);
							finish();
						}
					} else {
						// A blank, 0 or 1 entry is sent as a single item.
						bundle.putString("quentity", "1");
						MainActivity.launchIntent.setClass(Confirm.this,
								Result.class);
						MainActivity.launchIntent.putExtras(bundle);
						startActivity(MainActivity.launchIntent);
						finish();
					}
				} else if (transactionType.equals("QR")) {
					// QR has nothing to submit, so Next returns to the main screen.
					backButton.performClick();
				} else if (transactionType.equals("QG")) {

					// parts is filled only in onActivityResult, and only when the scan contained
					// ';'. QG needs at least three fields there; a code without them counts as a
					// failed scan.
					if (parts == null || parts.length < 3) {
						backButton.performClick();
						return;
					}
					// The third scan field is sent as QRmessage, while tempShow carries every
					// field on its own line.
					bundle.putString("QRmessage", parts[2]);
					bundle.putString("tempShow", displayText);

					MainActivity.launchIntent.setClass(Confirm.this,
							EnterAmount.class);
					MainActivity.launchIntent.putExtras(bundle);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (transactionType.equals("QG1")) {

					// QG1, QS1, SW1, RW, FD and S31 all go to EnterPinSMS without adding extras of
					// their own to launchIntent.
					MainActivity.launchIntent.setClass(Confirm.this,
							EnterPinSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				}

				else if (transactionType.equals("QS")) {

					// QS forwards the whole scan text, with ';' already turned into newlines by
					// onActivityResult.
					bundle.putString("QRmessage", messageView.getText()
							.toString());

					MainActivity.launchIntent.setClass(Confirm.this,
							EnterAmount.class);
					MainActivity.launchIntent.putExtras(bundle);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (transactionType.equals("QS1")) {

					MainActivity.launchIntent.setClass(Confirm.this,
							EnterPinSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (transactionType.equals("SW")) {

					bundle.putString("QRmessage", messageView.getText()
							.toString());
					// SW also keeps the scanned text as phoneNumber.
					phoneNumber = messageView.getText().toString();

					MainActivity.launchIntent.setClass(Confirm.this,
							EnterAmount.class);
					MainActivity.launchIntent.putExtras(bundle);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (transactionType.equals("SW1")) {

					MainActivity.launchIntent.setClass(Confirm.this,
							EnterPinSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (transactionType.equals("SW2")) {
					// SW2 skips PIN entry and goes straight to Result, with result code 53 set
					// beforehand.
					Result.setResultCode(53);
					MainActivity.launchIntent.setClass(Confirm.this,
							Result.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (transactionType.equals("RW")) {
					MainActivity.launchIntent.setClass(Confirm.this,
							EnterPinSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (transactionType.equals("FD")) {
					MainActivity.launchIntent.setClass(Confirm.this,
							EnterPinSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (transactionType.equals("S31")) {

					MainActivity.launchIntent.setClass(Confirm.this,
							EnterPinSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else {

					// Any other type submits a single item to Result.
					bundle.putString("quentity", "1");
					MainActivity.launchIntent.setClass(Confirm.this,
							Result.class);
					MainActivity.launchIntent.putExtras(bundle);
					startActivity(MainActivity.launchIntent);
					finish();
				}
			}
		});

	}

	/**
	 * The back key is routed through the Back button. Every key returns true, so the activity's
	 * default key handling never runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			backButton.performClick();
		}

		return true;

	}

	/**
	 * Only request 1, the scan, is handled. A result other than RESULT_OK, such as a cancelled
	 * scan, returns to the main screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// The scanner returns its text under the "result" extra.
				Bundle scanResult = data.getExtras();
				messageView.setText(scanResult.getString("result"));
				// Types other than QG and QS just show the text and wait for the user to press
				// Next.
				if (!transactionType.equals("QG") && !transactionType.equals("QS")) {
					messageView.setVisibility(View.VISIBLE);
				} else {
					// scanned payload uses ';' as field separator
					if (messageView.getText().toString().contains(";")) {
						displayText = messageView.getText().toString();
						parts = messageView.getText().toString().split(";");
						displayText = displayText.replaceAll(";", "\n");
						messageView.setText(displayText);
					}
					// QG and QS go on at once, without waiting for the user.
					nextButton.performClick();
				}
			} else {
				backButton.performClick();
			}
		}
	}
}
