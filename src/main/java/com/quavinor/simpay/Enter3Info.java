/*
 * Collects a chequebook request and hands it to ConfirmSMS: a leaf count from one spinner, a typed
 * cheque number and a branch from a second spinner. onCreate fills both option lists through
 * loadOptions before it builds the adapters. The spinner listeners keep selectedType and
 * selectedBranch in step with the user's picks. Next checks those values and the typed number,
 * trims both choices to their leading codes, adds them to the incoming extras and moves on through
 * the shared MainActivity.launchIntent. Back and the hardware back key both return to
 * NewMainScreen.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Enter3Info extends Activity {
	TextView headerText = null;
	TextView titleLabel = null;
	TextView detailLabel = null;
	TextView messageText = null;

	Spinner typeSpinner = null;
	EditText chequeNumberInput = null;
	Spinner branchSpinner = null;


	Button nextButton = null;
	Button backButton = null;
	/**
	 * Extras from the starting intent; Next adds the three request values to this same bundle
	 * before passing it on.
	 */
	Bundle extras = null;

	private List<String> typeOptions;
	private List<String> branchOptions;
	/**
	 * Each holds the full text of the last spinner choice, or null when the spinner reports
	 * nothing selected; Next treats null as missing input.
	 */
	String selectedType = null;
	String selectedBranch = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);

		// Any layoutSize other than "0" picks the large layout, so both layouts need the view ids
		// looked up below.
		if(LoginScreen.layoutSize.equals("0"))   // standard layout
		{
			setContentView(R.layout.enter3info);
		}
		else   // large layout
		{
			setContentView(R.layout.enter3info_big);
		}

		headerText = (TextView) findViewById(R.id.textView2);
		headerText.setBackgroundColor(Color.LTGRAY);

		titleLabel = (TextView) findViewById(R.id.textView3);
		detailLabel = (TextView) findViewById(R.id.textView4);
		messageText = (TextView) findViewById(R.id.textMessage);

		typeSpinner = (Spinner) findViewById(R.id.editText1);
		chequeNumberInput = (EditText) findViewById(R.id.editText2);
		branchSpinner = (Spinner) findViewById(R.id.editPickUp);

		// Must run before the adapters are built, because they wrap typeOptions and branchOptions
		// directly.
		loadOptions();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, typeOptions);

		typeSpinner.setAdapter(adapter);

		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, branchOptions);

		branchSpinner.setAdapter(adapter1);

		typeSpinner.setPrompt("Choose One");
		branchSpinner.setPrompt("Choose One");

		nextButton = (Button) findViewById(R.id.NEXT);
		backButton = (Button) findViewById(R.id.BACK);

		if (LoginScreen.portraitMode)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		extras = getIntent().getExtras();

		typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {


				// The position indexes typeOptions because the adapter was built over that exact
				// list; the prompt is replaced with the chosen text.
				typeSpinner.setPrompt(typeOptions.get(position));
				selectedType = typeOptions.get(position);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

				selectedType = null;
			}

		});



		branchSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {


				branchSpinner.setPrompt(branchOptions.get(position));
				selectedBranch = branchOptions.get(position);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

				selectedBranch = null;
			}

		});


		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String chequeNumber = chequeNumberInput.getText().toString();

				// All three inputs must be non-null and non-empty. If any one fails, a
				// non-cancelable alert appears and the screen stays open with nothing stored.
				if ((selectedType == null || selectedType.equals("")) ||
						(chequeNumber == null || chequeNumber.equals("")) ||
						(selectedBranch == null || selectedBranch.length() <=0))
				{
					Dialog alertDialog = new AlertDialog.Builder(Enter3Info.this).
							setTitle("Input can not be empty!").
							setNegativeButton(getString(R.string.ID_OK), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							}).create();
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
				else
				{
					// keep only the leaf count and the branch code
					selectedType = selectedType.substring(0,2);
					// A branch entry such as "203_..." keeps "203", just as "50 Leaves" kept "50"
					// above. Every option must have at least that many leading characters, or
					// substring throws.
					selectedBranch = selectedBranch.substring(0,3);

					// The keys "typeChe", "NumChe" and "branch" carry the request to the next
					// screen; renaming them here alone breaks that hand-off.
					extras.putString("typeChe", selectedType);
					extras.putString("NumChe", chequeNumber);
					extras.putString("branch", selectedBranch);

					// launchIntent is a shared static intent: setClass repoints it, and putExtras
					// merges this bundle into any extras it already carries from earlier screens.
					MainActivity.launchIntent.setClass(Enter3Info.this, ConfirmSMS.class);
					MainActivity.launchIntent.putExtras(extras);
					startActivity(MainActivity.launchIntent);

					// Finishing removes this screen from the back stack, so coming back needs a
					// fresh launch.
					Enter3Info.this.finish();
				}
			}
		});

	backButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// back to home

			Bundle extras = new Bundle();
			// A new bundle rather than the received extras, so only "where" is added to the shared
			// intent on this path.
			extras.putShort("where", (short)0 );		//back to home

			MainActivity.launchIntent.setClass(Enter3Info.this, NewMainScreen.class);
			MainActivity.launchIntent.putExtras(extras);
			startActivity(MainActivity.launchIntent);

			Enter3Info.this.finish();
		}
	});

	}

	/**
	 * Builds the fixed lists shown by both spinners. Each type entry starts with a two-digit leaf
	 * count and each branch entry with a three-digit code; Next keeps exactly those prefixes.
	 */
	private void loadOptions()
	{
		typeOptions = new ArrayList<String>();
		typeOptions.add("25 Leaves");
		typeOptions.add("50 Leaves");

		branchOptions = new ArrayList<String>();
		branchOptions.add("201_WILBERFORCE");
		branchOptions.add("202_CLINETOWN");
		branchOptions.add("203_BO");
		branchOptions.add("204_WILKINSON");
		branchOptions.add("205_MAKENI");
		branchOptions.add("206_KENEMA");
		branchOptions.add("207_KONO");
		branchOptions.add("208_BROOKFIELDS");
		branchOptions.add("209_PEPEL");
		branchOptions.add("210_LUNGI");
		branchOptions.add("211_BUMBUNA");
		branchOptions.add("212_WELLINGTON");
		branchOptions.add("213_LUNSAR");
		branchOptions.add("214_KISSSROAD");
		branchOptions.add("215_SIAKASTEVENS");

	}

	/**
	 * Sends the hardware back key through the Back button's handler. It returns true for every key
	 * code, so this activity reports all key-down events as handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}
}
