package com.quavinor.simpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android_serialport_api.SerialPort;
import com.peltanex.printer.UsbDeviceList;
import com.melritor.driver.HsComPrintDriver;
import com.printer.bluetooth.BluetoothPrinter;
import com.printer.content.ContentPrinter;
import com.printer.usb.driver.UsbPrinterConnection;
import com.printerservice.driver.PrinterDriver;
import com.zenridex.tps550.api.printer.ThermalPrinter;
import ecsoap.EcServer;

/**
 * Selling PIN vouchers from the Sales tab (ProductScreen, AmountScreen, Confirm, Result 2/29,
 * VoucherScreen) against the stand-in back-end, and printing and sharing the voucher.
 */
@RunWith(RobolectricTestRunner.class)
public class SellVoucherTest {
	private EcServer server;
	private EcServer.Terminal terminal;

	@Before
	public void setUp() throws Exception {
		server = AppRun.startServer();
		terminal = server.terminals.get(AppRun.TERMINAL);
		AppRun.activated();
		LoginScreen.layoutSize = "0";
		LoginScreen.demoMode = false;
		LoginScreen.pushOn = false;
		AmountScreen.minOrderWaived = false;
		EnterAmount.routeToPhone = false;
		EnterAmount.skipConfirm = false;
		EnterAmount.returnHomeAfterCancel = false;
		VoucherScreen.reset();
		ThermalPrinter.text.clear();
		ActivityHelper.saveFile(AppRun.context(), "product.bin", EcServer.productFile.getBytes(StandardCharsets.UTF_8));
		MainActivity.launchIntent.putExtra("cate", "Airtime");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The text of a reply field of the terminal's last sale. */
	private String sold(String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(terminal.lastTransaction);
		return m.find() ? m.group(1) : null;
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** ProductScreen (category Airtime) with the search box narrowed to the one product called so. */
	private static ProductScreen search(String text) {
		ProductScreen products = AppRun.start(ProductScreen.class);
		GridView grid = products.findViewById(R.id.gridView1);
		((SearchView) products.findViewById(R.id.searchView1)).setQuery(text, false);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		return products;
	}

	@Test
	public void searchResultOfAnotherCategoryOpensThatProduct() {
		ProductScreen products = AppRun.start(ProductScreen.class);
		((SearchView) products.findViewById(R.id.searchView1)).setQuery("electric", false);
		((GridView) products.findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
		AppRun.next(products, EnterPhone.class);
		assertEquals("Bills", ProductScreen.selectedCategory);
	}

	private AmountScreen chooseAirtime() {
		return AppRun.next(search("airtime"), AmountScreen.class);
	}

	private Confirm confirmAirtime(int denomination) {
		AmountScreen amounts = chooseAirtime();
		((GridView) amounts.findViewById(R.id.myList)).performItemClick(null, denomination, denomination);
		return AppRun.next(amounts, Confirm.class);
	}

	private VoucherScreen voucherAfter(Result result) throws InterruptedException {
		AppRun.waitUntil(result::isFinishing);
		return AppRun.next(result, VoucherScreen.class);
	}

	/** ProductScreen, the WA product "Gift card", its amount typed on EnterAmount, then Result 29. */
	private Result giftCard(String amount) {
		EnterAmount enter = AppRun.next(search("gift"), EnterAmount.class);
		((EditText) enter.findViewById(R.id.editText2)).setText(amount);
		enter.findViewById(R.id.NEXT).performClick();
		return AppRun.next(enter, Result.class);
	}

	private VoucherScreen sellAirtime() throws InterruptedException {
		Confirm confirm = confirmAirtime(0);
		confirm.findViewById(R.id.NEXT).performClick();
		return voucherAfter(AppRun.next(confirm, Result.class));
	}

	@Test
	public void sellOneVoucherAndShareIt() throws Exception {
		Confirm confirm = confirmAirtime(0);
		assertEquals("Airtime PIN", text(confirm, R.id.confirm));
		assertEquals("5.00", text(confirm, R.id.confirmAmt).trim());
		confirm.findViewById(R.id.NEXT).performClick();
		VoucherScreen voucher = voucherAfter(AppRun.next(confirm, Result.class));

		String shown = String.join("\n", VoucherScreen.voucherLines);
		for (String line : new String[] { "Serial: " + sold("PinSerial"), "Batch: " + sold("PinBatch"),
				"Expiry: " + sold("ExpiryDate"), "Trans: " + sold("TransNo"), sold("Custom1"), "Auth: " + sold("AuthorizationCode") }) {
			assertTrue(line, shown.contains(line));
		}
		assertTrue(shown.replaceAll("\\s", "").contains(sold("Custom2")));
		assertEquals("5.00", sold("Amount"));
		assertEquals(100000 - 500, terminal.balanceCents);
		assertEquals(19, (int) server.pinStock.get("AIRPIN"));
		assertEquals("1", AppRun.pref("keyRec"));

		voucher.findViewById(R.id.SEND).performClick();
		Intent share = shadowOf(voucher).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		File png = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(AppRun.pref("keyPicInd") + ".png", png.getName());
		assertTrue(png.length() > 0);
	}

	@Test
	public void sellSeveralVouchersEachPrinted() throws Exception {
		AppRun.pref("keySaveIsMulti", "1");
		AppRun.pref("keyPT", "2");
		LoginScreen.pushOn = true;
		Confirm confirm = confirmAirtime(1);
		((EditText) confirm.findViewById(R.id.enterQuentity)).setText("3");
		confirm.findViewById(R.id.NEXT).performClick();
		android.app.Activity from = confirm;
		Set<String> pins = new HashSet<String>();
		for (int i = 1; i <= 3; i++) {
			VoucherScreen voucher = voucherAfter(AppRun.next(from, Result.class));
			String pin = sold("Pin");
			pins.add(pin);
			// the thermal printer (keyPT 2) prints as the screen opens; the screen and then the
			// printer ask "Print OK?"
			int prompts = 2 * i;
			AppRun.waitUntil(() -> String.join("", ThermalPrinter.text).replace(" ", "").contains(pin)
					&& ShadowDialog.getShownDialogs().size() == prompts);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			from = voucher;
		}
		assertEquals(3, pins.size());
		assertEquals(100000 - 3 * 1000, terminal.balanceCents);
		assertEquals("3", AppRun.pref("keyRec"));
		assertNull(shadowOf(from).getNextStartedActivity());
	}

	@Test
	public void sellWalletAmountProduct() throws Exception {
		VoucherScreen voucher = voucherAfter(giftCard("25"));
		String shown = String.join("\n", VoucherScreen.voucherLines);
		assertTrue(shown.contains("Gift card"));
		assertTrue(shown.contains("Serial: " + sold("PinSerial")));
		assertEquals(100000 - 2500, terminal.balanceCents);
		assertEquals(19, (int) server.pinStock.get("GIFT"));
		assertEquals("1", AppRun.pref("keyRec"));
	}

	@Test
	public void sellFromStoredStock() throws Exception {
		PinBatchDb db = new PinBatchDb(AppRun.context());
		db.open();
		db.insertPin(AppRun.context(), "GIFT", "25", new String[] { "1111222233334444", "T1", "S-STOCK-1", "B9",
				"20301231", AppRun.TERMINAL, "0", null, "5555 6666 7777 8888 9999 ", "" }, false, false);
		db.resetLockedBatch();
		PinBatchDb.close();
		// what an earlier sale left: a stocked product (VoucherScreen.finishBatch) and Confirm's quantity
		AmountScreen.minOrderWaived = true;
		MainActivity.launchIntent.putExtra("quentity", "1");

		VoucherScreen voucher = voucherAfter(giftCard("25"));
		assertTrue(String.join("\n", VoucherScreen.voucherLines).contains("Serial: S-STOCK-1"));
		assertEquals("", terminal.lastTransaction);
		assertEquals(20, (int) server.pinStock.get("GIFT"));
		db.open();
		assertEquals(1, db.countPins("GIFT", "25", true));
		voucher.findViewById(R.id.BACK).performClick();
		db.open();
		assertEquals(0, db.countPins("GIFT", "25", false));
		PinBatchDb.close();
	}

	/** The Bluetooth socket Robolectric hands every device; what is written to it is kept in out. */
	private static void captureBluetooth(ByteArrayOutputStream out) throws Exception {
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		shadowOf(socket).setOutputStream(new PipedOutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				out.write(b, off, len);
			}

			@Override
			public void flush() {
			}
		});
	}

	/** A USB printer (the vendor and product UsbPrinter looks for) attached, with permission. */
	private static void attachUsbPrinter() {
		UsbConfiguration config = new UsbConfiguration(1, "print", 0, 0);
		config.setInterfaces(new UsbInterface[] { new UsbInterface(0, 0, "print", UsbConstants.USB_CLASS_PRINTER, 1, 2) });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1155, 22304, 0, 0, 0, "maker", "printer",
				"1.0", new UsbConfiguration[] { config }, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
		shadowOf((UsbManager) AppRun.context().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
	}

	@Test
	public void usbDeviceListOffersTheAttachedPrinter() {
		attachUsbPrinter();
		UsbDeviceList<?> devices = AppRun.start(UsbDeviceList.class);
		ListView list = devices.findViewById(R.id.paired_devices);
		assertEquals(1, list.getCount());
		assertEquals("/dev/bus/usb/001/002\nvid: 1155 pid: 22304", list.getItemAtPosition(0));
		shadowOf(list).performItemClick(0);
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(devices).getResultCode());
		UsbDevice chosen = shadowOf(devices).getResultIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
		assertEquals("/dev/bus/usb/001/002", chosen.getDeviceName());
	}

	@Test
	public void printThroughEachPrinterAndRefundClaim() throws Exception {
		sellAirtime();
		String pin = sold("Pin");
		LoginScreen.pushOn = true;
		AppRun.pref("keyPA", "00:11:22:33:44:55");
		ByteArrayOutputStream bluetooth = new ByteArrayOutputStream();
		captureBluetooth(bluetooth);
		attachUsbPrinter();
		Map<String, Supplier<String>> printed = new LinkedHashMap<String, Supplier<String>>();
		printed.put("0", bluetooth::toString);
		printed.put("1", () -> String.join("", UsbPrinterConnection.text));
		printed.put("2", () -> String.join("", ThermalPrinter.text));
		printed.put("3", SerialPort.written::toString);
		printed.put("4", SerialPort.written::toString);
		printed.put("5", () -> String.join("", PrinterDriver.text));
		printed.put("7", HsComPrintDriver.written::toString);
		// the serial printer answering its status requests (ESC v) with "ready"
		Thread serialStatus = new Thread(() -> {
			try {
				while (true) {
					SerialPort.receive((byte) 0);
					Thread.sleep(50);
				}
			} catch (InterruptedException e) {
				// printing is over
			}
		});
		serialStatus.setDaemon(true);
		serialStatus.start();
		for (Map.Entry<String, Supplier<String>> printer : printed.entrySet()) {
			AppRun.pref("keyPT", printer.getKey());
			SerialPort.written.reset();
			VoucherScreen voucher = AppRun.start(VoucherScreen.class);
			if (!"234".contains(printer.getKey())) {
				voucher.findViewById(R.id.Print).performClick();
			}
			AppRun.waitUntil(() -> printer.getValue().get().replace(" ", "").contains(pin));
			assertTrue(printer.getKey(), printer.getValue().get().contains("Serial: " + sold("PinSerial")));
		}
		serialStatus.interrupt();

		// "Print OK?" No: the refund claim slip
		AppRun.pref("keyPT", "2");
		AppRun.start(VoucherScreen.class);
		AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.waitUntil(() -> String.join("", ThermalPrinter.text).contains("REFUND CLAIM FORM"));
		assertTrue(String.join("", ThermalPrinter.text).contains("Serial: " + sold("PinSerial")));
	}

	@Test
	public void codesGoToTheBluetoothPrinterAsRasterImages() throws Exception {
		ByteArrayOutputStream bluetooth = new ByteArrayOutputStream();
		captureBluetooth(bluetooth);
		VoucherScreen.skipFlush = true;
		new BluetoothPrinter(AppRun.context(), "00:11:22:33:44:55", "PQRC12345");
		byte[] sent = bluetooth.toByteArray();
		// GS v 0: 25 bytes a row, 200 rows
		assertArrayEquals(new byte[] { 0x1d, 0x76, 0x30, 0, 25, 0, (byte) 200, 0 }, Arrays.copyOf(sent, 8));
	}

	@Test
	public void centredLineAfterATallOneIsInTheNormalFont() {
		HsComPrintDriver driver = HsComPrintDriver.getInstance();
		driver.setHandler(new Handler(Looper.getMainLooper()));
		driver.connect();
		HsComPrintDriver.written.reset();
		ContentPrinter.printContents(new String[] { "TALLFONTBig", "INMIDDLEcentred" }, driver);
		assertTrue(HsComPrintDriver.written.toString().endsWith("\u001ba\u0001\u001b!\u0000centred\n\n\n\n"));
	}

	@Test
	public void demoSalesOfPinAndTopUpShowDemo() throws Exception {
		LoginScreen.demoMode = true;
		AppRun.context().deleteFile("product.bin");
		Confirm confirm = confirmAirtime(0);
		confirm.findViewById(R.id.NEXT).performClick();
		Result result = AppRun.next(confirm, Result.class);
		assertEquals("DEMO", text(result, R.id.textView1));
		voucherAfter(result);
		assertTrue(String.join("\n", VoucherScreen.voucherLines).contains("Airtime"));

		MainActivity.launchIntent.putExtra("cate", "Top-up");
		AmountScreen amounts = AppRun.next(search("phone"), AmountScreen.class);
		((GridView) amounts.findViewById(R.id.myList)).performItemClick(null, 0, 0);
		EnterPhone phone = AppRun.next(amounts, EnterPhone.class);
		((TextView) phone.findViewById(R.id.editText1)).setText("0821234567");
		phone.findViewById(R.id.NEXT).performClick();
		confirm = AppRun.next(phone, Confirm.class);
		confirm.findViewById(R.id.NEXT).performClick();
		result = AppRun.next(confirm, Result.class);
		assertEquals("DEMO", text(result, R.id.textView1));
		voucherAfter(result);
		assertTrue(String.join("\n", VoucherScreen.voucherLines).contains("Top-up"));
		assertEquals("", terminal.lastTransaction);
	}

	@Test
	public void serverRefusalShown() throws Exception {
		server.pinStock.put("AIRPIN", 0);
		Confirm confirm = confirmAirtime(0);
		confirm.findViewById(R.id.NEXT).performClick();
		Result result = AppRun.next(confirm, Result.class);
		AppRun.waitUntil(() -> text(result, R.id.textView1).startsWith("Out of stock"));
		assertEquals("Out of stock: Airtime PIN", text(result, R.id.textView1));
		assertEquals(100000, terminal.balanceCents);
		assertEquals("0", AppRun.pref("keyRec"));
	}

	@Test
	public void minimumOrderRefused() {
		AppRun.pref("keyCountry", "12");
		AmountScreen amounts = chooseAirtime();
		((GridView) amounts.findViewById(R.id.myList)).performItemClick(null, 2, 2);
		assertEquals("The minimum online order is 100",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(amounts).getNextStartedActivity());
		assertFalse(amounts.isFinishing());
	}

	@Test
	public void printWithNoPrinterChosen() throws Exception {
		sellAirtime();
		LoginScreen.pushOn = true;
		VoucherScreen voucher = AppRun.start(VoucherScreen.class);
		voucher.findViewById(R.id.Print).performClick();
		boolean failed = false;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			failed |= "Printer connection failed".equals(shadowOf((AlertDialog) dialog).getTitle().toString());
		}
		assertTrue(failed);
	}
}
