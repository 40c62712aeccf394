/*
 * Collects a start and a stop entry, which are relabelled as cheque number and amount for G29. It
 * adds them to the extras this screen was started with and forwards everything to ConfirmSMS. Both
 * fields must be non-empty. Back goes to NewMainScreen with a "where" value of 0. Both directions
 * use the shared MainActivity.launchIntent and finish this activity.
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

public class EnterInfo extends Activity{

  EditText startField , stopField;
  TextView titleText , chequeNumLabel,amountLabel ,messageText;
  Button nextButton, backButton;
  Bundle extras;


 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  AppUtils.acquireWakeLock(this);
  if (LoginScreen.layoutSize.equals("0")){
   setContentView(R.layout.enterinfo);
  }else {
   setContentView(R.layout.enterinfo_big);
  }
  titleText = (TextView)findViewById(R.id.textView2);
  titleText.setBackgroundColor(Color.LTGRAY);
  chequeNumLabel = (TextView)findViewById(R.id.textView3);
  amountLabel = (TextView)findViewById(R.id.textView4);
  messageText = (TextView)findViewById(R.id.textMessage);
  startField = (EditText)findViewById(R.id.editText1);
  stopField = (EditText)findViewById(R.id.editText2);
  nextButton = (Button)findViewById(R.id.NEXT);
  backButton = (Button)findViewById(R.id.BACK);
  
  if (LoginScreen.portraitMode)
  	   setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
   else
  	   setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
   

  
  // Only G29 changes the labels and hides the message text; any other type keeps the layout's
  // defaults.
  if(Confirm.transactionType.equals("G29")){
	  chequeNumLabel.setText(getString(R.string.ID_ChequeNum));
	  amountLabel.setText(getString(R.string.amount));
	  messageText.setVisibility(View.INVISIBLE);
  }
  
  // The incoming extras must exist, since Next writes into this Bundle; values passed by earlier
  // screens travel on to ConfirmSMS along with the two new keys.
  extras = getIntent().getExtras();
  nextButton.setOnClickListener(new View.OnClickListener(){
      public void onClick(View arg0) {
          String startChe       = startField.getText().toString();
          String stopChe       = stopField.getText().toString();
          // Either field being empty blocks navigation with a dialog that only OK can close.
          if(startChe == null ||startChe.equals("") ||stopChe == null ||stopChe.equals("")){
        	   Dialog dialog = new AlertDialog.Builder(EnterInfo.this)
	              .setTitle("Input can not be empty!")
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
          
 		extras.putString("startChe", startChe);
 		extras.putString("stopChe", stopChe);
        MainActivity.launchIntent.setClass(EnterInfo.this, ConfirmSMS.class);
        // putExtras merges, so earlier values under "startChe" or "stopChe" on the shared Intent
        // are overwritten with these.
        MainActivity.launchIntent.putExtras(extras);
        startActivity(MainActivity.launchIntent);
        finish();
      }
  });
   
  backButton.setOnClickListener(new View.OnClickListener(){
    public void onClick(View arg0) {
    	Bundle bundle = new Bundle();
        // "where" is sent as a short, so NewMainScreen has to read it with a matching type.
        bundle.putShort("where", (short)0);
        MainActivity.launchIntent.setClass(EnterInfo.this, NewMainScreen.class);
		MainActivity.launchIntent.putExtras(bundle);
        startActivity(MainActivity.launchIntent);
        finish();
    }
    
});
 }
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent msg){
   if (keyCode == KeyEvent.KEYCODE_BACK){
    // The Back key takes the same route as backButton; every key is reported as handled.
    backButton.performClick();
    
   }
    return true;
 }
}
