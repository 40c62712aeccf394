/*
 * Shows the outcome of one request, chosen by the static resultCode. onCreate picks a header,
 * shows a waiting message with a spinner, and starts the matching request through ActivityHelper,
 * Utility or TransactionClient, handing each the main-thread handler and refreshTask. When the
 * answer arrives, refreshTask reads ActivityHelper.resultMessage and either fills this screen or
 * moves on to another activity through the shared MainActivity.launchIntent. Callers must call
 * setResultCode before setPayee, because setResultCode nulls the payee fields and the mode flags.
 * The Back and Print buttons branch on the same resultCode to pick the next screen and the text to
 * print.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Result extends Activity {

	/**
	 * Holds the payload read from the intent extras in case 3 ("SEND") and case 27 ("SENDPHY"). It
	 * is overwritten on each of those runs.
	 */
	private static String sendText;
	/**
	 * Starts as an empty string, but setResultCode resets it to null.
	 */
	public static String resultText = "";

	Button backButton;
	Button printButton;
	TextView titleView, messageView;
	/**
	 * Written only through setAmountAndProduct. It is read by the pin and pinless request cases
	 * and by the pinless follow-up calls in refreshTask.
	 */
	public static String selectedAmount;
	public static String selectedProduct;
	/**
	 * Written only through setPending and kept across setResultCode.
	 */
	public static boolean pending;
	ProgressBar progressBar;
	public static String payeeCode;
	public static String payeeName;
	public static String payeeAlias;
	/**
	 * Drives every branch in this class: the header text, which request onCreate starts, how
	 * refreshTask shows the answer, what Print prints and where Back goes.
	 */
	public static int resultCode;
	/**
	 * Recomputed in each onCreate from resultCode, so a value left over from an earlier run is
	 * always replaced.
	 */
	public static String headerText = "";
	public static String waitingText = "";
	/**
	 * Created in onCreate on the main looper, so anything it runs may touch the views. It stays
	 * null until then.
	 */
	private Handler handler = null;
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * In non-demo mode, refreshTask fills the screen through its large switch only when this is
	 * true and isVoucherMode is false. setResultCode resets it to false.
	 */
	public static boolean ecashTranMode = false;
	public static boolean isSecondWizard = false;
	public static boolean isWizard = false;
	public static boolean isSelfAuth = false;
	/**
	 * Checked together with isPinlessMode in refreshTask for codes 23, 24, 41 and 36. When either
	 * is set, a further pinless call runs instead of opening the voucher screen. setResultCode
	 * does not reset either flag.
	 */
	public static boolean isBatchMode = false;
	public static boolean isPinlessMode = false;
	public static boolean isVoucherMode = false;
	/**
	 * Cleared when case 3 submits a batch.
	 */
	public static boolean batchPending = false;

	/**
	 * Reset to null by setResultCode. The Print button reads ActivityHelper.lastMessage, not this
	 * field.
	 */
	public static String lastMessage;

	/**
	 * Sets the amount and product used by codes 2, 23, 24, 29, 36, 42 and 43. Code 41 uses only
	 * the product. setResultCode leaves both values in place.
	 */
	public static void setAmountAndProduct(String amount, String product) {
		selectedAmount = amount;
		selectedProduct = product;
	}

	public static void setPending(boolean pend) {
		pending = pend;
	}

	/**
	 * Feeds codes 5, 26 and 38, which pass payeeCode and payeeName to their requests. Call it
	 * after setResultCode, because setResultCode nulls both fields.
	 */
	public static void setPayee(String name, String code) {
		payeeCode = name;
		payeeName = code;
	}

	/**
	 * Sets payeeAlias and payeeName but leaves payeeCode untouched.
	 */
	public static void setPayeeAlias(String alias, String code) {
		payeeAlias = alias;
		payeeName = code;
	}

	/**
	 * Records the code and resets the wizard, ecash and voucher flags and the text and payee
	 * fields. isSelfAuth, isBatchMode, isPinlessMode, batchPending and the amount and product keep
	 * their values. The update dialog in case 44 calls this with 8 and then recreates the
	 * activity, so onCreate runs again as a product download.
	 */
	public static void setResultCode(int code) {
		resultCode = code;
		isSecondWizard = false;
		isWizard = false;
		ecashTranMode = false;
		isVoucherMode = false;
		resultText = null;
		lastMessage = null;
		payeeCode = null;
		payeeName = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		
		// "0" selects the compact layout. Any other value, including null, selects the big one,
		// because "0".equals(null) is false.
		if ("0".equals(LoginScreen.layoutSize)){
			setContentView(R.layout.common_onebutton);
		}
		else{
			setContentView(R.layout.common_onebutton_big);
		}
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		// The spinner stays indeterminate until refreshTask, or a synchronous case such as 14 or
		// 25, hides it.
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);

		if (LoginScreen.portraitMode)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Both layouts must provide the BACK, Print, textView1, textView2 and progressBar1 ids,
		// because every later step dereferences these views.
		backButton = (Button) findViewById(R.id.BACK);
		printButton = (Button) findViewById(R.id.Print);
		titleView = ((TextView) this.findViewById(R.id.textView2));
		messageView = ((TextView) this.findViewById(R.id.textView1));
		// Several codes share a header. For example, 23 and 24 both show ID_PINLESSRESULT, 2 and
		// 29 show ID_PINRESULT, and 30 to 37 show ID_RESULT. Any unlisted code, such as 44 or 0,
		// also falls through to ID_RESULT.
		if (resultCode == 2)
			headerText = getString(R.string.ID_PINRESULT);
		else if (resultCode == 23)
			headerText = getString(R.string.ID_PINLESSRESULT);
		else if (resultCode == 24)
			headerText = getString(R.string.ID_PINLESSRESULT);
		else if (resultCode == 7)
			headerText = getString(R.string.ID_GETSERVER);
		else if (resultCode == 8)
			headerText = getString(R.string.ID_GETNEWPRO);
		else if (resultCode == 9)
			headerText = getString(R.string.ID_GETNEWPROM);
		else if (resultCode == 12)
			headerText = getString(R.string.ID_REINIT);
		else if (resultCode == 6)
			headerText = getString(R.string.ID_GETLAST);
		else if (resultCode == 16)
			headerText = getString(R.string.ID_GETTODAY);
		else if (resultCode == 13)
			headerText = getString(R.string.ID_GETDETAIL);
		else if (resultCode == 5)
			headerText = getString(R.string.ID_GETTRANSFER);
		else if (resultCode == 26)
			headerText = getString(R.string.ID_GETTRANSFER);
		else if (resultCode == 22)
			headerText = getString(R.string.ID_GETBALANCE);
		else if (resultCode == 4)
			headerText = getString(R.string.ID_CHANGEPASS);
		else if (resultCode == 10)
			headerText = getString(R.string.ID_WIZARD);
		else if (resultCode == 11)
			headerText = getString(R.string.ID_CHANGELAN);
		else if (resultCode == 3)
			headerText = getString(R.string.ID_BATCH);
		else if (resultCode == 18)
			headerText = getString(R.string.NewInvc);
		else if (resultCode == 19)
			headerText = getString(R.string.LstInvc);
		else if (resultCode == 20)
			headerText = getString(R.string.Lst2ndInvc);
		else if (resultCode == 21)
			headerText = getString(R.string.Lst3rdInvc);
		else if (resultCode == 25)
			headerText = getString(R.string.ID_VERSION);
		else if (resultCode == 15)
			headerText = getString(R.string.Sumry);
		else if (resultCode == 17)
			headerText = getString(R.string.Clerk);
		else if (resultCode == 14)
			headerText = getString(R.string.stockReport);
		else if (resultCode == 27)
			headerText = getString(R.string.ID_PHYSICAL);
		else if (resultCode == 28)
			headerText = getString(R.string.Confirm);
		else if (resultCode == 29)
			headerText = getString(R.string.ID_PINRESULT);
		else if (resultCode == 30)
			headerText = getString(R.string.ID_RESULT);
		else if (resultCode == 31)
			headerText = getString(R.string.ID_RESULT);
		else if (resultCode == 32)
			headerText = getString(R.string.ID_RESULT);
		else if (resultCode == 33)
			headerText = getString(R.string.ID_RESULT);
		else if (resultCode == 34)
			headerText = getString(R.string.ID_RESULT);
		else if (resultCode == 35)
			headerText = getString(R.string.ID_RESULT);
		else if (resultCode == 36)
			headerText = getString(R.string.ID_RESULT);
		else if (resultCode == 37)
			headerText = getString(R.string.ID_RESULT);
		else
			headerText = getString(R.string.ID_RESULT);

		waitingText = getString(R.string.ID_WAITFORRES);
		titleView.setText(headerText);
		messageView.setText(waitingText);
		titleView.setBackgroundColor(Color.LTGRAY);
		// Back and Print start hidden, so the user cannot leave or print before the answer. The
		// hardware back key only opens the exit dialog (see onKeyDown).
		backButton.setVisibility(View.INVISIBLE);
		printButton.setVisibility(View.INVISIBLE);

		// Request helpers receive both this handler and refreshTask. A message with what 0 posts
		// refreshTask again on the main thread, and any other what value is ignored.
		handler = new Handler(getMainLooper()) {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				msg.getData();
				if (msg.what == 0) {
					handler.post(refreshTask);
				}
			}
		};

		// The "keyRec" preference is passed to the pin and pinless requests of codes 2, 23, 24,
		// 29, 36 and 41. A null or empty value becomes "0".
		String rec = ActivityHelper.accessPref(this, "keyRec", "", true);
		if (rec == null || rec.equals(""))
			rec = "0";

		// Demo mode starts no request. refreshTask is posted at once and shows the demo text or
		// voucher instead.
		if (LoginScreen.demoMode)
			handler.post(refreshTask);
		else {

			switch (resultCode) {

			case 2:
				// With minOrderWaived set, the order quantity comes from the "quentity" intent
				// extra. A missing or non-numeric value makes Integer.parseInt throw before any
				// request is sent.
				if (AmountScreen.minOrderWaived) {
					Bundle bundle3 = new Bundle();
					int orderQuantity = Integer.parseInt(getIntent().getExtras().getString("quentity"));
					Utility.processRows(this, rec, selectedAmount, selectedProduct, handler, refreshTask,
							orderQuantity, true);
				}
				else {
					Utility.sendPinRequest(this, rec, selectedAmount, selectedProduct, handler, refreshTask);

				}
				break;
			case 3:
				// Case 3 reads the batch payload from the "SEND" extra, keeps it in sendText and
				// clears batchPending before submitting.
				Bundle extras = getIntent().getExtras();
				String send = extras.getString("SEND");
				sendText = send;
				batchPending = false;
				ActivityHelper.submitOrder(this, handler, refreshTask, send);
				break;
			case 4:
				// The new password comes from the "keyNewPas" preference, not from the intent.
				String passWord = ActivityHelper.accessPref(this, "keyNewPas", "", true);
				ActivityHelper.changeStationPassword(this, handler, refreshTask, passWord);

				break;
			case 5:
				ActivityHelper.payPinless(this, payeeCode, payeeName, handler, refreshTask);
				break;
			case 6:
				ActivityHelper.fetchLastTransaction(this, handler, refreshTask);
				break;
			case 7:
				ActivityHelper.checkVersion(this, handler, refreshTask);
				break;
			case 8:
				ActivityHelper.downloadProduct(this, handler, refreshTask, true);
				break;
			case 9:
				ActivityHelper.downloadPromotion(this, handler, refreshTask);
				break;
			// Codes 10 and 11 send no request. Each sets its own flag, opens Wizard and finishes
			// at once, so refreshTask never runs for them.
			case 10:
				isWizard = true;
				MainActivity.launchIntent.setClass(this, Wizard.class);
				startActivity(MainActivity.launchIntent);
				finish();
				break;
			case 11:
				isSecondWizard = true;
				MainActivity.launchIntent.setClass(this, Wizard.class);
				startActivity(MainActivity.launchIntent);
				finish();
				break;
			case 12:
				ActivityHelper.fetchBalanceStatus(this, handler, refreshTask);
				break;
			case 13:
				// The four report codes pass different modes: 13 passes 3, 15 passes 1, 17 passes
				// 2 (all with EnterTime.resultText), and 16 passes 0 with no time text.
				ActivityHelper.executeAndNotify(this, 3, EnterTime.resultText, handler, refreshTask);
				break;
			case 14:
				// Code 14 builds its report synchronously and gets no handler. It therefore shows
				// the result and the buttons here, and Print appears only when pushOn is set.
				ActivityHelper.appendReport(this, 4, null);
				messageView.setText(ActivityHelper.resultMessage);
				backButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				if (!LoginScreen.pushOn)
					printButton.setVisibility(View.INVISIBLE);
				else
					printButton.setVisibility(View.VISIBLE);

				break;
			case 15:
				ActivityHelper.executeAndNotify(this, 1, EnterTime.resultText, handler, refreshTask);
				break;
			case 16:
				ActivityHelper.executeAndNotify(this, 0, null, handler, refreshTask);
				break;
			case 17:
				ActivityHelper.executeAndNotify(this, 2, EnterTime.resultText, handler, refreshTask);
				break;
			case 18:
				// Codes 18 to 21 map to file types 5, 8, 6 and 7 respectively.
				ActivityHelper.downloadFileByType(this, handler, refreshTask, 5);
				break;
			case 19:
				ActivityHelper.downloadFileByType(this, handler, refreshTask, 8);
				break;
			case 20:
				ActivityHelper.downloadFileByType(this, handler, refreshTask, 6);
				break;
			case 21:
				ActivityHelper.downloadFileByType(this, handler, refreshTask, 7);
				break;
			case 22:
				ActivityHelper.checkBalanceWithReceipt(this, handler, refreshTask);
				break;
			case 23:
				// Codes 23, 24 and 36 send an identical pinless receipt request. They differ only
				// in header and in Back routing.
				TransactionClient.sendPinlessReceiptRequest(this, rec, selectedAmount, selectedProduct, handler, refreshTask, false, false);
				break;
			case 24:
				TransactionClient.sendPinlessReceiptRequest(this, rec, selectedAmount, selectedProduct, handler, refreshTask, false, false);
				break;
			case 25:

				// Code 25 needs no request: the version name is shown immediately and the spinner
				// is hidden.
				messageView.setText(ActivityHelper.getVersionName(this));
				backButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);

				break;
			case 26:
				ActivityHelper.payEcash(this, payeeCode, payeeName, handler, refreshTask);
				break;
			case 27:
				// Case 27 reads the payment payload and credentials from the "SENDPHY", "PHYUSER"
				// and "PHYPASS" extras.
				Bundle extras5 = getIntent().getExtras();
				String sendPhy = extras5.getString("SENDPHY");
				String name = extras5.getString("PHYUSER");
				String password = extras5.getString("PHYPASS");
				sendText = sendPhy;
				ActivityHelper.submitPayment(this, handler, refreshTask, sendPhy, name, password);
				break;

			case 28:
				Bundle extras2 = getIntent().getExtras();
				// A "type" of "VR" sends only the pin, and "VA" also sends the "amount" extra. Any
				// other type starts no request, so the waiting view stays up.
				if (extras2.getString("type").equals("VR"))
					Utility.sendPinless(this, null, handler, refreshTask, extras2.getString("pin"), null);
				else if (extras2.getString("type").equals("VA"))
					Utility.sendPinless(this, null, handler, refreshTask, extras2.getString("pin"),
							extras2.getString("amount"));
				break;

			case 29:
				if (AmountScreen.minOrderWaived) {
					Bundle bundle3 = new Bundle();
					int orderQuantity = Integer.parseInt(getIntent().getExtras().getString("quentity"));
					Utility.processRows(this, rec, selectedAmount, selectedProduct, handler, refreshTask,
							orderQuantity, true);
				}
				else {
					Utility.sendPinRequest(this, rec, selectedAmount, selectedProduct, handler, refreshTask);

				}
				break;
			case 30:

				// Codes 30 and 31 are steps 1 and 2 of one exchange. Step 1 passes the "ref"
				// extra, and step 2 passes none.
				Utility.sendPinlessStep(this, getIntent().getExtras().getString("ref"), handler, refreshTask, 1, false, null, null);

				break;
			case 31:
				Utility.sendPinlessStep(this, null, handler, refreshTask, 2, false, null, null);

				break;
			case 32:

				// Step 1 sends only Confirm.phoneNumber. Step 2 (code 33) adds Confirm.saleAmount.
				Utility.sendPinlessAmount(this, Confirm.phoneNumber, null, handler, refreshTask, 1);

				break;
			case 33:

				Utility.sendPinlessAmount(this, Confirm.phoneNumber, Confirm.saleAmount, handler, refreshTask, 2);

				break;
			case 34:

				Bundle ex = getIntent().getExtras();

				// Code 34 is step 1 with the boolean set, passing "0" and the "accountNo" extra.
				// Code 35 is step 2 with Confirm.saleAmount.
				Utility.sendPinlessStep(this, null, handler, refreshTask, 1, true, "0", ex.getString("accountNo"));

				break;
			case 35:

				Utility.sendPinlessStep(this, null, handler, refreshTask, 2, true, Confirm.saleAmount, null);

				break;
			case 36:

				TransactionClient.sendPinlessReceiptRequest(this, rec, selectedAmount, selectedProduct, handler, refreshTask, false, false);

				break;
			case 37:
				Bundle ex2 = getIntent().getExtras();
				// The seven registration fields come from intent extras under the keys exactly as
				// written.
				ActivityHelper.registerBankAccount(this, handler, refreshTask, ex2.getString("firstName"),
						ex2.getString("lasttName"), ex2.getString("GTbank"), ex2.getString("bankID"),
						ex2.getString("SMSpass"), ex2.getString("Email"), ex2.getString("mobileNumber"));

				break;
			case 38:
				ActivityHelper.depositPayment(this, payeeCode, payeeName, handler, refreshTask);
				break;
			case 39:
				// Codes 39 and 40 take their pin and amount from the static Confirm fields, which
				// must be set before this activity starts.
				ActivityHelper.pinlessPay(this, Confirm.pin, Confirm.saleAmount, handler, refreshTask);
				break;
			case 40:
				ActivityHelper.pinlessPayAccount(this, Confirm.pin, Confirm.saleAmount, Confirm.phoneNumber, handler,
						refreshTask);
				break;
			case 41:

				// Unlike 23, 24 and 36, this passes "0" in place of selectedAmount.
				TransactionClient.sendPinlessReceiptRequest(this, rec, "0", selectedProduct, handler, refreshTask, false, false);

				break;
			case 42:ActivityHelper.pinlessPurchase(this, selectedAmount, selectedProduct,handler, refreshTask);

				break;
			case 43:ActivityHelper.pinlessPurchaseChecked(this, selectedAmount, selectedProduct, handler, refreshTask);

				break;
			case 44:
				// Code 44 reports the status and message already stored in AmountForSQ along with
				// Confirm's title and amount.
				ActivityHelper.reportSquareReceipt(this, Confirm.title, Confirm.saleAmount, AmountForSQ.resultStatus, AmountForSQ.resultMessage, "YOUR_SQUARE_APPLICATION_ID", handler, refreshTask);

				break;
			case 45:

				// Codes 45 and 46 read the "ePin" extra, and 46 also reads "ePin1".
				ActivityHelper.requestPinlessWithParam(this, Confirm.title, Confirm.saleAmount, getIntent().getExtras().getString("ePin"), handler, refreshTask);
				break;
			case 46:

				ActivityHelper.requestPinlessWithPin(this, Confirm.title, Confirm.saleAmount, getIntent().getExtras().getString("ePin"),getIntent().getExtras().getString("ePin1"), handler, refreshTask);
				break;
			case 47:
				// A null sale amount is replaced by "0" before the request, and the change stays
				// in Confirm.saleAmount.
				if(Confirm.saleAmount==null)
					Confirm.saleAmount="0";
				ActivityHelper.requestPinlessSms(this, Confirm.title, Confirm.saleAmount,Confirm.code, handler, refreshTask);
				break;
			case 48:
				
				ActivityHelper.requestPinlessSimple(this, Confirm.title, Confirm.saleAmount, handler, refreshTask);

				break;
			case 49:
				
				ActivityHelper.requestPinlessBasic(this, Confirm.title, Confirm.saleAmount, handler, refreshTask);

				break;
			case 50:

				// Query step 1 passes no serial. Step 2 (code 51) passes Confirm.serial.
				TransactionClient.runPinlessQuery(this, Confirm.phoneNumber, null, handler, refreshTask, 1);

				break;
			case 51:

				TransactionClient.runPinlessQuery(this, Confirm.phoneNumber, Confirm.serial, handler, refreshTask, 2);
				break;
			case 52:

				// Step 1 sends neither phone nor serial. Step 2 (code 53) sends both from Confirm.
				Utility.sendProcess(this, null, null, handler, refreshTask,1);

				break;
			case 53:

				Utility.sendProcess(this, Confirm.phoneNumber, Confirm.serial, handler, refreshTask, 2);

				break;
			case 54:

				TransactionClient.sendPinlessAmount(this, Confirm.serial, handler, refreshTask);

				break;
			case 55:

				TransactionClient.sendPinlessAmountAsync(this, Confirm.serial, handler, refreshTask);

				break;
			case 56:

				TransactionClient.sendPinlessPayment(this, Confirm.serial, handler, refreshTask);

				break;
			// An unlisted code starts nothing. The screen stays on the waiting message with both
			// buttons hidden.
			default:
				break;
			}
		}

		// The "keyPA" preference is passed to PrinterSelector as the printer name. Three newlines
		// are appended to each printed text.
		printButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				String name = ActivityHelper.accessPref(Result.this, "keyPA", null, true);

				if (LoginScreen.demoMode) {
					new PrinterSelector(Result.this, name, "DEMO" + "\n\n\n");
					AppUtils.showPrintPrompt(Result.this, name, new String[] { "DEMO" });
				}

				else {
					// Report codes print without the extra prompt. Codes 14, 16, 15 and 13 print
					// ActivityHelper.lastMessage, while 6, 17 and 18 to 21 print resultMessage.
					// Every other code prints resultMessage and also shows the print prompt.
					if (resultCode == 16 || resultCode == 6
							|| resultCode == 15 || resultCode == 17
							|| resultCode == 13
							|| resultCode == 18 || resultCode == 19
							|| resultCode == 20
							|| resultCode == 21 || resultCode == 14) {
						if (resultCode == 14 || resultCode == 16
								|| resultCode == 15 || resultCode == 13)
							new PrinterSelector(Result.this, name, ActivityHelper.lastMessage + "\n\n\n");
						else
							new PrinterSelector(Result.this, name, ActivityHelper.resultMessage + "\n\n\n");
					} else {
						new PrinterSelector(Result.this, name, ActivityHelper.resultMessage + "\n\n\n");
						AppUtils.showPrintPrompt(Result.this, name, new String[] { ActivityHelper.resultMessage });
					}
				}
			}
		});
		// Back chooses the next screen by resultCode. NewMainScreen receives a "where" short: 1
		// for reports, 2 for transfers, balance and invoices, 3 for setup actions, and 0
		// otherwise. Code 37 goes to EnterPassFromSMS instead.
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// For code 2, Back leaves only in demo or voucher mode. In any other state the
				// click does nothing.
				if (resultCode == 2) {
					if (LoginScreen.demoMode) {
						Bundle bundle2 = new Bundle();
						bundle2.putShort("where", (short) 0);
						MainActivity.launchIntent.setClass(Result.this, NewMainScreen.class);
						MainActivity.launchIntent.putExtras(bundle2);
						startActivity(MainActivity.launchIntent);
						finish();

					} else if (isVoucherMode) {
						Bundle bundle2 = new Bundle();
						bundle2.putShort("where", (short) 0);
						MainActivity.launchIntent.setClass(Result.this, NewMainScreen.class);
						MainActivity.launchIntent.putExtras(bundle2);
						startActivity(MainActivity.launchIntent);
						finish();
					}
				} else if (resultCode == 23 || resultCode == 24
						|| resultCode == 41) {

					// For 23, 24 and 41 outside demo and voucher mode, Back reloads the voucher
					// from resultMessage and opens VoucherScreen instead of the main menu.
					if (LoginScreen.demoMode) {
						Bundle bundle2 = new Bundle();
						bundle2.putShort("where", (short) 0);
						MainActivity.launchIntent.setClass(Result.this, NewMainScreen.class);
						MainActivity.launchIntent.putExtras(bundle2);
						startActivity(MainActivity.launchIntent);
						finish();
					} else if (isVoucherMode) {
						Bundle bundle2 = new Bundle();
						bundle2.putShort("where", (short) 0);
						MainActivity.launchIntent.setClass(Result.this, NewMainScreen.class);
						MainActivity.launchIntent.putExtras(bundle2);
						startActivity(MainActivity.launchIntent);
						finish();
					} else {
						VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
						MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);
						startActivity(MainActivity.launchIntent);
						finish();
					}
				}

				else if (resultCode == 16 || resultCode == 6
						|| resultCode == 15 || resultCode == 17
						|| resultCode == 13 || resultCode == 14) {
					// Report codes return with "where" 1.
					Bundle bundle = new Bundle();
					bundle.putShort("where", (short) 1);
					MainActivity.launchIntent.setClass(Result.this, NewMainScreen.class);
					MainActivity.launchIntent.putExtras(bundle);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (resultCode == 5 || resultCode == 22
						|| resultCode == 26 || resultCode == 18
						|| resultCode == 19 || resultCode == 20
						|| resultCode == 21) {
					// Transfer, balance and invoice codes return with "where" 2.
					Bundle bundle = new Bundle();
					bundle.putShort("where", (short) 2);
					MainActivity.launchIntent.setClass(Result.this, NewMainScreen.class);
					MainActivity.launchIntent.putExtras(bundle);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (resultCode == 8
						|| resultCode == 9 ||
						resultCode == 10
						|| resultCode == 4
						|| resultCode == 11 || resultCode == 12
						|| resultCode == 25) {
					// Setup codes such as product download, wizard, password change and version
					// return with "where" 3.
					Bundle bundle = new Bundle();
					bundle.putShort("where", (short) 3);
					MainActivity.launchIntent.setClass(Result.this, NewMainScreen.class);
					MainActivity.launchIntent.putExtras(bundle);
					startActivity(MainActivity.launchIntent);
					finish();
				} 

				else if (resultCode == 28) {
					Bundle bundle = new Bundle();
					bundle.putShort("where", (short) 0);
					MainActivity.launchIntent.setClass(Result.this, NewMainScreen.class);
					MainActivity.launchIntent.putExtras(bundle);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (resultCode == 37) {
					MainActivity.launchIntent.setClass(Result.this, EnterPassFromSMS.class);
					startActivity(MainActivity.launchIntent);
					finish();

				} else {
					// Every other code, including 44 and the pinless steps, returns with "where"
					// 0.
					Bundle bundle = new Bundle();
					bundle.putShort("where", (short) 0);
					(MainActivity.launchIntent).setClass(Result.this, NewMainScreen.class);
					MainActivity.launchIntent.putExtras(bundle);
					startActivity(MainActivity.launchIntent);
					finish();

				}

			}
		});
	}

	// Updates the screen once the request started for resultCode has answered.
	Runnable refreshTask = new Runnable() {
		// Runs on the main thread, either posted by the handler or passed to a request helper as
		// its completion step, and can run more than once for one screen.
		public void run() {
			// Both ETransfer ecash flags are cleared first on every answer, whatever branch
			// follows.
			ETransfer.ecashMode = false;
			ETransfer.ecashCollectMode = false;

			if (LoginScreen.demoMode) {
				if (resultCode == 23 || resultCode == 24 || resultCode == 45 || resultCode == 46
						|| resultCode == 47) {
					// A null message becomes a single space before the voucher is loaded.
					if (ActivityHelper.resultMessage == null)
						ActivityHelper.resultMessage = " ";
					VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
					MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();
					// finish only schedules the close, so the view updates after it still run
					// while the voucher screen starts.
					backButton.setVisibility(View.VISIBLE);
					if (!LoginScreen.pushOn)
						printButton.setVisibility(View.INVISIBLE);
					else
						printButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					messageView.setText(getString(R.string.ID_DEMO));
				} else if (resultCode == 2) {
					backButton.setVisibility(View.VISIBLE);
					if (!LoginScreen.pushOn)
						printButton.setVisibility(View.INVISIBLE);
					else
						printButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					messageView.setText(getString(R.string.ID_DEMO));
					VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
					MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (resultCode == 28) {
					backButton.setVisibility(View.VISIBLE);
					if (!LoginScreen.pushOn)
						printButton.setVisibility(View.INVISIBLE);
					else
						printButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					messageView.setText(getString(R.string.ID_DEMO));
					VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
					MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);
					startActivity(MainActivity.launchIntent);
					finish();
				} else if (resultCode == 44) {
					messageView.setText("DEMO");
					backButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					backButton.performClick();
				} else {
					backButton.setVisibility(View.VISIBLE);
					if (!LoginScreen.pushOn)
						printButton.setVisibility(View.INVISIBLE);
					else
						printButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					// Demo code 25 shows the real version name and keeps Print hidden, since there
					// is nothing to print.
					if (resultCode == 25) {
						messageView.setText(ActivityHelper.getVersionName(Result.this));
						printButton.setVisibility(View.INVISIBLE);
					} else {
						messageView.setText(getString(R.string.ID_DEMO));
					}
				}
			} else {
				// Both texts are cleared first. If neither ecashTranMode nor isVoucherMode is set,
				// the screen stays blank with the spinner running and both buttons hidden.
				messageView.setText("");
				titleView.setText("");
				if (ecashTranMode && !isVoucherMode) {

					backButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					switch (resultCode) {

					// Codes 2 and 29 open the voucher screen with allowShow off. With
					// minOrderWaived set, rows come from Utility.menuGroups instead of the
					// message.
					case 2:
					case 29:
						VoucherScreen.allowShow = false;

						if (AmountScreen.minOrderWaived) {
							VoucherScreen.loadRows(Result.this, null, Utility.menuGroups);

						} else {
							VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
						}

						MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);
						startActivity(MainActivity.launchIntent);
						finish();

						break;
					// A batch answer hides Back and hands over to BatchResultScreen.
					case 3:
						backButton.setVisibility(View.INVISIBLE);
						messageView.setText(getString(R.string.ID_GETTRANSFER));
						MainActivity.launchIntent.setClass(Result.this, BatchResultScreen.class);
						startActivity(MainActivity.launchIntent);
						finish();
						break;
					case 5:
						if (!LoginScreen.pushOn)
							printButton.setVisibility(View.INVISIBLE);
						else
							printButton.setVisibility(View.VISIBLE);
						titleView.setText(getString(R.string.ID_COMPLETED));
						messageView.setText(ActivityHelper.resultMessage);
						break;
					case 6:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
						if (!LoginScreen.pushOn)
							printButton.setVisibility(View.INVISIBLE);
						else
							printButton.setVisibility(View.VISIBLE);
						messageView.setText(ActivityHelper.resultMessage);
						break;
					case 22:
					case 26:
						if (!LoginScreen.pushOn)
							printButton.setVisibility(View.INVISIBLE);
						else
							printButton.setVisibility(View.VISIBLE);
						titleView.setText(getString(R.string.ID_COMPLETED));
						messageView.setText(ActivityHelper.resultMessage);
						break;
					case 23:
					case 24:
					case 41:

						// In batch or pinless mode, the spinner returns and a further call runs
						// with this handler and refreshTask, so this task runs again when it
						// answers. Each branch breaks, so nothing falls into case 27.
						VoucherScreen.allowShow = true;

						backButton.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.VISIBLE);

						if (isBatchMode) {
							TransactionClient.handlePinlessReply(Result.this, "1", selectedAmount, selectedProduct, handler,
									refreshTask, false);
							break;
						} else if (isPinlessMode) {
							TransactionClient.handlePinlessResponse(Result.this, "1", selectedAmount, selectedProduct, handler,
									refreshTask, false);
							break;
						} else {
							backButton.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.INVISIBLE);
							VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
							MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);

							startActivity(MainActivity.launchIntent);
							finish();
							break;
						}
					// Print is only ever revealed here. When pushOn is off, it stays hidden from
					// onCreate.
					case 27:
						messageView.setText(ActivityHelper.resultMessage);
						if (LoginScreen.pushOn)
							printButton.setVisibility(View.VISIBLE);

						break;
					case 28:

						VoucherScreen.allowShow = true;

						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
						MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);

						startActivity(MainActivity.launchIntent);
						finish();
						break;
					// Code 30 resets VoucherScreen and then marks the voucher as a query before
					// loading it. Codes 31 and 33 skip the query mark.
					case 30:
						VoucherScreen.allowShow = true;

						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						VoucherScreen.reset();
						VoucherScreen.isQuery = true;
						VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
						MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);

						startActivity(MainActivity.launchIntent);
						finish();

						break;
					case 31:
						VoucherScreen.allowShow = true;

						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						VoucherScreen.reset();
						VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
						MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);

						startActivity(MainActivity.launchIntent);
						finish();
						break;
					case 32:

						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						// Codes 32 and 34 open AD1Result with different mode flags: idNumberMode
						// here and queryResultMode for 34.
						AD1Result.idNumberMode = true;
						MainActivity.launchIntent.setClass(Result.this, AD1Result.class);
						startActivity(MainActivity.launchIntent);
						finish();
						break;
					case 33:
						VoucherScreen.allowShow = true;

						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						VoucherScreen.reset();
						VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
						MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);
						startActivity(MainActivity.launchIntent);
						finish();
						break;
					case 34:

						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						AD1Result.queryResultMode = true;
						MainActivity.launchIntent.setClass(Result.this, AD1Result.class);

						startActivity(MainActivity.launchIntent);
						finish();
						break;
					case 35:
						VoucherScreen.allowShow = true;

						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						VoucherScreen.reset();
						VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
						MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);
						startActivity(MainActivity.launchIntent);
						finish();
						break;
					// Code 36 routes the same way as 23, 24 and 41, with a single break after the
					// if chain.
					case 36:

						VoucherScreen.allowShow = true;

						backButton.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.VISIBLE);
						if (isBatchMode) {
							TransactionClient.handlePinlessReply(Result.this, "1", selectedAmount, selectedProduct, handler,
									refreshTask, false);
						} else if (isPinlessMode) {
							TransactionClient.handlePinlessResponse(Result.this, "1", selectedAmount, selectedProduct, handler,
									refreshTask, false);
						} else {
							backButton.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.INVISIBLE);
							VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
							MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);

							startActivity(MainActivity.launchIntent);
							finish();
						}
						break;
					case 37:
						// A bank registration answer moves on to DownLoadProdAndProm without
						// showing the message.
						MainActivity.launchIntent.setClass(Result.this, DownLoadProdAndProm.class);
						startActivity(MainActivity.launchIntent);
						finish();
						break;

					case 42:
					case 43:
						messageView.setText(ActivityHelper.resultMessage);
						// If handlePreOrderRef opened RefResult, nothing more is shown. Otherwise
						// Print appears only when pushOn is set.
						if (handlePreOrderRef() || !LoginScreen.pushOn) {
							break;
						}
						printButton.setVisibility(View.VISIBLE);
						break;
					case 44:
						messageView.setText(ActivityHelper.resultMessage);
						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);

						// The stored "keyPV" version is shown as the current one in the dialog,
						// next to ActivityHelper.productVersion.
						String newVersion = ActivityHelper.accessPref(Result.this, "keyPV", "", true);
						if (ActivityHelper.hasNewProductVersion(Result.this)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(Result.this);
							AlertDialog myQuittingDialogBox = builder
									.setTitle(getString(R.string.ID_NPAUN))
									.setMessage(
											getString(R.string.ID_CVER) + newVersion + "\n" + getString(R.string.ID_NVER)
													+ ActivityHelper.productVersion)
									.setPositiveButton(getString(R.string.ID_YES),
											new DialogInterface.OnClickListener() {

												public void onClick(DialogInterface dialog, int id) {
													// Choosing Yes turns this screen into a product
													// download (code 8) and recreates it, so onCreate
													// starts that request.
													Result.setResultCode(8);
													Result.this.recreate();
												}
											})
									.setNegativeButton(getString(R.string.ID_NO),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.dismiss();

												}
											})
									.create();
							// The dialog cannot be dismissed by touching outside it or pressing
							// back, so one of the two buttons must be chosen.
							myQuittingDialogBox.setCancelable(false);
							myQuittingDialogBox.show();
						} else {
							// With no newer version, Back is pressed programmatically. Code 44
							// matches no Back branch and returns to NewMainScreen with "where" 0.
							backButton.performClick();
						}

						break;
					case 45:

						messageView.setText(ActivityHelper.resultMessage);
						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						VoucherScreen.reset();
						VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
						MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);

						startActivity(MainActivity.launchIntent);
						finish();
						break;
					case 46:

						messageView.setText(ActivityHelper.resultMessage);
						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						VoucherScreen.reset();
						VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
						MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);

						startActivity(MainActivity.launchIntent);
						finish();
						break;
					case 47:

						messageView.setText(ActivityHelper.resultMessage);
						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						VoucherScreen.reset();
						VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
						MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);

						startActivity(MainActivity.launchIntent);
						finish();
						break;
					case 48:

						messageView.setText(ActivityHelper.resultMessage);
						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						VoucherScreen.reset();
						VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
						MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);

						startActivity(MainActivity.launchIntent);
						finish();
						break;
					// Code 49 only shows the message. Back is already visible from the start of
					// this branch.
					case 49:
						messageView.setText(ActivityHelper.resultMessage);
						break;
					case 50:
						
						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						
						MainActivity.launchIntent.setClass(Result.this, EnterAmount.class);

						startActivity(MainActivity.launchIntent);
						finish();
						break;
					case 51:

						VoucherScreen.allowShow = true;

						backButton.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.VISIBLE);
						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						VoucherScreen.loadVoucher(Result.this, ActivityHelper.resultMessage, false, null);
						MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);

						startActivity(MainActivity.launchIntent);
						finish();
						break;
					case 52:
						
						// The transaction type must be set before Confirm starts, because Confirm
						// reads it as a static field.
						Confirm.transactionType="SW2";
						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						MainActivity.launchIntent.setClass(Result.this, Confirm.class);

						startActivity(MainActivity.launchIntent);
						finish();
						break;
					case 53:
						messageView.setText(ActivityHelper.resultMessage);
						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						break;
					case 54:

						// Codes 54 to 56 open VoucherScreen with allowShow off and without loading
						// a voucher here.
						VoucherScreen.allowShow = false;
						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);
						startActivity(MainActivity.launchIntent);
						finish();
						break;
					case 55:

						VoucherScreen.allowShow = false;
						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);
						startActivity(MainActivity.launchIntent);
						finish();
						break;
					case 56:

						VoucherScreen.allowShow = false;
						backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						MainActivity.launchIntent.setClass(Result.this, VoucherScreen.class);
						startActivity(MainActivity.launchIntent);
						finish();
						break;

					// Any code not listed, such as 39 or 40, just shows the message with Back
					// visible.
					default:
						messageView.setText(ActivityHelper.resultMessage);
						break;
					}
				} else if (isVoucherMode) {
					// In voucher mode, report codes reveal Print according to pushOn, and code 44
					// presses Back. Every code then shows Back and the message and hides the
					// spinner.
					if (resultCode == 6 || resultCode == 13 || resultCode == 15 || resultCode == 16
							|| resultCode == 17) {
						if (!LoginScreen.pushOn)
							printButton.setVisibility(View.INVISIBLE);
						else
							printButton.setVisibility(View.VISIBLE);
					} else if (resultCode == 44) {
						progressBar.setVisibility(View.INVISIBLE);
						backButton.performClick();
					}
					backButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					messageView.setText(ActivityHelper.resultMessage);
				}
			}
		}

	};

	/**
	 * Returns true only when the answer carried a PreOrderRefNo tag and RefResult was opened. A
	 * missing tag or a failure while building the receipt returns false, and the caller keeps this
	 * screen.
	 */
	private boolean handlePreOrderRef() {
		if (ActivityHelper.resultMessage.indexOf("<PreOrderRefNo>") != -1) {
			PaymentData reply = ActivityHelper.parseResponse(this, ActivityHelper.resultMessage);
			try {
				// The QR text is the tag's value, and the receipt is built from the parsed reply.
				RefResult.qrText = ActivityHelper.extractTag(ActivityHelper.resultMessage, "PreOrderRefNo");
				RefResult.resultText = reply.buildReceipt(false);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			MainActivity.launchIntent.setClass(this, RefResult.class);
			startActivity(MainActivity.launchIntent);
			finish();
			return true;
		} else
			return false;

	}

	/**
	 * Returns true for every key, so the system handles none of them here. Back opens the exit
	 * dialog instead of closing the screen.
	 */
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityHelper.showExitDialog(this);
		}

		return true;
	}

}
