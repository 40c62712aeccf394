/*
 * Shows a two-row list that chooses between setting up a live terminal and running the demo, then
 * moves on through the shared MainActivity.launchIntent. The choice goes into the static
 * LoginScreen.demoMode before the next screen starts, so that screen finds it already set. Layout
 * size and orientation come from the static LoginScreen settings, so these must hold their values
 * before this screen is created.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Setup step after the language: row 0 sets up a live terminal (ServerSel), row 1 runs the demo
 * (LoginScreen with demoMode on). Back returns to Wizard.
 */
public class ModeSel extends Activity {
	private ListView modeList;
	private ArrayAdapter<String> modeAdapter;
	String[] modes;
	TextView titleView;
	Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		// A layoutSize of "0" picks the normal layouts; any other value picks the big ones, both
		// here and for the list rows below.
		if (LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.modeselect);
		else
			setContentView(R.layout.modeselect_big);

		titleView = (TextView) findViewById(R.id.textView2);
		titleView.setBackgroundColor(Color.LTGRAY);
		if (LoginScreen.portraitMode)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// onItemClick relies on this row order: index 0 is the live mode and index 1 is the demo.
		modes = new String[] { getString(R.string.Wizard_MODE), getString(R.string.Wizard_DEMO) };
		modeList = (ListView) findViewById(R.id.myList);
		if (LoginScreen.layoutSize.equals("0"))
			modeAdapter = new ArrayAdapter<String>(this, R.layout.myline, R.id.row_text, modes);
		else
			modeAdapter = new ArrayAdapter<String>(this, R.layout.myline_big, R.id.row_text, modes);
		modeList.setAdapter(modeAdapter);

		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				v.setBackgroundResource(R.color.blue);
				if (position == 0) {
					LoginScreen.demoMode = false;
					// launchIntent is reused, so any extras already on it travel on to the next
					// screen.
					MainActivity.launchIntent.setClass(ModeSel.this, ServerSel.class);
				} else {
					LoginScreen.demoMode = true;
					MainActivity.launchIntent.setClass(ModeSel.this, LoginScreen.class);
				}
				startActivity(MainActivity.launchIntent);
				// Finishing removes this step from the back stack; the setup steps move only by
				// explicit intents, and that includes Back.
				finish();
			}
		});

		backButton = (Button) findViewById(R.id.BACK);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.launchIntent.setClass(ModeSel.this, Wizard.class);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts like the on-screen back button, and returning true swallows every other key as
		// well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}
}
