/*
 * Confirms a batch by listing the strings passed in the batchResult extra, then moves on or back
 * according to the FROMPHY flag in the starting intent's extras. When FROMPHY is true, Next hands
 * the SENDPHY value to PhysicalFinalScreen; otherwise it sends the SEND value to Result with
 * result code 3. Back returns to PhysicalScreen or BatchScreen on the same flag.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

public class ConfirmForBatch extends Activity {
	Button nextButton;
	Button backButton;
	Button printButton;
	TextView titleView;
	EditText inputField;
	private ListView listView;
	private ArrayAdapter<String> adapter;
	/**
	 * Extras of the starting intent. onCreate and both button listeners read them, so they must be
	 * present.
	 */
	Bundle extras = null;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		if (LoginScreen.layoutSize.equals("0")) {
			setContentView(R.layout.batch);
		} else {
			setContentView(R.layout.batch_big);
		}

		titleView = (TextView) findViewById(R.id.textView2);
		inputField = (EditText) findViewById(R.id.editText1);
		 titleView.setText(R.string.Confirm);
		 titleView.setBackgroundColor(Color.LTGRAY);
		listView = (ListView) findViewById(R.id.myList);
		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);
		printButton = (Button) findViewById(R.id.print);
		extras = getIntent().getExtras();
		if (LoginScreen.portraitMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// Each string in batchResult becomes one row in the list.
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1,
				extras.getStringArrayList("batchResult"));
		listView.setAdapter(adapter);

		backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// getBoolean gives false when FROMPHY is absent, so a missing flag takes the batch
				// route.
				if (extras.getBoolean("FROMPHY")) {
					MainActivity.launchIntent.setClass(
							ConfirmForBatch.this, PhysicalScreen.class);
				} else {
					MainActivity.launchIntent.setClass(
							ConfirmForBatch.this, BatchScreen.class);
				}
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});
		nextButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				if (extras.getBoolean("FROMPHY")) {
					bundle.putString("SENDPHY",extras.getString("SENDPHY"));
					MainActivity.launchIntent.setClass( ConfirmForBatch.this, PhysicalFinalScreen.class);
					
				} else {
					bundle.putString("SEND",extras.getString("SEND"));
					Result.setResultCode(3);
					MainActivity.launchIntent.setClass( ConfirmForBatch.this, Result.class);
				}
				// The bundle is merged into the shared launchIntent, so each press adds only one
				// of SEND or SENDPHY.
				MainActivity.launchIntent.putExtras(bundle);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});
		// The print button is shown only when LoginScreen.pushOn is true.
		if (LoginScreen.pushOn) {
			
			printButton.setVisibility(View.VISIBLE);
			
		} else {
			printButton.setVisibility(View.INVISIBLE);
		}
		
		printButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View arg0) {
				
			}
		});
	}

	/**
	 * Every key event is consumed, and the back key is handled as a press of Back.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			backButton.performClick();
		}

		return true;

	}
}
