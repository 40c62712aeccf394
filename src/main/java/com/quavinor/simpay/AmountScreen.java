/*
 * Shows the amounts of the selected group as a grid and routes a tap by ProductScreen.productType.
 * A TF product copies the item into Confirm and Result and moves to EnterPhone. An EP, empty or
 * null type copies more fields, sets result code 2 and moves to Confirm, after a minimum-order
 * check outside demo mode. amountGroups and selectedIndex, set through the static setters, must be
 * valid before onCreate. Every move reuses MainActivity.launchIntent and finishes this activity.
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmountScreen extends Activity
{
	public static List<SelectionItem> amountGroups;
	public static int selectedIndex;
	public static String selectedAmount = "";
	public Button backButton;
	private TextView titleText;
	/**
	 * Cleared, together with resetFlag, when the back button leaves the screen.
	 */
	public static boolean isTestMode = false;
	public static boolean resetFlag = false;
    /**
     * Cleared on create and again before the check in each EP tap, so the minimum-order test reads
     * it as false here.
     */
    public static boolean minOrderWaived=false;

    private GridView amountGrid;
	private SimpleAdapter gridAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        AppUtils.acquireWakeLock (this);

        if (LoginScreen.layoutSize.equals("0"))
		{
			setContentView(R.layout.amount);
		}
		else
		{
			setContentView(R.layout.amount_big);
		}
		if(LoginScreen.portraitMode)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		backButton = (Button) findViewById(R.id.BACK);
		titleText = (TextView) findViewById(R.id.textView2);
     	titleText.setText(amountGroups.get(selectedIndex).getName());
     	titleText.setBackgroundColor(Color.LTGRAY);
     	titleText.setHorizontallyScrolling(false);

     	amountGrid = (GridView) findViewById(R.id.myList);
         minOrderWaived=false;
        if (isTestMode)
        {
        	gridAdapter = new SimpleAdapter(this, buildGridData(),
    				R.layout.amountgrid_withoutstock, new String[] {"Text1"},
    				                new int[] {R.id.itemAmount});
		} else {
		 	gridAdapter = new SimpleAdapter(this, buildGridData(),
    				R.layout.amountgrid_withoutstock, new String[] {"Text1"},
    				                new int[] {R.id.itemAmount});
		}
		amountGrid.setAdapter(gridAdapter);

     	amountGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		   		String product_Code = "";
		   		// Types other than EP and empty are kept as the product code. Null, "EP" and ""
		   		// all become "", so the second branch handles them.
		   		if (ProductScreen.productType!=null && !ProductScreen.productType.equals("EP") && !ProductScreen.productType.equals(""))
		   			product_Code = ProductScreen.productType;

		   		// Only TF goes to EnterPhone. The pending flag comes from the group's multi-select
		   		// setting.
		   		if (product_Code.equals("TF")) {
			   		String itemName = amountGroups.get(selectedIndex).getItemName(position);
			   		String hint = amountGroups.get(selectedIndex).getHint();
			   		selectedAmount = amountGroups.get(selectedIndex).getItemCode(position);
			   		Confirm.saleAmount = itemName;
					Confirm.amount = selectedAmount;
					Confirm.title = amountGroups.get(selectedIndex).getName();
					Result.setAmountAndProduct(itemName, hint);

					Result.setPending(amountGroups.get(selectedIndex).isMultiSelect());

	            	MainActivity.launchIntent.setClass(AmountScreen.this, EnterPhone.class);
		   		}
		   		else if (product_Code.equals("EP") || product_Code.equals("")) {
		   			Map itemAtPosition = (Map) amountGrid.getItemAtPosition(position);

                    minOrderWaived=false;
			   		String itemName = amountGroups.get(selectedIndex).getItemName(position);
			   		String hint = amountGroups.get(selectedIndex).getHint();
			   		selectedAmount = amountGroups.get(selectedIndex).getItemCode(position);
					Confirm.cardPin = selectedAmount;
			   		Confirm.amount = selectedAmount;
			   		Confirm.mode = position;
			   		Confirm.title = amountGroups.get(selectedIndex).getName();
			   		Confirm.pin = amountGroups.get(selectedIndex).getHint();
			   		Confirm.serial = amountGroups.get(selectedIndex).getItemName(position);
			   		Result.setResultCode(2);
			   		Result.setAmountAndProduct(itemName, hint);
   			// Demo mode skips the minimum-order check.
   			if(LoginScreen.demoMode)
   			{
   							VoucherScreen.reset();
                				MainActivity.launchIntent.setClass(AmountScreen.this, Confirm.class);
   			}
   			else
   			 if(minOrderWaived ||
                            !ActivityHelper.accessPref(AmountScreen.this, "keyCountry", null, true).equals(Integer.toString(12)) ||
                            Integer.parseInt(itemName)>=100) {
                        VoucherScreen.reset();
                        MainActivity.launchIntent.setClass(AmountScreen.this, Confirm.class);
                    }
			   		  else
                        {
                            // Below the minimum online order: stay on this screen
                            Dialog dialog = new AlertDialog.Builder(AmountScreen.this)
					.setTitle(getString(R.string.ID_MINIORDERONLINE))
					.setPositiveButton(getString(R.string.ID_OK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							paramDialogInterface.dismiss();
						}
					})
					.create();
			dialog.setCancelable(false);
			dialog.show();
                            return;
                        }
		   		}

		   		startActivity(MainActivity.launchIntent);
				finish();
		   }
		 });

 		backButton.setOnClickListener(new View.OnClickListener() {
     		public void onClick(View arg0) {
                isTestMode = false;
				resetFlag = false;

 	            Bundle bundle = new Bundle();
	            bundle.putShort("where", (short) 0);
				MainActivity.launchIntent.setClass(AmountScreen.this, NewMainScreen.class);
				MainActivity.launchIntent.putExtras(bundle);
				startActivity(MainActivity.launchIntent);
				finish();
     		}
	  	});
     }

        /**
         * Builds one row per item in item order, with the item code under Text1, so a clicked
         * position indexes the same item in the group. An empty group gives an empty grid.
         */
        private ArrayList<HashMap<String, Object>> buildGridData() {

			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
			SelectionItem selItem=amountGroups.get(selectedIndex);
		 	int count = selItem.getCount();
		 	for (int i=0; i<count; i++)
		 	{
		 		HashMap<String, Object> map = new HashMap<String, Object>();
		 	   	map.put("Text1",selItem.getItemCode(i));
		 	  	list.add(map);
		 	}

		 	return list;
		}

    	/**
    	 * Stores the shared list read by the next onCreate and returns the same reference.
    	 */
    	public static List<SelectionItem> setAmountGroups(List<SelectionItem> items) {
			amountGroups = items;

			return amountGroups;
		}

	    /**
	     * Sets which group the next onCreate shows; it must be a valid index into amountGroups.
	     */
	    public static int setSelectedIndex(int index) {
			selectedIndex = index;

			return selectedIndex;
		}

        /**
         * The back key runs the back button's listener. Every key returns true, so none reaches
         * the default handling.
         */
        @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				backButton.performClick();
			}
			return true;
		}
 }
