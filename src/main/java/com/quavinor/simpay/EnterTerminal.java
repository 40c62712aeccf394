/*
 * Collects a terminal identifier and its password, stores both in preferences and passes the
 * shared launch intent on to CheckHealth, while Back (button or hardware key) returns to
 * ServerSel. Layout and orientation come from the statics LoginScreen fills, so LoginScreen must
 * already have run in this process.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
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

public class EnterTerminal extends Activity 
{
	TextView info;
	EditText editTerminal;
	EditText editTerminalPw;
	Button btnNext;
	Button btnBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		// layoutSize "0" selects the compact layout; any other value selects the big one.
		if(LoginScreen.layoutSize.equals("0"))
			setContentView(R.layout.enterterminal);
		else
			setContentView(R.layout.enterterminal_big);
		
		info = (TextView) findViewById(R.id.textView2);
        info.setBackgroundColor(Color.LTGRAY);
		
		editTerminal = (EditText)findViewById(R.id.editText1);
		editTerminalPw = (EditText)findViewById(R.id.editText2);
		// Writes "0" under keySavePasst every time this screen opens, which LoginScreen reads back
		// as remember-password being off.
		ActivityHelper.accessPref(this,"keySavePasst","0",false);
		btnNext = (Button)findViewById(R.id.NEXT);
		btnBack = (Button)findViewById(R.id.BACK);
		
		if(LoginScreen.portraitMode) 
		{
			EnterTerminal.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        else 
        {
        	EnterTerminal.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
		
		btnNext.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String tempTerminal = editTerminal.getText().toString();
				String tempTerminalPw = editTerminalPw.getText().toString();
				
				// If either field is blank, a non-cancellable alert keeps the user on this screen
				// and nothing is saved.
				if(tempTerminal == null || tempTerminal.equals("") || tempTerminalPw == null || tempTerminalPw.equals("")) 
				{ 
					AlertDialog dialog = new AlertDialog.Builder(EnterTerminal.this)
			         .setTitle(getString(R.string.ID_WTIPCE)).setNegativeButton(getString(R.string.ID_OK), new DialogInterface.OnClickListener(){ 
			                   public void onClick(DialogInterface dialog, int which){ 
			                       dialog.dismiss(); 
			                   }
			         }).create();
					dialog.setCancelable(false);
					dialog.show();
				}
				else
				{
					// keyTer and keyPas are the keys LoginScreen.loadSettings reads back into
					// terminalId and terminalPassword.
					ActivityHelper.accessPref(EnterTerminal.this, "keyTer", tempTerminal, false);
					ActivityHelper.accessPref(EnterTerminal.this, "keyPas", tempTerminalPw, false);
					// launchIntent is one static Intent shared by all screens, so extras put on it
					// by earlier screens remain attached unless overwritten.
					MainActivity.launchIntent.setClass(EnterTerminal.this, CheckHealth.class);
					startActivity(MainActivity.launchIntent);
					finish();
				}
			}
		});
		
		btnBack.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				MainActivity.launchIntent.setClass(EnterTerminal.this, ServerSel.class);
				startActivity(MainActivity.launchIntent);
				finish();
			}
		});
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Returning true for every key marks all keys as handled; only Back does anything here.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			btnBack.performClick();
		}
		return true;
	}

}
