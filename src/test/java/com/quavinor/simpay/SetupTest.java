/*
 * Walks the first-run setup screens under Robolectric. Each test starts one screen directly with
 * AppRun.start and follows the activity it opens with AppRun.next. setUp starts an EcServer and
 * resets the statics that steer the flow: the layout size, EnterDomain.domainLocked and
 * Result.isSecondWizard. Tests check results through saved preferences, dialog titles and the next
 * started activity. The activation test follows EnterTerminal through CheckHealth and the product
 * download to the main screen.
 */
package com.quavinor.simpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ecsoap.EcServer;

/** First-run setup: Wizard, ModeSel, ServerSel, connection test, terminal activation, product download. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	private EcServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.startServer();
		LoginScreen.layoutSize = "0";
		// domainLocked decides whether the connection test goes on to name entry or straight to
		// terminal entry, so every test starts with it unlocked.
		EnterDomain.domainLocked = false;
		Result.isSecondWizard = false;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void tapRow(android.app.Activity screen, int row) {
		// populateItems creates the row views, and performItemClick passes the same index as both
		// position and id.
		ListView list = screen.findViewById(R.id.myList);
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(row), row, row);
	}

	@Test
	public void wizardSizeLanguageAndExit() {
		Wizard wizard = AppRun.start(Wizard.class);
		// The size button stores keySaveUIS as "1". A newly started Wizard reads it, so its button
		// offers "Small" and its text is larger.
		wizard.findViewById(R.id.BIGORSMALL).performClick();
		assertEquals("1", AppRun.pref("keySaveUIS"));
		Wizard big = AppRun.start(Wizard.class);
		assertEquals("Small", ((Button) big.findViewById(R.id.BIGORSMALL)).getText().toString());
		// getTextSize returns pixels. Dividing by scaledDensity gives scaled points, which must be
		// 30 within 0.1.
		assertEquals(30f, ((TextView) big.findViewById(R.id.textView1)).getTextSize()
				/ big.getResources().getDisplayMetrics().scaledDensity, 0.1f);

		big.findViewById(R.id.EXIT).performClick();
		AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Exit the application?", shadowOf(exit).getTitle().toString());
		// The negative button only closes the dialog. idle lets the dismissal run, and the app
		// keeps going.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(!exit.isShowing());

		// Language row 0 stores keylan "0", and the wizard moves on to ModeSel.
		tapRow(big, 0);
		assertEquals("0", AppRun.pref("keylan"));
		AppRun.next(big, ModeSel.class);
	}

	@Test
	public void modeSelLiveAndDemo() {
		ModeSel mode = AppRun.start(ModeSel.class);
		// Row 0 is live mode and leads to ServerSel with demoMode off. Row 1 is demo mode and goes
		// straight to LoginScreen with demoMode on and a product file available.
		tapRow(mode, 0);
		ServerSel serverSel = AppRun.next(mode, ServerSel.class);
		assertTrue(!LoginScreen.demoMode);

		serverSel.findViewById(R.id.BACK).performClick();
		mode = AppRun.next(serverSel, ModeSel.class);
		tapRow(mode, 1);
		assertEquals(LoginScreen.class.getName(), shadowOf(mode).getNextStartedActivity().getComponent().getClassName());
		assertTrue(LoginScreen.demoMode);
		assertTrue(ActivityHelper.readTemplate(mode, true, "product.bin").contains("<ProductFile>"));
	}

	@Test
	public void serverSelAndConnectionTest() {
		ServerSel serverSel = AppRun.start(ServerSel.class);
		// Choosing row 0 stores its server URL and country "13".
		tapRow(serverSel, 0);
		assertEquals("https://payserver.example:8443/EcSoap", AppRun.pref("keyUrl"));
		assertEquals("13", AppRun.pref("keyCountry"));

		TestWebConnection test = AppRun.next(serverSel, TestWebConnection.class);
		// keyUrl is pointed at the local server only after the connection screen exists. idle then
		// lets the check run, and the screen reports that there is no Wi-Fi and offers to
		// continue.
		AppRun.pref("keyUrl", server.url());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("No Wi-Fi connection\nContinue anyway?", ((TextView) test.findViewById(R.id.textView1)).getText().toString());
		test.findViewById(R.id.NEXT).performClick();
		assertEquals(EnterNameAndOthers.class.getName(), shadowOf(test).getNextStartedActivity().getComponent().getClassName());

		// With the domain locked, the same Next skips name entry and goes to EnterTerminal.
		EnterDomain.domainLocked = true;
		test = AppRun.start(TestWebConnection.class);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		test.findViewById(R.id.NEXT).performClick();
		AppRun.next(test, EnterTerminal.class);
	}

	@Test
	public void enterDomainBuildsTheServerUrl() {
		EnterDomain domain = AppRun.start(EnterDomain.class);
		// With domain and port empty, a warning dialog appears and no activity starts.
		domain.findViewById(R.id.NEXT).performClick();
		assertEquals("Warning:Domain and Port can't be empty!",
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		assertEquals(null, shadowOf(domain).getNextStartedActivity());

		((EditText) domain.findViewById(R.id.editText1)).setText("pos.example");
		((EditText) domain.findViewById(R.id.editText2)).setText("8443");
		domain.findViewById(R.id.NEXT).performClick();
		// The URL is built from the entered domain and port, with https and the /EcSoap path.
		assertEquals("https://pos.example:8443/EcSoap", AppRun.pref("keyUrl"));
		AppRun.next(domain, TestWebConnection.class);
	}

	@Test
	public void activateTerminalAndDownloadProducts() throws Exception {
		EnterTerminal enter = AppRun.start(EnterTerminal.class);
		((EditText) enter.findViewById(R.id.editText1)).setText(AppRun.TERMINAL);
		((EditText) enter.findViewById(R.id.editText2)).setText(AppRun.PASSWORD);
		enter.findViewById(R.id.NEXT).performClick();
		// The terminal id is saved as soon as Next is pressed.
		assertEquals(AppRun.TERMINAL, AppRun.pref("keyTer"));

		CheckHealth check = AppRun.next(enter, CheckHealth.class);
		// CheckHealth sets "first" to "1" once activation succeeds. It then finishes itself, so
		// the test waits for that before taking the next activity.
		AppRun.waitUntil(() -> AppRun.pref("first").equals("1"));
		assertEquals("Init OK", ((TextView) check.findViewById(R.id.textView1)).getText().toString());
		AppRun.waitUntil(check::isFinishing);

		DownLoadProdAndProm download = AppRun.next(check, DownLoadProdAndProm.class);
		View next = download.findViewById(R.id.NEXT);
		AppRun.waitUntil(() -> next.getVisibility() == View.VISIBLE);
		assertEquals("Products saved", ((TextView) download.findViewById(R.id.textView1)).getText().toString());
		assertEquals(EcServer.productFile, ActivityHelper.readTemplate(download, false, "product.bin"));
		// The download saves both the server's catalogue and its product version.
		assertEquals(EcServer.PRODUCT_VERSION, AppRun.pref("keyPV"));
		next.performClick();
		assertEquals(NewMainScreen.class.getName(),
				shadowOf(download).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void branchAndAccountLogTheTerminalIn() throws Exception {
		EnterBranchAndAccount enter = AppRun.start(EnterBranchAndAccount.class);
		((EditText) enter.findViewById(R.id.editText1)).setText(AppRun.TERMINAL);
		((EditText) enter.findViewById(R.id.editText2)).setText(AppRun.PASSWORD);
		enter.findViewById(R.id.NEXT).performClick();
		// The branch-and-account screen leads into the same CheckHealth activation as
		// EnterTerminal.
		CheckHealth check = AppRun.next(enter, CheckHealth.class);
		AppRun.waitUntil(check::isFinishing);
		assertEquals("Init OK", ((TextView) check.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void emptyFieldAndWrongPasswordAreRefused() throws Exception {
		EnterTerminal enter = AppRun.start(EnterTerminal.class);
		((EditText) enter.findViewById(R.id.editText1)).setText(AppRun.TERMINAL);
		// Only the terminal id is filled, so the screen refuses with a dialog and starts nothing.
		enter.findViewById(R.id.NEXT).performClick();
		assertEquals("Terminal ID and password cannot be empty",
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		assertEquals(null, shadowOf(enter).getNextStartedActivity());

		((EditText) enter.findViewById(R.id.editText2)).setText("9999");
		enter.findViewById(R.id.NEXT).performClick();
		CheckHealth check = AppRun.next(enter, CheckHealth.class);
		View back = check.findViewById(R.id.BACK);
		AppRun.waitUntil(() -> back.getVisibility() == View.VISIBLE);
		assertEquals("Error: Wrong password", ((TextView) check.findViewById(R.id.textView1)).getText().toString());
		assertEquals("0", AppRun.pref("first"));
		back.performClick();
		AppRun.next(check, EnterTerminal.class);
	}
}
