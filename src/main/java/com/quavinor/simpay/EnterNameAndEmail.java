/*
 * Gathers first name, last name, email and phone, requires all but the email to be non-empty, and
 * forwards them to CheckHealthAndGetSMS. The Next handler checks first name, last name and phone
 * in that order and stops at the first empty one with a modal dialog. On success it fills a
 * Bundle, sets the static infoComplete flag and navigates. Back, including the hardware key,
 * returns to ServerSel. Both directions reuse MainActivity.launchIntent and finish this activity.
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

public class EnterNameAndEmail extends Activity{
  
  EditText firstNameField ,lastNameField, emailField,phoneField;
  Button  backButton, nextButton;
 /**
  * Static, so it outlives this activity; only a successful Next sets it to true, and nothing shown
  * here resets it to false.
  */
 public static boolean infoComplete = false;
  TextView titleText;
  Bundle extras;
  

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  AppUtils.acquireWakeLock(this);
  if (LoginScreen.layoutSize.equals("0")){
   setContentView(R.layout.enternameandemail);
  }else {
   setContentView(R.layout.enternameandemail_big);
  }
  // A new empty Bundle each time the screen is created, so it holds only the four keys added on
  // Next.
  extras = new Bundle();
  backButton = (Button)findViewById(R.id.BACK);
  nextButton = (Button)findViewById(R.id.NEXT);
  firstNameField = (EditText)findViewById(R.id.editText1);
  lastNameField = (EditText)findViewById(R.id.editText2);
  emailField = (EditText)findViewById(R.id.editGTAcc);
  phoneField= (EditText)findViewById(R.id.editPhone);
  titleText = (TextView)findViewById(R.id.textView2);
  titleText.setText("Enter");
  titleText.setBackgroundColor(Color.LTGRAY);
  
  if (LoginScreen.portraitMode)
  	   setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
   else
  	   setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
   
  backButton.setOnClickListener(new View.OnClickListener(){
      public void onClick(View arg0) {
           
            	MainActivity.launchIntent.setClass(EnterNameAndEmail.this, ServerSel.class);
            	startActivity(MainActivity.launchIntent);
            	finish();
      }
      
  });
  
  nextButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                    String firstName       = firstNameField.getText().toString();
                    String lastName       = lastNameField.getText().toString();
                    // Email has no check: an empty field is forwarded as "".
                    String email       = emailField.getText().toString();
                    String phone     = phoneField.getText().toString();
                    // Each empty-field check shows its own dialog and returns, so the user sees
                    // one message per tap.
                    if(firstName == null ||firstName.equals("")){
                    	Dialog dialog = new AlertDialog.Builder(EnterNameAndEmail.this)
 			   		.setTitle("First name can't be empty!")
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
                    if(lastName == null ||lastName.equals("")){
                    	Dialog dialog = new AlertDialog.Builder(EnterNameAndEmail.this)
 			   		.setTitle("Last name can't be empty!")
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
                    if(phone == null ||phone.equals("")){
                    	Dialog dialog = new AlertDialog.Builder(EnterNameAndEmail.this)
    			   		.setTitle("Phone is Empty!")
    					.setNegativeButton(getString(R.string.ID_OK),
    							new DialogInterface.OnClickListener() {
    								public void onClick(DialogInterface dialog,int which) {
    									dialog.dismiss();
    								}
    							}).create();

    	 	   		dialog.setCancelable(false);
    	 	   		dialog.show();
                    	return;
                    	
                    	}else{
                    		extras.putString("firstName", firstName);
                            // Readers of this extra must use the key exactly as written here,
                            // "lasttName".
                            extras.putString("lasttName", lastName);
                            extras.putString("Email", email);
                            extras.putString("mobileNumber", phone);
                            // Set before navigating, so the flag is already true when
                            // CheckHealthAndGetSMS starts.
                            infoComplete = true;
                            MainActivity.launchIntent.setClass(EnterNameAndEmail.this, CheckHealthAndGetSMS.class);
                            // Merged into the shared Intent, replacing earlier values under these
                            // keys and keeping any others.
                            MainActivity.launchIntent.putExtras(extras);
                            	startActivity(MainActivity.launchIntent);
            	                finish();
                    	
                    }
                
            }
        
      });
  
 }
 
 @Override
  public boolean onKeyDown(int keyCode, KeyEvent msg){
   if (keyCode == KeyEvent.KEYCODE_BACK){
    // The Back key is routed through backButton; every key is reported as handled.
    backButton.performClick();
    
   }
     return true;
  }
}
