/*
 * Fragment that lists report types. Picking one sets a numeric code in Result and moves on, either
 * straight to Result or to EnterTime with the row's title as its label. onCreate builds the titles
 * and the adapter, which onCreateView then attaches, so it relies on Android calling onCreate
 * first. Leaving starts the shared MainActivity.launchIntent and finishes the host activity.
 */
package com.quavinor.simpay;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class Reports extends Fragment {
	/**
	 * Replaced in onCreate by a three-entry array, one entry per row.
	 */
	String[] reportTitles=new String[4];
	View rootView;
	private ListView reportList;
	private ArrayAdapter<String> reportAdapter;
	TextView titleView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
			Bundle savedInstanceState) { 
		
		rootView = inflater.inflate(R.layout.reports, null);
		AppUtils.acquireWakeLock(this.getActivity());
        titleView = (TextView)rootView.findViewById(R.id.textView2);
		titleView.setBackgroundColor(Color.LTGRAY);
		
		if(LoginScreen.portraitMode) getActivity().setRequestedOrientation(  ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		else getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

		reportList = (ListView)rootView.findViewById(R.id.myList);
		reportList.setAdapter(reportAdapter);
		// Clears the result code each time the view is built, before any row is chosen.
		Result.setResultCode(0);
		reportList.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> a,View v, int position, long id) { 
				v.setBackgroundResource(R.color.blue);
				// Row 0 opens Result with code 16. Rows 1 and 2 open EnterTime with codes 15 and
				// 13, and each passes its own title text as the label.
				if (position == 0) {
					Result.setResultCode(16);
					MainActivity.launchIntent.setClass(Reports.this.getActivity(), Result.class);	
				}
				
				else if (position == 1) {
					Result.setResultCode(15);
					EnterTime.setLabelText(String.valueOf(reportTitles[position]));
					MainActivity.launchIntent.setClass(Reports.this.getActivity(), EnterTime.class);
				}  
				else if (position == 2) {
					Result.setResultCode(13);
					EnterTime.setLabelText(String.valueOf(reportTitles[position]));
					MainActivity.launchIntent.setClass(Reports.this.getActivity(), EnterTime.class);
				}    
     			startActivity(MainActivity.launchIntent); 
     			Reports.this.getActivity().finish();			
			}});
		return rootView; 
			
		}
		
	@Override
	public void onCreate(Bundle s) {
		super.onCreate(s);
		reportTitles = new String[3];
		reportTitles[0] = getString(R.string.Enday);
		reportTitles[1] = getString(R.string.Sumry);
		reportTitles[2] = getString(R.string.Dtail);
		
		// The larger row layout is used whenever layoutSize is anything other than "0".
		if(LoginScreen.layoutSize.equals("0")) reportAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.myline, R.id.row_text, reportTitles);
		else reportAdapter = new ArrayAdapter<String>(this.getActivity(), R.layout.myline_big, R.id.row_text, reportTitles);
		}
	
	
	
}
