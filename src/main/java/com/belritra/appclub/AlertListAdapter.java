/*
 * Shows a list of strings in a list view, one row per string, with each row's title text view
 * holding the string. Rows come from a recycled view when one is offered and are otherwise
 * inflated from the row layout. A null list counts as empty.
 */
package com.belritra.appclub;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bms.romanceg.R;

import java.util.ArrayList;

public class AlertListAdapter extends BaseAdapter {

	AlertListAdapter(Activity activity, ArrayList<String> items) {

		inflater = activity.getLayoutInflater();

		this.items = items;
	}

	private final LayoutInflater inflater;

	private final ArrayList<String> items;

	@Override
	public String getItem(int position) {
		if(items == null)
			return "";
		// Out-of-range positions return an empty string instead of throwing, so getView shows a
		// blank title.
		if(position < 0 || items.size() <= position)
			return "";

		return items.get(position);
	}

	@Override
	public int getCount() {

		if(items == null)
			return 0;

		return items.size();
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null)
			convertView = (View)inflater.inflate(R.layout.alertlistrow, parent, false);

		// If inflation gives no view, it is returned as is and nothing is filled in.
		if(convertView == null)
			return convertView;

		TextView textview_title = (TextView)convertView.findViewById(R.id.textView_titllename);
		

		if(textview_title != null)
		{
			String name = getItem(position);
			textview_title.setText(name);
		}
		return convertView;
	}
}
