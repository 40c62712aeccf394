/*
 * Shows a waiting screen while products and promotions download, then lets the user go on to
 * NewMainScreen. onCreate resets the shared static flags and hands a main-thread Handler and
 * updateTask to ActivityHelper.downloadProduct. When updateTask runs, it reads the flags and
 * ActivityHelper.resultMessage to refresh the text and reveal the Next button. Next is the only
 * way forward, on success and on error alike.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

// =====================================================================================
// Purpose: download products and promotions, then go on to the main menu screen.
//
// ===================================================================================

public class DownLoadProdAndProm extends Activity {

	TextView headerText, messageText;
	ProgressBar progressBar;
	Button backButton, nextButton;
	private Handler handler = null;

	/**
	 * These are public and static so code outside this class can set them; this class only resets
	 * them in onCreate and reads them in updateTask.
	 */
	public static boolean downloadDone, downloadError;

	// -----------------------------------------------
	// Runs on the Main UI thread
	// -----------------------------------------------
	final Runnable updateTask = new Runnable() {
		public void run() {
			messageText.setText(ActivityHelper.resultMessage);

			// While neither flag is set, only the message changes and the spinner keeps running
			// with Next hidden.
			if (downloadDone && !downloadError) {
				nextButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
			} else if (downloadError) {
				// An error takes priority over done and adds the ID_ERROR prefix to the message,
				// but it still shows Next so the user is not stuck.
				messageText.setText(getString(R.string.ID_ERROR)
						+ ActivityHelper.resultMessage);
				nextButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	};

	// -----------------------------------------------
	// called first time the activity is loaded (to create it)
	// -----------------------------------------------
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		if (LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.common_result);
		else
			setContentView(R.layout.common_result_big);
		// The flags are reset before the download starts, so values left from an earlier run
		// cannot reveal Next early.
		downloadDone = false;
		downloadError = false;
		if (LoginScreen.portraitMode)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		// An indeterminate spinner is used because no progress fraction is tracked.
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);
		headerText = (TextView) findViewById(R.id.textView2);

		messageText = (TextView) findViewById(R.id.textView1);
		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);
		headerText.setText(getString(R.string.DownLoad));
		headerText.setBackgroundColor(Color.LTGRAY);
		messageText.setText(getString(R.string.ID_DownloadProduct));
		nextButton.setVisibility(View.INVISIBLE);
		// Both buttons start hidden; only updateTask reveals Next, and Back stays hidden.
		backButton.setVisibility(View.INVISIBLE);

		// The Handler is created on the UI thread here, so tasks posted to it run there and may
		// touch the views.
		handler = new Handler();
		ActivityHelper.downloadProduct(this, handler, updateTask, false);

		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MainActivity.launchIntent.setClass(DownLoadProdAndProm.this,
						NewMainScreen.class);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});
	}

	// --------------------------------------------------------------
	// key event
	// --------------------------------------------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key forwards to the hidden back button, which has no listener in this
			// class, so it starts no navigation; returning true consumes every key.
			backButton.performClick();
		}
		return true;
	}

}
