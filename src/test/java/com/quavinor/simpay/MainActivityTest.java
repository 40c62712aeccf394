/*
 * Checks where MainActivity sends the user at start: to the setup Wizard on a first run, to
 * LoginScreen once the first preference is set, and whether the answer to its permission request
 * lets it go on. The Before method grants every permission, so the plain launch never stops at a
 * request, while answered() revokes fine location to force one.
 */
package com.quavinor.simpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void grantPermissions() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.VIBRATE, Manifest.permission.SEND_SMS,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/**
	 * Builds and resumes MainActivity and returns the intent it started, or null if it started
	 * none.
	 */
	private Intent launch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void firstStartShowsWizardLanguageList() {
		Intent next = launch();
		assertEquals(Wizard.class.getName(), next.getComponent().getClassName());
		Wizard wizard = Robolectric.buildActivity(Wizard.class, next).setup().get();
		ListView list = wizard.findViewById(R.id.myList);
		// English is the first entry of the wizard's language list.
		assertEquals("English", list.getAdapter().getItem(0));
	}

	/** MainActivity asking for its permissions, answered with all granted but the one given. */
	private static MainActivity answered(String denied) {
		// With fine location revoked, the start path asks for permissions instead of moving
		// straight on.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).getNextStartedActivity(); // the request itself
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		// A new int array is all zero, which is PERMISSION_GRANTED, so only the named permission
		// is answered as denied.
		int[] answers = new int[asked.length];
		answers[Arrays.asList(asked).indexOf(denied)] = PackageManager.PERMISSION_DENIED;
		main.onRequestPermissionsResult(1, asked, answers);
		return main;
	}

	@Test
	public void theLocationAnswerDecidesWhetherTheAppGoesOn() {
		MainActivity noLocation = answered(Manifest.permission.ACCESS_FINE_LOCATION);
		// A denied location permission finishes the activity with nothing started, while a denied
		// storage permission still leads to the Wizard.
		assertTrue(noLocation.isFinishing());
		assertNull(shadowOf(noLocation).getNextStartedActivity());
		Intent next = shadowOf(answered(Manifest.permission.READ_EXTERNAL_STORAGE)).getNextStartedActivity();
		assertEquals(Wizard.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void laterStartGoesToLogin() {
		// Storing first as 1 marks setup done, so the launch goes to LoginScreen instead of the
		// Wizard.
		ActivityHelper.accessPref(RuntimeEnvironment.getApplication(), "first", "1", false);
		assertEquals(LoginScreen.class.getName(), launch().getComponent().getClassName());
	}
}
