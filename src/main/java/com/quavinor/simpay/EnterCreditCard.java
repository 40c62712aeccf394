/*
 * Collects a phone number, a card number and a combined bank-ID-plus-expiry string, then passes
 * them on to CheckHealthAndGetSMS. onCreate picks the layout and orientation from LoginScreen's
 * static settings and wires two buttons. The Next handler checks the fields in order and stops at
 * the first empty one with a modal dialog. It then splits the third field and packs all four
 * values into a Bundle. Both directions reuse the shared MainActivity.launchIntent and finish this
 * activity, and the hardware Back key is routed through the Back button.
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

public class EnterCreditCard extends Activity {
	Button  backButton, nextButton;
 	EditText     countryPhoneField, debitField, cardDetailsField;
 	TextView     headerText;
	/**
	 * Created empty in each onCreate and filled only by the Next handler, so values from an
	 * earlier visit are not carried in it.
	 */
	Bundle extras;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		// Any layoutSize other than "0" selects the _big variant; the view lookups below rely on
		// both variants defining the same IDs.
		if (LoginScreen.layoutSize.equals("0")){
			setContentView(R.layout.entercrdit);
		}else {
			setContentView(R.layout.entercrdit_big);
		}
		extras = new Bundle();
		backButton = (Button)findViewById(R.id.BACK);
		nextButton = (Button)findViewById(R.id.NEXT);
		countryPhoneField = (EditText)findViewById(R.id.editText1);
		debitField   = (EditText)findViewById(R.id.editText2);
		cardDetailsField   = (EditText)findViewById(R.id.editGTAcc);
		
		headerText = (TextView)findViewById(R.id.textView2);
		headerText.setText("Information");
		headerText.setBackgroundColor(Color.LTGRAY);
		if (LoginScreen.portraitMode)
	    	setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
            	// The same Intent object is reused across screens, so retargeting it with setClass
            	// keeps whatever extras earlier screens put on it.
            	MainActivity.launchIntent.setClass(EnterCreditCard.this, ServerSel.class);
            	startActivity(MainActivity.launchIntent);
            	finish();
			}
			
		});
		/*ok button to submit*/
		nextButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                  	String countryCellphone = countryPhoneField
		               .getText().toString();
                  	
                	String debit = debitField
		               .getText().toString();
                	String creditCardDetails = cardDetailsField
		               .getText().toString();
                	
                	
                	String bankID,expiry;
                	//the first 3 is bank id.
                	if(countryCellphone == null||countryCellphone.equals("")){
                		// Checks run in field order and each returns early, so only the first
                		// empty field is reported; setCancelable(false) means only OK closes the
                		// dialog.
                		Dialog dialog = new AlertDialog.Builder(EnterCreditCard.this)
	 			   		.setTitle("phone can't be empty!")
						.setNegativeButton(getString(R.string.ID_OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
									}
								}).create();

			 	   		dialog.setCancelable(false);
			 	   		dialog.show();
                		return;
                		
                		
                	}
                	if(debit == null||debit.equals("")){
                		
                		Dialog dialog = new AlertDialog.Builder(EnterCreditCard.this)
	 			   		.setTitle("Card number can't be empty!")
						.setNegativeButton(getString(R.string.ID_OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
									}
								}).create();

			 	   		dialog.setCancelable(false);
			 	   		dialog.show();
                		return;
                		
                		
                	}
                	
                	// The third field needs at least 4 characters, 3 for the bank ID plus at least
                	// one for the expiry, so the substring calls below cannot go out of range.
                	if(creditCardDetails == null||creditCardDetails.equals("")||creditCardDetails.length() < 4){
                		Dialog dialog = new AlertDialog.Builder(EnterCreditCard.this)
	 			   		.setTitle("expiry date can't be empty!")
						.setNegativeButton(getString(R.string.ID_OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
									}
								}).create();

			 	   		dialog.setCancelable(false);
			 	   		dialog.show();
                		return;
                		
                		
                	}
                	else{
                		 bankID = creditCardDetails.substring(0,3);
                		 // For input "1230925", bankID becomes "123" and expiry becomes "0925".
                		 expiry = creditCardDetails.substring(3);
                	}
                	extras.putString("countryPhone", countryCellphone);
                	extras.putString("debit", debit);
                	extras.putString("expiry", expiry);
                	extras.putString("bankID", bankID);
                	MainActivity.launchIntent.setClass(EnterCreditCard.this, CheckHealthAndGetSMS.class);
                	// putExtras merges this Bundle into the shared Intent's existing extras,
                	// replacing any earlier values under these four keys.
                	MainActivity.launchIntent.putExtras(extras);
                	startActivity(MainActivity.launchIntent);
	                finish();
            	}
        	
        });
	}
	
   
   	@Override
   	 public boolean onKeyDown(int keyCode, KeyEvent msg){
   		// Back is replayed as a click on backButton, so both paths go to ServerSel; true is
   		// returned for every key, so no key reaches the default handling.
   		if (keyCode == KeyEvent.KEYCODE_BACK){
   					 backButton.performClick();
   			
   				 }
	     return true;
   	 }
}
