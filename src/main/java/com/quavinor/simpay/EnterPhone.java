/*
 * Asks for a phone or meter number, with suggestions from a list of up to 30 recent entries saved
 * in preferences under the key Confirm.title. loadRecentPhones runs before the adapter is built,
 * so the suggestions show the saved list. On Next, a non-empty number is saved to the list and
 * then sent on according to ProductScreen.productType: it sets static fields on Confirm and
 * Result, resets VoucherScreen and starts either Confirm or Result. Back goes to EnterAmount or
 * NewMainScreen, depending on EnterAmount.routeToPhone.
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
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

public class EnterPhone extends Activity {

	TextView titleView,promptView; 
	AutoCompleteTextView phoneField;
	Button nextButton, backButton; 
	public static String selectedPhone = "";
	/**
	 * The array is static, so it persists across instances of this screen; empty slots always hold
	 * "" after loading, never null.
	 */
	private static String[] phoneList = new String[30];
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		AppUtils.acquireWakeLock(this);
		if(LoginScreen.layoutSize.equals("0")){
			setContentView(R.layout.enterphonenum);
		}else{
			 setContentView(R.layout.enterphonenum_big);
		}
		
		promptView = (TextView)findViewById(R.id.textView3);
		titleView = (TextView)findViewById(R.id.textView2);
		titleView.setBackgroundColor(0xFFCCCCCC);
		phoneField = (AutoCompleteTextView)findViewById(R.id.editText1);
		nextButton = (Button)findViewById(R.id.NEXT);
		backButton = (Button)findViewById(R.id.BACK);

		// For transaction type "EL" the same layout is relabelled to ask for a meter number.
		if(Confirm.transactionType.equals("EL")){
			promptView.setText("Meter Number:");
			titleView.setText("ENTER METER NUMBER");
		}
		
		loadRecentPhones();
		// The adapter is built on the array after loading, so the suggestions hold the saved
		// entries, including blank slots.
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, phoneList);
		
		phoneField.setAdapter(adapter);
		phoneField.requestFocus();
		phoneField.setText("");
		phoneField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		if(LoginScreen.portraitMode){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// extras is read only by the TV/VP branch, through the key "pro".
		final Bundle extras = getIntent().getExtras();
		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				//check phone number
				String phone = phoneField.getText().toString();
				
				if (phone == null || phone.equals("")) 
				{
					// Both tests match here, so msg is always ID_WPNCBE.
					String msg = "";
					if (phone == null || phone.equals(""))
						msg = getString(R.string.ID_WPNCBE);
					else
						msg = getString(R.string.ID_CPNIBFP);
					
					Dialog dialog = new AlertDialog.Builder(EnterPhone.this)
					.setTitle(getString(R.string.ID_ERROR)).setMessage(msg).setNegativeButton(getString(R.string.ID_OK),
							new DialogInterface.OnClickListener() {

						
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					}).create();
					dialog.setCancelable(false);
					dialog.show();
				    
				    return;
				}
				
				// The number is saved before the product type is checked, so it is stored even
				// when no branch below matches; for any other type no screen is started.
				selectedPhone = phone;
				saveRecentPhone(selectedPhone);
				
				// TF only records the phone and a result code, then goes to Confirm.
				if (ProductScreen.productType.equals("TF")) {
					Confirm.phoneNumber = selectedPhone;
					Result.setResultCode(23);
					VoucherScreen.reset();
					MainActivity.launchIntent.setClass(EnterPhone.this, Confirm.class);
					EnterPhone.this.startActivity(MainActivity.launchIntent);
					EnterPhone.this.finish();
				}else if(ProductScreen.productType.equals("TV")||ProductScreen.productType.equals("VP")){
					String amount = Confirm.amount;
					Confirm.phoneNumber = selectedPhone;
					Confirm.saleAmount = amount;
					VoucherScreen.reset();
					
					Result.setAmountAndProduct(amount, extras.getString("pro"));
					Result.setResultCode(24);					
					Result.setPayeeAlias(selectedPhone, amount);
					
					MainActivity.launchIntent.setClass(EnterPhone.this, Confirm.class);					
					EnterPhone.this.startActivity(MainActivity.launchIntent);
					EnterPhone.this.finish();
				}else if(ProductScreen.productType.equals("DI")){
					Confirm.phoneNumber = selectedPhone;
					
					// DI goes the other way: Confirm.amount is overwritten with saleAmount, and
					// the flow goes straight to Result.
					Confirm.amount = Confirm.saleAmount;
					
					VoucherScreen.reset();
					Result.setResultCode(32);
					Result.setPayeeAlias(selectedPhone,null);
					
					//navigate to Result
					MainActivity.launchIntent.setClass(EnterPhone.this, Result.class);
					EnterPhone.this.startActivity(MainActivity.launchIntent);
					EnterPhone.this.finish();
				}else if(ProductScreen.productType.equals("EL")){
					// EL also skips Confirm and goes directly to Result, with result code 50.
					Confirm.phoneNumber = selectedPhone;
					VoucherScreen.reset();
					Result.setResultCode(50);
					Result.setPayeeAlias(selectedPhone,null);
					
					//navigate to Result
					MainActivity.launchIntent.setClass(EnterPhone.this, Result.class);
					EnterPhone.this.startActivity(MainActivity.launchIntent);
					EnterPhone.this.finish();
				}
			}
		});
		
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// When routeToPhone is false the main screen is opened with "where" set to 0,
				// merged into the shared intent.
				if(EnterAmount.routeToPhone){
					MainActivity.launchIntent.setClass(EnterPhone.this, EnterAmount.class);
					EnterPhone.this.startActivity(MainActivity.launchIntent);
					EnterPhone.this.finish();
				}else{
					//go back to main screen
					Bundle bundle = new Bundle();
					bundle.putShort("where", (short)0);
					MainActivity.launchIntent.setClass(EnterPhone.this, NewMainScreen.class);
					MainActivity.launchIntent.putExtras(bundle);
					EnterPhone.this.startActivity(MainActivity.launchIntent);
					EnterPhone.this.finish();
				}
			}
		});
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButton.performClick();
		}
		return true;
	}
	/**
	 * Scans in order: the first empty or "null" slot takes the number, an existing match stops the
	 * scan with no change, and if neither happens by the last slot that slot is overwritten. For
	 * example, with all 30 slots full of other numbers, the new number replaces index 29.
	 */
	private void saveRecentPhone(String phone){
		
		for(int i=0;i<phoneList.length;i++){
			
			if(phoneList[i]==null||phoneList[i].equals("")||phoneList[i].equals("null")){				
				phoneList[i] = phone;
				break;
			}
			if(phoneList[i].equals(phone)){
				break;
			}
			if(i==phoneList.length-1){
				phoneList[i] = phone;
				break;
			}
		}
		// Arrays.toString gives a form like "[a, b, , ]", which loadRecentPhones parses back into
		// the array.
		String phoneListString = Arrays.toString(phoneList);
		ActivityHelper.accessPref(this, Confirm.title, phoneListString, false);
	}
	private void loadRecentPhones(){
		
		// Removes brackets and spaces before splitting on commas, so "[a, b, , ]" becomes "a,b,,"
		// and then ["a", "b"], because split drops trailing empty strings.
		String token = ActivityHelper.accessPref(this, Confirm.title, null, true).trim();
		token = token.replace("[", "");
		token = token.replace("]", "");
		token = token.replace(" ", "");
		
		String[] tokenStr = token.split(",");
		// More than 30 tokens leaves the array as it is; otherwise slots past the last token are
		// cleared.
		if(tokenStr.length<=phoneList.length){
			for(int i=0; i< phoneList.length ; i++){
				if(i<tokenStr.length)
					phoneList[i] = tokenStr[i];
				else
					phoneList[i] = null;
			}
		}
		// Turns null and the text "null", which Arrays.toString writes for null slots, into "", so
		// the save scan can treat those slots as free.
		for(int i=0; i< phoneList.length ; i++){
			if(phoneList[i] == null||phoneList[i].equals("null"))
				phoneList[i] = "";
		}
	}
}
