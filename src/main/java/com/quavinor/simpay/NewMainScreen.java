/*
 * Hosts the main menu as fragment tabs and holds the Settings tab, which maps list rows to the
 * screens that follow. Each row sets up the shared MainActivity.launchIntent and any static mode
 * flags, starts the next screen and finishes the whole menu activity. Because of that, returning
 * to the menu always creates it again and reads "where" again. Destroying the menu also cancels
 * the Sales tab's idle timer.
 */
package com.quavinor.simpay;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Main menu. Its four tabs are Sales (0), Reports (1), Account (2) and Settings (3); the short
 * extra "where" picks the tab shown first, 0 when it is missing.
 */
public class NewMainScreen extends FragmentActivity {
	private FragmentTabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		setContentView(R.layout.newtab);
		if (LoginScreen.portraitMode)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must come before addTab, and the tab fragments are placed into the
		// android.R.id.tabcontent container.
		tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		tabHost.addTab(tabHost.newTabSpec("sales").setIndicator(getLayoutInflater().inflate(R.layout.mytabsalesind, null)), SalesFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("reports").setIndicator(getLayoutInflater().inflate(R.layout.mytabreportind, null)), Reports.class, null);
		tabHost.addTab(tabHost.newTabSpec("account").setIndicator(getLayoutInflater().inflate(R.layout.mytabecashind, null)), Account.class, null);
		tabHost.addTab(tabHost.newTabSpec("settings").setIndicator(getLayoutInflater().inflate(R.layout.mytabupdateind, null)), Settings.class, null);
		// Callers must store a short, not an int, under "where"; getShortExtra falls back to 0
		// when the extra is missing or has another type.
		tabHost.setCurrentTab(getIntent().getShortExtra("where", (short) 0));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks before leaving the app; every key is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			ActivityHelper.showExitDialog(this);
		return true;
	}

	@Override
	protected void onDestroy() {
		// The Sales tab's idle timer must not fire once the screen is gone.
		SalesFragment.idleTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Settings tab. Rows 0 to 8 start Result with the code at the same position of resultCodes;
	 * the last five rows open Printer, ChangePass, About, and ETransfer for an e-cash transfer or
	 * collection.
	 */
	public static class Settings extends Fragment {
		/**
		 * Entry i belongs to row i of menuItems, so the two arrays must stay in step when rows are
		 * added or moved.
		 */
		int[] resultCodes = { 6, 7, 8, 9, 10, 11, 12, 14, 25 };
		/**
		 * screens[k] is opened by row resultCodes.length + k, which means rows 9 to 13. The two
		 * ETransfer entries differ only by the static flags that onItemClick sets.
		 */
		Class<?>[] screens = { Printer.class, ChangePass.class, About.class, ETransfer.class, ETransfer.class };
		String[] menuItems;
		private ArrayAdapter<String> adapter;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// There are fourteen rows: nine Result rows followed by five screen rows. The last two
			// must stay e-cash transfer and collection, because onItemClick finds them by counting
			// from the end.
			menuItems = new String[] { getString(R.string.lastTrans),
					getString(R.string.serverVersion), getString(R.string.newProduct), getString(R.string.newPromo),
					getString(R.string.setupWiz), getString(R.string.changeLanguage), getString(R.string.reinit),
					getString(R.string.stockReport), getString(R.string.ID_VERSION), getString(R.string.ID_SETPRINTER),
					getString(R.string.changePass), getString(R.string.about), getString(R.string.ecash),
					getString(R.string.ID_ECASHCOLLECTION) };
			if (LoginScreen.layoutSize.equals("0"))
				adapter = new ArrayAdapter<String>(getActivity(), R.layout.myline, R.id.row_text, menuItems);
			else
				adapter = new ArrayAdapter<String>(getActivity(), R.layout.myline_big, R.id.row_text, menuItems);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.settings, null);
			((TextView) rootView.findViewById(R.id.textView2)).setBackgroundColor(Color.LTGRAY);
			ListView listView = (ListView) rootView.findViewById(R.id.myList);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					view.setBackgroundResource(R.color.blue);
					// For example, row 7 sets result code 14 and opens Result, while row 12 takes
					// screens[3], which is ETransfer with ecashMode true.
					if (position < resultCodes.length) {
						Result.setResultCode(resultCodes[position]);
						MainActivity.launchIntent.setClass(getActivity(), Result.class);
					} else {
						// Both flags are written on every screen row, so a value left over from an
						// earlier tap is overwritten. On row 13 only ecashCollectMode is true.
						ETransfer.ecashMode = position == menuItems.length - 2;
						ETransfer.ecashCollectMode = position == menuItems.length - 1;
						MainActivity.launchIntent.setClass(getActivity(), screens[position - resultCodes.length]);
					}
					startActivity(MainActivity.launchIntent);
					// Finishing the host closes the whole tab screen, so the screen that was
					// started has to navigate back to the menu itself.
					getActivity().finish();
				}
			});
			return rootView;
		}
	}
}
