/*
 * Lets the user set the payment server's address from a domain and a port, stores the resulting
 * service URL, and continues to TestWebConnection. Next builds the URL into the static
 * ActivityHelper.G_SERVICE_URL and passes it to ActivityHelper.accessPref before navigating. Back,
 * and the hardware Back key, return to ServerSel.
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

public class EnterDomain extends Activity{
  EditText domainField , portField;
  Button nextButton, backButton;
  TextView titleText;
  public static boolean domainLocked = false;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
   super.onCreate(savedInstanceState);
   AppUtils.acquireWakeLock(this);
   if (LoginScreen.layoutSize.equals("0")){
    setContentView(R.layout.enterdomain);
   }else {
    setContentView(R.layout.enterdomain_big);
   }
   titleText = (TextView)findViewById(R.id.textView2);
   titleText.setBackgroundColor(Color.LTGRAY);
   domainField = (EditText)findViewById(R.id.editText1);
   portField = (EditText)findViewById(R.id.editText2);
   domainField.setHint("pos.payserver.example");
   // 444 is only a prefilled default the user can overwrite; the domain field shows a hint and
   // starts empty.
   portField.setText("444");
   nextButton = (Button)findViewById(R.id.NEXT);
   backButton = (Button)findViewById(R.id.BACK);
   
   if (LoginScreen.portraitMode)
   	   setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    else
   	   setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    
   
   nextButton.setOnClickListener(new View.OnClickListener(){
       public void onClick(View arg0) {
           String domain       = domainField.getText().toString();
           String port       = ":" +portField.getText().toString();
           if(domain == null ||domain.equals("") ||port == null ||port.equals("")){
        	   Dialog dialog = new AlertDialog.Builder(EnterDomain.this)
                       .setTitle("Warning:Domain and Port can't be empty!")
                       .setNegativeButton("OK",
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog,int which) {
                                       dialog.dismiss();
                                   }
                               }).create();

           dialog.setCancelable(false);
           dialog.show();
       return;
           }else{
        	   // The URL is the scheme, the domain, ":" and the port, then the service path:
        	   // domain "pos.payserver.example" with port "444" gives urlScheme +
        	   // "pos.payserver.example:444" + servicePath.
        	   ActivityHelper.G_SERVICE_URL = ActivityHelper.urlScheme+domain+port+ ActivityHelper.servicePath;
        	   // The same value is also handed to accessPref under the preference key "keyUrl",
        	   // besides being held in the static field.
        	   ActivityHelper.accessPref(EnterDomain.this, "keyUrl", ActivityHelper.G_SERVICE_URL, false );
           }
          
   		   
           
           // Navigation adds no extras; the shared Intent keeps whatever it already carries.
           MainActivity.launchIntent.setClass(EnterDomain.this, TestWebConnection.class);
           startActivity(MainActivity.launchIntent);
           finish();
       }
   });
    
   backButton.setOnClickListener(new View.OnClickListener(){
     public void onClick(View arg0) {
          
           	MainActivity.launchIntent.setClass(EnterDomain.this, ServerSel.class);
           	startActivity(MainActivity.launchIntent);
           	finish();
     }
     
 });
 }
 
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent msg){
   // The Back key is routed through backButton to ServerSel, and every key is reported as handled.
   if (keyCode == KeyEvent.KEYCODE_BACK){
    backButton.performClick();
    
   }
    
    return true;
 }

}
