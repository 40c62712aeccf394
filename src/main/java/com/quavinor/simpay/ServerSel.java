/*
 * Shows a single Accept row under a Terms and Conditions title. Tapping it builds a server address
 * from ActivityHelper parts, passes it to accessPref under keyUrl and opens TestWebConnection,
 * while Back returns to ModeSel. State passes through ActivityHelper statics and the shared
 * MainActivity.launchIntent, and every exit finishes this activity.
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

public class ServerSel extends Activity {
	private ListView serverList;
	private ArrayAdapter<String> serverAdapter;
	String[] termsItems = new String[2];
	TextView titleView;
	Button backButton;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    AppUtils.acquireWakeLock(this);
	    if (LoginScreen.layoutSize.equals("0"))
	    	setContentView(R.layout.serversel);
	    else
		    setContentView(R.layout.serversel_big);

		titleView = (TextView) findViewById(R.id.textView2);
		titleView.setBackgroundColor(Color.LTGRAY);
		// Replaces the two-slot array from the field initializer with a one-slot array, so the
		// adapter below lists one row.
		termsItems = new String[1];
		titleView.setText("Terms and Conditions");
		termsItems[0] = "Accept";

		if (LoginScreen.portraitMode)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		serverList = (ListView) findViewById(R.id.myList);

		// The row layout follows the same layoutSize switch as the screen layout. Both row layouts
		// must contain row_text, where ArrayAdapter places each string.
		if (LoginScreen.layoutSize.equals("0"))
			serverAdapter = new ArrayAdapter<String>(this, R.layout.myline,R.id.row_text, termsItems);
		else
			serverAdapter = new ArrayAdapter<String>(this, R.layout.myline_big,R.id.row_text, termsItems);
		serverList.setAdapter(serverAdapter);

		serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Highlights the tapped row before moving on.
				v.setBackgroundResource(R.color.blue);
				if (position == 0 ) {
					ActivityHelper.counter2 = ActivityHelper.levelThree;
					// The address is joined as urlScheme, then a fixed host and port, then
					// servicePath. It is kept in lastReceipt, and keyCountry is set to "13".
					ActivityHelper.lastReceipt = ActivityHelper.urlScheme+"payserver.example:8443"+ActivityHelper.servicePath;
					ActivityHelper.accessPref(ServerSel.this, "keyUrl", ActivityHelper.lastReceipt, false );
					ActivityHelper.accessPref(ServerSel.this, "keyCountry", Integer.toString(13), false );
				}
				else if (position == 1) {
					ActivityHelper.counter2 = ActivityHelper.levelThree;
					ActivityHelper.lastReceipt = ActivityHelper.urlScheme+"payserver.example:8443"+ActivityHelper.servicePath;
					ActivityHelper.accessPref(ServerSel.this, "keyUrl", ActivityHelper.lastReceipt, false );
					ActivityHelper.accessPref(ServerSel.this, "keyCountry", Integer.toString(13), false );
				}
				else if (position == 2) {
					// This branch sets keyCountry to "0" and locks the domain before opening
					// EnterDomain. The return skips the shared keyUrl call and the
					// TestWebConnection step below.
					ActivityHelper.accessPref(ServerSel.this, "keyCountry", Integer.toString(0), false );
					EnterDomain.domainLocked = true;
					MainActivity.launchIntent.setClass(ServerSel.this, EnterDomain.class);
					startActivity(MainActivity.launchIntent);
					finish();
					return;
				}
				
				// Runs after the first two branches and passes lastReceipt under keyUrl once more
				// before the connection test starts.
				ActivityHelper.accessPref(ServerSel.this, "keyUrl", ActivityHelper.lastReceipt, false );
				MainActivity.launchIntent.setClass(ServerSel.this, TestWebConnection.class);
				startActivity(MainActivity.launchIntent);
				finish();			
			}
		});
		
		backButton = (Button) findViewById(R.id.BACK);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.launchIntent.setClass(ServerSel.this, ModeSel.class);
				startActivity(MainActivity.launchIntent);
				finish();
			};
		});
	}

	// Android Back Button handler
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key is routed through the on-screen button, and returning true stops the
		// default Back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}
}
