/*
 * Builds a non-selectable section header row whose text is set with setSectionTitle. The layout it
 * inflates depends on the app-wide LoginScreen.layoutSize setting.
 */
package com.quavinor.simpay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TitleItem implements RowItem {
	private String sectionTitle;

	public TitleItem() {

	}

	public void setSectionTitle(String sectionTitle) {

		this.sectionTitle = sectionTitle;

	}

	/**
	 * Returns the normal title layout only when layoutSize is exactly "0"; any other value selects
	 * title_big. layoutSize must be non-null, or equals throws NullPointerException.
	 */
	public int getLayoutId() {
		
		if(LoginScreen.layoutSize.equals("0")) {
			
			return R.layout.title;
		}
		else {
			
			return R.layout.title_big;
		}
		
	
	}
	
	
	@Override
	public boolean isSelectable() {

		return false;
	}


	@Override
	public View createView(int position, LayoutInflater inflater, Context context, View root) {
		LinearLayout layout      = (LinearLayout) inflater.inflate(getLayoutId(), null);
		TextView section         = (TextView) layout.findViewById(R.id.section_title);
		// A null sectionTitle leaves the header empty.
		section.setText(sectionTitle);
		return layout;
	}

}
