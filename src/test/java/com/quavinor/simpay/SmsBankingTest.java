/*
 * Drives each Banking product through its screens under Robolectric, from the product grid to
 * EnterPinSMS and ProcessingSMS, and checks the one SMS that goes to the gateway number. setUp
 * stores the state a registration leaves and starts EcServer, which tearDown stops. The helpers
 * product, row, enter and next each make one tap and return the screen it starts, so a test chains
 * them. send and sms advance the clock to get the SMS, and read decrypts it with the stored keys
 * and returns the data. Each SMS sent raises keyENSeq by one, so the second SMS of a test is read
 * with sequence 00000002.
 */
package com.quavinor.simpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import ecsoap.EcServer;

/**
 * SMS banking: each G-product chain of the Banking category to the encrypted SMS ProcessingSMS
 * sends to the gateway number. The test reads each SMS back with the stored keys.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsBankingTest {
	/**
	 * Triple-length key of 48 hex digits (24 bytes), stored as keySaveUTK; read derives each SMS's
	 * session key from it.
	 */
	static final String UTK = "0123456789ABCDEFFEDCBA98765432100011223344556677";
	/**
	 * Single DES key of 16 hex digits (8 bytes), stored as keySaveUPK; read encrypts the expected
	 * PIN block with it.
	 */
	static final String UPK = "1A2B3C4D5E6F7081";
	/**
	 * Started in setUp and stopped in tearDown, once per test.
	 */
	private EcServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.startServer();
		AppRun.smsService();
		// what a registration leaves: terminal, keys, SMS sequence, the gateway number of the last reply
		AppRun.activated();
		AppRun.pref("keySaveUTK", UTK);
		AppRun.pref("keySaveUPK", UPK);
		AppRun.pref("keyENSeq", "00000001");
		// The number ProcessingSMS sends to; sms() asserts the destination equals it, and clearing
		// it gives the No phone number! refusal in shortPinAndMissingGatewayAreRefused.
		LoginScreen.unusedText = EcServer.SMS_GATEWAY;
		// These static fields are set before every test so each starts from the same state,
		// whatever an earlier test left in them.
		LoginScreen.layoutSize = "0";
		LoginScreen.demoMode = false;
		ProcessingSMS.pinFlowActive = false;
		// Clears the SMS record, so getLastSentTextMessageParams only sees what this test sent.
		ShadowSmsManager.reset();
		// Saved before product() starts ProductScreen.
		ActivityHelper.saveFile(AppRun.context(), "product.bin", EcServer.productFile.getBytes(StandardCharsets.UTF_8));
		MainActivity.launchIntent.putExtra("cate", "Banking");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Taps the Banking product of that name; returns the screen it starts. */
	private static <T extends Activity> T product(String name, Class<T> next) {
		ProductScreen products = AppRun.start(ProductScreen.class);
		GridView grid = products.findViewById(R.id.gridView1);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each adapter item is a map whose itemTextShow is the shown name; every matching item
			// is clicked, and if none matches nothing is.
			if (name.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("itemTextShow"))) {
				grid.performItemClick(null, i, i);
			}
		}
		return AppRun.next(products, next);
	}

	/** Taps a row of an account or person list. */
	private static <T extends Activity> T row(Activity screen, int row, Class<T> next) {
		ListView list = screen.findViewById(R.id.balasms);
		// Makes the ListView create its rows so the click below has a row to hit. Rows count from
		// 0: in balanceEnquiry row 1 is sent as account 2 (BAL;2;).
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		return AppRun.next(screen, next);
	}

	/** Types the text into the field and taps Next. */
	private static <T extends Activity> T enter(Activity screen, int field, String text, Class<T> next) {
		((EditText) screen.findViewById(field)).setText(text);
		return next(screen, next);
	}

	private static <T extends Activity> T next(Activity screen, Class<T> next) {
		screen.findViewById(R.id.NEXT).performClick();
		return AppRun.next(screen, next);
	}

	private static String message(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Types the PIN on EnterPinSMS; returns the SMS ProcessingSMS sends. */
	private static String send(Activity pinScreen, String pin) {
		return sms(enter(pinScreen, R.id.editText1, pin, ProcessingSMS.class));
	}

	/** The one SMS ProcessingSMS sends to the gateway number, 4 s after it opens. */
	private static String sms(ProcessingSMS processing) {
		// ProcessingSMS sends only after 4 s, so the main looper's clock is moved on that far;
		// without it the send has not run yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Only the last SMS is checked, so a test that sends twice reads each right after its
		// send.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(EcServer.SMS_GATEWAY, sms.getDestinationAddress());
		return sms.getText();
	}

	private static byte[] des(String algorithm, byte[] key, byte[] data, int mode) throws Exception {
		// NoPadding because the cipher text and the PIN block are whole 8-byte blocks; the app's
		// own 0x80 padding is stripped in read.
		Cipher cipher = Cipher.getInstance(algorithm.equals("DES") ? "DES/ECB/NoPadding" : "DESede/CBC/NoPadding");
		if (algorithm.equals("DES")) {
			cipher.init(mode, new SecretKeySpec(key, "DES"));
		} else {
			// Triple DES in CBC with an IV of eight zero bytes; a 24-byte key built as A|B|A makes
			// it two-key triple DES.
			cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
		}
		return cipher.doFinal(data);
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private static byte[] hex(String hex) {
		// Two hex digits give one byte; an odd last digit is dropped by the division.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Radix 16 takes either case, e.g. "1A" gives 26.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static String hexOf(String text) {
		StringBuilder sb = new StringBuilder();
		// ISO-8859-1 turns each char below 256 into one byte, e.g. "00000001" gives
		// 3030303030303031; a negative byte still prints as two digits, such as FF, since
		// Formatter treats Byte values as unsigned.
		for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/**
	 * Reads an SMS back with the stored keys: HEX(TID) HEX(SEQ8) MAC16 HEX(cipher); the session
	 * key comes from the UTK, the TID and the sequence; the plain text is the data (0x1C for ';'),
	 * then (PIN variants) the PIN block DES(UPK, PIN + 0xFF...), then 0x80 00... padding. Returns
	 * the data with ';' again.
	 */
	private static String read(String sms, String seq, String pin) throws Exception {
		String tid = AppRun.pref("keyTer");
		// The header is 32 hex digits, 16 for the sequence's 8 characters, so the TID must be 8
		// characters too; the 16 MAC digits after it are not checked here.
		assertEquals(hexOf(tid) + hexOf(seq), sms.substring(0, 32));
		byte[] utk = hex(AppRun.pref("keySaveUTK"));
		byte[] tid8 = Arrays.copyOf(tid.getBytes(StandardCharsets.ISO_8859_1), 8);
		// The device key is the 16 bytes ~TID then TID encrypted under the UTK; ~ flips every bit,
		// e.g. a TID byte 0x31 gives 0xCE.
		byte[] notTid = new byte[8];
		for (int i = 0; i < 8; i++) {
			notTid[i] = (byte) ~tid8[i];
		}
		byte[] udk = des("DESede", utk, join(notTid, tid8), Cipher.ENCRYPT_MODE);
		// The sequence as its 8 ASCII characters followed by the same reversed, e.g. 00000001 then
		// 10000000.
		byte[] seq8 = seq.getBytes(StandardCharsets.ISO_8859_1);
		byte[] reversed = new byte[8];
		for (int i = 0; i < 8; i++) {
			reversed[i] = seq8[7 - i];
		}
		// The 16-byte device key is split into halves A and B and used as the 24-byte key A|B|A;
		// the session key is split the same way below.
		byte[] a = Arrays.copyOf(udk, 8), b = Arrays.copyOfRange(udk, 8, 16);
		byte[] session = des("DESede", join(a, b, a), join(seq8, reversed), Cipher.ENCRYPT_MODE);
		byte[] s1 = Arrays.copyOf(session, 8), s2 = Arrays.copyOfRange(session, 8, 16);
		// substring(48) skips the 32 header digits and the 16 MAC digits; the rest must be whole
		// 8-byte blocks or doFinal throws, as no padding is allowed.
		byte[] plain = des("DESede", join(s1, s2, s1), hex(sms.substring(48)), Cipher.DECRYPT_MODE);

		// Steps back over the trailing zero bytes; the first non-zero byte must be the 0x80
		// marker, and end stays on it, so everything before end is the data (and PIN block).
		int end = plain.length - 1;
		while (plain[end] == 0) {
			end--;
		}
		assertEquals((byte) 0x80, plain[end]);
		if (pin != null) {
			// The PIN block is the PIN's ASCII digits filled up to 8 bytes with 0xFF, e.g. 4321
			// gives 34 33 32 31 FF FF FF FF, then DES under the UPK; it sits in the 8 bytes just
			// before the marker.
			byte[] block = Arrays.copyOf(pin.getBytes(StandardCharsets.ISO_8859_1), 8);
			Arrays.fill(block, pin.length(), 8, (byte) 0xFF);
			end -= 8;
			// Compared as strings, since assertEquals on two arrays compares references, not
			// contents.
			assertEquals(Arrays.toString(des("DES", hex(AppRun.pref("keySaveUPK")), block, Cipher.ENCRYPT_MODE)),
					Arrays.toString(Arrays.copyOfRange(plain, end, end + 8)));
		}
		// e.g. BAL 0x1C 2 0x1C comes back as BAL;2;.
		return new String(plain, 0, end, StandardCharsets.ISO_8859_1).replace('\u001C', ';');
	}

	@Test
	public void macOfDataThatIsNotWholeBlocksPacksTheLeftover() {
		byte[] key = new byte[8];
		String mac = AppUtils.encryptBlocks(key, key, key, 5, "12345");
		// Five characters are less than one 8-byte block; the MAC must still be 16 hex digits (8
		// bytes) and change when only the last character does, so the leftover bytes count.
		assertEquals(16, mac.length());
		assertNotEquals(mac, AppUtils.encryptBlocks(key, key, key, 5, "12346"));
	}

	@Test
	public void balanceEnquiry() throws Exception {
		SelectSourceAccountSMS source = product("Balance enquiry", SelectSourceAccountSMS.class);
		EnterPinSMS pin = row(source, 1, EnterPinSMS.class);
		// Kept as ProcessingSMS rather than going through send(), because the sent-result is
		// delivered to it below.
		ProcessingSMS processing = enter(pin, R.id.editText1, "4321", ProcessingSMS.class);
		assertEquals("BAL;2;", read(sms(processing), "00000001", "4321"));
		// Raised once the SMS has gone, and stored without the leading zeros the SMS header shows.
		assertEquals("2", AppRun.pref("keyENSeq"));

		// Fires the SMS's sent PendingIntent with RESULT_OK, as the platform does once an SMS has
		// gone; idle() runs the receiver, which shows Success and moves on to NewMainScreen.
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Success", message(processing, R.id.textView1));
		AppRun.next(processing, NewMainScreen.class);
	}

	@Test
	public void depositToAccount() throws Exception {
		EnterDestSMS account = product("Cash to bank acc", EnterDestSMS.class);
		SelectSourceAccountSMS source = enter(account, R.id.editText2, "12345678901", SelectSourceAccountSMS.class);
		EnterAmount amount = row(source, 3, EnterAmount.class);
		ConfirmSMS confirm = enter(amount, R.id.editText2, "50", ConfirmSMS.class);
		assertEquals("Deposit \n50 to Account# 12345678901 proceed?", message(confirm, R.id.textView1));
		// Source row 3 is sent as 4, after the account and before the amount.
		assertEquals("CASHIN;12345678901;4;50;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));
	}

	@Test
	public void ownAccountTransfer() throws Exception {
		SelectSourceAccountSMS source = product("Own transfer", SelectSourceAccountSMS.class);
		SelectDestAccountSMS dest = row(source, 0, SelectDestAccountSMS.class);
		ConfirmSMS confirm = enter(row(dest, 2, EnterAmount.class), R.id.editText2, "25", ConfirmSMS.class);
		assertEquals("Transfer 25 from Current to Wallet Account  Proceed?", message(confirm, R.id.textView1));
		// Source row 0 becomes 1 and destination row 2 becomes 3.
		assertEquals("OWNTRF;1;3;25;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));
	}

	@Test
	public void otherBankTransfer() throws Exception {
		EnterBBAN bban = row(product("Other bank transfer", SelectSourceAccountSMS.class), 1, EnterBBAN.class);
		// a link on the clipboard is pasted as its text
		((ClipboardManager) bban.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newRawUri("account", Uri.parse("https://bank.example/123456789012")));
		bban.findViewById(R.id.paste).performClick();
		assertEquals("https://bank.example/123456789012", message(bban, R.id.editText1));
		// The pasted text is replaced by the account number before Next.
		EnterDestPerson person = enter(bban, R.id.editText1, "123456789012", EnterDestPerson.class);
		EnterBankName bank = enter(person, R.id.editText1, "John Doe", EnterBankName.class);
		SelectDestAccountSMS dest = enter(bank, R.id.editText1, "Zenith", SelectDestAccountSMS.class);
		ConfirmSMS confirm = enter(row(dest, 0, EnterAmount.class), R.id.editText2, "100", ConfirmSMS.class);
		// Neither the person nor the bank name typed above appears in the SMS; two empty fields
		// follow the source account, then destination row 0 as 1.
		assertEquals("BNKTRF;123456789012;2;;;1;100;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));
	}

	@Test
	public void moneyGramReceive() throws Exception {
		EnterAmount amount = enter(product("MoneyGram receive", EnterBankName.class), R.id.editText1, "12345678", EnterAmount.class);
		SelectDestAccountSMS dest = enter(amount, R.id.editText2, "75", SelectDestAccountSMS.class);
		// Here the account is chosen after the amount, and row 1 goes last in the SMS as 2.
		ConfirmSMS confirm = row(dest, 1, ConfirmSMS.class);
		assertEquals("MGRAM;12345678;75;2;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));
	}

	@Test
	public void transferToRegisteredPerson() throws Exception {
		RegisteredPerson person = row(product("Registered person", SelectSourceAccountSMS.class), 0, RegisteredPerson.class);
		ConfirmSMS confirm = enter(row(person, 3, EnterAmount.class), R.id.editText2, "10", ConfirmSMS.class);
		assertEquals("Transfer 10 From Current to Fourth person registered Proceed?", message(confirm, R.id.textView1));
		// The person (row 3, sent as 4) comes before the source account in the SMS, though it was
		// chosen after it.
		assertEquals("REGTRF;4;1;10;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));
	}

	@Test
	public void oneTapRequest() throws Exception {
		// A five-digit PIN passes too; the product opens EnterPinSMS at once and the SMS holds
		// only the command.
		assertEquals("MINI;", read(send(product("Mini statement", EnterPinSMS.class), "98765"), "00000001", "98765"));
	}

	@Test
	public void billPaymentsWithAndWithoutExtraInformation() throws Exception {
		EnterDestPerson info = enter(product("Utility payment", EnterBankName.class), R.id.editText1, "9988776655", EnterDestPerson.class);
		SelectSourceAccountSMS source = enter(info, R.id.editText1, "March bill", SelectSourceAccountSMS.class);
		ConfirmSMS confirm = enter(row(source, 2, EnterAmount.class), R.id.editText2, "42.50", ConfirmSMS.class);
		// With extra information typed, the SMS has an empty field before the amount and the text
		// itself is not sent.
		assertEquals("UTILITY;9988776655;3;;42.50;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));

		info = enter(product("Utility payment", EnterBankName.class), R.id.editText1, "1122334455", EnterDestPerson.class);
		source = enter(info, R.id.editText1, "", SelectSourceAccountSMS.class);
		confirm = enter(row(source, 0, EnterAmount.class), R.id.editText2, "10", ConfirmSMS.class);
		// Left empty, that field is absent; this is the test's second SMS, hence sequence
		// 00000002.
		assertEquals("UTILITY;1122334455;1;10;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000002", "1234"));
	}

	@Test
	public void merchantPayment() throws Exception {
		SelectSourceAccountSMS source = enter(product("Shop payment", EnterBankName.class), R.id.editText1, "5544", SelectSourceAccountSMS.class);
		ConfirmSMS confirm = enter(row(source, 0, EnterAmount.class), R.id.editText2, "20", ConfirmSMS.class);
		assertEquals("SHOPPAY;5544;1;20;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));
	}

	@Test
	public void loanEnquiry() throws Exception {
		EnterPinSMS pin = enter(product("Loan enquiry", EnterBankName.class), R.id.editText1, "778899", EnterPinSMS.class);
		assertEquals("LOANENQ;778899;", read(send(pin, "1234"), "00000001", "1234"));
		// left empty, as the prompt offers: the own account
		pin = enter(product("Loan enquiry", EnterBankName.class), R.id.editText1, "", EnterPinSMS.class);
		// An empty entry is still sent as an empty field.
		assertEquals("LOANENQ;;", read(send(pin, "1234"), "00000002", "1234"));
	}

	@Test
	public void callMeBack() throws Exception {
		ConfirmSMS confirm = product("Call me back", ConfirmSMS.class);
		assertEquals("Bank Representant Will contact you Proceed?", message(confirm, R.id.textView1));
		EnterPinSMS pin = enter(next(confirm, EnterAmount.class), R.id.editText2, "500", EnterPinSMS.class);
		// Read with a null PIN, as this SMS has no PIN block; unlike the others it ends without a
		// separator.
		assertEquals("CALLBK;500", read(send(pin, "1234"), "00000001", null));
	}

	@Test
	public void mobileRecharge() throws Exception {
		EnterAmount amount = enter(product("Mobile recharge", EnterBankName.class), R.id.editText1, "0771234567", EnterAmount.class);
		ConfirmSMS confirm = enter(amount, R.id.editText2, "15", ConfirmSMS.class);
		assertEquals("MOBREC;0771234567;15;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));
	}

	@Test
	public void walletRecharge() throws Exception {
		EnterAmount amount = row(product("Wallet recharge", SelectSourceAccountSMS.class), 1, EnterAmount.class);
		ConfirmSMS confirm = enter(amount, R.id.editText2, "30", ConfirmSMS.class);
		assertEquals("WALREC;2;30;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));
	}

	@Test
	public void sendWithSecretCode() throws Exception {
		EnterDestPerson phone = enter(product("Secret code send", EnterBankName.class), R.id.editText1, "123456", EnterDestPerson.class);
		SelectSourceAccountSMS source = enter(phone, R.id.editText1, "", SelectSourceAccountSMS.class);
		ConfirmSMS confirm = enter(row(source, 1, EnterAmount.class), R.id.editText2, "60", ConfirmSMS.class);
		assertEquals("Create 60 Cheque from Saving?", message(confirm, R.id.textView1));
		// The phone number left empty stays as an empty field after the code.
		assertEquals("SECRET;123456;;2;60;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));
	}

	@Test
	public void depositECheque() throws Exception {
		EnterBankName cheque = row(product("E-cheque lodge", SelectSourceAccountSMS.class), 0, EnterBankName.class);
		EnterDestPerson secret = enter(cheque, R.id.editText1, "1234567890123456", EnterDestPerson.class);
		ConfirmSMS confirm = enter(secret, R.id.editText1, "654321", ConfirmSMS.class);
		// The secret code is sent before the cheque number, though it was typed after it.
		assertEquals("ECHQIN;654321;1234567890123456;1;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));
	}

	@Test
	public void eChequeBalanceWithoutPin() throws Exception {
		ConfirmSMS confirm = enter(product("E-cheque balance", EnterBankName.class), R.id.editText1, "1234567890123456", ConfirmSMS.class);
		assertEquals("Obtain balance for 1234567890123456", message(confirm, R.id.textView1));
		// Next on ConfirmSMS goes straight to ProcessingSMS with no PIN screen, so sms() is called
		// directly and read gets no PIN.
		assertEquals("ECHQBAL;1234567890123456", read(sms(next(confirm, ProcessingSMS.class)), "00000001", null));
	}

	@Test
	public void transferToAnotherAccount() throws Exception {
		EnterBankName account = row(product("Interbank send", SelectSourceAccountSMS.class), 0, EnterBankName.class);
		ConfirmSMS confirm = enter(enter(account, R.id.editText1, "12345678901", EnterAmount.class), R.id.editText2, "300", ConfirmSMS.class);
		assertEquals("Transfer 300\nFrom Current\nTo \n12345678901\nProceed?", message(confirm, R.id.textView1));
		assertEquals("INTERB;12345678901;1;300;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));
	}

	@Test
	public void cardTransferThenOtp() throws Exception {
		EnterAmount amount = row(product("Card transfer", SelectSourceAccountSMS.class), 1, EnterAmount.class);
		EnterOrSwipe card = enter(amount, R.id.editText2, "80", EnterOrSwipe.class);
		ConfirmSMS confirm = enter(card, R.id.editText2, "4111111111111111", ConfirmSMS.class);
		ProcessingSMS processing = next(confirm, ProcessingSMS.class);
		// The card number goes first; no PIN block in this SMS.
		assertEquals("CARDTRF;4111111111111111;2;80;", read(sms(processing), "00000001", null));

		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
		shadowOf(Looper.getMainLooper()).idle();
		// After the sent-result, ProcessingSMS asks for the OTP on EnterPinSMS.
		EnterPinSMS otp = AppRun.next(processing, EnterPinSMS.class);
		assertEquals("Enter OTP PIN", message(otp, R.id.textView2));
		// The six-digit OTP becomes the PIN block, padded with two 0xFF bytes, under sequence
		// 00000002; after two sends keyENSeq is 3.
		assertEquals("OTPPIN;777777;", read(send(otp, "777777"), "00000002", "777777"));
		assertEquals("3", AppRun.pref("keyENSeq"));
	}

	@Test
	public void qrMerchantPayment() throws Exception {
		Confirm scan = product("QR shop pay", Confirm.class);
		Intent scanner = shadowOf(scan).getNextStartedActivity();
		// The product starts the scanner screen and waits for its result extra.
		assertEquals(TestScanActivity.class.getName(), scanner.getComponent().getClassName());
		shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "PAY;Corner Shop;M77001"));
		SelectSourceAccountSMS source = enter(AppRun.next(scan, EnterAmount.class), R.id.editText2, "12", SelectSourceAccountSMS.class);
		Confirm confirm = row(source, 0, Confirm.class);
		// The confirm text shows each ';' field of the scan on its own line; the SMS keeps only
		// the last one.
		assertEquals("Pay: 12\n\nTo:  PAY\nCorner Shop\nM77001", message(confirm, R.id.message));
		assertEquals("QRPAY;M77001;1;12;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));

		// Same product again: a bare code without the other fields finishes the screen instead of
		// going on to EnterAmount.
		Confirm unreadable = product("QR shop pay", Confirm.class);
		shadowOf(unreadable).receiveResult(shadowOf(unreadable).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("result", "M77001"));
		assertTrue(unreadable.isFinishing()); // as a failed scan
	}

	@Test
	public void qrSend() throws Exception {
		Confirm scan = product("QR send", Confirm.class);
		// Unlike QR shop pay, a bare code is accepted here and sent as it is.
		shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("result", "M77002"));
		SelectSourceAccountSMS source = enter(AppRun.next(scan, EnterAmount.class), R.id.editText2, "8", SelectSourceAccountSMS.class);
		Confirm confirm = row(source, 1, Confirm.class);
		assertEquals("QRSEND;M77002;2;8;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));
	}

	@Test
	public void accountInfoIsOneTap() throws Exception {
		EnterPinSMS pin = product("Account info", EnterPinSMS.class);
		// Backing out sends nothing, so the SMS after it still uses sequence 00000001.
		pin.findViewById(R.id.BACK).performClick();
		AppRun.next(pin, ProductScreen.class);
		assertEquals("INFO;", read(send(product("Account info", EnterPinSMS.class), "1234"), "00000001", "1234"));
	}

	@Test
	public void stopCheques() throws Exception {
		EnterInfo info = product("Cheque block", EnterInfo.class);
		((EditText) info.findViewById(R.id.editText1)).setText("100201");
		ConfirmSMS confirm = enter(info, R.id.editText2, "100210", ConfirmSMS.class);
		// The first field is set without tapping Next; both numbers go out in the order of the
		// fields.
		assertEquals("STPCHQ;100201;100210;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));
	}

	@Test
	public void requestChequeBook() throws Exception {
		Enter3Info order = product("Cheque book", Enter3Info.class);
		((Spinner) order.findViewById(R.id.editText1)).setSelection(1);
		((Spinner) order.findViewById(R.id.editPickUp)).setSelection(1);
		// Lets the spinners' selection callbacks run before Next reads them.
		shadowOf(Looper.getMainLooper()).idle();
		ConfirmSMS confirm = enter(order, R.id.editText2, "2", ConfirmSMS.class);
		assertEquals("Type: 50\n Number: 2\nBranch: 202\nProceed?", message(confirm, R.id.textView1));
		// Spinner item 1 gives type 50 and branch 202; the SMS puts the number first, unlike the
		// confirm text.
		assertEquals("REQCHQ;2;50;202;", read(send(next(confirm, EnterPinSMS.class), "1234"), "00000001", "1234"));
	}

	@Test
	public void shortPinAndMissingGatewayAreRefused() {
		EnterPinSMS pin = product("Mini statement", EnterPinSMS.class);
		((EditText) pin.findViewById(R.id.editText1)).setText("123");
		pin.findViewById(R.id.NEXT).performClick();
		assertEquals("Pin length can not less than 4!", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		// Null means no screen was started, so ProcessingSMS never ran.
		assertNull(shadowOf(pin).getNextStartedActivity());

		LoginScreen.unusedText = "";
		((EditText) pin.findViewById(R.id.editText1)).setText("1234");
		pin.findViewById(R.id.NEXT).performClick();
		assertEquals("No phone number!", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		assertNull(shadowOf(pin).getNextStartedActivity());
		// Neither refusal used up a sequence number.
		assertEquals("00000001", AppRun.pref("keyENSeq"));
	}
}
