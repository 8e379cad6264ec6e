/*
 * Feeds author entries into list cells, each showing the entry's value and, for count values 301
 * to 303, a new icon. setAuthors sets the list by reference and removeAuthor thins it. In
 * debuggable builds each title is prefixed with its key in brackets.
 */
package com.belritra.appclub;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.ServerData.Entry;
import app.store.AppUtils;

import com.bms.romanceg.R;

import java.util.ArrayList;

public class AuthorListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private  final boolean showAuthorName;
	private ArrayList<Entry> authors;

	AuthorListAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		authors = null;
		showAuthorName = AppUtils.isDebuggable(context);
	}

	public Entry getItem(int i) {
		if (authors == null) { return null; }
		if (authors.size() < 1) return null;
		if (authors.size() <= i) {return null;}
		return authors.get(i);
	}
	
	/**
	 * Removes every entry whose key matches ignoring case, advancing only when nothing was removed
	 * so consecutive matches are all caught. Each entry must have a non-null key.
	 */
	void removeAuthor(String authorId) {
		if (authors == null) return;
		int i = 0;
		while (authors != null && authors.size() > i) {
			if (authors.get(i).key.equalsIgnoreCase(authorId)) {
				authors.remove(i);
			} else {
				++i;
			}
		}
	}

	public void setAuthors(ArrayList<Entry> authors) { this.authors = authors; }

	@Override
	public int getCount() {
		int count;
		if (authors == null) {
			count = 0;
		} else {
			count = authors.size();
		}
		return count;
	}

	public long getItemId(int arg0) { return arg0; }

	public View getView(int position, View convertView, ViewGroup parent) {
		if (authors == null) { return null; }
		if (authors.size() <= position) { return null; }
		View v;
		if (convertView == null) {
			v = inflater.inflate(R.layout.appclub_more_interest_authorcell, parent, false);
		} else {
			v = convertView;
		}
		Entry item = authors.get(position);
		TextView authorTitle = v.findViewById(R.id.txtView_Title);
        // For example, key "12" and value "Name" show as "[12]  Name" in a debuggable build and as
        // "Name" otherwise.
        if (authorTitle != null)authorTitle.setText(showAuthorName ? ("[" + item.key + "]  " + item.value) : item.value);

        ImageView imgNew = v.findViewById(R.id.imgView_IconNew);
		ImageView imgUp = v.findViewById(R.id.imgView_IconUp);
		// Here count only selects the icon: 301, 302 or 303 show the new icon, and the up icon is
		// hidden for every row.
		switch (item.count) {
		case 301:
		case 302:
		case 303:
			imgNew.setVisibility(View.VISIBLE);
			break;
		default:
			imgNew.setVisibility(View.GONE);
			break;
		}
		imgUp.setVisibility(View.GONE);
		return v;
	}
}
