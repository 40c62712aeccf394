/*
 * Shows a query result taken from the QueryRes tag of ActivityHelper.resultMessage and takes one
 * input, then opens Result with a result code chosen by whichever static mode flag is set. Callers
 * set queryResultMode or idNumberMode before starting this activity. The next button stores the
 * input in Confirm and Result, clears the flag it used and starts Result, while back returns to
 * NewMainScreen. The static buttons and uiHandler let showButtons make the buttons visible from
 * outside the activity once onCreate has run.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class AD1Result extends Activity {
	public static boolean queryResultMode=false;
	public static boolean idNumberMode=false;
	static Button backButton,nextButton;
	public static boolean buttonsHidden=false;
	public static String statusText;
	/**
	 * Created in onCreate, so showButtons needs an instance of this activity to have been created
	 * first.
	 */
	private static Handler uiHandler;
	/**
	 * When true, onKeyDown ignores the back key; showButtons clears it.
	 */
	private static boolean backDisabled=false;
	static Runnable showButtonsTask = new Runnable() {
		public void run() {
			backButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
		}
	};

	TextView textView2,resultText;
	EditText inputText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(AD1Result.this);
		if (LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.ad1);
		else
			setContentView(R.layout.ad1_big);

		if (LoginScreen.portraitMode)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Bound to the main looper, so showButtonsTask changes the views on the UI thread even
		// when showButtons runs on another thread.
		uiHandler=new Handler(getMainLooper()) {
			public void handleMessage(Message msg) 
			{
				super.handleMessage(msg);

				msg.getData();
			}
		};
		textView2=(TextView)findViewById(R.id.textView2);
		resultText=(TextView)this.findViewById(R.id.textViewResult);
		inputText=(EditText)this.findViewById(R.id.editText2);
		backButton=(Button)this.findViewById(R.id.BACK);
		nextButton=(Button)this.findViewById(R.id.NEXT);
		// Must be non-null for the button listeners, which write "where" into it and read the
		// "pro" product from it.
		final Bundle extras=this.getIntent().getExtras();
		String res=null;
		try
		{
			// idNumberMode is tested first, so with both flags set the ID-number text wins; with
			// neither set, res stays null and the result view is empty.
			if(idNumberMode)
				res=getString(R.string.ID_NUMBER)+Confirm.phoneNumber+"\n"+getString(R.string.ID_SELBELOW)+"\n"+ActivityHelper.extractTag(ActivityHelper.resultMessage,"QueryRes");
			else if(queryResultMode)
				res=ActivityHelper.extractTag(ActivityHelper.resultMessage,"QueryRes");
		}
		catch(Exception e)
		{
			// A failed extraction leaves res null, so the screen shows no result text instead of
			// stopping.
			e.printStackTrace();
		}
		resultText.setText(res);
		boolean ispushOn=LoginScreen.pushOn;

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				extras.putShort("where",(short)0);
				MainActivity.launchIntent.setClass(AD1Result.this,NewMainScreen.class);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String temp=inputText.getText().toString();
				// A blank field shows a non-cancelable dialog and keeps the user on this screen.
				if(temp==null||temp.equals("")) {
					Dialog alertDialog = new AlertDialog.Builder(AD1Result.this).
					setTitle(getString(R.string.ID_WACBE)).
					setNegativeButton(getString(R.string.ID_OK),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).
					create();
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
				else
				{
					// The same input is stored as amount, sale amount and phone number.
					Confirm.amount=temp;
					Confirm.saleAmount=temp;
					Confirm.phoneNumber=temp;
					Confirm.title=extras.getString("pro");
					Result.setAmountAndProduct(temp,extras.getString("pro"));
					// With neither flag set, the values are stored but no screen is started.
					if(queryResultMode)
					{

						// Code 35 for a query result, 33 below for an ID-number entry; clearing
						// the flag means the next launch starts in neither mode unless a caller
						// sets one.
						Result.setResultCode(35);
						queryResultMode=false;
						MainActivity.launchIntent.setClass(AD1Result.this,Result.class);
						startActivity(MainActivity.launchIntent);
						finish();
					}
					else if(idNumberMode)
					{


						Result.setResultCode(33);
						idNumberMode=false;
						MainActivity.launchIntent.setClass(AD1Result.this,Result.class);
						startActivity(MainActivity.launchIntent);
						finish();
					}
				}

			}
		});
	}	
	public static void showButtons()
	{
		backDisabled=false;
		buttonsHidden=false;
		// Posted rather than run directly so it may be called off the UI thread; the two flags
		// change at once, the visibility only when the post runs.
		uiHandler.post(showButtonsTask);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key reuses the back button's handler, and returning true for every key consumes
		// all key presses here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!backDisabled)backButton.performClick();
		} 
		return true;
	}
}
