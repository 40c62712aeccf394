/*
 * Asks for an account number and passes it to Result. On Next, a non-empty entry is stored in
 * Confirm.phoneNumber and in the extras under "accountNo", Confirm.title is copied from the
 * incoming "pro" extra, and result code 34 is set before the shared MainActivity.launchIntent is
 * pointed at Result. An empty entry only raises an alert. Back and the hardware back key both go
 * to NewMainScreen.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EnterAccount extends Activity {
	TextView headerText = null;
    EditText accountNumberInput = null;

	Button nextButton = null;
	Button backButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		if(LoginScreen.layoutSize.equals("0"))   // standard layout
		{
			setContentView(R.layout.enteraccount);
		}
		else   // large layout
		{
			setContentView(R.layout.enteraccount_big);
		}
		headerText = (TextView) findViewById(R.id.textView2);
		headerText.setBackgroundColor(Color.LTGRAY);
		accountNumberInput = (EditText) findViewById(R.id.editText2);
		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);

        if(LoginScreen.portraitMode)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

		// Final so the click handler can read and extend the bundle this screen was started with.
		final Bundle extras = getIntent().getExtras();

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {


				// Only emptiness is checked; any non-empty text passes, whether or not it is
				// digits.
				if (accountNumberInput.getText().toString() == null || accountNumberInput.getText().toString().equals("")) {
					Dialog alertDialog = new AlertDialog.Builder(EnterAccount.this).
							setTitle(getString(R.string.ID_WACBE)).
							setNegativeButton(getString(R.string.ID_OK), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).create();
					alertDialog.setCancelable(false);
					alertDialog.show();
				} else {
					// The static fields and the result code are set before startActivity, so they
					// are in place when Result is launched.
					Confirm.title = extras.getString("pro");
					Confirm.phoneNumber = accountNumberInput.getText().toString();
					Result.setResultCode(34);

					// pass the account number on in the extras
					extras.putString("accountNo", (accountNumberInput.getText().toString()) );

					// The shared launchIntent keeps extras from earlier screens; putExtras merges
					// the updated bundle into them.
					MainActivity.launchIntent.setClass(EnterAccount.this, Result.class);					
					MainActivity.launchIntent.putExtras(extras);
					startActivity(MainActivity.launchIntent);

					EnterAccount.this.finish();
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// back to home

				Bundle extras = new Bundle();
				extras.putShort("where", (short)0 );		//back to home

				MainActivity.launchIntent.setClass(EnterAccount.this, NewMainScreen.class);
				MainActivity.launchIntent.putExtras(extras);
				startActivity(MainActivity.launchIntent);

				EnterAccount.this.finish();
			}
		});
		
		

	}
	
	/**
	 * Sends back presses to the Back button. It returns true for every key code, so all key-down
	 * events count as handled here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}
}
