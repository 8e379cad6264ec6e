/*
 * Binds a caller-owned list of CellItem entries to list rows, each inflated from a single cell
 * layout and reused through convertView. For each row, getView picks one of three panels from
 * item.state. State 5 shows the "more" panel, whose button fires the OnMoreClickListener. State 6
 * shows the "last" panel. Any other state fills the main panel from item.book. The showAdult flag,
 * set through setShowAdult, decides whether adult books get their real cover, and it only affects
 * rows bound by a later getView call.
 */
package com.belritra.appclub;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.store.AppUtils;
import app.store.BookRecord;
import app.store.CoverManager;
import app.store.ResourceIds;

import com.bms.romanceg.R;

import java.util.ArrayList;
import java.util.Locale;

class SerialListAdapter extends BaseAdapter {
	
	/**
	 * Callback fired when the button in a row's "more" panel is tapped.
	 */
	interface OnMoreClickListener {
		void	onMoreClick();
	}
		
    private final LayoutInflater inflater;
	/**
	 * Starts false, so adult books show the placeholder cover until setShowAdult(true) is called.
	 */
	private boolean showAdult = false;
	
	private final OnMoreClickListener listener;
	/**
	 * Held by reference as passed in, so later changes the caller makes to this list show up in
	 * the next getCount and getView calls.
	 */
	private final ArrayList<CellItem> items;
	
	SerialListAdapter(Context context, final ArrayList<CellItem> items, final OnMoreClickListener listener ) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;

		final ApplicationClass app = (ApplicationClass) context.getApplicationContext();

