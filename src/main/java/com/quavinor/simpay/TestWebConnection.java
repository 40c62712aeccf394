/*
 * Checks internet reachability during setup and then sends the user onward. onCreate builds the
 * screen, creates the Handler and starts the test. When Wi-Fi is connected, a worker thread issues
 * a GET through requestUrl, stores the outcome in the static resultMessage and testPassed, and
 * posts resultUpdater back through the Handler. resultUpdater reveals Next and Back, and on
 * success clicks Next itself. Both buttons hand the shared MainActivity.launchIntent to another
 * screen and finish this one.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

public class TestWebConnection extends Activity {
	/**
	 * Written by the worker thread or by the no-Wi-Fi branch, then read by resultUpdater after the
	 * Handler post; being static, it outlives this activity instance.
	 */
	public static String resultMessage = "";	
	/**
	 * Static and shared across threads; resultUpdater reads it to choose between showing the
	 * message and advancing on its own.
	 */
	private static boolean testPassed = false;
	ProgressBar progressBar;
	TextView statusText;
	TextView messageView = null;
	String testUrl = "http://www.google.com";
	private Handler handler = null;
	Button backButton = null;
	Button nextButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		// A layoutSize of "0" selects the regular layout; any other value selects the large one.
		if(LoginScreen.layoutSize.equals("0")) this.setContentView(R.layout.testweb);
		else this.setContentView(R.layout.testweb_big);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);
		messageView = (TextView) findViewById(R.id.textView1);
		statusText = (TextView) findViewById(R.id.textView2);
		statusText.setBackgroundColor(android.graphics.Color.LTGRAY);
		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);
		// Both buttons stay hidden until resultUpdater runs, so they cannot be tapped before a
		// result exists.
		backButton.setVisibility(View.INVISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
		if(LoginScreen.portraitMode) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Must exist before startConnectionTest, which posts to it; created on the UI thread, it
		// runs resultUpdater there so views can be touched.
		handler = new Handler();
		// The listeners below are still set in time, because a posted result is only handled after
		// onCreate returns.
		startConnectionTest();
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A locked domain leads to EnterTerminal; otherwise EnterNameAndOthers opens.
				if(EnterDomain.domainLocked) {
					MainActivity.launchIntent.setClass(TestWebConnection.this,EnterTerminal.class);
					TestWebConnection.this.startActivity(MainActivity.launchIntent);
					TestWebConnection.this.finish();
				}
				else {
					MainActivity.launchIntent.setClass(TestWebConnection.this,EnterNameAndOthers.class);
					TestWebConnection.this.startActivity(MainActivity.launchIntent);
					TestWebConnection.this.finish();
				}
			}				
        }); 
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clearing the static lock means a later Next from this screen goes to
				// EnterNameAndOthers.
				EnterDomain.domainLocked =  false;
				MainActivity.launchIntent.setClass(TestWebConnection.this,ServerSel.class);
				TestWebConnection.this.startActivity(MainActivity.launchIntent);
				TestWebConnection.this.finish();
			}
        });
		
		 
	}
	/**
	 * Returns "OK" only for HTTP 200. Any other status yields the server's reason phrase, and any
	 * exception, including a connect or read timeout after 10 s, yields the exception's text. The
	 * connection is closed on every path by finally.
	 */
	private String requestUrl(String query) {
	 HttpURLConnection conn = null;
		    try {
		         URL url = new URL(query);
		        conn = (HttpURLConnection) url.openConnection();
		        conn.setRequestMethod("GET");
		        conn.setReadTimeout(10000);
		        conn.setConnectTimeout(10000);
		        conn.setDoInput(true);
		        conn.setUseCaches(false);
		        if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)	return "OK";
		        else return conn.getResponseMessage();
		    } catch (Exception e) {
		       return e.toString();
		    } finally {
		        if (conn != null) {
		            conn.disconnect();
		        }
		    }
		}

	   private void startConnectionTest(){
		   // an earlier pass does not count for this test
		   testPassed = false;
		   if(AppUtil.isWifiConnected(this)) {
			   // The request runs off the UI thread, because Android rejects network access on the
			   // main thread.
			   Thread thread = new Thread() {
		    	    public void run() {
		    	    	String testResult = requestUrl(testUrl);
		    	        if(testResult.equals("OK")) {
		    	        	resultMessage = getString(R.string.ID_testok);
		    	        	testPassed = true;
		    	        }
		    	        else resultMessage = getString(R.string.ID_ERROR) + testResult;
		    	        handler.post(resultUpdater);
		    	    	}};
		    		thread.start();
		   }	    	
		    else {
		    	resultMessage = getString(R.string.ID_NOWIFI);
		    	// Posted rather than run directly, so the update happens after onCreate finishes,
		    	// as in the Wi-Fi branch.
		    	handler.post(resultUpdater);
		    }
	   }
	
	   Runnable resultUpdater = new Runnable() {
	        public void run() {
	                // the user has already left with Back
	                if (isFinishing()) return;
	                nextButton.setVisibility(View.VISIBLE);
	       			backButton.setVisibility(View.VISIBLE);
	                // On failure the user stays here with the message and both buttons to choose
	                // from.
	                if(!testPassed)	messageView.setText(resultMessage + "\n" + getApplication().getString(R.string.ID_CONCONTINUE));
	                else {
	                	// On success accessPref is called for "keyCountry" and Next is clicked
	                	// programmatically, so this screen finishes without waiting for input.
	                	ActivityHelper.accessPref(getApplicationContext(), "keyCountry", null, true);
	                	nextButton.performClick();
	                }
	                progressBar.setVisibility(View.INVISIBLE);
	        }
	    };
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    		backButton.performClick();	    	
	    	}
	    	// Every key is reported handled, so keys other than Back get no default handling here.
	    	return true;
	   }

}
