/*
 * Binds a list of an author's books to row cells, showing the title with its series range, cover,
 * price or purchase state, a new icon and a registration date. setItems replaces the list and the
 * adult setting together. Every read treats a null list as empty, and getView reuses a recycled
 * cell when one is given.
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

import app.model.AuthorBook;
import app.store.AppUtils;

import com.bms.romanceg.R;

import java.util.ArrayList;

public class AuthorDetailAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private ArrayList<AuthorBook> items;
	private boolean adultAllowed;
	/**
	 * Both colors are resolved once here, so getView only switches between two cached ints.
	 */
	AuthorDetailAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = null;
		freeColor = context.getResources().getColor(R.color.book_detail_btnfreebook_text);
		priceColor = context.getResources().getColor(R.color.book_price);
	}
	
	/**
	 * Null list, empty list, or an index past the end each give null.
	 */
	AuthorBook getItemAt(int i) {
		if (items == null) {
			return null;
		}
        if (items.size() < 1) return null;
		if (items.size() <= i) {return null;}
		return items.get(i);
	}
	
	public ArrayList<AuthorBook> getItems() { return items; }

	void setItems(ArrayList<AuthorBook> items, boolean adultAllowed) {
		this.items = items;
		this.adultAllowed = adultAllowed;
	}

	public int getCount() {
		int count = 0;
		if (items == null) {
			count = 0;
		} else {
			count = items.size();
		}
		return count;
	}

	/**
	 * Unlike getItemAt, returns the Integer 0 when the list is null and does no bounds check.
	 */
	public Object getItem(int arg0) {
		if (items == null) { return 0; }
		return items.get(arg0);
	}

	public long getItemId(int arg0) { return 0; }

	private final int freeColor, priceColor;

	public View getView(int position, View convertView, ViewGroup parent) {
		if (items == null) { return null; }
		if (items.size() <= position) { return null; }
		View v;
		if (convertView == null) {
			v = inflater.inflate(R.layout.appclub_more_interest_author_detailcell, parent, false);
		} else {
			v = convertView;
		}
		AuthorBook item = items.get(position);
		TextView authorDetailTitle = v.findViewById(R.id.txtView_Title);
		String titleStr = item.title;

		// Series titles get a volume range only when the start and end differ, then a completion
		// marker: title "T" with volumes 1 and 5 becomes "T 1~5" followed by the concluded or
		// ongoing marker.
		if (item.series) {
			if (item.svolume != item.evolume) {
				titleStr += " " + item.svolume + "~" + item.evolume;
			}
			titleStr += item.concluded ? "(완)" : "(미완)";
		}

		if (authorDetailTitle != null) authorDetailTitle.setText(titleStr);
		ImageView b = v.findViewById(R.id.cell_imgBookcover);

		// 표지 이미지
		if (b != null) {
			b.setAlpha(1.0f);
			// Alpha is reset first because a recycled cell may be dimmed. With no usable image
			// file the cover is cleared rather than given a placeholder.
			if (item.adult && !adultAllowed) {
				b.setImageResource(R.drawable.adult_cover);
				b.setAlpha(0.3f);
			} else {
				if (item.imagePath != null && !item.imagePath.isEmpty() && AppUtils.fileExists(item.imagePath)) {
					b.setImageBitmap(BitmapFactory.decodeFile(item.imagePath));
				} else {
					b.setImageDrawable(null);
				}
			}
		}
		
		TextView tv = v.findViewById(R.id.cell_txtEvent);
		if (item.event) tv.setVisibility(View.VISIBLE); else tv.setVisibility(View.GONE);
		
		tv = v.findViewById(R.id.txtView_Price);
		int c;
		// Purchased books show a fixed label in the free color; others show the price with
		// thousands separators and a currency suffix in the price color. The chosen color is
		// applied further down, still on this price view.
		if (item.purchased) {
			c = freeColor ;
			tv.setText("구매완료");
		} else {
			c = priceColor;
			tv.setText(AppUtils.formatThousands(item.price) + "머니");
		}
		
		ImageView imgIcon = v.findViewById(R.id.imgView_Icon);
		if (imgIcon != null) {
			// 아이콘
			switch (item.state) {
			case 301:
			case 302:
			case 303:
				imgIcon.setImageResource(R.drawable.icon_new);
				imgIcon.setVisibility(View.VISIBLE);
				break;
			default: 
				imgIcon.setVisibility(View.GONE); 
				break;
			}
		}
		
		tv.setTextColor(c);
		
		tv = v.findViewById(R.id.txtView_RegDate);
		
		// The date is cut to 10 characters and prefixed with a label, then blanked entirely for
		// purchased books.
		String regDate = item.regDate;
		if (regDate == null) regDate = "";
		if (regDate != null && regDate.length() > 10) regDate = regDate.substring(0, 10);
		regDate = "등록일 : " + regDate;
		
		if (item.purchased) regDate = "";
		
		if (tv != null){
			if (regDate.length()>0)
				tv.setText(regDate);
			else
				tv.setText("");
		}
		
		return v;
	}
}
