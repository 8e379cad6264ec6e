/*
 * Backs a list of server book records and binds each one into a cell showing a title, a second
 * text line, a cover, an event marker and an icon. setBooks hands the list in as a reference, so
 * removeById edits the caller's list in place. getCount and getView read whatever the list holds
 * when they are called. Covers come from a local file path stored in each record, unless the
 * record is locked and adult display is off.
 */
package com.belritra.appclub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.ServerData;
import app.store.AppUtils;

import com.bms.romanceg.R;

import java.util.ArrayList;

public class BookListAdapter extends BaseAdapter{
	
	// Data models
	private ArrayList<ServerData.Record> books;
	/**
	 * Set together with the list in setBooks. When false, locked records show the dimmed adult
	 * placeholder cover instead of their own.
	 */
	private boolean showAdult   = false;
	
	// Display assets 	
	private final LayoutInflater inflater;
	
	BookListAdapter(Context c){
		inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		books = null;
	}	

	/**************************************************************************
	**  Interfaces
	**************************************************************************/
	
	ServerData.Record getBook(int pos){
		// Returns null for a missing list, an empty list, or a position at or past the end,
		// instead of throwing.
		if( books == null ) return null;
		if(books.size() < 1 ) return null;
		if( books.size() <= pos) return null;
		return books.get(pos);
	}
	
	public ArrayList<ServerData.Record> getBooks(){
		return books;
	}
	
	void removeById(String id){
		
		if( id == null ) return;
		if( id.length() < 1 ) return;
		
		// Walks by index and advances only when the current entry is kept, because a removal
		// shifts the next entry into slot i. Every id matching case-insensitively is removed, e.g.
		// ids [a, A, b] with "a" removes both and leaves [b].
		int i = 0;
		String sms;
		while(true){
			if( books == null ) break;
			if( books.size() <= i ) break;
			sms = books.get(i).id;
			if(sms == null){
				i++;
			}else if(sms.equalsIgnoreCase(id)){
				books.remove(i);
			}else{
				i++;
			}
		}
	}

	void setBooks(ArrayList<ServerData.Record> bookList, boolean bAdult){
		// Stores the reference itself, so later removeById calls change this same list.
		books = bookList;
		showAdult = bAdult;
	}
	
	/**************************************************************************
	**  Base Adapter overriding
	**************************************************************************/
	
	@Override
	public int getCount() {
		if( books == null ) return 0;
		return books.size();
	}

	@Override
	public Object getItem(int pos) {
		if( books == null ) return  0;
		return books.get( pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int pos, View cv, ViewGroup vg) {
		
		View view;
		if( books == null ) return null;
		if( books.size() <= pos) return null;
		
		// Reuses the recycled cell when one is passed, so every field below is reset on each bind.
		if( cv == null ) {
			view = inflater.inflate(R.layout.appclub_more_interest_bookcell, vg, false);
		}else{
			view = cv;
		}
		ServerData.Record r = books.get(pos);
		TextView txtTitle = (TextView)view.findViewById(R.id.txtView_Title);
		TextView txtAuthor = (TextView)view.findViewById(R.id.txtView_Author);
		// The title comes from the record's name and the second text line from its url field.
		String sms = r.name;
		if( txtTitle != null ) txtTitle.setText(sms);
		sms = r.url;
		if( txtAuthor != null ) txtAuthor.setText(sms);
		ImageView imgView = (ImageView)view.findViewById(R.id.cell_imgBookcover);
		
		if( imgView != null){
			// Alpha is restored first because a recycled cell may still carry the 0.3 alpha of a
			// locked record.
			imgView.setAlpha(1.0f);

			if( r.locked && showAdult==false){
				imgView.setImageResource( R.drawable.adult_cover);
				imgView.setAlpha(0.3f);
			}else{
				// description is used as a local file path. The bitmap is only set when the file
				// exists; otherwise the default cover shows.
				imgView.setImageResource(R.drawable.bookcover);
				sms = r.description;
				if( sms != null ){
					if( sms.isEmpty() == false ){
						if( AppUtils.fileExists( r.description) == true ){
							Bitmap bmp = BitmapFactory.decodeFile( r.description );
							imgView.setImageBitmap( bmp);
						}
					}
				}
			}
		}
				
		TextView txtEvent = (TextView)view.findViewById(R.id.cell_txtEvent);		
		// txtEvent is used without a null check, so the cell layout must contain that view.
		if( r.active ){
			txtEvent.setVisibility(View.VISIBLE);
		}else{
			txtEvent.setVisibility(View.GONE);	
		}

		ImageView imgIcon = (ImageView)view.findViewById( R.id.imgView_Icon);
		if( imgIcon != null ){
			if( r.hidden ){
				imgIcon.setVisibility(View.VISIBLE);
			}else{
				imgIcon.setVisibility(View.GONE);
			}
		}
		
		return view;
	}	
	
}
