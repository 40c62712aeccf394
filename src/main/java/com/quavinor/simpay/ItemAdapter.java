/*
 * Binds each row through SimpleAdapter's usual mapping, then adjusts the icon and label from extra
 * keys in that row's map, which must be a HashMap. A row whose "image" value is -1 hides the icon
 * and shows "itemTextShow" on a bordered background chosen by the "backGround" name. Any other
 * value is set as the icon's drawable resource.
 */
package com.quavinor.simpay;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemAdapter extends SimpleAdapter {

	private Context context;
	private String defaultText = "";

	public ItemAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = super.getView(position, convertView, parent);
		TextView textView = (TextView) view.findViewById(R.id.itemText);
		ImageView bt = (ImageView) view.findViewById(R.id.itembutton);
		HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
		String itemText = ((String) map.get("itemText"));
		String itemTextShow = ((String) map.get("itemTextShow"));
		String backGround = ((String) map.get("backGround"));

		// A missing or non-Integer "image" makes the cast throw, and resId then stays 0, so the
		// icon branch runs.
		int resId = 0;
		try {
			resId = ((Integer) map.get("image")).intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (resId != -1) {
			bt.setImageResource(resId);

		} else {
			bt.setVisibility(View.INVISIBLE);
			// "backGround" must be non-null here. "orange" and "turquoise" share one drawable, and
			// any other name leaves the inflated background.
			if (backGround.equals("gray")) {
				textView.setBackgroundResource(R.drawable.text_view_boarder_gray);
			} else if (backGround.equals("orange")) {
				textView.setBackgroundResource(R.drawable.text_view_boarder_rokel);
			} else if (backGround.equals("blue")) {
				textView.setBackgroundResource(R.drawable.text_view_boarder_blue);
			} else if (backGround.equals("turquoise")) {
				textView.setBackgroundResource(R.drawable.text_view_boarder_rokel);
			}
			textView.setText(itemTextShow);
		}
		return view;
	}

}
