/*
 * Walks each product of the Other sales category from its tap to its last screen, with a local
 * EcServer answering the app, and afterwards checks that server's terminal balance, card sales and
 * redeemed coins. Every flow starts in sell(), which opens ProductScreen for the category set in
 * setUp. From there it chains screens through AppRun.next, typing into fields and clicking Next.
 * Server replies arrive off the main thread, so waitForNext and shown poll until the next screen
 * starts or the answer is displayed. Scanner flows pass through TestScanActivity, which is handed
 * a generated QR bitmap as its camera picture.
 */
package com.quavinor.simpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.symevan.enums.CardDetected;
import com.symevan.spp.SppHandler;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ecsoap.EcServer;

/**
 * Other sales: pre-order and boleto, coin credit and coin PIN, card sale through Square,
 * cash-out with a secret code or a card, bitcoin send/receive, S31 payment and QR scan, each from
 * its product in the "Other sales" category of the Sales tab, against the stand-in back-end.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherSalesTest {
	/**
	 * Fresh per test; tests read its terminals, cardSales and redeemedCoins to see what the app
	 * sent.
	 */
	private EcServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.startServer();
		AppRun.activated();
		// what the product download leaves: product.bin and its version
		ActivityHelper.saveFile(AppRun.context(), "product.bin", EcServer.productFile.getBytes("UTF-8"));
		// The stored version matches the file, as after a completed download.
		AppRun.pref("keyPV", EcServer.PRODUCT_VERSION);
		// Every sell() call opens ProductScreen on this category.
		MainActivity.launchIntent.putExtra("cate", "Other sales");
		LoginScreen.layoutSize = "0";
		LoginScreen.demoMode = false;
		// These statics hold flags and results between flows, so each is put back to its starting
		// value before every test.
		EnterAmount.returnHomeAfterCancel = EnterAmount.routeToPhone = EnterAmount.skipConfirm = false;
		EnterPinSMS.firstAttempt = true;
		VoucherScreen.reset();
		Result.setResultCode(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void preOrderShowsItsReferenceAsCodesAndSavesTheScreen() throws Exception {
		// The reference comes from the last raw server reply and must begin with PO and the
		// terminal id; the QR and barcode images on RefResult must both decode back to it.
		RefResult ref = AppRun.next(waitForNext(confirmedSale("Pre-order", "12.50")), RefResult.class);
		String refNo = ActivityHelper.extractTag(ActivityHelper.resultMessage, "PreOrderRefNo");
		assertTrue(refNo.startsWith("PO" + AppRun.TERMINAL));
		assertEquals(refNo, decode(ref, R.id.QR));
		assertEquals(refNo, decode(ref, R.id.BR));
		assertTrue(text(ref, R.id.confirm).startsWith("StatusDescription: Pre-order placed\nAmount: 12.50\n"));
		// Next returns to the main screen after saving the shown screen as Vendtek/1.png in
		// external storage.
		assertEquals(NewMainScreen.class.getName(), started(click(ref, R.id.NEXT)));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Vendtek/1.png").length() > 0);
	}

	@Test
	public void preOrderOverTheBalanceShowsTheRefusal() throws Exception {
		// 5000 exceeds the 1000.00 starting balance (100000 cents), so the refusal is shown as the
		// raw reply, tags included.
		Result result = shown(confirmedSale("Pre-order", "5000"));
		assertTrue(text(result, R.id.textView1).contains("<StatusDescription>Insufficient balance 1000.00<"));
	}

	@Test
	public void boletoCancellationAsksAboutTheFeeThenCancels() throws Exception {
		// This product asks a question before any screen starts; the positive answer cancels, and
		// the 2.50 fee comes off as 250 of the 100000 cents.
		ProductScreen products = sell("Cancel boleto");
		assertNull(shadowOf(products).getNextStartedActivity()); // the answer decides
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("taxa R$ 2,50 de cancelamento"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Result result = shown(AppRun.next(products, Result.class));
		assertEquals("Boleto cancelled, fee 2.50 charged", text(result, R.id.textView1));
		assertEquals(100000 - 250, server.terminals.get(AppRun.TERMINAL).balanceCents);
	}

	@Test
	public void coinCreditGivesAVoucher() throws Exception {
		// Coin credit of 20 goes through Confirm and Result to a voucher whose first row is the
		// reply's Pin tag; 2000 cents are taken.
		VoucherScreen voucher = AppRun.next(waitForNext(confirmedSale("Coin credit", "20")), VoucherScreen.class);
		assertEquals("Coin credit", text(voucher, R.id.textView2));
		assertEquals(ActivityHelper.extractTag(ActivityHelper.resultMessage, "Pin"), VoucherScreen.rowData[0]);
		assertEquals(100000 - 2000, server.terminals.get(AppRun.TERMINAL).balanceCents);
	}

	@Test
	public void coinPinOf16DigitsIsRedeemed() throws Exception {
		// A 16-digit entry in the amount field is sent as a coin PIN; the server records it as
		// redeemed and replies with a CoinQR tag.
		Result result = shown(confirmedSale("Coin PIN", "1234567890123456"));
		assertTrue(text(result, R.id.textView1).contains("<CoinQR>COIN-"));
		assertTrue(server.redeemedCoins.contains("1234567890123456"));
	}

	@Test
	public void squareCardSaleNeedsThePointOfSaleApp() throws Exception {
		// The kiosk grid's items are maps keyed Text1; position 2 is the $25 amount.
		AmountForSQ kiosk = AppRun.next(sell("Donate by card"), AmountForSQ.class);
		GridView amounts = kiosk.findViewById(R.id.myList);
		assertEquals("$25", ((Map<?, ?>) amounts.getItemAtPosition(2)).get("Text1"));
		amounts.performItemClick(null, 2, 2);
		// 2 s later the charge: no Square Point of Sale signed with Square's key is on this device
		AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog install = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(kiosk.getString(R.string.install_point_of_sale_title), shadowOf(install).getTitle());
		// Confirming the install dialog opens the store page of the com.squareup package.
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent store = shadowOf(waitForNext(kiosk)).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=com.squareup", store.getDataString());

		// an amount tapped, then Back before the charge starts: no charge follows
		kiosk = AppRun.next(sell("Donate by card"), AmountForSQ.class);
		((GridView) kiosk.findViewById(R.id.myList)).performItemClick(null, 0, 0);
		kiosk.findViewById(R.id.BACK).performClick();
		AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// 2500 ms outlasts the 2 s charge delay; the same latest dialog as before Back shows that
		// no charge ran.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void squareChargeWithoutAnAnswerOffersTheAmountsAgain() {
		// RESULT_OK with no data intent counts as no answer: an Error dialog appears and the
		// amount grid is visible again for another try.
		AmountForSQ kiosk = squareCharge(Activity.RESULT_OK, null);
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(View.VISIBLE, kiosk.findViewById(R.id.myList).getVisibility());
		kiosk.findViewById(R.id.BACK).performClick();
	}

	@Test
	public void squareChargeIsReportedToTheServer() throws Exception {
		AmountForSQ kiosk = squareCharge(Activity.RESULT_OK, new Intent());
		// the charge went through: the thank-you video plays, then Result 44 reports the sale
		shadowOf((VideoView) kiosk.findViewById(R.id.image)).getOnCompletionListener().onCompletion(null);
		Result result = AppRun.next(kiosk, Result.class);
		assertEquals(NewMainScreen.class.getName(), started(waitForNext(result)));
		assertEquals(1, server.cardSales.size());
		// A recorded card sale is the terminal id, 12 digits, a space and the amount, here 25.00.
		assertTrue(server.cardSales.get(0).matches(AppRun.TERMINAL + "\\d{12} 25.00"));
	}

	@Test
	public void squareCancelledChargeShowsItsError() throws Exception {
		// The shown message drops the error code's com.squareup.pos.ERROR_ prefix and appends the
		// description; nothing reaches the server.
		AmountForSQ kiosk = squareCharge(Activity.RESULT_CANCELED, new Intent()
				.putExtra("com.squareup.pos.ERROR_CODE", "com.squareup.pos.ERROR_TRANSACTION_CANCELED")
				.putExtra("com.squareup.pos.ERROR_DESCRIPTION", "Canceled by customer"));
		Result result = shown(AppRun.next(kiosk, Result.class));
		assertEquals("Card sale not completed: TRANSACTION_CANCELED Canceled by customer", text(result, R.id.textView1));
		assertTrue(server.cardSales.isEmpty());
	}

	@Test
	public void cashOutWithASecretCodeGivesAVoucher() throws Exception {
		LoginScreen.unusedText = "+000"; // the SMS gateway number (PhoneNumber1) earlier replies leave
		// The six-digit code passes the length check, then the flow goes through source account,
		// amount 40, confirmation text and PIN to the server result and a voucher.
		EnterBankName secret = AppRun.next(sell("Cash-out code"), EnterBankName.class);
		type(secret, R.id.editText1, "123456");
		EnterAmount amount = AppRun.next(pickAccount(AppRun.next(click(secret, R.id.NEXT), SelectSourceAccountSMS.class)), EnterAmount.class);
		type(amount, R.id.editText2, "40");
		ConfirmSMS confirm = AppRun.next(click(amount, R.id.NEXT), ConfirmSMS.class);
		assertEquals("Creat 40 Cheque From Current\nProceed?", text(confirm, R.id.textView1));
		EnterPinSMS pin = AppRun.next(click(confirm, R.id.NEXT), EnterPinSMS.class);
		type(pin, R.id.editText1, "4321");
		VoucherScreen voucher = AppRun.next(waitForNext(AppRun.next(click(pin, R.id.NEXT), Result.class)), VoucherScreen.class);
		assertEquals("Cash-out ready", text(voucher, R.id.textView2));
		assertEquals(ActivityHelper.extractTag(ActivityHelper.resultMessage, "Pin"), VoucherScreen.rowData[0]);
		// 40 is 4000 cents off the 100000-cent balance.
		assertEquals(100000 - 4000, server.terminals.get(AppRun.TERMINAL).balanceCents);
	}

	@Test
	public void secretCodeMustHaveSixDigits() {
		EnterBankName secret = AppRun.next(sell("Cash-out code"), EnterBankName.class);
		// Five digits get a dialog and no next screen.
		type(secret, R.id.editText1, "12345");
		click(secret, R.id.NEXT);
		assertEquals("Should be 6 length!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(secret).getNextStartedActivity());
	}

	@Test
	public void cardCashOutReadsTheCardThenAsksForTwoPins() throws Exception {
		AppRun.pref("keyRA", "00:11:22:33:44:55"); // the card reader chosen in the settings
		// The handler's statics play the card: its ATR and the value under tag 0x5A, which the
		// flow later holds in Confirm.phoneNumber.
		SppHandler.cardAtr = "3B6500002063CBA600";
		SppHandler.cardTags.put(0x5A, "4761739001010010");
		EnterOrSwipe reader = AppRun.next(sell("Card cash-out"), EnterOrSwipe.class);
		// The reader connects off the main thread, so Next is pressed only once it is connected.
		AppRun.waitUntil(() -> reader._handler.isConnected());
		click(reader, R.id.NEXT); // no number yet: asked for one, the reader stays on
		assertEquals(reader.getString(R.string.ID_WACBE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The inserted-card event makes the reader move on to the first PIN screen.
		reader.onCardDetected(CardDetected.INSERTED); // the reader reports the inserted chip card
		EnterPinSMS pin1 = AppRun.next(waitForNext(reader), EnterPinSMS.class);
		assertEquals("4761739001010010", Confirm.phoneNumber);
		type(pin1, R.id.editText1, "1111");
		EnterAmount amount = AppRun.next(pickAccount(AppRun.next(click(pin1, R.id.NEXT), SelectSourceAccountSMS.class)), EnterAmount.class);
		type(amount, R.id.editText2, "60");
		ConfirmSMS confirm = AppRun.next(click(amount, R.id.NEXT), ConfirmSMS.class);
		// A second PIN screen follows the confirmation, so this flow asks for two PINs.
		EnterPinSMS pin2 = AppRun.next(click(confirm, R.id.NEXT), EnterPinSMS.class);
		type(pin2, R.id.editText1, "2222");
		VoucherScreen voucher = AppRun.next(waitForNext(AppRun.next(click(pin2, R.id.NEXT), Result.class)), VoucherScreen.class);
		assertEquals("Cash-out ready", text(voucher, R.id.textView2));
		// 60 is 6000 cents off the balance.
		assertEquals(100000 - 6000, server.terminals.get(AppRun.TERMINAL).balanceCents);
	}

	@Test
	public void cashOutNeedsANetwork() {
		// A null active network means no connection: the product tap shows a dialog instead of a
		// screen, and its negative button returns to the main screen.
		shadowOf((ConnectivityManager) AppRun.context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		ProductScreen products = sell("Card cash-out");
		assertEquals("no net work!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(products).getNextStartedActivity());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NewMainScreen.class.getName(), started(products));
	}

	@Test
	public void bitcoinSendGoesToTheScannedAddress() throws Exception {
		Utility.serviceUrl = server.url(); // the crypto gateway (a fixed address in the app) is the stand-in
		Confirm scan = AppRun.next(sell("Send bitcoin"), Confirm.class);
		// The scanned text becomes the send address.
		scanCode(scan, "1BoatSLRHtKNngkdXEeobR76b53LETtpyT");
		EnterAmount amount = AppRun.next(click(scan, R.id.NEXT), EnterAmount.class);
		assertEquals("Enter Amount: (mbtc)", text(amount, R.id.textView1));
		type(amount, R.id.editText2, "5");
		EnterBBAN description = AppRun.next(click(amount, R.id.NEXT), EnterBBAN.class);
		type(description, R.id.editText1, "42");
		EnterPinSMS pin = AppRun.next(click(description, R.id.NEXT), EnterPinSMS.class);
		type(pin, R.id.editText1, "4321");
		// The first server round trip ends on a Confirm screen; its Next sends the payment, and
		// the result names the sending address.
		Confirm confirm = AppRun.next(waitForNext(AppRun.next(click(pin, R.id.NEXT), Result.class)), Confirm.class);
		Result send = shown(AppRun.next(click(confirm, R.id.NEXT), Result.class));
		assertTrue(text(send, R.id.textView1).startsWith("Sent 5 mBTC to 1BoatSLRHtKNngkdXEeobR76b53LETtpyT from 1Q"));
	}

	@Test
	public void bitcoinReceiveShowsTheAddressToPayTo() throws Exception {
		// Receiving needs no scan: amount, description, Confirm and PIN lead to a voucher naming
		// the address to pay to.
		EnterAmount amount = AppRun.next(sell("Receive bitcoin"), EnterAmount.class);
		type(amount, R.id.editText2, "3");
		EnterBBAN description = AppRun.next(click(amount, R.id.NEXT), EnterBBAN.class);
		type(description, R.id.editText1, "7");
		Confirm confirm = AppRun.next(click(description, R.id.NEXT), Confirm.class);
		EnterPinSMS pin = AppRun.next(click(confirm, R.id.NEXT), EnterPinSMS.class);
		type(pin, R.id.editText1, "4321");
		VoucherScreen voucher = AppRun.next(waitForNext(AppRun.next(click(pin, R.id.NEXT), Result.class)), VoucherScreen.class);
		assertTrue(text(voucher, R.id.textView2).startsWith("Receive 3 mBTC at 1Q"));
	}

	@Test
	public void s31PaymentToAScannedAccount() throws Exception {
		EnterBBAN account = AppRun.next(sell("S31 payment"), EnterBBAN.class);
		// SCAN starts the scanner from the account screen, and the decoded text fills editText1.
		scanCode(click(account, R.id.SCAN), "0771234567");
		assertEquals("0771234567", text(account, R.id.editText1));
		EnterAmount amount = AppRun.next(click(account, R.id.NEXT), EnterAmount.class);
		type(amount, R.id.editText2, "15");
		Confirm confirm = AppRun.next(click(amount, R.id.NEXT), Confirm.class);
		EnterPinSMS pin = AppRun.next(click(confirm, R.id.NEXT), EnterPinSMS.class);
		type(pin, R.id.editText1, "4321");
		VoucherScreen voucher = AppRun.next(waitForNext(AppRun.next(click(pin, R.id.NEXT), Result.class)), VoucherScreen.class);
		assertEquals("S31 payment of 15.00 done", text(voucher, R.id.textView2));
		assertEquals(100000 - 1500, server.terminals.get(AppRun.TERMINAL).balanceCents);
	}

	@Test
	public void qrScanShowsTheCodesTextAndNextLeavesAsBack() {
		// The scanned text is shown in the message view, and Next leaves for the main screen just
		// as Back would.
		Confirm confirm = AppRun.next(sell("Scan QR"), Confirm.class);
		scanCode(confirm, "https://shop.example/pay?id=77");
		assertEquals("https://shop.example/pay?id=77", text(confirm, R.id.message));
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.message).getVisibility());
		click(confirm, R.id.NEXT);
		assertEquals(NewMainScreen.class.getName(), started(confirm));
	}

	@Test
	public void pictureWithoutACodeKeepsTheScannerOpenAndBackCancels() {
		Confirm confirm = AppRun.next(sell("Scan QR"), Confirm.class);
		Intent request = shadowOf(confirm).getNextStartedActivity();
		TestScanActivity scanner = Robolectric.buildActivity(TestScanActivity.class, request).setup().get();
		// A blank 200x200 bitmap holds no code, so the scanner stays open; Back finishes it, and
		// its result, handed back to Confirm, sends the user to the main screen.
		shadowOf(scanner).receiveResult(shadowOf(scanner).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		assertFalse(scanner.isFinishing());
		click(scanner, R.id.BACK);
		shadowOf(confirm).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertEquals(NewMainScreen.class.getName(), started(confirm));
	}

	/** ProductScreen of the "Other sales" category, with that product tapped. */
	private static ProductScreen sell(String product) {
		ProductScreen products = AppRun.start(ProductScreen.class);
		GridView grid = ProductScreen.productGrid;
		// The product is found by its itemTextShow label in the static productGrid, not by
		// position, so catalogue order does not matter; an unknown name fails the test.
		for (int i = 0; i < grid.getCount(); i++) {
			if (product.equals(((Map<?, ?>) grid.getItemAtPosition(i)).get("itemTextShow"))) {
				grid.performItemClick(null, i, i);
				return products;
			}
		}
		throw new AssertionError("no product " + product);
	}

	/** EnterAmount of that product with the amount typed and Next pressed: the Result it starts. */
	private static Result amountSale(String product, String typed) {
		EnterAmount amount = AppRun.next(sell(product), EnterAmount.class);
		type(amount, R.id.editText2, typed);
		return AppRun.next(click(amount, R.id.NEXT), Result.class);
	}

	/** As amountSale, through Confirm. */
	private static Result confirmedSale(String product, String typed) {
		EnterAmount amount = AppRun.next(sell(product), EnterAmount.class);
		type(amount, R.id.editText2, typed);
		// Next on EnterAmount starts Confirm, and Next there starts the Result that sends the
		// sale.
		return AppRun.next(click(AppRun.next(click(amount, R.id.NEXT), Confirm.class), R.id.NEXT), Result.class);
	}

	/** The $25 donation tapped on the kiosk, then the Square app's answer to the charge handed back. */
	private static AmountForSQ squareCharge(int resultCode, Intent answer) {
		AmountForSQ kiosk = AppRun.next(sell("Donate by card"), AmountForSQ.class);
		((GridView) kiosk.findViewById(R.id.myList)).performItemClick(null, 2, 2);
		// The answer is delivered straight to onActivityResult; no charge activity runs.
		kiosk.onActivityResult(1, resultCode, answer);
		return kiosk;
	}

	/**
	 * The scanner the screen started takes a picture: the camera (the run) hands it a QR code of
	 * the text, and the scanner's answer goes back to the screen.
	 */
	private static void scanCode(Activity screen, String text) {
		// The screen's next started intent is its scanner request; the scanner in turn asks for an
		// image capture, answered with a 300x300 QR bitmap of the text.
		Intent request = shadowOf(screen).getNextStartedActivity();
		TestScanActivity scanner = Robolectric.buildActivity(TestScanActivity.class, request).setup().get();
		Intent camera = shadowOf(scanner).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", ActivityHelper.createQrBitmap(text, 300, 300, 1)));
		// A picture that decodes finishes the scanner, and its result code and intent reach the
		// screen against the original request.
		assertTrue(scanner.isFinishing());
		shadowOf(screen).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	private static Activity pickAccount(SelectSourceAccountSMS source) {
		// Picks the first source account.
		shadowOf((ListView) source.findViewById(R.id.balasms)).performItemClick(0);
		return source;
	}

	/** Result once its answer is shown (Back visible). */
	private static Result shown(Result result) throws InterruptedException {
		// Result makes BACK visible only once the server answer is displayed, so its visibility
		// marks the answer as shown.
		AppRun.waitUntil(() -> result.findViewById(R.id.BACK).getVisibility() == View.VISIBLE);
		return result;
	}

	private static Activity waitForNext(Activity screen) throws InterruptedException {
		// peek rather than get, so the intent stays for the caller's AppRun.next or started().
		AppRun.waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return screen;
	}

	private static String started(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Returns null rather than throwing when nothing was started or the intent has no
		// component.
		return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Returns the screen so calls chain into AppRun.next or waitForNext.
	 */
	private static Activity click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return screen;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text of the barcode or QR code an ImageView shows. */
	private static String decode(Activity screen, int id) throws Exception {
		// The bitmap's pixels are copied into an int array, turned into luminance, binarized and
		// passed to MultiFormatReader, which tries every format it knows, so the same helper reads
		// both the QR code and the barcode; if no code is found, decode throws.
		Bitmap code = ((BitmapDrawable) ((ImageView) screen.findViewById(id)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
	}
}
