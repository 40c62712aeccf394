/*
 * Shows one row with a title label and two text fields, and keeps whatever the user types in them
 * across view rebuilds. createView inflates the row, attaches text watchers that save each field's
 * text into a map keyed by the row position, then writes any saved text back into the fields. The
 * visible flag decides whether the amount field is shown. The two EditText fields always point at
 * the views from the most recent createView call.
 */
package com.quavinor.simpay;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class AmountEntryItem implements RowItem {
	public EditText amountEdit    = null;
	public EditText entryEdit     = null;
	private String title;
	private String value;
	private String description;
	private String subtitle;
	private String caption;
	private boolean visible=false;
	/**
	 * Text typed into the entry field, keyed by row position, so a rebuilt row can show it again.
	 */
	HashMap <Integer, String> enteredValues = new HashMap<Integer, String>();
	/**
	 * Text typed into the amount field, keyed by row position, filled the same way as
	 * enteredValues.
	 */
	HashMap <Integer, String> amountValues = new HashMap<Integer, String>();
	
	

	public void setTitle(String title) {

		this.title = title;

	}
	
	
	public void setVisible(boolean value) {

		this.visible = value;

	}
	
	public boolean isVisible() {
		
		return this.visible;
	}

	public void setCaption(String caption) {

		this.caption = caption;

	}

	public String getCaption() {

		return caption;
	}

	public void setSubtitle(String subtitle) {

		this.subtitle = subtitle;

	}

	public String getSubtitle() {

		return subtitle;
	}

	public void setValue(String value) {

		this.value = value;

	}

	public String getValue() {

		return value;
	}

	public int getLayoutId() {

		return R.layout.phycontent;
	}

	public void setDescription(String description) {

		this.description = description;
	}

	@Override
	public boolean isSelectable() {

		return false;
	}

	@Override
	public View createView(final int position, LayoutInflater inflater, final Context context, View root) {

		RelativeLayout layout = (RelativeLayout) inflater.inflate(getLayoutId(), null);
	
		TextView       amount = (TextView) layout.findViewById(R.id.amount);
		amountEdit            = (EditText) layout.findViewById(R.id.vamount);
		entryEdit             = (EditText) layout.findViewById(R.id.entervalue);
		entryEdit.setTag (new Integer(position));
		amountEdit.setTag(new Integer(position));
		// INVISIBLE hides the amount field but keeps its space in the layout, so the other views
		// stay where they are.
		if (this.isVisible() ){
			((EditText) amountEdit).setVisibility(View.VISIBLE);
		}else{
			((EditText) amountEdit).setVisibility(View.INVISIBLE);
		}

	
		 // use afterTextChanged instead of onTextChanged  
		
		entryEdit.addTextChangedListener(new TextWatcher() {			

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable obj) {
				// Runs after every edit, so the map always holds the field's full current text for
				// this position.
				enteredValues.put(position, obj.toString());

			}

		});
		
		
		
		amountEdit.addTextChangedListener(new TextWatcher() {
			

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable obj) {
				amountValues.put(position, obj.toString());
				
			}

		});		
		
	

		// restore the saved values for this position into the fields
		if (enteredValues.get(position) != null) {
	      
			
			entryEdit.setText(enteredValues.get(new Integer(position)).toString());

		}

		if (amountValues.get(position) != null) {
			this.amountEdit.setText(amountValues.get(new Integer(position)).toString());

		}

		// A null title leaves the label empty.
		amount.setText(title);

		return layout;

	}

}
