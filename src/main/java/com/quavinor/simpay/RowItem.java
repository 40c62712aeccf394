/*
 * Contract for list rows: whether a row can be selected, and how it builds its view.
 */
package com.quavinor.simpay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public interface RowItem {
	boolean isSelectable();
	View createView(int position, LayoutInflater inflater, Context context, View convertView);
}
