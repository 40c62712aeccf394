package com.quavinor.simpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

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
		assertEquals("English", list.getAdapter().getItem(0));
	}

	@Test
	public void laterStartGoesToLogin() {
		ActivityHelper.accessPref(RuntimeEnvironment.getApplication(), "first", "1", false);
		assertEquals(LoginScreen.class.getName(), launch().getComponent().getClassName());
	}
}
