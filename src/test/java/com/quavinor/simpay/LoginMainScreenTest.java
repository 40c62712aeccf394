/*
 * Drives the login screen and the four-tab main screen under Robolectric, against a local EcServer
 * that setUp starts and tearDown stops. Each test builds an activity through AppRun, clicks its
 * views and drains the main looper so posted work and dialogs appear. It then checks the next
 * started activity, the current tab or hosted fragment, or the stored preferences. Static fields
 * of LoginScreen, ActivityHelper, SalesFragment and ProductScreen live across tests, so setUp and
 * tearDown reset them and cancel the idle timers, and no timeout from one test fires into the
 * next.
 */
package com.quavinor.simpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ecsoap.EcServer;

/** LoginScreen and NewMainScreen with its Sales, Reports, Account and Settings tabs. */
@RunWith(RobolectricTestRunner.class)
public class LoginMainScreenTest {
	/**
	 * Fresh for every test and kept here so tearDown can stop it whether the test passed or
	 * failed.
	 */
	private EcServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.startServer();
		AppRun.activated();
		// These statics outlive a test, so each is reset: demo mode off so product.bin is read,
		// and a 120000 ms idle timeout so only the timeout tests, which lower it, ever time out.
		LoginScreen.demoMode = false;
		LoginScreen.layoutSize = "0";
		ActivityHelper.timeoutMillis = 120000;
	}

	@After
	public void tearDown() {
		// Cancelling both idle timers keeps a pending timeout from finishing a screen or starting
		// LoginScreen during a later test; ProductScreen's timer can be null when no step opened a
		// ProductScreen.
		SalesFragment.idleTimer.cancel();
		if (ProductScreen.idleTimer != null)
			ProductScreen.idleTimer.cancel();
		// Put back after the test as well as before it, so the 200 ms and 4000 ms values of the
		// timeout tests never outlast them.
		ActivityHelper.timeoutMillis = 120000;
		LoginScreen.demoMode = false;
		server.stop();
	}

	/**
	 * Drains the main looper first so a dialog posted by the last click is really shown, then
	 * returns the newest dialog Robolectric recorded; if nothing new was posted, an older dialog
	 * comes back.
	 */
	private static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Takes a DialogInterface.BUTTON_* constant and drains the looper afterwards, so the
	 * listener's effects, such as dismissal, a preference write or a started activity, are visible
	 * to the next assertion.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pops the next started intent; if nothing was started, getComponent is called on null and the
	 * resulting exception fails the test.
	 */
	private static String started(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * The tab index goes in as a short extra on MainActivity.launchIntent before NewMainScreen is
	 * built, because loginOpensSalesTab reads it back with getShortExtra; the looper is drained so
	 * the tab host has attached its fragment.
	 */
	private static NewMainScreen mainScreen(int where) {
		MainActivity.launchIntent.putExtra("where", (short) where);
		NewMainScreen main = AppRun.start(NewMainScreen.class);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/**
	 * Robolectric does not lay out adapter views, so populateItems creates the child views that
	 * tile() and performItemClick need.
	 */
	private static AdapterView<?> populated(Activity screen, int id) {
		AdapterView<?> list = screen.findViewById(id);
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * Only valid after populated(), since without laid-out children getChildAt(i) gives no view to
	 * read the label from.
	 */
	private static String tile(AdapterView<?> grid, int i) {
		return ((TextView) grid.getChildAt(i).findViewById(R.id.itemText)).getText().toString();
	}

	/** With the remember-password setting on, its saved password fills the field and Login stores it as keyPas. */
	private LoginScreen rememberedLogin() {
		// keyPas starts as "old" so that finding the password there afterwards proves Login wrote
		// it, rather than it being there already.
		AppRun.pref("keySavePasst", "1");
		AppRun.pref("keySavePass", AppRun.PASSWORD);
		AppRun.pref("keyPas", "old");
		LoginScreen login = AppRun.start(LoginScreen.class);
		// The saved password must already be in the field before Login is pressed.
		assertEquals(AppRun.PASSWORD, ((EditText) login.findViewById(R.id.editText1)).getText().toString());
		login.findViewById(R.id.NEXT).performClick();
		return login;
	}

	@Test
	public void loginOpensSalesTab() {
		LoginScreen login = AppRun.start(LoginScreen.class);
		login.findViewById(R.id.NEXT).performClick();
		NewMainScreen main = AppRun.next(login, NewMainScreen.class);
		shadowOf(Looper.getMainLooper()).idle();
		// The -1 default makes a missing extra fail instead of passing as 0; the main screen must
		// show tab 0 hosting SalesFragment.
		assertEquals(0, main.getIntent().getShortExtra("where", (short) -1));
		assertEquals(0, ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof SalesFragment);
	}

	@Test
	public void rememberedPasswordBecomesKeyPas() {
		LoginScreen login = rememberedLogin();
		assertEquals(AppRun.PASSWORD, AppRun.pref("keyPas"));
		// Also fails unless Login went on to NewMainScreen, so the stored password and the
		// navigation are checked together.
		AppRun.next(login, NewMainScreen.class);
	}

	@Test
	public void lockedTerminalUnlocksWithAppCode() {
		AppRun.pref("keyLOCK", "1");
		LoginScreen login = rememberedLogin();
		// With keyLOCK at 1, Login shows an unlock dialog whose custom view is the code field, and
		// the app's own code is typed into it.
		AlertDialog unlock = dialog();
		((EditText) shadowOf(unlock).getView()).setText(AppUtils.appCode);
		click(unlock, DialogInterface.BUTTON_POSITIVE);
		assertFalse(unlock.isShowing());
		// The lock flag is cleared in preferences, so the next Login press reaches the main
		// screen.
		assertEquals("0", AppRun.pref("keyLOCK"));
		login.findViewById(R.id.NEXT).performClick();
		AppRun.next(login, NewMainScreen.class);
	}

	@Test
	public void lockedTerminalRefusesWrongCode() {
		AppRun.pref("keyLOCK", "1");
		LoginScreen login = rememberedLogin();
		// Any code other than AppUtils.appCode is refused: the dialog stays open, keyLOCK stays 1
		// and no activity starts.
		AlertDialog unlock = dialog();
		((EditText) shadowOf(unlock).getView()).setText("11111");
		click(unlock, DialogInterface.BUTTON_POSITIVE);
		assertTrue(unlock.isShowing());
		assertEquals("1", AppRun.pref("keyLOCK"));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void pendingOrderLeadsToBatchResult() {
		// A set keySaveSFB makes Login ask about a pending download; the keySavePFB value "2"
		// reappears as BatchResultScreen's SEND extra.
		AppRun.pref("keySaveSFB", "1");
		AppRun.pref("keySavePFB", "2");
		LoginScreen login = rememberedLogin();
		AlertDialog pending = dialog();
		assertEquals(login.getString(R.string.ID_DOWNLOADPENDING), shadowOf(pending).getTitle().toString());
		// The negative answer is the one that leads to BatchResultScreen.
		click(pending, DialogInterface.BUTTON_NEGATIVE);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(BatchResultScreen.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("SEND"));
	}

	@Test
	public void exitAsks() {
		LoginScreen login = AppRun.start(LoginScreen.class);
		login.findViewById(R.id.EXIT).performClick();
		AlertDialog exit = dialog();
		assertEquals(login.getString(R.string.exit), shadowOf(exit).getTitle().toString());
		// Yes kills the process (System.exit), so only No is clicked here.
		click(exit, DialogInterface.BUTTON_NEGATIVE);
		// After No the dialog is gone and the login activity carries on.
		assertFalse(exit.isShowing());
		assertFalse(login.isFinishing());
	}

	@Test
	public void whereExtraPicksTabOfFour() {
		// Tab 2 is chosen by the extra alone, and the hosted array must follow the tab order,
		// since index i is compared with tab i.
		NewMainScreen main = mainScreen(2);
		FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
		assertEquals(2, tabs.getCurrentTab());
		Class<?>[] hosted = { SalesFragment.class, Reports.class, Account.class, NewMainScreen.Settings.class };
		// Going from 3 down to 0, starting at tab 2, makes every step a real tab change, so each
		// check sees a newly attached fragment.
		for (int i = 3; i >= 0; i--) {
			tabs.setCurrentTab(i);
			// Drained so any posted fragment change has landed before tabcontent is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(hosted[i], main.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent).getClass());
		}
	}

	@Test
	public void backAsksBeforeLeaving() {
		NewMainScreen main = mainScreen(1);
		// The back key is fed to onKeyDown directly; rather than finishing, the screen asks with
		// the exit dialog.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.exit), shadowOf(dialog()).getTitle().toString());
		assertFalse(main.isFinishing());
	}

	@Test
	public void salesShowsDownloadedCategoriesAndOpensProductScreen() {
		// product.bin is written as a download leaves it, and the expected category names are
		// pulled from the same text by regex, so the test follows whatever productFile holds.
		ActivityHelper.saveFile(AppRun.context(), "product.bin", EcServer.productFile.getBytes(StandardCharsets.UTF_8));
		List<String> categories = new ArrayList<String>();
		for (Matcher m = Pattern.compile("<Category name=\"([^\"]*)\"").matcher(EcServer.productFile); m.find();)
			categories.add(m.group(1));
		NewMainScreen main = mainScreen(0);
		AdapterView<?> grid = populated(main, R.id.gridView1);
		assertEquals(categories.size(), grid.getCount());
		for (int i = 0; i < categories.size(); i++)
			assertEquals(categories.get(i), tile(grid, i));
		// Tapping the Bills tile opens ProductScreen with the category name as its cate extra.
		shadowOf(grid).performItemClick(categories.indexOf("Bills"));
		ProductScreen products = AppRun.next(main, ProductScreen.class);
		assertEquals("Bills", products.getIntent().getStringExtra("cate"));
		// The Bills section is cut between its opening tag and the first closing tag; splitting on
		// "<Product " gives one piece more than there are products, so two products give three
		// pieces and two expected tiles.
		String bills = EcServer.productFile.split("<Category name=\"Bills\"")[1].split("</Category>")[0];
		assertEquals(bills.split("<Product ").length - 1, ((AdapterView<?>) products.findViewById(R.id.gridView1)).getCount());
	}

	@Test
	public void demoModeShowsDemoCatalogue() {
		// Demo mode ignores product.bin and shows a fixed three-category catalogue whose third
		// tile is Gift cards.
		LoginScreen.demoMode = true;
		AdapterView<?> grid = populated(mainScreen(0), R.id.gridView1);
		assertEquals(3, grid.getCount());
		assertEquals("Gift cards", tile(grid, 2));
	}

	@Test
	public void noProductFileGivesEmptyCategoryList() {
		// With no product.bin the grid is empty and nothing starts; an empty file then must leave
		// both the category grid and the Bills product grid empty.
		NewMainScreen main = mainScreen(0);
		assertEquals(0, ((AdapterView<?>) main.findViewById(R.id.gridView1)).getCount());
		assertNull(shadowOf(main).getNextStartedActivity());
		// a product file cut short
		ActivityHelper.saveFile(AppRun.context(), "product.bin", new byte[0]);
		assertEquals(0, ((AdapterView<?>) mainScreen(0).findViewById(R.id.gridView1)).getCount());
		MainActivity.launchIntent.putExtra("cate", "Bills");
		assertEquals(0, ((AdapterView<?>) AppRun.start(ProductScreen.class).findViewById(R.id.gridView1)).getCount());
	}

	@Test
	public void salesIdleTimeoutReturnsToLogin() throws Exception {
		// At 200 ms the sales idle timer fires on its own; waitUntil polls until the screen is
		// finishing, and the intent it started must be LoginScreen.
		ActivityHelper.timeoutMillis = 200;
		NewMainScreen main = mainScreen(0);
		AppRun.waitUntil(main::isFinishing);
		assertEquals(LoginScreen.class.getName(), started(main));
	}

	@Test
	public void salesIdleTimerEndsWithTheMainScreen() throws Exception {
		// The idle timer runs off the main thread, where a throw would not fail the test, so the
		// default handler collects throws for the check at the end.
		List<Throwable> uncaught = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			// 4000 ms leaves time for the tab switches and the About tap, yet runs out within the
			// 5 s sleep after destroy.
			ActivityHelper.timeoutMillis = 4000;
			LoginScreen login = AppRun.start(LoginScreen.class);
			login.findViewById(R.id.NEXT).performClick();
			// Built through a controller rather than AppRun so the test can destroy the activity
			// itself.
			ActivityController<NewMainScreen> controller = Robolectric.buildActivity(NewMainScreen.class,
					shadowOf(login).getNextStartedActivity()).setup();
			NewMainScreen main = controller.get();
			FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
			// Tabs 1, 0 and 3 leave the sales tab and come back to it before the Settings tab is
			// shown.
			for (int tab : new int[] { 1, 0, 3 }) {
				tabs.setCurrentTab(tab);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Item 11 of the settings list opens About, showing the list was populated and answers
			// taps.
			shadowOf(populated(main, R.id.myList)).performItemClick(11);
			assertEquals(About.class.getName(), started(main));
			controller.destroy();
			// The 5000 ms sleep outlasts the 4000 ms timeout, so after destroy no thread may have
			// thrown and no LoginScreen may have been started.
			Thread.sleep(5000);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(new ArrayList<Throwable>(), uncaught);
			assertNull(shadowOf(main).getNextStartedActivity());
		} finally {
			// Restores the global handler so later tests are back on default behaviour.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
