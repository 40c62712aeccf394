/*
 * Lists seven account actions and maps the tapped row to the next screen. Rows 0 to 4 set a result
 * code and open Result, row 5 opens BatchScreen and row 6 PhysicalScreen, and each choice finishes
 * the host activity. onCreate fills the labels and the adapter before onCreateView attaches it.
 * When the keySaveSFB preference reads "1", a non-cancelable dialog first sends the user to
 * BatchResultScreen, carrying the keySavePFB preference as the SEND extra.
 */
package com.quavinor.simpay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class Account extends Fragment {
	TextView headerText;
	private ListView listView;
	View rootView;
	private ArrayAdapter<String> adapter;
	int selectedIndex=0;
	/**
	 * Seven labels whose order must match the row positions handled in the click listener.
	 */
	String[] menuItems=new String[7];
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.account, null);
		AppUtils.acquireWakeLock(getActivity());
		headerText = (TextView) rootView.findViewById(R.id.textView2);
		headerText.setBackgroundColor(Color.LTGRAY);
		listView = (ListView) rootView.findViewById(R.id.myList);
		listView.setAdapter(adapter);
		// Clears any code left by an earlier screen before a row sets a new one.
		Result.setResultCode(0);
		if (LoginScreen.portraitMode)
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Read with an empty default, and an empty or unknown value takes neither branch below.
		String tt=ActivityHelper.accessPref(this.getActivity(),"keySaveSFB","",true);

		// Only "1" shows the pending-download dialog and turns demo mode off; "0" or any other
		// value skips it.
		if(!tt.equals("0")){if(tt.equals("1"))	{
			LoginScreen.demoMode=false;
			Dialog alertDialog = new AlertDialog.Builder(getActivity()).
					setTitle(getString(R.string.ID_DOWNLOADPENDING)).
					setNegativeButton(getString(R.string.ID_OK),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									Bundle extras = new Bundle();
									// The saved keySavePFB value, null when absent, is passed to
									// BatchResultScreen as the SEND extra.
									extras.putString("SEND", ActivityHelper.accessPref(getActivity(), "keySavePFB", null, true));
									MainActivity.launchIntent.putExtras(extras);
									MainActivity.launchIntent.setClass(getActivity(), BatchResultScreen.class);
									startActivity(MainActivity.launchIntent);
									getActivity().finish();
									dialog.dismiss();
								}
							}).
					create();
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Highlights the tapped row before the screen is left.
				view.setBackgroundResource(R.color.blue);
				// Row to code mapping, all on Result: 0 gives 22, 1 gives 18, 2 gives 19, 3 gives
				// 20, 4 gives 21.
				if(position==0)
				{
					Result.setResultCode(22);
					MainActivity.launchIntent.setClass(getActivity(),Result.class);
				}
				else if (position==1)
				{
					Result.setResultCode(18);
					MainActivity.launchIntent.setClass(getActivity(),Result.class);
				}
				else if (position==2)
				{
					Result.setResultCode(19);
					MainActivity.launchIntent.setClass(getActivity(),Result.class);
				}
				else if (position==3)
				{
					Result.setResultCode(20);
					MainActivity.launchIntent.setClass(getActivity(),Result.class);
				}
				else if (position==4)
				{
					Result.setResultCode(21);
					MainActivity.launchIntent.setClass(getActivity(),Result.class);
				}
				else if (position==5)
				{
					MainActivity.launchIntent.setClass(getActivity(),BatchScreen.class);
					startActivity(MainActivity.launchIntent);
					getActivity().finish();
					return;
				}
				else if (position==6)
				{
					MainActivity.launchIntent.setClass(getActivity(),PhysicalScreen.class);
					startActivity(MainActivity.launchIntent);
					getActivity().finish();
					return;
				}
				// Reached only for rows 0 to 4, because rows 5 and 6 start their own screen and
				// return early.
				startActivity(MainActivity.launchIntent);
				getActivity().finish();
			}
		});
		return rootView;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so the adapter already exists when the list view is
		// given it.
		menuItems[0]=getString(R.string.getBalance);
		menuItems[1]=getString(R.string.NewInvc);
		menuItems[2]=getString(R.string.LstInvc);
		menuItems[3]=getString(R.string.Lst2ndInvc);
		menuItems[4]=getString(R.string.Lst3rdInvc);
		menuItems[5]=getString(R.string.ID_BATCH);
		menuItems[6]=getString(R.string.ID_PHYSICAL);
		if (LoginScreen.layoutSize.equals("0"))
			adapter = new ArrayAdapter<String>(getActivity(), R.layout.myline, R.id.row_text, menuItems);
		else
			adapter = new ArrayAdapter<String>(getActivity(), R.layout.myline_big, R.id.row_text, menuItems);
	}

}
