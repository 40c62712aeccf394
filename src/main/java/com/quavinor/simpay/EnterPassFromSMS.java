/*
 * Asks for the PIN sent by SMS, stores it and moves on to Result. The layout has two text fields;
 * the first is hidden and only the second is read. Next refuses an empty PIN, saves it through
 * ActivityHelper.accessPref, sets the result code and adds the PIN to the extras that arrived with
 * this screen. Back returns to EnterNameAndOthers on the shared MainActivity.launchIntent.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EnterPassFromSMS extends Activity{

	EditText hiddenField,pinField;
	Button nextButton,backButton;
	TextView titleView,infoView;
	Bundle extras;
	
@Override
protected void onCreate(Bundle savedInstanceState) {
	
	super.onCreate(savedInstanceState);
	
	AppUtils.acquireWakeLock(this);
	if(LoginScreen.layoutSize.equals("0")){
		setContentView(R.layout.enterterminal);
	}else{
		setContentView(R.layout.enterterminal_big);
	}
	
	// Reuses the Bundle from the starting intent, so the Next handler needs it to be non-null; a
	// null here makes putString throw a NullPointerException.
	extras = getIntent().getExtras();
	
	titleView = (TextView)findViewById(R.id.textView2);
	titleView.setBackgroundColor(0xFFCCCCCC);
	
	hiddenField = (EditText)findViewById(R.id.editText1);
	hiddenField.setVisibility(View.INVISIBLE);
	pinField =(EditText)findViewById(R.id.editText2) ;
	infoView = (TextView)findViewById(R.id.textView3);
	infoView.setText("You will receive SMS with default PIN...");
	
	// The last argument false matches the form EnterPhone uses to save a value; true is the form
	// it uses to read one.
	ActivityHelper.accessPref(this, "keySavePasst","0", false);
	nextButton = (Button)findViewById(R.id.NEXT);
	backButton = (Button)findViewById(R.id.BACK);
	if(LoginScreen.portraitMode){
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}else{
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
		nextButton.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
	
			String pass = pinField.getText().toString();
			// An empty PIN shows a dialog that cannot be cancelled, and the handler returns
			// without storing anything.
			if (pass==null||pass.equals("")){
			
				Dialog dialog = new AlertDialog.Builder(EnterPassFromSMS.this)
				.setTitle(getString(R.string.ID_WTIPCE)).setNegativeButton(getString(R.string.ID_OK),
						new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				}).create();
				dialog.setCancelable(false);
				dialog.show();
				return;
			}
			ActivityHelper.accessPref(EnterPassFromSMS.this,"keyPas", pass, false);
			
			// The code is set before Result starts, and the PIN is added to the incoming extras,
			// which are then merged into the shared intent.
			Result.setResultCode(37);
			extras.putString("SMSpass", pass);
			MainActivity.launchIntent.setClass(EnterPassFromSMS.this, Result.class);
			MainActivity.launchIntent.putExtras(extras);
			EnterPassFromSMS.this.startActivity(MainActivity.launchIntent);
			EnterPassFromSMS.this.finish();
		}
	});
	backButton.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Back always goes to EnterNameAndOthers and adds no extras of its own.
			MainActivity.launchIntent.setClass(EnterPassFromSMS.this, EnterNameAndOthers.class);
			EnterPassFromSMS.this.startActivity(MainActivity.launchIntent);
			EnterPassFromSMS.this.finish();
			
		}
	});
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent msg) {

	// Every key is consumed; Back runs the same code as the Back button.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
		backButton.performClick();
	}
	return true;
}
}
