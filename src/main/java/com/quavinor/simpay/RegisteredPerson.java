/*
 * Lists four fixed person names and passes the chosen one on to EnterAmount as the "regPerson"
 * extra, from "1" to "4" for rows 0 to 3. Back, by button or key, returns to
 * SelectSourceAccountSMS. Both moves go through the shared MainActivity.launchIntent and finish
 * this screen.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RegisteredPerson extends Activity {
	
	TextView titleView;
	ListView personList;
	ArrayAdapter<String> personAdapter;
	/**
	 * These are the names shown in the list, and their order decides which "regPerson" value each
	 * row sends.
	 */
	String[] personNames = {"First", "Second", "Thired", "Fourth"};//測試資料表
	Button backButton;
	Bundle personExtras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.acquireWakeLock(this);
        // Uses the balancesms layouts, whose list, button and title ids are looked up below.
        if(LoginScreen.layoutSize.equals("0")) this.setContentView(R.layout.balancesms);
        else this.setContentView(R.layout.balancesms_big);
        
        personList = (ListView)findViewById(R.id.balasms);
        backButton = (Button)findViewById(R.id.BACK);
        titleView = (TextView)findViewById(R.id.textView1);
        titleView.setText("Registered person:");
        personAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, loadPersonNames());        
        personList.setAdapter(personAdapter);    
        if(LoginScreen.portraitMode) setRequestedOrientation(  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        
        // One bundle per screen, filled only when a row is picked.
        personExtras = new Bundle();

        backButton.setOnClickListener(new OnClickListener(){
       	@Override
       	public void onClick(View v) {
           	MainActivity.launchIntent.setClass(RegisteredPerson.this,SelectSourceAccountSMS.class);
           	startActivity(MainActivity.launchIntent);
           	finish();
       	}});

        personList.setOnItemClickListener(new OnItemClickListener() {
      		public void onItemClick(
      		       AdapterView<?> parent, View v, int position, long id) {
       		// The value sent is the row position plus one, as a string; for example, row 2 sends
       		// "3".
       		if(position==0) personExtras.putString("regPerson", "1");
       		else if(position==1) personExtras.putString("regPerson", "2");
       		else if(position==2) personExtras.putString("regPerson", "3");
       		else if(position==3) personExtras.putString("regPerson", "4");
       		MainActivity.launchIntent.setClass(RegisteredPerson.this,EnterAmount.class);
           	MainActivity.launchIntent.putExtras(personExtras);
           	startActivity(MainActivity.launchIntent);
         	finish();
      		}
      	});
    }
    /**
     * Copies the names array into a new list, in the same order, for the adapter.
     */
    private List<String> loadPersonNames() {
    	   List<String> list = new ArrayList<String>();
    	   for (int i = 0; i < personNames.length; i++){
    		   list.add(personNames[i]);
    	   }
    	   return list;
    }	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is Back and does what the back button does. Every key returns true, so none
		// of them reach the system.
		if (keyCode == 4) {
			backButton.performClick();
		}
		return true;
	}
    
}
