/*
 * Collects a sales person's id and password as the final step of a physical goods order and passes
 * them to Result. The order data rides along on the shared launchIntent. Nothing is checked here,
 * so empty fields go on as empty strings. The SENDPHY order text that the previous screen put on
 * launchIntent is never touched, so it reaches Result, and on Back it reaches ConfirmForBatch
 * again.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Last step of a physical order: takes the sales id and password and sends the order (SENDPHY,
 * already in launchIntent) through Result code 27 with PHYUSER and PHYPASS. Back returns to
 * ConfirmForBatch, whose extras launchIntent still holds.
 */
public class PhysicalFinalScreen extends Activity {
	TextView titleView;
	EditText userField;
	EditText passField;
	Button nextButton;
	Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		if (LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.phyfinalscreen);
		else
			setContentView(R.layout.phyfinalscreen_big);

		titleView = (TextView) findViewById(R.id.textView2);
		titleView.setText(R.string.ID_PHYSICAL);
		titleView.setBackgroundColor(Color.LTGRAY);
		userField = (EditText) findViewById(R.id.editText1);
		passField = (EditText) findViewById(R.id.editText2);
		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);
		if (LoginScreen.portraitMode)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("PHYUSER", userField.getText().toString());
				bundle.putString("PHYPASS", passField.getText().toString());
				// The code is passed through a static setter, not through the intent, so it must
				// be set before Result is started.
				Result.setResultCode(27);
				MainActivity.launchIntent.setClass(PhysicalFinalScreen.this, Result.class);
				// putExtras merges into the extras already present, so SENDPHY stays while PHYUSER
				// and PHYPASS are added or replaced.
				MainActivity.launchIntent.putExtras(bundle);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MainActivity.launchIntent.setClass(PhysicalFinalScreen.this, ConfirmForBatch.class);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through the back button, so it returns to ConfirmForBatch instead of leaving
		// the flow; every key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}
}
