/*
 * Runs self-registration under Robolectric against an EcServer started per test. A
 * name-and-account form passes to CheckHealthAndGetSMS, which registers the account;
 * EnterPassFromSMS then takes the PIN the server generated. A correct PIN leads through Result,
 * which stores terminal id, PIN and keys as preferences, and on to DownLoadProdAndProm, which
 * saves the catalogue. fill types into fields by id and presses Next, and firstStep chains the
 * first screens so a test can begin at the PIN screen.
 */
package com.quavinor.simpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ecsoap.EcServer;

/** Self-registration (SelfRegisterSt): bank account form, PIN by SMS, the e-mail form. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	/**
	 * Started in setUp and stopped in tearDown; unreachableServerShowsTheError stops it early.
	 */
	private EcServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.startServer();
		LoginScreen.layoutSize = "0";
		LoginScreen.demoMode = false;
		// Cleared so the later check that it equals SMS_GATEWAY can only pass if this run's
		// registration set it.
		LoginScreen.unusedText = "";
		EnterNameAndEmail.infoComplete = false;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Types the texts into the fields (id, text, id, text ...) and taps Next. */
	private static void fill(Activity screen, Object... fieldsAndTexts) {
		// Arguments come as id/text pairs, so the array must have an even length.
		for (int i = 0; i < fieldsAndTexts.length; i += 2) {
			((EditText) screen.findViewById((Integer) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
		}
		screen.findViewById(R.id.NEXT).performClick();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** EnterNameAndOthers up to EnterPassFromSMS: the first step registers the account. */
	private EnterPassFromSMS firstStep(String account) throws Exception {
		EnterNameAndOthers enter = AppRun.start(EnterNameAndOthers.class);
		fill(enter, R.id.editText1, "Ada", R.id.editText2, "Obi", R.id.editGTAcc, account);
		// Polls until the check screen is finishing, so the PIN screen it started exists before
		// next looks for it.
		CheckHealthAndGetSMS check = AppRun.next(enter, CheckHealthAndGetSMS.class);
		AppRun.waitUntil(check::isFinishing);
		return AppRun.next(check, EnterPassFromSMS.class);
	}

	@Test
	public void unreachableServerShowsTheError() throws Exception {
		// With the server stopped before the form is sent, the check screen shows BACK and a text
		// starting with "Error: ".
		server.stop();
		EnterNameAndOthers enter = AppRun.start(EnterNameAndOthers.class);
		fill(enter, R.id.editText1, "Ada", R.id.editText2, "Obi", R.id.editGTAcc, "0441234567890");
		CheckHealthAndGetSMS check = AppRun.next(enter, CheckHealthAndGetSMS.class);
		View back = check.findViewById(R.id.BACK);
		AppRun.waitUntil(() -> back.getVisibility() == View.VISIBLE);
		assertEquals("Error: ", text(check, R.id.textView1).substring(0, 7));
	}

	@Test
	public void registerWithBankAccount() throws Exception {
		EnterNameAndOthers enter = AppRun.start(EnterNameAndOthers.class);
		// 12 digits breaks the 13~14 length rule, so a dialog appears and no screen starts;
		// firstStep below uses 13.
		fill(enter, R.id.editText1, "Ada", R.id.editText2, "Obi", R.id.editGTAcc, "044123456789");
		assertEquals("Account should be 13~14 length!",
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		assertNull(shadowOf(enter).getNextStartedActivity());

		EnterPassFromSMS pass = firstStep("0441234567890");
		// The server keeps each registration under its account number, together with the PIN it
		// sends by SMS.
		EcServer.Registration registration = server.registrations.get("0441234567890");
		assertEquals("Ada Obi", registration.name);
		assertEquals("You will receive SMS with default PIN...", text(pass, R.id.textView3));

		// the PIN the server sent by SMS
		fill(pass, R.id.editText2, registration.pin);
		Result result = AppRun.next(pass, Result.class);
		AppRun.waitUntil(result::isFinishing);
		assertEquals(registration.terminalId, AppRun.pref("keyTer"));
		assertEquals(registration.pin, AppRun.pref("keyPas"));
		assertEquals(registration.utk, AppRun.pref("keySaveUTK"));
		assertEquals(registration.upk, AppRun.pref("keySaveUPK"));
		// keyENSeq starts at 00000001 for the newly registered terminal.
		assertEquals("00000001", AppRun.pref("keyENSeq"));
		assertEquals(EcServer.SMS_GATEWAY, LoginScreen.unusedText);

		DownLoadProdAndProm download = AppRun.next(result, DownLoadProdAndProm.class);
		View next = download.findViewById(R.id.NEXT);
		// NEXT becomes visible only once the catalogue has been saved.
		AppRun.waitUntil(() -> next.getVisibility() == View.VISIBLE);
		assertEquals("Products saved", text(download, R.id.textView1));
		assertEquals(EcServer.productFile, ActivityHelper.readTemplate(download, false, "product.bin"));
	}

	@Test
	public void wrongSmsPinIsRefused() throws Exception {
		EnterPassFromSMS pass = firstStep("0449876543210");
		EcServer.Registration registration = server.registrations.get("0449876543210");
		// Picks a PIN that cannot match: 1111 if the real one is 0000, otherwise 0000.
		fill(pass, R.id.editText2, registration.pin.equals("0000") ? "1111" : "0000");
		Result result = AppRun.next(pass, Result.class);
		View back = result.findViewById(R.id.BACK);
		AppRun.waitUntil(() -> back.getVisibility() == View.VISIBLE);
		assertEquals("Wrong PIN", text(result, R.id.textView1));
		// keySaveUTK stays "0", so no key is stored after a refused PIN.
		assertEquals("0", AppRun.pref("keySaveUTK"));
		back.performClick();
		// BACK returns to EnterPassFromSMS so the PIN can be typed again.
		AppRun.next(result, EnterPassFromSMS.class);
	}

	@Test
	public void brazilianFormHandsOnTheChosenState() {
		EnterNameAndOthersForBrazil enter = AppRun.start(EnterNameAndOthersForBrazil.class);
		((Spinner) enter.findViewById(R.id.selectReg)).setSelection(24); // SP
		fill(enter, R.id.editText1, "Ana", R.id.editText2, "Souza", R.id.editPhone, "11987654321", R.id.editCPF, "12345678901");
		// The state chosen in the spinner reaches the check screen as the "Region" extra.
		assertEquals("SP", AppRun.next(enter, CheckHealthAndGetSMS.class).getIntent().getStringExtra("Region"));
	}

	@Test
	public void registerWithEmail() throws Exception {
		EnterNameAndEmail enter = AppRun.start(EnterNameAndEmail.class);
		fill(enter, R.id.editText1, "Ada", R.id.editText2, "Obi", R.id.editGTAcc, "ada@example.com", R.id.editPhone, "5550123");
		CheckHealthAndGetSMS check = AppRun.next(enter, CheckHealthAndGetSMS.class);
		AppRun.waitUntil(check::isFinishing);
		AppRun.next(check, EnterPassFromSMS.class);
		// The e-mail form keys the registration by the e-mail address instead of a bank account.
		assertEquals("Ada Obi", server.registrations.get("ada@example.com").name);
	}
}
