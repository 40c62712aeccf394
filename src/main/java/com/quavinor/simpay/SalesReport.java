/*
 * Activity that lists eight report titles. Row 0 sets code 16 and opens Result, and rows 1 to 3
 * open EnterTime with their own title as the label. Each move uses the shared
 * MainActivity.launchIntent and finishes this screen. Back, by button or key, returns to
 * NewMainScreen.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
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

public class SalesReport extends Activity{
	
	private ArrayAdapter<String> reportAdapter;
	private ListView reportList;
	TextView titleView;
	int selectedIndex=0;
	/**
	 * Filled in onCreate with eight titles, in the order that the click handler's positions refer
	 * to.
	 */
	String[] reportTitles=new String[8];
	Button backButton;
	
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        AppUtils.acquireWakeLock(this);
        // Only the content view changes with layoutSize; the list rows use myline at both sizes.
        if(LoginScreen.layoutSize.equals("0")) this.setContentView(R.layout.salereport);
        else this.setContentView(R.layout.salereport_big);
        titleView = (TextView)findViewById(R.id.textView2);
        titleView.setBackgroundColor(Color.LTGRAY);
        backButton = (Button)findViewById(R.id.BACK);
        //select reports shown here
        reportTitles[0] = getString(R.string.Enday);
        reportTitles[1] = getString(R.string.Sumry);
        reportTitles[2] = getString(R.string.Clerk);
        reportTitles[3] = getString(R.string.Dtail);
        reportTitles[4] = getString(R.string.NewInvc);
        reportTitles[5] = getString(R.string.LstInvc);
        reportTitles[6] = getString(R.string.Lst2ndInvc);
        reportTitles[7] = getString(R.string.Lst3rdInvc);
        if(LoginScreen.portraitMode) setRequestedOrientation(  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        else  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        
		reportAdapter = new ArrayAdapter<String>(this, R.layout.myline, R.id.row_text, reportTitles);
		reportList = (ListView)findViewById(R.id.myList);
		reportList.setAdapter(reportAdapter);
		// Clears the result code when the screen opens; rows 1 to 3 do not set it themselves.
		Result.setResultCode(0);
		reportList.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> a,View v, int position, long id) { 
				// The clicked row turns blue just before the screen is left.
				v.setBackgroundResource(R.color.blue);
				if (position == 0) {
					Result.setResultCode(16);
					MainActivity.launchIntent.setClass(SalesReport.this, Result.class);	
				}
				else if (position == 1) {
					
					EnterTime.setLabelText(String.valueOf(reportTitles[position]));
					MainActivity.launchIntent.setClass(SalesReport.this, EnterTime.class);	
				}
				else if (position == 2) {
					EnterTime.setLabelText(String.valueOf(reportTitles[position]));
					MainActivity.launchIntent.setClass(SalesReport.this, EnterTime.class);
				}
				else if (position == 3) {
					EnterTime.setLabelText(String.valueOf(reportTitles[position]));
					MainActivity.launchIntent.setClass(SalesReport.this, EnterTime.class);
				}
     			startActivity(MainActivity.launchIntent); 
     			finish();
			}});
		
		backButton.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		MainActivity.launchIntent.setClass(SalesReport.this,NewMainScreen.class);
    			startActivity(MainActivity.launchIntent);
        		finish();
        	}});
	}
	
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Key code 4 is Back and runs the back button's handler. Every key returns true, so none
		// of them are passed on.
		if (keyCode == 4) {
			backButton.performClick();
		}
		return true;
	}
}