		this.listener = listener;
	}

	/**
	 * One listener instance is shared by every row's button, and the null check lets the adapter
	 * be built without a callback.
	 */
	private View.OnClickListener moreClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if( listener != null )
				listener.onMoreClick();
		
		}
			
	};
	
	/**
	 * Returns null instead of throwing for a negative position, a null list or a position past the
	 * end; with 3 items, position 3 gives null.
	 */
	@Override
	public CellItem getItem(int position) {
		if( position < 0 || this.items == null )
			return null;
		if( this.items.size() <= position )
			return null;
		return this.items.get( position );
	}
	
	void setShowAdult(boolean value) {
		this.showAdult = value;
	}
	
	@Override
	public int getCount() {
		// Reads items directly, so the adapter needs a non-null list even though getItem tolerates
		// null.
		return this.items.size();
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Passing false uses parent only for layout params; the ListView attaches the row
			// itself.
			v = this.inflater.inflate(R.layout.appclubseriallistcell, parent, false );
		}
		
		RelativeLayout layMain = (RelativeLayout) v.findViewById( R.id.layout_main);
		RelativeLayout layMore = (RelativeLayout) v.findViewById( R.id.layout_more);
		LinearLayout layLast = (LinearLayout) v.findViewById( R.id.layout_last);
		
		LinearLayout layBest = (LinearLayout)v.findViewById( R.id.icon_best);
		// The best icon is hidden on every row.
		if( layBest != null)
			layBest.setVisibility( View.GONE );		
		
		ImageView imgSerial = (ImageView) v.findViewById( R.id.cell_img_serial );
		
		Button btn = (Button) v.findViewById( R.id.btn_more );
        // Set again on each bind because a recycled view may come from any row.
        btn.setOnClickListener( this.moreClickListener );
        
        CellItem item = this.getItem(position);
        // A null item leaves the reused view exactly as its previous row left it.
        if( item != null )  {        
            switch(item.state) {
	            case 5:	// 더보기
	            {
		    		// Each branch sets all three panels, so a recycled row never keeps a panel
		    		// from the state it showed before.
		    		layMain.setVisibility(View.GONE);
		    		layMore.setVisibility(View.VISIBLE);
		    		layLast.setVisibility(View.GONE);	            	
	            }
	            break;
	            
	            case 6:	// 마지막
	            {
		    		layMain.setVisibility(View.GONE);
		    		layMore.setVisibility(View.GONE);
		    		layLast.setVisibility(View.VISIBLE);		
	            }
	            break;
	            
	            default:
	            {
		    		layMain.setVisibility(View.VISIBLE);
		    		layMore.setVisibility(View.GONE);
		    		layLast.setVisibility(View.GONE);		
			    	 String coverPath = CoverManager.getCoverPath(item.book.productId);
			
			         ImageView cover = (ImageView) v.findViewById(R.id.cell_img_bookcover);
			         View adultCover = v.findViewById(R.id.cell_view_adult);
			         
			         // Adult books (adult "Y" in any case) are masked only while showAdult is
			         // false, with a 30% alpha placeholder and the overlay hidden; with showAdult
			         // true, adult "y" shows the real cover plus the overlay.
			         if( this.showAdult == false && item.book.adult.compareToIgnoreCase("Y")==0 ) {        	
			        	 cover.setImageResource(R.drawable.adult_cover);
			        	 cover.setAlpha(0.3f );
			        	 adultCover.setVisibility(View.GONE);
			         } else {
			        	 cover.setAlpha(1.0f );
			        	 // Uses the cached cover file when it exists and otherwise falls back to
			        	 // the default cover drawable; alpha is reset above because recycled rows
			        	 // may carry 0.3.
			        	 if( AppUtils.fileExists(coverPath)) {
			        		 cover.setImageBitmap(BitmapFactory.decodeFile(coverPath));
			        	 } else {
			        		 cover.setImageResource(R.drawable.bookcover);
			        	 }
			        	 if( item.book.adult.equalsIgnoreCase("Y"))
			        		 adultCover.setVisibility(View.VISIBLE);
			        	 else
			        		 adultCover.setVisibility(View.GONE);
			         }
			         TextView txtTag = (TextView) v.findViewById(R.id.txtCoverTag);
			         if( txtTag != null ) {
			        	 // The sale tag shows only for a positive discount.
			        	 if( item.book.discount > 0 ) {
			        		txtTag.setText(R.string.sale);
			        		txtTag.setVisibility(View.VISIBLE);
			        	 } else {
			        		txtTag.setText("");
			        		txtTag.setVisibility(View.GONE);
			        	 }
			         }
			         
			         ImageView img_favorites = (ImageView)v.findViewById(R.id.cell_img_favorites);
			         
			         // The favorites icon is hidden for every book row.
			         img_favorites.setVisibility(View.GONE);	        
			         
			                	        
			         TextView category	 = (TextView) v.findViewById(R.id.txt_detail_category);
			         TextView title	 	 = (TextView) v.findViewById(R.id.txt_book_title);
			         ImageView imgUp	 = (ImageView) v.findViewById(R.id.img_up);
			         ImageView imgNew	 = (ImageView) v.findViewById(R.id.img_new);
	
			         TextView author	  = (TextView) v.findViewById(R.id.txt_author);
			         TextView publisher  = (TextView) v.findViewById(R.id.txt_publisher);	
			         TextView total 	  = (TextView) v.findViewById(R.id.txt_book_total);
			         TextView registDate = (TextView) v.findViewById(R.id.txt_regest);
			         
			         LinearLayout layOption	 = (LinearLayout) v.findViewById(R.id.laySerialOption);
	        		 RelativeLayout layrnBtn = (RelativeLayout) v.findViewById(R.id.lay_link_button);
				     // The link and resume buttons are hidden for every book row.
				     layrnBtn.setVisibility(View.GONE);
				     Button btnLast = (Button) v.findViewById(R.id.btn_resume);
				     btnLast.setVisibility(View.GONE);
	        		
	        		 LinearLayout layPrice		 = (LinearLayout)v.findViewById(R.id.layPrice);
	        		 TextView price = (TextView) v.findViewById(R.id.cell_book_price);
				    	
				     ImageView img_N	 = (ImageView) v.findViewById(R.id.img_n);     
				     img_N.setVisibility(View.GONE);
			
			         BookRecord book=item.book;
					
			         String t = "";
			         // bookKind 503 and 502 each add a fixed word before the category; any other
			         // kind shows the category alone.
			         if( book.bookKind == 503 )
			        	 t += "만화 ";
			         else if( book.bookKind == 502 )
			        	 t += "연재 ";
			         
			         category.setText( t + book.category);
			         title.setText(book.title);
			         author.setText(book.author);
			         publisher.setText(book.publisher);
			         // Keeps the first 11 characters of regDate, so regDate must be at least that
			         // long or substring throws.
			         registDate.setText(book.regDate.substring(0,11));
			         
			         // Serial books show the option row and an episode count taken from volumes
			         // as given. Other books show the price, a parsed volume count and their
			         // completion state.
			         if( book.serial ) { // 연재
			        	layOption.setVisibility(View.VISIBLE);		   
			        	imgSerial.setVisibility(View.VISIBLE);
			        	// Serial books of kind 503 use the comic icon, and every other serial kind
			        	// uses the serial icon.
			        	imgSerial.setImageResource( book.bookKind == 503 ? R.drawable.icon_comic : R.drawable.icon_serial );
			        	
			        	layPrice.setVisibility(View.GONE);
			        	total.setText(String.format(Locale.KOREA,"총%s화",book.volumes));			            
			         } else {
			        	layOption.setVisibility(View.GONE);	
			        	imgSerial.setVisibility(View.GONE);
			        	
			        	layPrice.setVisibility(View.VISIBLE);
			        	// Volumes go through parseCount here, and the completion label depends on
			        	// AppUtils.isYes(concluded).
			        	total.setText( String.format("총 %s권 %s", AppUtils.parseCount(book.volumes), AppUtils.isYes(book.concluded) ? "완결" : "미완" ));
						// The price is parsed, then grouped in thousands before the money suffix
						// is added.
						price.setText( String.format(Locale.KOREA, "%s 머니", AppUtils.formatThousands(AppUtils.parseCount(book.price))));
			         }
			         
			         // Each badge uses the book's own day window, updateDays for the update date
			         // and newDays for the registration date.
			         boolean isUp = AppUtils.isWithinDays(book.updateDate, book.updateDays);
			         boolean isNew = AppUtils.isWithinDays( book.regDate, book.newDays );
			         
			         imgUp.setVisibility(isUp ? View.VISIBLE : View.GONE);
			         imgNew.setVisibility(isNew ? View.VISIBLE : View.GONE);		         
			         
			         
					LinearLayout layEvent = (LinearLayout) v.findViewById(R.id.lay_event);
					// The event panel appears only when event is "Y", ignoring case; otherwise it
					// is hidden, with its contents left as they were.
					if (book.event.equalsIgnoreCase("Y")) {
						layEvent.setVisibility(View.VISIBLE);
						ImageView img = (ImageView) v
								.findViewById(R.id.event_gift);
						TextView msg = (TextView) v.findViewById(R.id.book_event);
						
				        TextView txtHead = (TextView) v.findViewById(R.id.txtBookEventHead);
				        // The header is cleared first so text from a recycled row does not remain;
				        // it reads "시리즈 구매" only when volumeCount is above 1.
				        txtHead.setText("");
						if (item.book.swordCount > 0) {
					        txtHead.setText(item.book.volumeCount > 1 ? "시리즈 구매" : "");
							
							img.setVisibility(View.VISIBLE);
							
							String m;
							// Reached only with swordCount > 0, so this branch means exactly one
							// gift.
							if (item.book.swordCount < 2) {
								m = String.format(Locale.KOREA,"%s",
										item.book.swordComment);
							} else {
								// Two or more gifts get a count prefix. For example, swordCount 3
								// shows "x 3  " followed by the gift name, while a single gift
								// shows the name alone.
								m = String.format(Locale.KOREA,"x %d  %s",item.book.swordCount,
										item.book.swordComment);
							}
							img.setVisibility(View.VISIBLE);
							// The gift icon always uses the first crown resource id.
							img.setImageResource(ResourceIds.getCrownIds()[0]);
							msg.setText(m);							
						}else {
							img.setVisibility(View.GONE);
							// Without gifts the icon is hidden and the book's comment replaces the
							// gift text, under the header already cleared above.
							msg.setText(item.book.comment);
						}
					} else {
						layEvent.setVisibility(View.GONE);
					}
	            }
	            break;
            }
        }
        return v;
	}
}
