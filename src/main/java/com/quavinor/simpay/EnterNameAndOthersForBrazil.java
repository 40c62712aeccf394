/*
 * Collects a first name, last name, phone, CPF, optional company and a Brazilian state code, then
 * forwards them to CheckHealthAndGetSMS. onCreate picks a small or big layout, fills the region
 * spinner from a fixed list of state codes and wires up Next and Back. Next checks the required
 * fields in a fixed order and shows a dialog that cannot be cancelled for the first failure. Data
 * passes in a new Bundle merged into the static MainActivity.launchIntent that every screen
 * shares. Back, including the hardware key, returns to ServerSel.
 */
package com.quavinor.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EnterNameAndOthersForBrazil extends Activity {

	EditText firstNameField, lastNameField, companyField, phoneField, cpfField;
	TextView titleView;
	Button nextButton, backButton;
	List<String> regions = new ArrayList<String>();
	Bundle extras;
	Spinner regionSpinner;
	
	/**
	 * The array order sets the order of the spinner entries, and the spinner starts on the first
	 * entry, "AC", until the user picks another.
	 */
	String[] stateCodes = { "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES",
			"GO", "MA", "MT", "MS", "MG", "PA", "PB", "PR", "PE", "PI", "RJ",
			"RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		if (LoginScreen.layoutSize.equals("0")) {
			setContentView(R.layout.enternameforbra);
		} else {
			setContentView(R.layout.enternameforbra_big);
		}
		extras = new Bundle();
		backButton = (Button) findViewById(R.id.BACK);
		nextButton = (Button) findViewById(R.id.NEXT);
		firstNameField = (EditText) findViewById(R.id.editText1);
		
		lastNameField = (EditText) findViewById(R.id.editText2);
		companyField = (EditText) findViewById(R.id.editCompany);
		phoneField = (EditText) findViewById(R.id.editPhone);
		cpfField = (EditText) findViewById(R.id.editCPF);
		regionSpinner = (Spinner)findViewById(R.id.selectReg);
		
		titleView = (TextView) findViewById(R.id.textView2);
		

		titleView.setText("Enter");
		titleView.setBackgroundColor(0xFFCCCCCC);

		if (LoginScreen.portraitMode) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		//init spinner
	       for (int i = 0 ; i<stateCodes.length; i++){
	    	   regions.add(stateCodes[i]);
	       }
	       
	        // The adapter holds the String objects from regions, which is why getSelectedItem()
	        // can be cast to String when Next is pressed.
	        ArrayAdapter langAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item, regions);
	    	langAdapter
	                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    
	       regionSpinner.setAdapter(langAdapter);
	       // Selection events are ignored; the chosen state is read only when Next is pressed.
	       regionSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parentView,
											View selectedItemView, int position,long id) {
					
					
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
				
				}
			});
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Back merges no extras of its own, so the shared intent carries whatever was put
				// into it before.
				MainActivity.launchIntent.setClass(EnterNameAndOthersForBrazil.this,
						ServerSel.class);
				EnterNameAndOthersForBrazil.this.startActivity(MainActivity.launchIntent);
				EnterNameAndOthersForBrazil.this.finish();

			}
		});

		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String firstName = firstNameField.getText().toString();
				String lastName = lastNameField.getText().toString();
				String phone = phoneField.getText().toString();
				String cpf = cpfField.getText().toString();
				String company = companyField.getText().toString();
				
				
				// The checks form one else-if chain: first name, last name, phone, then CPF. Only
				// the first failing field gets a dialog, and each branch returns before any data
				// is stored.
				if (firstName == null || firstName.equals("")) {
					Dialog dialog = new AlertDialog.Builder(
							EnterNameAndOthersForBrazil.this).setTitle(
							"First name can't be empty!").setNegativeButton(
							getString(R.string.ID_OK),
							new DialogInterface.OnClickListener() {

								
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}
							}).create();
					dialog.setCancelable(false);
					dialog.show();
					return;
				} else if (lastName == null || lastName.equals("")) {
					Dialog dialog = new AlertDialog.Builder(
							EnterNameAndOthersForBrazil.this).setTitle(
							"Last name can't be empty!").setNegativeButton(
							getString(R.string.ID_OK),
							new DialogInterface.OnClickListener() {

								
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}
							}).create();
					dialog.setCancelable(false);
					dialog.show();
					return;
				} else if (phone == null || phone.equals("")) {
					Dialog dialog = new AlertDialog.Builder(
							EnterNameAndOthersForBrazil.this).setTitle(
							"Phone can't be empty!").setNegativeButton(
							getString(R.string.ID_OK),
							new DialogInterface.OnClickListener() {

								
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}
							}).create();
					dialog.setCancelable(false);
					dialog.show();
					return;
				} else if (cpf == null || cpf.equals("")  || cpf.length()!=11) {
					Dialog dialog = new AlertDialog.Builder(
							EnterNameAndOthersForBrazil.this).setTitle(
							"CPF should be 11 length!").setNegativeButton(
							getString(R.string.ID_OK),
							new DialogInterface.OnClickListener() {

								
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}
							}).create();
					dialog.setCancelable(false);
					dialog.show();
					return;
				}

				extras.putString("firstName", firstName);
				extras.putString("lasttName", lastName);
				extras.putString("Phone", phone);
				extras.putString("CPF", cpf);
				// Company is never checked, so an empty string can be forwarded under this key.
				extras.putString("Company", company);
				// Stores the two-letter code the spinner is showing, for example "SP".
				extras.putString("Region", (String) regionSpinner.getSelectedItem());
				
				// These keys are merged into the shared intent, replacing any earlier values
				// stored under the same names.
				MainActivity.launchIntent.setClass(
						EnterNameAndOthersForBrazil.this, CheckHealthAndGetSMS.class);
				MainActivity.launchIntent.putExtras(extras);
				EnterNameAndOthersForBrazil.this.startActivity(MainActivity.launchIntent);
				EnterNameAndOthersForBrazil.this.finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		// Every key event returns true and is consumed; Back goes through the button handler so it
		// follows the same route.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}
}
