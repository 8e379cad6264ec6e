/*
 * Adapts a list of SerialApi.Author entries to list rows, inflating R.layout.alertlistrow when no
 * recycled view is given and putting each author's name into the row's title text. getItem and
 * getCount treat a null list as empty, and getView writes an empty name when getItem returns null
 * or the name is null.
 */
package com.belritra.appclub;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.store.SerialApi;

import com.bms.romanceg.R;

import java.util.ArrayList;

public class AlertListAdapter2 extends BaseAdapter {
    private final LayoutInflater inflater;
	private final ArrayList<SerialApi.Author> alerts;

	AlertListAdapter2(Activity activity, ArrayList<SerialApi.Author> p) {
		super();
		
		inflater = (LayoutInflater)activity.getLayoutInflater();
		alerts = p;
	}

	@Override
	public SerialApi.Author getItem(int position) {
		if (alerts != null && position >= 0 && alerts.size() > position) {
			return alerts.get(position);
		}

		return null;
	}

	@Override
	public int getCount() {
		return (alerts == null) ? 0 : alerts.size();
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so row ids cannot tell authors apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) 
			v = inflater.inflate(R.layout.alertlistrow, parent, false);

		SerialApi.Author p = getItem(position);
        String authorname = "";
		if( p != null )
            authorname = p.authorName;

		if (v != null) {
			TextView tt = (TextView) v.findViewById(R.id.textView_titllename);
			if (tt != null) 
				tt.setText(authorname != null ? authorname : "");
		}

		return v;
	}

}
