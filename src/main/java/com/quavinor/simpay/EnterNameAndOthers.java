/*
 * Collects a first name, a last name and an account string, checks them, and passes them on to
 * CheckHealthAndGetSMS. The Next handler tests the fields in order and stops at the first failure
 * with a dialog that cannot be cancelled. Valid input is split into a bank code and an account
 * part, put into a new Bundle and merged into the static MainActivity.launchIntent, which is
 * reused for every screen change. Back, including the hardware key, returns to ServerSel on that
 * same shared intent.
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

public class EnterNameAndOthers extends Activity{

	EditText firstNameField, lastNameField,accountField;
	TextView headerText,accountLabel;
	Button nextButton, backButton;
	Bundle extras;
@Override
protected void onCreate(Bundle savedInstanceState) {
	
	super.onCreate(savedInstanceState);
	
	AppUtils.acquireWakeLock(this);
	if(LoginScreen.layoutSize.equals("0")){
		setContentView(R.layout.enternameandothers);
	}else{
		setContentView(R.layout.enternameandothers_big);
	}
	// A new Bundle is created for each screen instance and is filled only after all checks pass.
	extras = new Bundle();
	
	backButton = (Button)findViewById(R.id.BACK);
	nextButton = (Button)findViewById(R.id.NEXT);
	firstNameField = (EditText)findViewById(R.id.editText1);
	lastNameField = (EditText)findViewById(R.id.editText2);
	accountField = (EditText)findViewById(R.id.editGTAcc);
	accountLabel = (TextView)findViewById(R.id.textGTAcc);
	headerText = (TextView)findViewById(R.id.textView2);
	
	headerText.setText("Enter");
	headerText.setBackgroundColor(0xFFCCCCCC);
	
	if(LoginScreen.portraitMode){
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}else{
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	backButton.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
		
			// The shared intent keeps any extras merged into it earlier, because Back adds none of
			// its own; finish() keeps this screen from staying on the back stack.
			MainActivity.launchIntent.setClass(EnterNameAndOthers.this, ServerSel.class);
			EnterNameAndOthers.this.startActivity(MainActivity.launchIntent);
			EnterNameAndOthers.this.finish();
			
		}
	});
	
	nextButton.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			String name1 = firstNameField.getText().toString();
			String lastName = lastNameField.getText().toString();
			String acc = accountField.getText().toString();
			
			if (name1==null||name1.equals("")){
				Dialog dialog = new AlertDialog.Builder(EnterNameAndOthers.this)
				.setTitle("First name can't be empty!").setNegativeButton(getString(R.string.ID_OK),
						new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				}).create();
				dialog.setCancelable(false);
				dialog.show();
				return;
			}else if(lastName==null||lastName.equals("")){
				Dialog dialog = new AlertDialog.Builder(EnterNameAndOthers.this)
				.setTitle("Last name can't be empty!").setNegativeButton(getString(R.string.ID_OK),
						new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				}).create();
				dialog.setCancelable(false);
				dialog.show();
				return;
			}else if(acc==null||acc.equals("")||acc.length()<13){
				Dialog dialog = new AlertDialog.Builder(EnterNameAndOthers.this)
				.setTitle("Account should be 13~14 length!").setNegativeButton(getString(R.string.ID_OK),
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
			
			// The first three characters become the bank code and the rest becomes the account,
			// e.g. "1234567890123" gives bankID "123" and GTbank "4567890123"; the length check
			// above ensures substring(0, 3) cannot go out of range.
			String bankCode = acc.substring(0, 3);
			String account = acc.substring(3);
			
			extras.putString("firstName",  name1);
			extras.putString("lasttName", lastName);
			extras.putString("GTbank", account);
			extras.putString("bankID", bankCode);
			
			
			MainActivity.launchIntent.setClass(EnterNameAndOthers.this, CheckHealthAndGetSMS.class);
			// putExtras merges these keys into the shared intent, replacing values stored earlier
			// under the same keys.
			MainActivity.launchIntent.putExtras(extras);
			EnterNameAndOthers.this.startActivity(MainActivity.launchIntent);
			EnterNameAndOthers.this.finish();
		}
	});
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent msg) {

	// Every key event returns true, so all keys are consumed here; Back is sent through the Back
	// button so that both paths take the same route.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
		backButton.performClick();
	}
	return true;
}
}
