/*
 * Shows an indeterminate progress screen while EcSoapClient.checkBalance runs, with statusUpdater
 * posted back on this activity's handler. statusUpdater reads the static checkPassed and
 * checkFailed flags, which onCreate resets. On a pass it stores "first" = "1" and, after two
 * seconds, moves to DownLoadProdAndProm; on a failure it shows the error and reveals Back, which
 * returns to EnterTerminal.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CheckHealth extends Activity {
	TextView titleView;
	TextView statusView;
	Button nextButton;
	Button backButton;
	ProgressBar progressBar;
	public static boolean checkPassed = false;
	public static boolean checkFailed = false;
	private Handler handler = null;
	private Handler delayHandler = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep screen on
		AppUtils.acquireWakeLock(this);

		if (LoginScreen.layoutSize.equals("0")) {
			setContentView(R.layout.common_result);
		} else {
			setContentView(R.layout.common_result_big);
		}

		// The flags are static, so they are reset here to keep a previous run's result from being
		// read.
		checkPassed = false;
		checkFailed = false;

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);

		titleView = (TextView) findViewById(R.id.textView2);
		statusView = (TextView) findViewById(R.id.textView1);

		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);

		titleView.setText(getString(R.string.Wizard_Init));

		titleView.setBackgroundColor(Color.LTGRAY);

		statusView.setText(getString(R.string.Wizard_Init));

		// Both buttons stay hidden until a failure reveals Back.
		nextButton.setVisibility(View.INVISIBLE);
		backButton.setVisibility(View.INVISIBLE);

		// set portrait mode
		if (LoginScreen.portraitMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		handler = new Handler();
		delayHandler = new Handler();

		// start the check; statusUpdater is posted back with the result
		EcSoapClient.checkBalance(this, handler, statusUpdater);

		backButton // set cancel button listener
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(final View v) {

						MainActivity.launchIntent.setClass(
								CheckHealth.this,
								EnterTerminal.class);
						startActivity(MainActivity.launchIntent);
						finish();
					}
				});
	}

	final Runnable statusUpdater = new Runnable() {
		public void run() {
			statusView.setText(EcSoapClient.resultMessage);

			// When neither flag is set, only the status text changes and the progress bar keeps
			// spinning.
			if (checkPassed == true && checkFailed == false) {
				EcSoapClient.accessPref(CheckHealth.this,
						"first", "1", false);
				// The 2000 ms delay keeps the result message on screen before moving on.
				delayHandler.postDelayed(proceedAction, 2000);
			} else if (checkFailed == true) {
				statusView.setText(getString(R.string.ID_ERROR)
						+ EcSoapClient.resultMessage);
				backButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	};

	final Runnable proceedAction = new Runnable() {

		public void run() {
			progressBar.setVisibility(View.INVISIBLE);
			MainActivity.launchIntent.setClass(
					CheckHealth.this,
					DownLoadProdAndProm.class);
			startActivity(MainActivity.launchIntent);
			finish();

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key acts as Back, even while Back is hidden; every key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}

}
