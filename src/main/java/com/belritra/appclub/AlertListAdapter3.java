/*
 * Backs a list view of alert rows that all live in one ArrayList of AlertItem. setAlerts fills the
 * list, mergeAlerts folds incoming alerts into it by case-insensitive product id, and removeAlert
 * shrinks it. getCount, getItem and getView all read that same list and treat a null list as
 * empty. getView binds each row to a recycled or freshly inflated cell, choosing the cover, date
 * and notice text from the item's fields and its flag bits.
 */
package com.belritra.appclub;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.AlertList.AlertItem;
import app.store.AppUtils;

import com.bms.romanceg.R;

import java.util.ArrayList;

public class AlertListAdapter3 extends BaseAdapter {
	private final LayoutInflater inflater;
	private ArrayList<AlertItem> alerts;
	private boolean adultAllowed;
	
 	AlertListAdapter3(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		alerts = null;
	}
	/**
	 * Removes every entry whose product id matches bookId, ignoring case. The index only advances
	 * when nothing is removed, so after the list shifts left a neighbouring match is still
	 * checked. Null entries are stepped over.
	 */
	void removeAlert(String bookId) {
		if (alerts == null) return;
		int i = 0;
		while (i < alerts.size()) {
			AlertItem item = alerts.get(i);
			if (item != null && item.productId.equalsIgnoreCase(bookId)) {
				alerts.remove(i);
			} else {
				++i;
			}
		}
	}
	/**
	 * For each new alert, an existing entry with the same product id (ignoring case) gets the new
	 * flag bits ORed in. Otherwise the new alert is inserted at newIdx, so unmatched alerts land
	 * at the front in their incoming order: existing [A] plus new [B, C] gives [B, C, A]. A null
	 * list is replaced by an empty one before newAlerts is checked, so even a null argument leaves
	 * the adapter with an empty list.
	 */
	void mergeAlerts(ArrayList<AlertItem> newAlerts) {
		int newIdx = 0;
		if (alerts == null) alerts = new ArrayList<>();
		if (newAlerts == null) return;
		for (AlertItem newItem : newAlerts) {
			boolean f = false;
			for (AlertItem item : alerts) {
				if (item.productId.equalsIgnoreCase(newItem.productId)) {
					f =true;
					item.flags |= newItem.flags;
					break;
				}
			}
			if (!f) {
				alerts.add(newIdx, newItem);
				++newIdx;
			}
		}
	}
	/**
	 * Returns null rather than throwing when the list is null, empty, or shorter than the index;
	 * negative indexes are not checked.
	 */
	public AlertItem getItem(int i) {
		if (alerts == null) {
			return null;
        }

        if (alerts.size() < 1) return null;
		
		if (alerts.size() <= i) {
			return null;
		}

		return alerts.get(i);
	}
	
	public ArrayList<AlertItem> getAlerts() {return alerts;}

	/**
	 * Keeps the caller's list reference, so later removeAlert and mergeAlerts calls change that
	 * same list object.
	 */
	void setAlerts(ArrayList<AlertItem> alerts, boolean adultAllowed) {
		this.alerts = alerts;
		this.adultAllowed = adultAllowed;
	}

	public int getCount() {
		int count = 0;
		if (alerts == null) {
			count = 0;
		} else {
			count = alerts.size();
		}
		return count;
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * Returns null instead of a view for a missing list or an out-of-range position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (alerts == null) {
			return null;
		}
		
		if (alerts.size() <= position) {
			return null;
		}
		AlertItem item = alerts.get(position);
		View v = null;
		if (convertView == null) {
			v = inflater.inflate(R.layout.appclub_more_alertcell, parent, false);
		} else {
			v = (View) convertView;
		}
		
		TextView tv;
		
		tv = (TextView) v.findViewById(R.id.cell_txtEvent);
		if (item.event) tv.setVisibility(View.VISIBLE);
		else tv.setVisibility(View.GONE);
		
		tv = (TextView) v.findViewById(R.id.txtView_Title);
		tv.setText(item.title);
		TextView txtNote = (TextView) v.findViewById(R.id.txtView_Note);
		
		ImageView b = (ImageView) v.findViewById(R.id.cell_imgBookcover);

        if (b != null) {
            b.setAlpha(1.0f);
            // Adult items get a placeholder cover at 30% opacity when adult content is not
            // allowed. Alpha is reset to 1 first because a recycled cell may still carry the
            // dimmed value.
            if (item.adult && !adultAllowed) {
                b.setImageResource(R.drawable.adult_cover);
                b.setAlpha(0.3f);
            } else {
                // The cover is decoded from disk only when the path is non-empty and the file
                // exists; otherwise the default cover is shown.
                if (item.imagePath != null && !item.imagePath.isEmpty() && AppUtils.fileExists(item.imagePath)){
                    b.setImageBitmap(BitmapFactory.decodeFile(item.imagePath));
                } else {
                    b.setImageResource(R.drawable.bookcover);
                }
            }
        }
		
		tv = (TextView) v.findViewById(R.id.txtView_Date);
		String dateStr; 
		// A stamp longer than 10 characters is cut to its first 10, so a 16-character stamp shows
		// 10. A null or empty stamp shows "-".
		if (item.stamp != null && item.stamp.length() >= 1) dateStr = item.stamp;
		else dateStr = "-";
		tv.setText(dateStr.length() > 10 ? dateStr.substring(0, 10) : dateStr);

		ImageView imgNew = (ImageView) v.findViewById(R.id.imgView_IconNew);
		ImageView imgUp = (ImageView) v.findViewById(R.id.imgView_IconUp);
		
		int flags = item.flags;
		String noteText;
		// Flag bits are tested in the order 1, then 4, then 2. Bits 1 and 4 show the up icon, and
		// bit 2 shows the new icon with the author's name in the note, so flags 3 display as the
		// bit-1 case. With no known bit, both icons hide and the note holds only the fixed suffix
		// appended below.
		if ((flags & 1) != 0) {
			imgNew.setVisibility(View.GONE);
			imgUp.setVisibility(View.VISIBLE);
			noteText = "구매한 작품의 연결작이";
		} else if ((flags & 4) != 0) {
			imgNew.setVisibility(View.GONE);
			imgUp.setVisibility(View.VISIBLE);
			noteText = "연결작이";
		} else if ((flags & 2) != 0) {
			imgNew.setVisibility(View.VISIBLE);
			imgUp.setVisibility(View.GONE);		
			noteText = item.author + "작가의 신간이";
		} else {
			imgNew.setVisibility(View.GONE);
			imgUp.setVisibility(View.GONE);				
			noteText = "";
		}
		
		noteText += " 출시되었습니다.";
		
		txtNote.setText(noteText);

		return v;
	}
}
