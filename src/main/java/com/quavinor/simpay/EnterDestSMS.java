/*
 * Asks for a destination account number and forwards it to SelectSourceAccountSMS under the key
 * "Account". onCreate sets the prompt from Confirm.transactionType and prefills the field from the
 * incoming "pin" extra. Next refuses an empty field with a dialog, and Back returns to
 * ProductScreen. Both directions use the shared MainActivity.launchIntent and finish this
 * activity.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EnterDestSMS extends Activity{
EditText accountField;
Button     nextButton;
Button     backButton;
TextView   titleText ,promptText;
Bundle extras;
   
   /**
    * Only the first two entries are read, for G2 and G3; for any other type the prompt keeps the
    * layout's own text.
    */
   String[] prompts = { "Enter Destination Account Number: ", "Enter source Account number",
           "", "", "", "", "", "", "" };



@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppUtils.acquireWakeLock(this);
    // Both branches load the _big layout, so layoutSize does not change what is shown here.
    if (LoginScreen.layoutSize.equals("0")){
     setContentView(R.layout.enteraccountsms_big);
    }else {
     setContentView(R.layout.enteraccountsms_big);
    }
    titleText = (TextView)findViewById(R.id.textView2);
    promptText = (TextView)findViewById(R.id.textView1);
    if(Confirm.transactionType.equals("G2")){
    	promptText.setText(prompts[0]);
    }else if(Confirm.transactionType.equals("G3")){
    	promptText.setText(prompts[1]);
    }
    titleText.setBackgroundColor(Color.LTGRAY);
    accountField = (EditText) findViewById(R.id.editText2);
    nextButton = (Button) findViewById(R.id.NEXT);
    backButton = (Button)findViewById(R.id.BACK);
    if (LoginScreen.portraitMode)
  	   setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
     else
  	   setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    
    // Reads the extras of the Intent that started this screen, so the caller must supply a Bundle;
    // a value under "pin" is shown in the account field as its starting text.
    extras = getIntent().getExtras();
    if(extras.getString("pin")!=""){
    	accountField.setText(extras.getString("pin"));
    }

    nextButton.setOnClickListener(new View.OnClickListener(){
         public void onClick(View arg0) {
             String accountString   = accountField.getText().toString();
             
             if (accountString == null || accountString.equals("")) {

                 // This dialog is not marked non-cancelable, so unlike most other screens' dialogs
                 // it can also be dismissed without pressing OK.
                 new AlertDialog.Builder(EnterDestSMS.this).setTitle(
                         getString(R.string.ID_WACBE)).setNegativeButton(
                         getString(R.string.ID_OK),
                         new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog,
                                     int which) {
                                 dialog.dismiss();
                             }
                         }).create().show();

                 return;
             }

     
             // A fresh Bundle is used, and putExtras adds its one key to the extras the shared
             // Intent already carries rather than replacing them.
             Bundle accountBundle = new Bundle();
             
             accountBundle.putString("Account", accountString);

             MainActivity.launchIntent.setClass(EnterDestSMS.this,
            		 SelectSourceAccountSMS.class);
             MainActivity.launchIntent.putExtras(accountBundle);
             startActivity(MainActivity.launchIntent);
             finish();
         }
     });

   backButton.setOnClickListener(new View.OnClickListener(){
      public void onClick(View arg0) {
           
            	MainActivity.launchIntent.setClass(EnterDestSMS.this, ProductScreen.class);
            	startActivity(MainActivity.launchIntent);
            	finish();
      }
      
  });
    
}
@Override
 public boolean onKeyDown(int keyCode, KeyEvent msg){
  if (keyCode == KeyEvent.KEYCODE_BACK){
   backButton.performClick();
   
  }
     return true;
  }
}
