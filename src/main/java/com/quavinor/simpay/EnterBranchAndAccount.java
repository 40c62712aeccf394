/*
 * Collects two text values, requires both to be non-empty, hands each to
 * ActivityHelper.accessPref, then moves on to CheckHealth through the shared
 * MainActivity.launchIntent and finishes itself. Back, from either the button or the hardware key,
 * returns to ServerSel.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EnterBranchAndAccount extends Activity {
	EditText branch;
	EditText account;
	Button next;
	Button back;
	TextView priceTV;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.acquireWakeLock(this);
        if (LoginScreen.layoutSize.equals("0"))
		    setContentView(R.layout.enterterbranchandbank);
        else
		    setContentView(R.layout.enterterbranchandbank_big);
        
		priceTV = (TextView)findViewById(R.id.textView2);
		priceTV.setBackgroundColor(Color.LTGRAY);
        branch = (EditText)findViewById(R.id.editText1);
        account = (EditText)findViewById(R.id.editText2);
        next = (Button)findViewById(R.id.NEXT);
        back = (Button)findViewById(R.id.BACK);        
		if (LoginScreen.portraitMode)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        next.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// tempAccount holds the text of editText1 (the branch field) and tmpBranch the
				// text of editText2 (the account field). They are saved under "keyTer" and
				// "keyPas" respectively.
				String tempAccount = branch.getText().toString();
				String tmpBranch = account.getText().toString();
				// If either field is empty, the ID_WTIPCE message appears in a dialog that only OK
				// closes. Text made only of spaces counts as non-empty.
				if (tempAccount == null || tempAccount.equals("")||tmpBranch == null || tmpBranch.equals("")) {
					Dialog dialog = new AlertDialog.Builder(EnterBranchAndAccount.this)
							.setTitle(getString(R.string.ID_WTIPCE))
									.setNegativeButton(getString(R.string.ID_OK), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
							}
						}).create();
					dialog.setCancelable(false);
					dialog.show();
				} else {
					ActivityHelper.accessPref(EnterBranchAndAccount.this, "keyTer", tempAccount, false);
					ActivityHelper.accessPref(EnterBranchAndAccount.this, "keyPas", tmpBranch, false);
					// CheckHealth is started only after both accessPref calls have returned.
					MainActivity.launchIntent.setClass(EnterBranchAndAccount.this,  CheckHealth.class);
					startActivity(MainActivity.launchIntent);
					finish();
				}			
			}
		});
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MainActivity.launchIntent.setClass(EnterBranchAndAccount.this,  ServerSel.class);
				startActivity(MainActivity.launchIntent);	
				finish();
			}
		});
	}

	/**
	 * The back key reuses the back button's handler, and true is returned for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)

	{
		if (keyCode == KeyEvent.KEYCODE_BACK)

		{
			back.performClick();
		}
		return true;
	}
}
