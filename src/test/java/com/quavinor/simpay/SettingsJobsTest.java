/*
 * Drives the Settings screens end to end under Robolectric against an EcServer started fresh for
 * each test, checking the text each job shows and the preferences it writes. setUp starts the
 * server, marks the app activated and resets LoginScreen's static flags; tearDown cancels
 * SalesFragment's idle timer and stops the server. Most tests open a screen with AppRun.tabRow and
 * read its reply through shown, which waits until Back appears. The PIN test also replays the SMS
 * sent-intent so the change can complete.
 */
package com.quavinor.simpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import com.zenridex.tps550.api.printer.ThermalPrinter;

import ecsoap.EcServer;

/** The Settings tab's jobs: products, promotions, re-initialise, versions, last transaction, passwords, wizard, printer, About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * Read by tests for its URL and for the per-terminal state they change.
	 */
	private EcServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.startServer();
		AppRun.activated();
		// LoginScreen's flags are static and survive from one test to the next in the same JVM, so
		// each one is set back here.
		LoginScreen.demoMode = false;
		LoginScreen.layoutSize = "0";
		LoginScreen.pushOn = false;
		LoginScreen.unusedText = "";
	}

	@After
	public void tearDown() {
		// The idle timer is static, so it is cancelled here; otherwise it keeps running into later
		// tests.
		SalesFragment.idleTimer.cancel();
		server.stop();
	}

	private static void idle() {
		// Runs every task queued on the paused main looper, so posted UI updates and click effects
		// have happened before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text Result shows once the reply has arrived and Back is offered. */
	private static String shown(Result result, String expected) throws InterruptedException {
		TextView message = result.findViewById(R.id.textView1);
		// Back turning visible marks that the reply has arrived. With a non-null expected value it
		// also waits for that exact text; with null it accepts whatever is shown at that moment.
		AppRun.waitUntil(() -> result.findViewById(R.id.BACK).getVisibility() == View.VISIBLE
				&& (expected == null || message.getText().toString().equals(expected)));
		return message.getText().toString();
	}

	@Test
	public void newProductsReplaceCatalogueShownInSales() throws Exception {
		// Fills product.bin with the readTemplate text first, so the later equality with
		// EcServer.productFile shows that the download overwrote it.
		ActivityHelper.saveFile(AppRun.context(), "product.bin",
				ActivityHelper.readTemplate(AppRun.context(), true, null).getBytes(StandardCharsets.UTF_8));
		Result result = AppRun.tabRow(3, 2, Result.class);
		assertEquals("Products saved", shown(result, "Products saved"));
		assertEquals(EcServer.productFile, ActivityHelper.readTemplate(result, false, "product.bin"));

		result.findViewById(R.id.BACK).performClick();
		// Back returns to the main screen, which opens again on tab 3, the tab the job was started
		// from.
		NewMainScreen main = AppRun.next(result, NewMainScreen.class);
		idle();
		FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
		assertEquals(3, tabs.getCurrentTab());
		tabs.setCurrentTab(0);
		idle();
		AdapterView<?> grid = main.findViewById(R.id.gridView1);
		// Robolectric does not lay out adapter views, so populateItems creates the children that
		// getChildAt reads below.
		shadowOf(grid).populateItems();
		// There is one grid cell per category. Splitting on "<Category " gives one more piece than
		// there are occurrences: two categories give three pieces, hence the minus one.
		assertEquals(EcServer.productFile.split("<Category ").length - 1, grid.getCount());
		assertEquals("Bills", ((TextView) grid.getChildAt(1).findViewById(R.id.itemText)).getText().toString());
	}

	@Test
	public void productFileThatIsNotOneIsRefusedAndItsVersionNotKept() throws Exception {
		AppRun.pref("keyPV", "2");
		String catalogue = EcServer.productFile;
		EcServer.productFile = "not a product file";
		// The finally block puts the static catalogue back, so the bad file does not leak into
		// later tests that share EcServer.productFile.
		try {
			Result result = AppRun.tabRow(3, 2, Result.class);
			// Only waits for the reply. The check that matters is that keyPV keeps the "2" it had
			// before.
			AppRun.waitUntil(() -> result.findViewById(R.id.BACK).getVisibility() == View.VISIBLE);
		} finally {
			EcServer.productFile = catalogue;
		}
		assertEquals("2", AppRun.pref("keyPV"));
	}

	@Test
	public void promotionsShown() throws Exception {
		String text = shown(AppRun.tabRow(3, 3, Result.class), null);
		// The reply is shown as "Name: value" lines, starting with the status description.
		assertTrue(text, text.startsWith("StatusDescription: " + EcServer.promotions + "\n"));
		assertTrue(text, text.contains("CompanyCity: " + EcServer.COMPANY_CITY + "\n"));
		// Besides showing the reply, the promotions job stores its version and the company phone
		// in preferences.
		assertEquals(EcServer.PRODUCT_VERSION, AppRun.pref("keyPromVN"));
		assertEquals(EcServer.COMPANY_PHONE, AppRun.pref("keyComPhone"));
	}

	@Test
	public void reinitialiseResetsReceiptCounter() throws Exception {
		// The counter is made non-zero so that the reset to "0" can be seen.
		AppRun.pref("keyRec", "7");
		assertEquals("Init OK", shown(AppRun.tabRow(3, 6, Result.class), "Init OK"));
		assertEquals("0", AppRun.pref("keyRec"));
	}

	@Test
	public void serverErrorIsShown() throws Exception {
		// The server refuses this password, and both re-initialise and promotions show its error
		// text unchanged.
		AppRun.pref("keyPas", "9999");
		assertEquals("Wrong password", shown(AppRun.tabRow(3, 6, Result.class), null));
		assertEquals("Wrong password", shown(AppRun.tabRow(3, 3, Result.class), null));
	}

	@Test
	public void softwareAndServerVersionsAndAbout() throws Exception {
		assertEquals("1.0", shown(AppRun.tabRow(3, 8, Result.class), "1.0"));
		// The local variable hides the field, so the field is reached through this.
		String server = EcServer.SERVER_VERSION + " " + this.server.url();
		assertEquals(server, shown(AppRun.tabRow(3, 1, Result.class), server));
		About about = AppRun.tabRow(3, 11, About.class);
		assertEquals("version: 1.0 country: test", ((TextView) about.findViewById(R.id.textView2)).getText().toString());
		assertEquals(View.INVISIBLE, about.findViewById(R.id.Print).getVisibility());
		assertEquals(View.INVISIBLE, about.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void lastTransactionLines() throws Exception {
		// With no stored transaction, the job shows a message naming the terminal.
		assertEquals("No transaction for terminal " + AppRun.TERMINAL, shown(AppRun.tabRow(3, 0, Result.class), null));

		// Stores a transaction on the fake server for the test terminal, including a Pin element.
		server.terminals.get(AppRun.TERMINAL).lastTransaction = "<ProdCode>AIRPIN</ProdCode><Amount>5.00</Amount>"
				+ "<Pin>1234567890123456</Pin><TransNo>00000001</TransNo><Custom1>Airtime PIN</Custom1>";
		String text = shown(AppRun.tabRow(3, 0, Result.class), null);
		// TransNo is displayed under the label TransNum.
		assertTrue(text, text.contains("\nAmount: 5.00\nTransNum: 00000001\nCustom1: Airtime PIN\n"));
		// The PIN digits from the stored transaction must not appear in the displayed text.
		assertFalse(text, text.contains("1234567890123456"));
	}

	/**
	 * Opens the PIN screen, fills old PIN, new PIN and confirmation, then presses Next. It returns
	 * the screen so callers can inspect dialogs or the started activity.
	 */
	private static ChangePass changePass(String oldPin, String newPin, String confirm) {
		ChangePass screen = AppRun.tabRow(3, 10, ChangePass.class);
		((EditText) screen.findViewById(R.id.enterOldPass)).setText(oldPin);
		((EditText) screen.findViewById(R.id.editText1)).setText(newPin);
		((EditText) screen.findViewById(R.id.editText2)).setText(confirm);
		screen.findViewById(R.id.NEXT).performClick();
		return screen;
	}

	@Test
	public void changePinBySms() throws Exception {
		// The SMS path reads these key preferences and the keyENSeq sequence counter, so they are
		// set before the screen is opened.
		AppRun.pref("keySaveUTK", "0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");
		AppRun.pref("keySaveUPK", "0123456789ABCDEF");
		AppRun.pref("keyENSeq", "1");
		AppRun.smsService();
		ProcessingSMS processing = AppRun.next(changePass("1234", "5678", "5678"), ProcessingSMS.class);
		// The new PIN is only held as pending in keyNewPas. keyPas changes only after the delivery
		// report further down.
		assertEquals("5678", AppRun.pref("keyNewPas"));
		// Runs tasks scheduled up to four seconds ahead, which the SMS send needs before a sent
		// message can be read back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("1234", sms.getDestinationAddress());
		assertEquals(Confirm.code, sms.getText());
		assertTrue(sms.getText(), sms.getText().startsWith("3130303030303031" + "3030303030303031"));
		// Each send uses one sequence number, so keyENSeq goes from 1 to 2.
		assertEquals("2", AppRun.pref("keyENSeq"));

		// Robolectric never reports an SMS as sent, so the test replays the sent PendingIntent's
		// saved intent as an ordered broadcast with RESULT_OK.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null,
				null, null, Activity.RESULT_OK, null, null);
		idle();
		assertEquals("Success", ((TextView) processing.findViewById(R.id.textView1)).getText().toString());
		// Only now does the pending PIN become the login password.
		assertEquals("5678", AppRun.pref("keyPas"));
		AppRun.next(processing, NewMainScreen.class);
	}

	@Test
	public void pinMismatchRefused() {
		// The confirmation differs from the new PIN by its last digit.
		ChangePass screen = changePass("1234", "5678", "5679");
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.ID_WCPIDFNP), shadowOf(refusal).getMessage().toString());
		// On refusal no activity is started and no pending PIN is stored.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals("0", AppRun.pref("keyNewPas"));
	}

	@Test
	public void wizardAgainAndLanguageOnly() {
		// Row 4 runs the full wizard again: after a language is chosen it goes on to ModeSel.
		Wizard wizard = AppRun.next(AppRun.tabRow(3, 4, Result.class), Wizard.class);
		ListView languages = wizard.findViewById(R.id.myList);
		shadowOf(languages).populateItems();
		shadowOf(languages).performItemClick(0);
		AppRun.next(wizard, ModeSel.class);

		// Row 5 changes only the language. It returns to the main screen with the extra "where"
		// set to 3, so Settings opens again.
		wizard = AppRun.next(AppRun.tabRow(3, 5, Result.class), Wizard.class);
		languages = wizard.findViewById(R.id.myList);
		shadowOf(languages).populateItems();
		shadowOf(languages).performItemClick(0);
		assertEquals(3, AppRun.next(wizard, NewMainScreen.class).getIntent().getShortExtra("where", (short) -1));
	}

	@Test
	public void printerTypeStaysWhenThePrinterIsSwitchedBackOn() {
		// Printer type "2" is saved before the screen opens. Switching the power on must keep it,
		// and the spinner must show the matching entry.
		AppRun.pref("keyPT", "2");
		Printer printer = AppRun.tabRow(3, 9, Printer.class);
		idle();
		printer.findViewById(R.id.printeronoff).performClick();
		idle();
		assertEquals("TPS390", ((Spinner) printer.findViewById(R.id.mySpin)).getSelectedItem());
		assertEquals("2", AppRun.pref("keyPT"));
	}

	@Test
	public void printerSetupAndTestPrint() throws Exception {
		// Grants the Bluetooth scan and connect permissions so the screen's discovery code runs
		// under Robolectric.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN",
				"android.permission.BLUETOOTH_CONNECT");
		// ThermalPrinter.text is a static buffer of printed text. It is cleared so the test-print
		// check sees only this test's output.
		ThermalPrinter.text.clear();
		Printer printer = AppRun.tabRow(3, 9, Printer.class);
		idle();
		TextView power = printer.findViewById(R.id.printeronoff);
		assertEquals("Printer:OFF", power.getText().toString());
		power.performClick();
		assertEquals("ON", AppRun.pref("keySavePUO"));

		printer.findViewById(R.id.search).performClick();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("BB-01");
		// Robolectric discovers no devices, so a discovery result is made by broadcasting
		// ACTION_FOUND with a shadow device.
		printer.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
		// Tapping the found device stores its address in keyPA and its name in keyPANA.
		shadowOf((ListView) printer.findViewById(R.id.listView1)).performItemClick(0);
		assertEquals("00:11:22:33:44:55", AppRun.pref("keyPA"));
		assertEquals("BB-01", AppRun.pref("keyPANA"));

		((Spinner) printer.findViewById(R.id.mySpin)).setSelection(1);
		((Spinner) printer.findViewById(R.id.setspeed)).setSelection(3);
		((Spinner) printer.findViewById(R.id.multiPrint)).setSelection(0);
		idle();
		// The spinners store values that differ from their positions: type index 1 is saved as "2"
		// and overwrites keyPANA with "TPS", speed index 3 is saved as "3", and multi-print index
		// 0 is saved as "1".
		assertEquals("2", AppRun.pref("keyPT"));
		assertEquals("TPS", AppRun.pref("keyPANA"));
		assertEquals("3", AppRun.pref("keySavePED"));
		assertEquals("1", AppRun.pref("keySaveIsMulti"));

		printer.findViewById(R.id.testprinter).performClick();
		// The test print finishes off the main thread, so the test polls until "test" followed by
		// three newlines has been printed.
		AppRun.waitUntil(() -> ThermalPrinter.text.contains("test\n\n\n"));

		// a second scan listens with one receiver, not two
		printer.findViewById(R.id.search).performClick();
		// Counts the application's registered receivers whose filter has ACTION_FOUND.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(receiver -> receiver.intentFilter.hasAction(BluetoothDevice.ACTION_FOUND)).count());
	}
}
