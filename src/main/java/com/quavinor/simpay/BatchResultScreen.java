/*
 * Downloads an order file once, shows progress, and then shows either a report or the raw server
 * reply. onCreate starts ActivityHelper.downloadOrderFile with downloadTask only while
 * ActivityHelper.busy is false, and sets busy first, so a second entry does not start another
 * download. When the keySaveSFB preference is "1", the call passes true. Back, from the button or
 * the hardware key, returns to NewMainScreen with where = 0.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class BatchResultScreen extends Activity
{
	Button backButton;
	Button printButton;
	TextView statusView;
	TextView titleView;
	/**
	 * Set true only after a report has been built and the batches stored.
	 */
	public static boolean reportSaved=false;
	public static String waitingMessage = "";
	public static String statusText = "";
	
	ProgressBar progressBar;
	
	private Handler handler = null;
	Bundle extras=null;

    /**
     * Static, so the last built report stays after this activity ends.
     */
    static String reportText; 

	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		AppUtils.acquireWakeLock(this);

 		if (LoginScreen.layoutSize.equals("0"))
		{
			setContentView(R.layout.common_onebutton);
		}
		else
		{
			setContentView(R.layout.common_onebutton_big);
		}
 		progressBar= (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);
		
    	extras = getIntent().getExtras();

        backButton = (Button) findViewById(R.id.BACK);
        printButton = (Button) findViewById(R.id.Print);
        titleView = (TextView) findViewById(R.id.textView2);
		statusView = (TextView) findViewById(R.id.textView1);

		// The wait text is kept in the static field; the status line is then replaced by the
		// transfer text below.
		waitingMessage=getString(R.string.ID_WAITFORRES);
		
		titleView.setText(getString(R.string.ID_BATCHRESULT));
		statusView.setText(waitingMessage);
		titleView.setBackgroundColor(Color.LTGRAY);
		// Both buttons stay hidden until downloadTask runs, so before then only the hardware back
		// key leaves the screen.
		backButton.setVisibility(View.INVISIBLE);
		printButton.setVisibility(View.INVISIBLE);
		statusView.setText(getString(R.string.ID_GETTRANSFER));
		
		if(LoginScreen.portraitMode)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

    	// Bound to the main looper and passed to downloadOrderFile together with downloadTask.
    	handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				msg.getData();
			};
		};

		// If busy is already set, no download starts and the spinner keeps running until back is
		// pressed.
		if (!ActivityHelper.busy)
		{
			ActivityHelper.busy = true;
        	
			String autoPrint=ActivityHelper.accessPref(this, "keySaveSFB", "", true);
			if(autoPrint.equals("1"))
			ActivityHelper.downloadOrderFile(this, handler, downloadTask, true);
			else ActivityHelper.downloadOrderFile(this, handler, downloadTask,false);
		}
		
		backButton.setOnClickListener(new View.OnClickListener() {
     		public void onClick(View arg0) {

 	            Bundle bundle = new Bundle();
	            bundle.putShort("where", (short) 0);
				MainActivity.launchIntent.setClass(BatchResultScreen.this, NewMainScreen.class);
				MainActivity.launchIntent.putExtras(bundle);
				startActivity(MainActivity.launchIntent);
				finish();
     		}
	  	});

		printButton.setOnClickListener(new View.OnClickListener() {
     		public void onClick(View arg0) {
     		}
	  	});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Hardware back clears busy before leaving, so a later visit can start a new download;
			// the back button by itself does not clear it.
			ActivityHelper.busy = false;
			backButton.performClick();
		}
		return true;
	}
	/**
	 * Changes views, so it must run on the main thread. Ecash mode without voucher mode builds and
	 * stores the report, and voucher mode shows the reply as is. With neither flag set it does
	 * nothing, and busy stays set.
	 */
	Runnable downloadTask = new Runnable(){
		@Override
		public void run() {
		if (Result.ecashTranMode && !Result.isVoucherMode)
		{
			ActivityHelper.busy = false;

        	backButton.setVisibility(View.VISIBLE);
   			progressBar.setVisibility(View.INVISIBLE);
			if(LoginScreen.pushOn)printButton.setVisibility(View.VISIBLE);
				else printButton.setVisibility(View.INVISIBLE);

				ActivityHelper.parseResponse(BatchResultScreen.this, ActivityHelper.resultMessage);
				StringBuffer[] orderFileBuffer = null;

                try
                {
   	  					orderFileBuffer = new StringBuffer[2];

	   	  				orderFileBuffer[0] = new StringBuffer();
	   	  				orderFileBuffer[1] = new StringBuffer();

	   	  				// The FileData tag of the reply is stored as PIN batches after the report
	   	  				// text is built. Any exception in this block, including a null status
	   	  				// list, lands in the catch and shows its text.
	   	  				String orderFileData=ActivityHelper.extractTag(ActivityHelper.resultMessage, "FileData");
 	   	  				StringBuffer errCodes=new StringBuffer();
 						ArrayList<String> extTickets=null;

 						extTickets=ActivityHelper.loadStatusList(BatchResultScreen.this);

 						errCodes.append("Date/Time: "+ActivityHelper.formatNow(true) +"\n");
						errCodes.append("Terminal ID: "+ActivityHelper.accessPref(BatchResultScreen.this, "keyTer", "", true) +"\n");
						errCodes.append("Software: "+ActivityHelper.getVersionName(BatchResultScreen.this) +"\n");
						errCodes.append("Product Version: "+ActivityHelper.accessPref(BatchResultScreen.this, "keyPV", "", true) +"\n");
						errCodes.append("Demo: "+(LoginScreen.demoMode?"ON":"OFF") +"\n");
						errCodes.append("Order Number: "+ActivityHelper.accessPref(BatchResultScreen.this, "KeyOrd", "", true) +"\n");
						errCodes.append("Download Completed\n\n");

 						// Status entries are appended with no separator between them.
 						for (int p=0; p<extTickets.size(); p++)
 		  			  		errCodes.append(extTickets.get(p));

 						errCodes.append("End of report...................\n");
						reportText="ORDER COMPLETE REPORT\n\n"+new String(errCodes);

	  					ActivityHelper.storePinBatches(BatchResultScreen.this, orderFileData, true, false);

 	   	   	  			ActivityHelper.loadRecordCount(BatchResultScreen.this);

 	   	   	          	// keySaveSFB is passed "0" with false here, while the read in onCreate
 	   	   	          	// passes true.
 	   	   	          	ActivityHelper.accessPref(BatchResultScreen.this, "keySaveSFB", "0", false);
                            statusView.setText(reportText);

 	   	   	            reportSaved=true;
					}
					catch(Exception e)
					{
						// busy was already cleared at the start of the branch. The print button
						// keeps the visibility set above.
						e.printStackTrace();
	        			ActivityHelper.busy = false;

	        			backButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
   		   	  			statusView.setText("Error:\nBuf is wrong: \n"+e.toString());
					}
		   	  	}
		else if (Result.isVoucherMode)
		   	 {
	   	   	  	// Voucher mode shows the raw result message without parsing or storing anything.
	   	   	  	ActivityHelper.busy = false;
	   	   	  	
	        	backButton.setVisibility(View.VISIBLE);
	   			progressBar.setVisibility(View.INVISIBLE);
         		statusView.setText(ActivityHelper.resultMessage);
		   	 }
		}
	};
}
