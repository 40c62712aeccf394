/*
 * Shows the app version and a fixed legal notice on a one-button screen whose layout size and
 * orientation follow LoginScreen's settings; both the button and the back key return to
 * NewMainScreen through the shared MainActivity.launchIntent.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class About extends Activity {
	TextView versionText,legalText;
	Button backButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(About.this);
		// A layout size of "0" picks the normal layout, and any other value picks the big one.
		if (LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.common_onebutton);
		else
			setContentView(R.layout.common_onebutton_big);
		String version=ActivityHelper.getVersionName(this);
		backButton=(Button)this.findViewById(R.id.BACK);
		versionText=(TextView)this.findViewById(R.id.textView2);
		legalText=(TextView)this.findViewById(R.id.textView1);
		legalText.setText("Samplepay Handheld:Examplesoft&Samplepay are trademarks in Canada,the USA,the United Kingdom and other countries.All rightes reserved.");
		versionText.setText("version: "+version+" country: test");
		versionText.setBackgroundColor(Color.LTGRAY);
		if (LoginScreen.portraitMode)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.launchIntent.setClass(About.this,NewMainScreen.class);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes through the button so both ways out behave the same, and every key event
			// is consumed by the return below.
			backButton.performClick();
		}
		return true;
	}
}
