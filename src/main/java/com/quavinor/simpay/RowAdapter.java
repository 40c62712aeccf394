/*
 * Adapts a list of RowItem objects for a list view, handing each row's view to the item's
 * createView and its enabled state to isSelectable. Items and section labels are only ever
 * appended, and each row's id is simply its position.
 */
package com.quavinor.simpay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class RowAdapter extends BaseAdapter {
	protected ArrayList<RowItem> items;
	private LayoutInflater inflater;
	private Context context;
	
	public RowAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<RowItem>();
	}
	
	public int getCount() {
		return items.size();
	}
	
	public Object getItem(int position) {
		return items.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position).createView(position, inflater, context, convertView);
	}
	
	public void addItems(List<RowItem> itemList) {
		items.addAll(itemList);
	}
	
	@Override
	public boolean isEnabled(int position) {
		return items.get(position).isSelectable();
	}
	
	/**
	 * Appends a TitleItem carrying the label as a section heading after the current items.
	 */
	public void addLabel(String label) {
		TitleItem titleItem = new TitleItem();
		titleItem.setSectionTitle(label);
		items.add(titleItem);
	}
}
