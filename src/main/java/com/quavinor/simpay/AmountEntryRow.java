/*
 * Supplies one non-selectable list row that shows an amount and a value beside an editable field,
 * and keeps whatever the user types in entries, keyed by row position. Each createView call
 * inflates a fresh layout and attaches a watcher that records the text after every change. It then
 * restores any text already stored for that position, so typed input survives the list rebuilding
 * its rows.
 */
package com.quavinor.simpay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class AmountEntryRow implements RowItem {
	private String amount;
	private String unit;
	private String value;
	private String hint;
	private String caption;
	
	/**
	 * Points only at the field built by the most recent createView call; fields of earlier rows
	 * are not tracked here.
	 */
	public EditText entryField = null;
	
	/**
	 * Shared by every view this row creates; an entry is overwritten on each edit and never
	 * removed.
	 */
	HashMap<Integer, String> entries = new HashMap<Integer, String>();
		
	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getAmount() {
		return amount;
	}
	
	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getCaption() {
		return caption;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getUnit() {
		return unit;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	public void setHint(String hint) {
		this.hint = hint;
	}

	public String getHint() {
		return hint;
	}
	
	@Override
	public boolean isSelectable() {
		return false;
	}

	/**
	 * Any layoutSize other than the string "0" selects the larger layout.
	 */
	public int getLayoutId() {
		if (LoginScreen.layoutSize.equals("0"))
			return R.layout.content;
		else
			return R.layout.content_big;
	}
	
	@Override
	public View createView(int position, LayoutInflater inflater, Context context, View convertView) {
		// convertView is ignored, so every call builds a new view with a new watcher.
		RelativeLayout itemLayout = (RelativeLayout) inflater.inflate(getLayoutId(), null);
		
		TextView txtAmount = (TextView) itemLayout.findViewById(R.id.amount);
		TextView txtValue = (TextView) itemLayout.findViewById(R.id.value);
		entryField = (EditText)itemLayout.findViewById(R.id.entervalue);
		
		entryField.setTag(Integer.valueOf(position));
		
		// add watcher to track when values change
		entryField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				entries.put(position, s.toString());
			}
		});
		// The watcher is already attached, so restoring the text also fires afterTextChanged,
		// which stores the same string again.
		if (entries.get(position) != null)
			entryField.setText(entries.get(position).toString());

		// Only amount and value are displayed; unit, hint and caption are held but not shown by
		// this method.
		txtAmount.setText(amount);
		txtValue.setText(value);
		return itemLayout;
	}
}
