/*
 * Shows one text field whose meaning, check and next screen depend on the static
 * Confirm.transactionType. For G9 and G19 any input, including an empty one, is accepted and
 * forwarded to SelectSourceAccountSMS. G20 needs exactly 6 characters and goes to ConfirmSMS. Any
 * other type treats the input as a destination person name of 4 to 16 characters and goes to
 * EnterBankName. onCreate sets the prompt to match the type, and Back mirrors the same split,
 * returning to EnterBankName for the three G types and to EnterBBAN otherwise. All navigation
 * reuses MainActivity.launchIntent and finishes this activity.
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

public class EnterDestPerson extends Activity{
   	Button  backButton,nextButton;
   	EditText inputField;
   	TextView promptText,titleText;
   	Bundle extras;
   	


    
    
 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  AppUtils.acquireWakeLock(this);
  // The layout is chosen by LoginScreen.layoutSize: "0" gives the regular one and any other value
  // the _big variant.
  if (LoginScreen.layoutSize.equals("0")){
   setContentView(R.layout.common_enter);
  }else {
   setContentView(R.layout.common_enter_big);
  }
  backButton = (Button)findViewById(R.id.BACK);
  nextButton = (Button)findViewById(R.id.NEXT);
  inputField = (EditText)findViewById(R.id.editText1);
  (( Button)findViewById(R.id.SCAN)).setVisibility(View.INVISIBLE);
  titleText = (TextView)findViewById(R.id.textView2);
  promptText = (TextView)findViewById(R.id.textView3);
  // transactionType must be set before this screen starts; types other than G9, G19 and G20 fall
  // through to the name prompt.
  if(Confirm.transactionType.equals("G9")){
	  promptText.setText("Enter additional Information if needed:");
	  titleText.setText("Enter");
  }else if(Confirm.transactionType.equals("G19"))
  {
	  promptText.setText("Enter destination phone number or leave empty to receive credit in your phone");
	  titleText.setText("Enter");
  }else if(Confirm.transactionType.equals("G20")){
	  promptText.setText("Enter Secret Code Cheque");
	  titleText.setText("Enter");
  }
  else{
  promptText.setText("Destination Person name:");  
  titleText.setText("Name");
  }
  titleText.setBackgroundColor(Color.LTGRAY);
  // extras starts empty here and receives exactly one key from the Next handler before being
  // merged into the shared Intent.
  extras = new Bundle();
 

  if (LoginScreen.portraitMode)
   setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  else
   setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  
  backButton.setOnClickListener(new View.OnClickListener(){
      public void onClick(View arg0) {
          // The three G branches return to the same screen; only the default type goes back to
          // EnterBBAN.
          if(Confirm.transactionType.equals("G9")){
    			MainActivity.launchIntent.setClass(EnterDestPerson.this, EnterBankName.class);
			startActivity(MainActivity.launchIntent); 
				finish();
    			}else if(Confirm.transactionType.equals("G19")){
    				MainActivity.launchIntent.setClass(EnterDestPerson.this, EnterBankName.class);
    				startActivity(MainActivity.launchIntent); 
    				finish();
    			}else if(Confirm.transactionType.equals("G20")){
    				MainActivity.launchIntent.setClass(EnterDestPerson.this, EnterBankName.class);
				startActivity(MainActivity.launchIntent); 
    				finish();
    			}else{
    	        	MainActivity.launchIntent.setClass(EnterDestPerson.this, EnterBBAN.class);
    	        	startActivity(MainActivity.launchIntent);
    	        	finish();
    			}
            
      }
      
  });
  
  /*ok button to submit*/
  nextButton.setOnClickListener(new View.OnClickListener(){
      public void onClick(View v) {
    	 
       String _inputStr= inputField
     .getText().toString();
       
       if(Confirm.transactionType.equals("G9")){
    	   
    	   // The G9 message is optional. Empty input is stored as "" under "extra message".
    	   if(_inputStr == null||_inputStr.equals("")){
    		   extras.putString("extra message", "");
    		   MainActivity.launchIntent.setClass(EnterDestPerson.this, SelectSourceAccountSMS.class);   
    		   MainActivity.launchIntent.putExtras(extras);
    		   startActivity(MainActivity.launchIntent);
               finish();
    		   
    	   }else{
    		   extras.putString("extra message", _inputStr);
               MainActivity.launchIntent.setClass(EnterDestPerson.this, SelectSourceAccountSMS.class);
               MainActivity.launchIntent.putExtras(extras);
               startActivity(MainActivity.launchIntent);
	           finish();
    	   }
    	   
      }else if(Confirm.transactionType.equals("G19"))  
      {  
 	   
    	   // An empty G19 entry is stored as "" under "dest phone" rather than skipped, so both
    	   // branches leave that key on the Intent for the next screen.
    	   if(_inputStr == null||_inputStr.equals("")){
    		   
    	       extras.putString("dest phone", "");
               MainActivity.launchIntent.setClass(EnterDestPerson.this, SelectSourceAccountSMS.class);
               MainActivity.launchIntent.putExtras(extras);
               startActivity(MainActivity.launchIntent);
	           finish();
    		   
    	   }else{
    	  
    		   
    		   extras.putString("dest phone", _inputStr);
               MainActivity.launchIntent.setClass(EnterDestPerson.this, SelectSourceAccountSMS.class);
               MainActivity.launchIntent.putExtras(extras);
               startActivity(MainActivity.launchIntent);
	           finish();
    	   }
    	   
      }else if(Confirm.transactionType.equals("G20"))  
      {  
 	   
    	   // G20 accepts exactly 6 characters: "12345" and "1234567" show the dialog, while
    	   // "123456" passes.
    	   if(_inputStr == null||_inputStr.equals("")||_inputStr.length() != 6){
    		   Dialog dialog = new AlertDialog.Builder(EnterDestPerson.this)
	 		   		.setTitle("PIN should be 6 length!")
					.setNegativeButton(getString(R.string.ID_OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							}).create();

		 	   		dialog.setCancelable(false);
		 	   		dialog.show();
	  		   return ;
    		   
    	   }else{
    		   
    		   // Stored under "dest phone", the same key G19 uses, and sent to ConfirmSMS instead
    		   // of SelectSourceAccountSMS.
    		   extras.putString("dest phone", _inputStr);
               MainActivity.launchIntent.setClass(EnterDestPerson.this, ConfirmSMS.class);
               MainActivity.launchIntent.putExtras(extras);
               startActivity(MainActivity.launchIntent);
	           finish();
    	   }
    	   
      }
      else{
       
    	   // A name must be 4 to 16 characters inclusive: "Ann" is rejected, "Anna" passes, and a
    	   // 17-character name is rejected.
    	   if(_inputStr == null||_inputStr.equals("")||_inputStr.length() > 16 ||_inputStr.length() < 4){
    		   Dialog dialog = new AlertDialog.Builder(EnterDestPerson.this)
	 		   		.setTitle("Name should be 4~16 length!")
					.setNegativeButton(getString(R.string.ID_OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							}).create();

		 	   		dialog.setCancelable(false);
		 	   		dialog.show();
	  		   return ;
				}
    		   
    	   extras.putString("destperson name", _inputStr);
           MainActivity.launchIntent.setClass(EnterDestPerson.this, EnterBankName.class);
           MainActivity.launchIntent.putExtras(extras);
           startActivity(MainActivity.launchIntent);
	       finish();
    	   
       }

      }
      
  });
  
 }
 
 @Override
  public boolean onKeyDown(int keyCode, KeyEvent msg){
   // The Back key follows the same type-dependent route as backButton; every key is reported as
   // handled.
   if (keyCode == KeyEvent.KEYCODE_BACK){
    backButton.performClick();
    
   }
  
     return true;
  }

}
