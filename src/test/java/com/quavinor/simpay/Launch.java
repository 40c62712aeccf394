/*
 * Runs the app's launch path the way a device would and prints the screen it ends up on. After
 * granting two permissions, it builds each activity the previous one started until a screen starts
 * no other. It then prints that screen's visible text and list rows as an indented outline.
 */
package com.quavinor.simpay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): launches MainActivity as Android does, with its permissions
 * granted, follows the screens it starts and prints the one it arrives at. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION");
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next;
		// Each screen is built with the exact intent that started it, so its extras arrive as they
		// were sent.
		while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
			screen = (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(View view) {
		// Hidden views are skipped, together with everything inside them.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println("  [" + ((TextView) view).getText() + "]");
		} else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			// A list prints its items from the adapter, so rows that were never laid out still
			// appear, and its child views are not visited.
			for (int i = 0; i < ((AdapterView<?>) view).getAdapter().getCount(); i++) {
				System.out.println("  - " + ((AdapterView<?>) view).getAdapter().getItem(i));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
