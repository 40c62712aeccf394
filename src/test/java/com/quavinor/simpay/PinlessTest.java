/*
 * Drives pinless top-ups, bill and account payments, booking payments and e-voucher redemption
 * through the app's screens under Robolectric, each test against its own EcServer. setUp resets
 * the static flags that screen classes keep between tests and saves the catalogue as product.bin.
 * The helpers walk the screens in order: choose picks a product, enter types into a field and
 * presses Next, after waits for Result to finish and opens the screen it hands over to, and
 * voucher or shown reads the outcome. Assertions check the voucher or Result text and the
 * terminal's balance on the server, in cents.
 */
package com.quavinor.simpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.zenridex.tps550.api.printer.ThermalPrinter;

import ecsoap.EcServer;

/**
 * Pinless top-ups and payments from the Sales tab: ProductScreen, the screens of
 * each product type, Result and VoucherScreen against the stand-in back-end.
 */
@RunWith(RobolectricTestRunner.class)
public class PinlessTest {
	/**
	 * Started fresh in setUp and stopped in tearDown, so balances and stored vouchers never carry
	 * from one test to the next.
	 */
	private EcServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.startServer();
		AppRun.activated();
		// Static fields on screen classes outlive a single test in the same JVM, so each is reset
		// here; a test that needs another value, such as prepaidElectricity with pushOn, sets it
		// after setUp.
		LoginScreen.layoutSize = "0";
		LoginScreen.demoMode = false;
		LoginScreen.pushOn = false;
		AmountScreen.minOrderWaived = false;
		EnterAmount.routeToPhone = false;
		EnterAmount.skipConfirm = false;
		Result.isBatchMode = false;
		Result.isPinlessMode = false;
		AD1Result.idNumberMode = false;
		AD1Result.queryResultMode = false;
		VoucherScreen.reset();
		// Writes EcServer's product catalogue into the app's files before any screen starts, so
		// the product grid has items to pick.
		ActivityHelper.saveFile(AppRun.context(), "product.bin", EcServer.productFile.getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** ProductScreen of the category: taps the product and returns the screen that opens. */
	private <T extends Activity> T choose(String category, String product, Class<T> next) {
		// The category reaches ProductScreen only through the shared launch intent's "cate" extra,
		// so it has to be set before start.
		MainActivity.launchIntent.putExtra("cate", category);
		ProductScreen products = AppRun.start(ProductScreen.class);
		GridView grid = products.findViewById(R.id.gridView1);
		// Scans the whole grid without stopping at a match, so a name listed twice is clicked
		// twice; with no match nothing is clicked.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (product.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("itemTextShow"))) {
				grid.performItemClick(null, i, i);
			}
		}
		return AppRun.next(products, next);
	}

	/** Types text into the field and presses Next; returns the screen that opens. */
	private static <T extends Activity> T enter(Activity screen, int field, String text, Class<T> next) {
		((TextView) screen.findViewById(field)).setText(text);
		// Next is pressed only after setText, so the screen reads the typed text when the click is
		// handled.
		screen.findViewById(R.id.NEXT).performClick();
		return AppRun.next(screen, next);
	}

	/**
	 * Polls until Result is finishing, so the screen it hands over to has been started by the time
	 * AppRun.next looks for it.
	 */
	private static <T extends Activity> T after(Result result, Class<T> next) throws InterruptedException {
		AppRun.waitUntil(result::isFinishing);
		return AppRun.next(result, next);
	}

	/** The voucher the Result leads to, as its lines. */
	private static String voucher(Result result) throws InterruptedException {
		// The returned screen is not needed: VoucherScreen keeps its lines in static voucherLines,
		// read once it has opened.
		after(result, VoucherScreen.class);
		return String.join("\n", VoucherScreen.voucherLines);
	}

	/** The text the Result shows once the reply is in. */
	private static String shown(Result result) throws InterruptedException {
		// Waits for BACK to become visible, which this helper treats as the sign that the reply
		// has arrived, before reading textView1.
		View back = result.findViewById(R.id.BACK);
		AppRun.waitUntil(() -> back.getVisibility() == View.VISIBLE);
		return ((TextView) result.findViewById(R.id.textView1)).getText().toString();
	}

	private long balance() {
		// Every test counts from 100000 cents, so a 10.00 sale is asserted as 100000 - 1000 =
		// 99000.
		return server.terminals.get(AppRun.TERMINAL).balanceCents;
	}

	@Test
	public void topUpPhoneWithDenomination() throws Exception {
		AmountScreen amounts = choose("Airtime", "Phone top-up", AmountScreen.class);
		((GridView) amounts.findViewById(R.id.myList)).performItemClick(null, 1, 1);
		EnterPhone phone = AppRun.next(amounts, EnterPhone.class);
		Confirm confirm = enter(phone, R.id.editText1, "0821234567", Confirm.class);
		confirm.findViewById(R.id.NEXT).performClick();

		String text = voucher(AppRun.next(confirm, Result.class));
		// (?s) lets .* cross line breaks, so the six-digit Auth may sit on any line of the
		// voucher.
		assertTrue(text, text.contains("Phone: 0821234567") && text.contains("Amount: 10.00")
				&& text.matches("(?s).*Auth: \\d{6}.*"));
		assertEquals(100000 - 1000, balance());
		// keyRec reads "1" after this single sale.
		assertEquals("1", AppRun.pref("keyRec"));
		// the number is offered again for this product
		ListAdapter offered = AppRun.start(EnterPhone.class).<AutoCompleteTextView>findViewById(R.id.editText1).getAdapter();
		// Checks every entry of the AutoCompleteTextView's adapter, because the number may be at
		// any position in it.
		assertTrue(IntStream.range(0, offered.getCount()).anyMatch(i -> "0821234567".equals(offered.getItem(i))));
	}

	@Test
	public void topUpAnyAmountTakesSecondStepWhenReplyHasNoAuthorisation() throws Exception {
		// TOPUPV's operator confirms in a second step: the first reply carries no AuthorizationCode
		EnterAmount amount = choose("Services", "Top-up any amount", EnterAmount.class);
		// Typing 25 on EnterAmount leads to the 2500-cent debit asserted below.
		EnterPhone phone = enter(amount, R.id.editText2, "25", EnterPhone.class);
		Confirm confirm = enter(phone, R.id.editText1, "0831112222", Confirm.class);
		confirm.findViewById(R.id.NEXT).performClick();

		String text = voucher(AppRun.next(confirm, Result.class));
		assertTrue(text, text.contains("Phone: 0831112222") && text.matches("(?s).*Auth: \\d{6}.*"));
		assertEquals(100000 - 2500, balance());
	}

	@Test
	public void topUpWithoutPhone() throws Exception {
		// This product needs neither phone nor amount, so ProductScreen opens Confirm directly.
		Confirm confirm = choose("Services", "Data bundle", Confirm.class);
		confirm.findViewById(R.id.NEXT).performClick();

		String text = voucher(AppRun.next(confirm, Result.class));
		assertTrue(text, text.contains("Data bundle"));
		assertEquals(100000 - 1500, balance());
	}

	@Test
	public void redeemEVoucherByPin() throws Exception {
		EnterPin pin = choose("Services", "Redeem e-voucher", EnterPin.class);
		// A 16-digit PIN is accepted and echoed on the confirm screen before anything is sent.
		ConfirmForeVoucher confirm = enter(pin, R.id.editText1, "1234567890123456", ConfirmForeVoucher.class);
		assertEquals("Your PIN: 1234567890123456", ((TextView) confirm.findViewById(R.id.textView1)).getText().toString());
		confirm.findViewById(R.id.NEXT).performClick();

		String text = voucher(AppRun.next(confirm, Result.class));
		assertTrue(text, text.contains("Redeemed 20.00"));
		// Redeeming credits the terminal (+2000 cents for Redeemed 20.00) and leaves the server's
		// value for this PIN at 0.
		assertEquals(100000 + 2000, balance());
		assertEquals(0L, (long) server.eVouchers.get("1234567890123456"));
	}

	@Test
	public void screensRefuseShortPinAndEmptyPhone() {
		EnterPin pin = choose("Services", "Redeem e-voucher", EnterPin.class);
		((TextView) pin.findViewById(R.id.editText1)).setText("123456789012345");
		pin.findViewById(R.id.NEXT).performClick();
		assertEquals(pin.getString(R.string.ID_WARNPINEMPTY), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(pin).getNextStartedActivity());

		EnterPhone phone = choose("Bills", "Electricity", EnterPhone.class);
		// Next is pressed with the meter field left empty.
		phone.findViewById(R.id.NEXT).performClick();
		assertEquals(phone.getString(R.string.ID_WPNCBE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(phone).getNextStartedActivity());
	}

	@Test
	public void payBookingReference() throws Exception {
		EnterReference reference = choose("Services", "Flight booking", EnterReference.class);
		// The lookup goes EnterReference, then Result, then VoucherScreen, which shows the booking
		// and a visible SEND that pays it through a second Result.
		VoucherScreen query = after(enter(reference, R.id.editText2, "BK7731", Result.class), VoucherScreen.class);
		assertEquals("Flight BK7731 Luanda-Lisbon J Silva Amount due 450.00\nBooking ref: BK7731",
				((TextView) query.findViewById(R.id.textView3)).getText().toString());
		View send = query.findViewById(R.id.SEND);
		assertEquals(View.VISIBLE, send.getVisibility());
		send.performClick();

		String text = voucher(AppRun.next(query, Result.class));
		assertTrue(text, text.contains("Ref: BK7731"));
		assertEquals(100000 - 45000, balance());
	}

	@Test
	public void payByIdNumber() throws Exception {
		EnterPhone id = choose("Services", "Pay by ID", EnterPhone.class);
		// Pay by ID uses EnterPhone for the ID number; the lookup Result hands over to AD1Result,
		// which shows the number and ends with the holder's name.
		AD1Result query = after(enter(id, R.id.editText1, "8001015009087", Result.class), AD1Result.class);
		String shown = ((TextView) query.findViewById(R.id.textViewResult)).getText().toString();
		assertTrue(shown, shown.contains("8001015009087") && shown.endsWith("Thandi Mokoena"));

		// Typing the amount on AD1Result and pressing Next carries out the payment itself.
		String text = voucher(enter(query, R.id.editText2, "75", Result.class));
		assertTrue(text, text.contains("ID: 8001015009087") && text.contains("Amount: 75"));
		assertEquals(100000 - 7500, balance());
	}

	@Test
	public void payToAccount() throws Exception {
		EnterAccount account = choose("Services", "Pay account", EnterAccount.class);
		AD1Result query = after(enter(account, R.id.editText2, "4001234567", Result.class), AD1Result.class);
		assertEquals("City Water P Naidoo Amount due 320.50",
				((TextView) query.findViewById(R.id.textViewResult)).getText().toString());

		String text = voucher(enter(query, R.id.editText2, "320.50", Result.class));
		assertTrue(text, text.contains("Account: 4001234567"));
		assertEquals(100000 - 32050, balance());
		// After the full 320.50 shown as due is paid, the payee record's second value is 0.
		assertEquals(0L, server.payees.get("4001234567")[1]);
	}

	@Test
	public void unknownAccountShowsServerError() throws Exception {
		EnterAccount account = choose("Services", "Pay account", EnterAccount.class);
		// The server's error text appears unchanged as the Result text.
		assertEquals("Unknown account 999", shown(enter(account, R.id.editText2, "999", Result.class)));
	}

	@Test
	public void prepaidElectricity() throws Exception {
		EnterPhone meter = choose("Bills", "Electricity", EnterPhone.class);
		// The meter number first goes through a Result lookup, whose reply fills in the customer
		// name on EnterAmount.
		EnterAmount amount = after(enter(meter, R.id.editText1, "04040404040", Result.class), EnterAmount.class);
		assertEquals("Name: A Banda", ((TextView) amount.findViewById(R.id.textShowName)).getText().toString());
		Confirm confirm = enter(amount, R.id.editText2, "30", Confirm.class);
		assertEquals("Meter: 04040404040", ((TextView) confirm.findViewById(R.id.confirmPhe)).getText().toString());
		confirm.findViewById(R.id.NEXT).performClick();
		// the thermal printer prints the voucher as it opens
		LoginScreen.pushOn = true;
		// keyPT "2" selects the thermal printer; its captured text is cleared so the wait below
		// can only match this voucher.
		AppRun.pref("keyPT", "2");
		ThermalPrinter.text.clear();

		String text = voucher(AppRun.next(confirm, Result.class));
		assertTrue(text, text.contains("Meter: 04040404040") && text.contains("Customer: A Banda")
				&& text.matches("(?s).*Token: \\d{20}.*") && text.contains("Units: 20.0"));
		assertEquals(100000 - 3000, balance());
		// Printing is not finished when the screen opens, so the test polls the printer output
		// instead of asserting once.
		AppRun.waitUntil(() -> String.join("", ThermalPrinter.text).contains("Customer: A Banda"));
	}

	@Test
	public void amountPayment() throws Exception {
		EnterAmount amount = choose("Bills", "Pay bill", EnterAmount.class);
		Confirm confirm = enter(amount, R.id.editText2, "12.50", Confirm.class);
		confirm.findViewById(R.id.NEXT).performClick();

		String shown = shown(AppRun.next(confirm, Result.class));
		assertTrue(shown, shown.startsWith("Pay bill: 12.50 paid, trans "));
		assertEquals(100000 - 1250, balance());
	}

	@Test
	public void depositToTheEcashMerchantOfTheLastTransfer() throws Exception {
		// A second terminal, 20000002, is added so the transfer to merchant M20000002 has a
		// receiver.
		server.terminals.put("20000002", new EcServer.Terminal("5555"));
		// Row 12 of tab 3 opens ETransfer; its transfer of 25 is the last transfer, whose merchant
		// the Deposit then pays.
		ETransfer transfer = AppRun.tabRow(3, 12, ETransfer.class);
		transfer.merchantInput.setText("M20000002");
		transfer.amountInput.setText("25");
		transfer.nextButton.performClick();
		shown(AppRun.next(transfer, Result.class));
		EnterAmount amount = choose("Services", "Deposit", EnterAmount.class);
		String shown = shown(enter(amount, R.id.editText2, "30", Result.class));
		assertTrue(shown, shown.contains("30"));
		assertEquals(100000 - 2500 - 3000, balance());
		// The merchant receives 2500 + 3000 = 5500 cents on top of 100000, giving 105500.
		assertEquals(105500, server.terminals.get("20000002").balanceCents);
	}
}
