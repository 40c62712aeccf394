/*
 * Checks the reports reached from the tabs (end of day, summary and detail over a time range,
 * stock), the saved voucher pictures, and the merchant map and web locator. Sales come from the
 * local PinBatchDb: stock stores PINs the way an order download does, and sellFromStock sells them
 * offline through Result code 2, so the reports have data without any server sale. transNo is
 * static and grows with each stored PIN, which keeps PIN, TRN and SER numbers distinct across all
 * tests in one run. setUp selects printer 5, turns pushOn on and clears PrinterDriver.text and
 * resultMessage, so whatever is printed or shown comes from the current test.
 */
package com.quavinor.simpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.printerservice.driver.PrinterDriver;

import ecsoap.EcServer;

/** Reports and reprints: Reports tab (R16/R15/R13), stock report (R14), saved voucher PNGs, merchant map and locator, SalesReport. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	private EcServer server;
	/**
	 * Static, so numbering keeps rising across tests; tests use transNo - 1 and transNo - 2 to
	 * name what they just stored.
	 */
	private static int transNo = 100;

	@Before
	public void setUp() throws Exception {
		server = AppRun.startServer();
		AppRun.activated();
		// keyPT "5" selects the printer whose output is collected in PrinterDriver.text, read in
		// endOfDayCountsTodaysSalesAndPrints.
		AppRun.pref("keyPT", "5");
		LoginScreen.layoutSize = "0";
		LoginScreen.demoMode = false;
		LoginScreen.pushOn = true;
		AmountScreen.minOrderWaived = false;
		// Emptied so a report cannot show text left by an earlier Result;
		// endOfDayWithNoSalesIsEmpty sets it on purpose to prove this.
		ActivityHelper.resultMessage = "";
		PrinterDriver.text.clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** n PINs of product and value in ProductBatch, as an order download stores them. */
	private static void stock(String product, String value, int n) {
		PinBatchDb db = new PinBatchDb(AppRun.context());
		db.open();
		// Each PIN takes its numbers from transNo: with transNo at 100, the first row is PIN100,
		// TRN00100 and SER100, and the next starts at 101.
		for (int i = 0; i < n; i++, transNo++)
			db.insertPin(AppRun.context(), product, value, new String[] { "PIN" + transNo, "TRN00" + transNo,
					"SER" + transNo, "B1", "2030-12-31", AppRun.TERMINAL, "R" + transNo, null, " ", " " }, false, false);
		// close is static and is called after all inserts, once the loop has finished.
		PinBatchDb.close();
	}

	/** Sells n of them from stock as Result code 2 does with minOrderWaived (offline sale into SoldPin). */
	private static Result sellFromStock(String product, String value, int n) throws Exception {
		// Result's code, amount and product are set statically before it starts, and "quentity"
		// tells it how many to sell.
		Result.setResultCode(2);
		Result.setAmountAndProduct(value, product);
		// minOrderWaived is on only while this Result runs and is turned off again afterwards, so
		// later screens in the test keep the minimum-order check.
		AmountScreen.minOrderWaived = true;
		MainActivity.launchIntent.putExtra("quentity", String.valueOf(n));
		Result result = AppRun.start(Result.class);
		AppRun.waitUntil(result::isFinishing);
		AmountScreen.minOrderWaived = false;
		return result;
	}

	private static String shown(Result result) throws Exception {
		// The report counts as ready once BACK is shown.
		AppRun.waitUntil(() -> result.findViewById(R.id.BACK).isShown());
		return ((TextView) result.findViewById(R.id.textView1)).getText().toString();
	}

	private static void pickTime(EnterTime screen, int field, int hour, int minute) {
		screen.findViewById(field).performClick();
		// The picker is shown through the main looper; idling the looper makes it the latest
		// dialog before the cast.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Sets the time and presses OK so the field takes the new value, as the 23:59 check below
		// confirms.
		picker.updateTime(hour, minute);
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * German locale qualifier; the report still shows amounts such as 5.00 with a dot.
	 */
	@Test
	@Config(qualifiers = "de-rDE")
	public void endOfDayCountsTodaysSalesAndPrints() throws Exception {
		stock("AIRPIN", "5.00", 3);
		stock("GAME", "10.00", 1);
		sellFromStock("AIRPIN", "5.00", 2);
		sellFromStock("GAME", "10.00", 1);

		Result result = AppRun.tabRow(1, 0, Result.class);
		String text = shown(result);
		// Two AIRPIN at 5.00 make 10.00 and one GAME makes 10.00, so the total is 3 sold for
		// 20.00; the third, unsold AIRPIN is not counted.
		assertTrue(text, text.contains("AIRPIN    5.00    2     10.00\n"));
		assertTrue(text, text.contains("GAME    10.00    1     10.00\n"));
		assertTrue(text, text.contains("Total     3      20.00"));

		result.findViewById(R.id.Print).performClick();
		AppRun.waitUntil(() -> PrinterDriver.text.size() > 0);
		// The printed text is the last shown message followed by three line feeds, with narrower
		// columns than on screen: fewer spaces around the count.
		assertEquals(ActivityHelper.lastMessage + "\n\n\n", PrinterDriver.text.get(0));
		assertTrue(PrinterDriver.text.get(0).contains("AIRPIN    5.00   2   10.00\n"));
	}

	@Test
	public void summaryForTheChosenTimeRange() throws Exception {
		stock("AIRPIN", "5.00", 2);
		sellFromStock("AIRPIN", "5.00", 2);

		EnterTime range = AppRun.tabRow(1, 1, EnterTime.class);
		assertEquals("Summary report", ((TextView) range.findViewById(R.id.textView2)).getText().toString());
		// Next is pressed with the default times, and the range still includes the sales just
		// made.
		range.findViewById(R.id.NEXT).performClick();
		Result result = AppRun.next(range, Result.class);
		String text = shown(result);
		assertTrue(text, text.contains("AIRPIN    5.00    2     10.00\n"));
	}

	@Test
	public void detailListsEachSale() throws Exception {
		stock("AIRPIN", "5.00", 2);
		sellFromStock("AIRPIN", "5.00", 2);
		// The sold PINs are the last two stored; substring(4) drops "TRN0", so TRN00101 becomes
		// 0101.
		String first = "TRN00" + (transNo - 2), second = "TRN00" + (transNo - 1);

		EnterTime range = AppRun.tabRow(1, 2, EnterTime.class);
		range.findViewById(R.id.NEXT).performClick();
		String text = shown(AppRun.next(range, Result.class));
		assertTrue(text, text.contains(first.substring(4) + " AIRPIN  5.00 "));
		assertTrue(text, text.contains(second.substring(4) + " AIRPIN  5.00 "));
	}

	@Test
	public void endOfDayWithNoSalesIsEmpty() throws Exception {
		ActivityHelper.resultMessage = "an earlier voucher";
		// With no sales, the report is empty even though an earlier message is set.
		assertEquals("", shown(AppRun.tabRow(1, 0, Result.class)));
	}

	@Test
	public void rangeEndingBeforeItStartsFindsNothing() throws Exception {
		stock("AIRPIN", "5.00", 1);
		sellFromStock("AIRPIN", "5.00", 1);

		EnterTime range = AppRun.tabRow(1, 1, EnterTime.class);
		// Starting at 23:59 and ending at 00:00 gives a range with no time in it, so the report is
		// empty.
		pickTime(range, R.id.editText2, 23, 59);
		pickTime(range, R.id.editText4, 0, 0);
		assertEquals("23:59", ((TextView) range.findViewById(R.id.editText2)).getText().toString());
		range.findViewById(R.id.NEXT).performClick();
		assertEquals("", shown(AppRun.next(range, Result.class)));
	}

	@Test
	public void stockReportCountsBatchesPerProductAndValue() throws Exception {
		stock("AIRPIN", "5.00", 3);
		// Value "10" is shown as 10.00, in a row of its own apart from 5.00.
		stock("AIRPIN", "10", 1);

		PinBatchDb db = new PinBatchDb(AppRun.context());
		db.open();
		assertTrue(db.hasPin("PIN" + (transNo - 1)));
		// PIN0 was never stored, because transNo starts at 100.
		assertFalse(db.hasPin("PIN0"));
		PinBatchDb.close();

		// Row 7 of tab 3 opens the stock report.
		Result result = AppRun.tabRow(3, 7, Result.class);
		String text = shown(result);
		assertTrue(text, text.contains("AIRPIN                5.00                3\n"));
		assertTrue(text, text.contains("AIRPIN                10.00                1\n"));
		// The total counts every stored PIN: 3 + 1 = 4.
		assertTrue(text, text.contains("Total:                                                 4\n"));
	}

	@Test
	public void stockReportWithNoStock() throws Exception {
		assertEquals("No stock!", shown(AppRun.tabRow(3, 7, Result.class)));
	}

	@Test
	public void savedVoucherPicturesRotateThroughOneToTwentyOne() throws Exception {
		// pushOn is turned off so no printer output gets in the way of saving the picture.
		LoginScreen.pushOn = false;
		ActivityHelper.saveFile(AppRun.context(), "product.bin", EcServer.productFile.getBytes(StandardCharsets.UTF_8));
		MainActivity.launchIntent.putExtra("cate", "Airtime");
		ProductScreen products = AppRun.start(ProductScreen.class);
		((GridView) products.findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
		AmountScreen amounts = AppRun.next(products, AmountScreen.class);
		((GridView) amounts.findViewById(R.id.myList)).performItemClick(null, 0, 0);
		Confirm confirm = AppRun.next(amounts, Confirm.class);
		confirm.findViewById(R.id.NEXT).performClick();
		Result sale = AppRun.next(confirm, Result.class);
		AppRun.waitUntil(sale::isFinishing);
		VoucherScreen voucher = AppRun.next(sale, VoucherScreen.class);
		File folder = new File(Environment.getExternalStorageDirectory(), "Vendtek");

		// SEND saves the voucher as 1.png in the Vendtek folder of external storage and shares
		// that file.
		voucher.findViewById(R.id.SEND).performClick();
		Intent share = shadowOf(voucher).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(new File(folder, "1.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new File(folder, "1.png").length() > 0);

		// A RefResult with a QR text saves the next picture, 2.png, and moves keyPicInd to 2.
		RefResult.qrText = "PO7788";
		AppRun.start(RefResult.class).findViewById(R.id.NEXT).performClick();
		assertEquals("2", AppRun.pref("keyPicInd"));
		assertTrue(new File(folder, "2.png").length() > 0);
		assertTrue(ShowLast20Vouchers.voucherBitmap != null);

		// the next order's reference, saved over the first picture
		RefResult.qrText = "PO9911";
		// With keyPicInd at 21, the next picture wraps round to 1.png; deleting the old 1.png
		// first lets its size prove it was written again, and its bytes must differ from 2.png.
		AppRun.pref("keyPicInd", "21");
		new File(folder, "1.png").delete();
		AppRun.start(RefResult.class).findViewById(R.id.NEXT).performClick();
		assertTrue(new File(folder, "1.png").length() > 0);
		assertFalse(Arrays.equals(Files.readAllBytes(new File(folder, "2.png").toPath()),
				Files.readAllBytes(new File(folder, "1.png").toPath())));
	}

	/** ProductScreen of the Merchants category, the catalogue downloaded. */
	private static ProductScreen merchants() {
		ActivityHelper.saveFile(AppRun.context(), "product.bin", EcServer.productFile.getBytes(StandardCharsets.UTF_8));
		MainActivity.launchIntent.putExtra("cate", "Merchants");
		return AppRun.start(ProductScreen.class);
	}

	private static void standAt(double latitude, double longitude) {
		// The permission is granted and GPS enabled before the location is simulated, so
		// MapActivity can read a position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) AppRun.context().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		shadowOf(lm).simulateLocation(here);
	}

	/** The map the Merchants category opens, standing in Nairobi. */
	private static SupportMapFragment merchantMap() {
		// The camera target is checked against this latitude.
		standAt(-1.2921, 36.8219);
		ProductScreen products = merchants();
		((GridView) products.findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
		MapActivity map = AppRun.next(products, MapActivity.class);
		return (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapwhere);
	}

	private static List<String> titles(SupportMapFragment fragment) {
		List<String> titles = new ArrayList<String>();
		for (MarkerOptions marker : fragment.map.markers)
			titles.add(marker.title);
		return titles;
	}

	@Test
	public void nearbyMerchantsAreMarkedOnTheMap() {
		SupportMapFragment fragment = merchantMap();
		// The marker for the device's own position comes first, followed by the merchants.
		assertEquals(List.of("You are here", "Corner Shop", "Green Grocer", "Station Cafe", "City Pharmacy",
				"River Books"), titles(fragment));
		assertEquals("12 Market Street", fragment.map.markers.get(1).snippet);
		assertEquals(-1.2921, fragment.map.cameraTarget.latitude, 1e-9);
	}

	@Test
	public void mapMarksFewerMerchantsWhenFewerAreKnown() {
		File folder = new File(Environment.getExternalStorageDirectory(), "database");
		folder.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "MerCoordinatesDB.db"), null);
		// Creates MerCoordinatesDB.db with two merchants in the database folder of external
		// storage, so the map marks only those after the position.
		db.execSQL("CREATE TABLE MerCoordinates (_id INTEGER PRIMARY KEY, MerchantID TEXT, MerchantName TEXT, lattitude TEXT, longtitude TEXT, Address TEXT)");
		db.execSQL("INSERT INTO MerCoordinates VALUES (1, 'M1', 'Kiosk', '-1.29', '36.82', 'Moi Avenue'), (2, 'M2', 'Depot', '-1.30', '36.83', 'Tom Mboya Street')");
		db.close();
		assertEquals(List.of("You are here", "Kiosk", "Depot"), titles(merchantMap()));
	}

	@Test
	public void mapWithoutStorageForTheMerchantsShowsOnlyThePosition() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		// a file where the database folder would go
		assertTrue(new File(storage, "database").createNewFile());
		// With no usable database folder, only the position marker is placed.
		assertEquals(List.of("You are here"), titles(merchantMap()));
	}

	@Test
	public void mapWithoutPositionSaysSo() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) AppRun.context().getSystemService(Context.LOCATION_SERVICE);
		// GPS is off, so no position is available and MapActivity shows the alert.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ProductScreen products = merchants();
		((GridView) products.findViewById(R.id.gridView1)).performItemClick(null, 0, 0);
		// Built through a controller so the test can destroy the activity later and check its
		// listeners.
		ActivityController<MapActivity> opened = Robolectric.buildActivity(MapActivity.class,
				shadowOf(products).getNextStartedActivity()).setup();
		MapActivity map = opened.get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Can not get your position,please check your web set!", shadowOf(alert).getTitle().toString());
		assertTrue(((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapwhere)).map.markers.isEmpty());
		// the network updates it asked for end with the screen
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		opened.destroy();
		// Destroying the activity removes the single location listener it registered.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void merchantLocatorOpensTheBrowser() {
		ProductScreen products = merchants();
		((GridView) products.findViewById(R.id.gridView1)).performItemClick(null, 1, 1);
		Confirm confirm = AppRun.next(products, Confirm.class);
		Intent browser = shadowOf(confirm).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://merchant-locator.example/web/", browser.getDataString());
	}
}
