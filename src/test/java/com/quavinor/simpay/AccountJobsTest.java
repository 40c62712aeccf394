/*
 * Drives the Account and Settings flows end to end against an EcServer. Each test checks what the
 * screens show and also what the server and the stored preferences hold afterwards. setUp starts
 * the server with one activated terminal, resets the static flags the screens share and stores the
 * product file; tearDown cancels the Sales idle timer and stops the server. Screens are reached
 * either by starting Result with a code or by building each activity that a click starts.
 */
package com.quavinor.simpay;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ecsoap.EcServer;

/** The Account tab's jobs: balance, invoices, PIN stock and physical goods orders, e-cash transfer and collection. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AccountJobsTest {
	private EcServer server;
	private EcServer.Terminal terminal;

	@Before
	public void setUp() throws Exception {
		server = AppRun.startServer();
		terminal = server.terminals.get(AppRun.TERMINAL);
		AppRun.activated();
		// Tests that need another country overwrite this value, as the order-limit test does with
		// 12.
		AppRun.pref("keyCountry", "13");
		// These are statics shared across screens and across tests, so each test starts from the
		// same values.
		LoginScreen.demoMode = false;
		LoginScreen.layoutSize = "0";
		LoginScreen.pushOn = false;
		ActivityHelper.busy = false;
		ETransfer.ecashMode = false;
		ETransfer.ecashCollectMode = false;
		// what the product download leaves
		ActivityHelper.saveFile(AppRun.context(), "product.bin", EcServer.productFile.getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		SalesFragment.idleTimer.cancel();
		server.stop();
	}

	/** The text the screen shows once the reply has arrived (the spinner is gone). */
	private static String shown(Activity screen) throws InterruptedException {
		// Waiting for the spinner to go lets the worker threads finish before the text is read.
		AppRun.waitUntil(() -> screen.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE);
		return ((TextView) screen.findViewById(R.id.textView1)).getText().toString();
	}

	private static String latestDialogTitle() {
		// Only the most recent dialog is checked, so the title must be read right after the action
		// that opens it.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static AmountEntryRow stockRow(BatchScreen batch, String product, String value) {
		for (AmountEntryRow row : batch.items) {
			// A row is matched by its product unit and by its hint, which holds the face value as
			// text.
			if (row.getUnit().equals(product) && row.getHint().equals(value)) {
				return row;
			}
		}
		throw new AssertionError("no row " + product + " " + value);
	}

	private static Result start(int resultCode) {
		// The result code is a static on Result, so it must be set before the activity is built.
		Result.setResultCode(resultCode);
		return AppRun.start(Result.class);
	}

	@Test
	public void balanceIsWhatTheServerHolds() throws Exception {
		terminal.balanceCents = 12345;
		// 12345 cents is shown as 123.45 and is also stored in the keyEb preference.
		assertThat(shown(start(22)), containsString("New balance: 123.45"));
		assertEquals("123.45", AppRun.pref("keyEb"));
	}

	@Test
	public void newInvoiceIsIssuedAndShownAgainAsTheLast() throws Exception {
		LoginScreen.pushOn = true;
		terminal.balanceCents = 90000;
		Result first = start(18);
		String invoice = shown(first);
		assertThat(invoice, containsString("INVOICE 1\nTerminal: " + AppRun.TERMINAL));
		// The closing balance of 900.00 is the 90000 cents set above.
		assertThat(invoice, containsString("Sales -100.00\nClosing balance: 900.00"));
		assertEquals(View.VISIBLE, first.findViewById(R.id.Print).getVisibility());
		// Code 19 must show exactly the invoice that code 18 just issued, and code 20 finds none.
		assertEquals(invoice, shown(start(19)));
		assertEquals("No such invoice", shown(start(20)));
	}

	@Test
	public void batchOrderIsPlacedAndItsDownloadStopsAtTheWithheldPinKey() throws Exception {
		BatchScreen batch = AppRun.start(BatchScreen.class);
		// A new terminal holds no stock, so the VSTOCK row with value 20 starts at 0.
		AmountEntryRow row = stockRow(batch, "VSTOCK", "20");
		assertEquals("stock: 0", row.getValue());
		row.entryField.setText("3");
		batch.nextButton.performClick();
		ConfirmForBatch confirm = AppRun.next(batch, ConfirmForBatch.class);
		confirm.nextButton.performClick();
		Result result = AppRun.next(confirm, Result.class);
		AppRun.waitUntil(() -> shadowOf(result).peekNextStartedActivity() != null);
		// Three vouchers of 20.00 cost 60.00, taken from the starting 1000.00: 100000 - 6000
		// cents.
		assertEquals(100000 - 6000, terminal.balanceCents);
		// The order is stored in the same tagged form that the SEND extra uses in the other tests.
		assertEquals("<P><P>VSTOCK</P><A>20</A><Q>3</Q></P>", AppRun.pref("keySavePFB"));
		BatchResultScreen download = AppRun.next(result, BatchResultScreen.class);
		assertThat(shown(download), containsString("Buf is wrong"));
		// the PIN field cannot be decrypted without the key table: nothing is stored, the terminal
		// locks and the download stays pending (storePinBatches then ends its transaction a second
		// time, and the screen shows that exception)
		assertEquals("1", AppRun.pref("keyLOCK"));
		assertEquals("ERROR : an error accoured when storing the pins!", latestDialogTitle());
		assertEquals("1", AppRun.pref("keySaveSFB"));
		// Reopening BatchScreen still shows stock 0, because no PIN was stored.
		assertEquals("stock: 0", stockRow(AppRun.start(BatchScreen.class), "VSTOCK", "20").getValue());
	}

	@Test
	public void pendingDownloadResumesFromTheAccountTab() throws Exception {
		// Code 3 places the order given in SEND directly, without going through BatchScreen.
		MainActivity.launchIntent.putExtra("SEND", "<P><P>VSTOCK</P><A>10</A><Q>2</Q></P>");
		Result order = start(3);
		// the app stops before the download screen opens
		AppRun.waitUntil(() -> shadowOf(order).getNextStartedActivity() != null);
		// The resumed download must keep the order number that the order call saved.
		String orderNo = AppRun.pref("KeyOrd");
		MainActivity.launchIntent.putExtra("where", (short) 2);
		NewMainScreen main = AppRun.start(NewMainScreen.class);
		assertEquals(main.getString(R.string.ID_DOWNLOADPENDING), latestDialogTitle());
		// The negative button resumes the download here, and idling the looper lets its click
		// start BatchResultScreen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		BatchResultScreen download = AppRun.next(main, BatchResultScreen.class);
		shown(download);
		assertEquals(orderNo, AppRun.pref("KeyOrd"));
		assertEquals("1", AppRun.pref("keyLOCK"));
	}

	@Test
	public void downloadWithoutAUsableOrderNumberAsksTheServerNothing() throws Exception {
		// These settings leave no pending download and no usable order number, so only the
		// previous reply decides what is shown.
		AppRun.pref("keySaveSFB", "0");
		AppRun.pref("KeyOrd", "input");
		// the order call before it was refused, or left no order number
		for (String before : new String[] { "<StatusCode>1</StatusCode>Order refused", "<StatusCode>0</StatusCode>" }) {
			// resultMessage is a static that holds the previous call's reply, and each pass sets
			// it before the screen starts.
			ActivityHelper.resultMessage = before;
			BatchResultScreen download = AppRun.start(BatchResultScreen.class);
			String text = shown(download);
			// The pause and the second read show that the text stays the same, so no later reply
			// replaces it.
			Thread.sleep(500);
			assertThat(text, containsString(before.endsWith("refused") ? "Order refused" : "Order Number is empty!"));
			assertEquals(text, shown(download));
		}
	}

	@Test
	public void batchScreenRefusesEmptyAndTooLargeOrders() {
		BatchScreen batch = AppRun.start(BatchScreen.class);
		// An empty order is refused with ID_ORDEREMP and 250 of one value with ID_WARN; with
		// country 12, a quantity of 9 is refused with ID_MINIORDER.
		batch.nextButton.performClick();
		assertEquals(batch.getString(R.string.ID_ORDEREMP), latestDialogTitle());
		stockRow(batch, "VSTOCK", "10").entryField.setText("250");
		batch.nextButton.performClick();
		assertEquals(batch.getString(R.string.ID_WARN), latestDialogTitle());
		AppRun.pref("keyCountry", "12");
		stockRow(batch, "VSTOCK", "10").entryField.setText("9");
		batch.nextButton.performClick();
		assertEquals(batch.getString(R.string.ID_MINIORDER), latestDialogTitle());
		assertNull(shadowOf(batch).getNextStartedActivity());
	}

	@Test
	public void orderRefusedByTheServerIsShown() throws Exception {
		// 5000 cents cannot pay 3 x 20.00 = 60.00, so the order is refused and the balance is
		// quoted as 50.00.
		terminal.balanceCents = 5000;
		MainActivity.launchIntent.putExtra("SEND", "<P><P>VSTOCK</P><A>20</A><Q>3</Q></P>");
		assertEquals("Insufficient balance 50.00", shown(start(3)));
		// keySaveSFB stays at 0, because a refused order leaves no download pending.
		assertEquals("0", AppRun.pref("keySaveSFB"));
	}

	@Test
	public void physicalOrderPrintsThePurchaseReceipt() throws Exception {
		server.salesPeople.put("S7", "2468");
		PhysicalScreen physical = AppRun.start(PhysicalScreen.class);
		physical.nextButton.performClick(); // nothing chosen yet: refused
		for (AmountEntryItem item : physical.items) {
			if (item.getCaption().equals("Receipt paper")) {
				item.entryEdit.setText("2");
			}
		}
		physical.nextButton.performClick();
		ConfirmForBatch confirm = AppRun.next(physical, ConfirmForBatch.class);
		assertEquals(2, confirm.getIntent().getStringArrayListExtra("batchResult").size()); // the line and the totals
		// This value is put on launchIntent after ConfirmForBatch was built; the check below shows
		// that the next screen gets confirm's own SENDPHY instead.
		MainActivity.launchIntent.putExtra("SENDPHY", "an earlier order");
		confirm.nextButton.performClick();
		PhysicalFinalScreen last = AppRun.next(confirm, PhysicalFinalScreen.class);
		assertEquals(confirm.getIntent().getStringExtra("SENDPHY"), last.getIntent().getStringExtra("SENDPHY"));
		last.userField.setText("S7");
		last.passField.setText("2468");
		last.nextButton.performClick();
		String receipt = shown(AppRun.next(last, Result.class));
		assertThat(receipt, containsString("Sales Person: S7\n"));
		// Two items at 12.50 cost 25.00, so 2500 cents leave the balance.
		assertThat(receipt, containsString("Physical products purchase\nReceipt paper\n12.50 order: 2"));
		assertEquals(100000 - 2500, terminal.balanceCents);
	}

	@Test
	public void wrongSalesPasswordIsRefused() throws Exception {
		server.salesPeople.put("S7", "2468");
		MainActivity.launchIntent.putExtra("SENDPHY", "<P><P>PAPER</P><D>12.50</D><A>12.50</A><Q>1</Q></P>");
		PhysicalFinalScreen last = AppRun.start(PhysicalFinalScreen.class);
		last.userField.setText("S7");
		last.passField.setText("1111");
		last.nextButton.performClick();
		assertEquals("Wrong sales id or password", shown(AppRun.next(last, Result.class)));
		// A refused password leaves the balance untouched at the starting 100000 cents.
		assertEquals(100000, terminal.balanceCents);
	}

	@Test
	public void ecashTransferConfirmsInTwoStepsAndMovesTheMoney() throws Exception {
		server.terminals.put("20000002", new EcServer.Terminal("5555"));
		// Tab 3, row 12 is the e-cash transfer row of the Settings list; row 13, used below, is
		// collection.
		ETransfer transfer = AppRun.tabRow(3, 12, ETransfer.class);
		transfer.merchantInput.setText("M20000002");
		transfer.amountInput.setText("25");
		transfer.nextButton.performClick();
		String receipt = shown(AppRun.next(transfer, Result.class));
		assertThat(receipt, containsString("RMID: M20000002\nReceiving terminal: 20000002\nAmount: 25.00"));
		assertThat(receipt, containsString("My balance: 975.00"));
		// 25.00 moves from this terminal (100000 - 2500 gives 975.00) to the receiving one (100000
		// + 2500).
		assertEquals(102500, server.terminals.get("20000002").balanceCents);
		assertEquals("975.00", AppRun.pref("keyEb"));
	}

	@Test
	public void ecashTransferRefusesEmptyAmountAndUnknownMerchant() throws Exception {
		ETransfer transfer = AppRun.tabRow(3, 12, ETransfer.class);
		transfer.merchantInput.setText("M99999999");
		// With no amount entered, the transfer is refused with ID_WMIABE and no Result screen is
		// started.
		transfer.nextButton.performClick();
		assertEquals(transfer.getString(R.string.ID_WMIABE), latestDialogTitle());
		assertNull(shadowOf(transfer).getNextStartedActivity());
		transfer.amountInput.setText("5");
		transfer.nextButton.performClick();
		assertEquals("Unknown merchant M99999999", shown(AppRun.next(transfer, Result.class)));
	}

	@Test
	public void ecashCollectionTakesTheAmountFromTheSourceMerchant() throws Exception {
		server.terminals.put("20000002", new EcServer.Terminal("5555"));
		ETransfer collect = AppRun.tabRow(3, 13, ETransfer.class);
		collect.merchantInput.setText("M20000002");
		collect.amountInput.setText("40");
		collect.nextButton.performClick();
		String receipt = shown(AppRun.next(collect, Result.class));
		assertThat(receipt, containsString("<E-cash collection successful>\n"));
		assertThat(receipt, containsString("Collected amount: 40.00"));
		// Collection runs the other way: 40.00 leaves the source merchant (96000) and reaches this
		// terminal (104000).
		assertEquals(96000, server.terminals.get("20000002").balanceCents);
		assertEquals(104000, terminal.balanceCents);
	}
}
