/*
 * Gives every test the same setup steps and the same way to follow the app from one activity to
 * the next. The server address, the stored preferences and the shared MainActivity.launchIntent
 * are global state, so startServer clears the intent's extras, and preferences are set through the
 * app's own accessPref. start builds a screen from a copy of launchIntent, and next builds
 * whatever screen another one started. waitUntil pumps the main looper while the background
 * threads talk to the server.
 */
package com.quavinor.simpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.widget.ListView;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import ecsoap.EcServer;

/**
 * Test support: the stand-in back-end with one terminal, the app pointed at it, and stepping from
 * screen to screen as Android starts them.
 */
public class AppRun {
	public static final String TERMINAL = "10000001";
	public static final String PASSWORD = "1234";

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the server and points keyUrl at it, as a setting would. */
	public static EcServer startServer() throws Exception {
		// The second argument pairs TERMINAL with PASSWORD in the form "terminal=password".
		EcServer server = new EcServer(0, TERMINAL + "=" + PASSWORD);
		pref("keyUrl", server.url());
		// Without this, extras left by an earlier test would reach the first screen started.
		MainActivity.launchIntent.replaceExtras((android.os.Bundle) null);
		return server;
	}

	/** The state a finished setup leaves: terminal and password stored, first = 1. */
	public static void activated() {
		pref("keyTer", TERMINAL);
		pref("keyPas", PASSWORD);
		pref("first", "1");
		pref("keySeq", "1");
		pref("keyRec", "0");
	}

	public static void pref(String key, String value) {
		ActivityHelper.accessPref(context(), key, value, false);
	}

	public static String pref(String key) {
		// The final flag true selects reading, as opposed to the write in the method above.
		return ActivityHelper.accessPref(context(), key, "", true);
	}

	/** The device's SMS service, which SmsManager.divideMessage asks for the subscription. */
	public static void smsService() {
		// Every ISms call answers false, 0 or null according to its return type. The exception is
		// asBinder, which returns a real Binder for the service manager.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] { ISms.class }, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
						: method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null));
	}

	public static <T extends Activity> T start(Class<T> screen) {
		// A copy is used, so setting the class here leaves the shared launchIntent unchanged for
		// other screens.
		return Robolectric.buildActivity(screen, new Intent(MainActivity.launchIntent).setClass(context(), screen))
				.setup().get();
	}

	/** The screen that from started last, created as Android would create it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test with a clear message when a different screen was started, before trying
		// to build it.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Opens NewMainScreen on that tab ("where"), taps that row of its list and returns the screen it starts. */
	public static <T extends Activity> T tabRow(int tab, int row, Class<T> screen) {
		MainActivity.launchIntent.putExtra("where", (short) tab);
		NewMainScreen main = start(NewMainScreen.class);
		// Idling lets the tab host attach the chosen fragment, so its list exists before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = main.findViewById(R.id.myList);
		// The rows must be populated before performItemClick can click one.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		return next(main, screen);
	}

	/** Runs the main looper until the condition holds, while the app's worker threads talk to the server. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// The wait lasts twenty seconds in all and checks about every 70 ms: 50 ms of looper time
		// plus a 20 ms real sleep that gives the worker threads a turn.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}
}
