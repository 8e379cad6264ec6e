/*
 * Binds Progress items to store list cells from R.layout.cell_store_list, switching each cell
 * between a book row, a load-more button, an end-of-list marker and a loading spinner by the
 * item's position value. For a book row it fills the cover, sale tag, author, category, event
 * note, title, volume summary and price from the item's source record, and in mode 14 adds a rank
 * badge. mode (10 at first) and adultAllowed are read on every getView, so changing them affects
 * only rows bound afterwards. Taps on the more button go to the MoreClickListener given at
 * construction.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.Progress;
import app.store.AppUtils;
import app.store.CoverManager;
import app.store.ResourceIds;

import com.bms.romanceg.R;

import java.util.ArrayList;
import java.util.Locale;

class StoreListAdapter extends BaseAdapter {

    /**
     * Called with no arguments when the more button in any cell is tapped.
     */
    interface MoreClickListener {
        void onMoreClick();
    }
    
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<Progress> items;
    private final MoreClickListener moreListener;
    
    /**
     * Display rules: 11 always shows the price as free, 12 leaves the best badge as the layout set
     * it, 14 shows rank badges, and any other value hides the badge.
     */
    private int mode;
    
    private boolean adultAllowed = false;
    
    StoreListAdapter(Context context, ArrayList<Progress> items, MoreClickListener moreListener) {
        super();
    
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.mode = 10;
        this.moreListener = moreListener;
    }
    
    @Override
    public Progress getItem(int i) {
        // Unlike getCount and getView, this accepts a null list and an out-of-range index by
        // returning null.
        if(items == null) return null;
        
        return (items.size() > i && i >= 0) ? items.get(i) : null;
    }
    
    void setAdultAllowed(boolean adultAllowed){
    	this.adultAllowed = adultAllowed;
    }
    
    void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
    
    /**
     * This one listener is set on every cell's more button, so all cells forward to the same
     * moreListener, and a null moreListener makes taps do nothing.
     */
    private final View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(moreListener == null) return;
            
            moreListener.onMoreClick();
        }
    };

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view keeps the visibility, alpha, text and images of its last bind, which is
        // why each branch below resets every part it can show or hide.
        View ret = convertView;
        
        if(ret == null) {
            ret = inflater.inflate(R.layout.cell_store_list, parent, false);
        }
        
        // items.get is called directly, so position has to be inside the list.
        final Progress p = items.get(position);
        
        View viewMain = ret.findViewById(R.id.layout_main);
        viewMain.setVisibility(View.VISIBLE);
        viewMain.setAlpha(1.f);
        viewMain.setSelected(p.loaded);

        ProgressBar progressBar = (ProgressBar)ret.findViewById(R.id.progress_load);
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        
        // Outside mode 12 the badge is hidden first; mode 14 turns it back on further down, so a
        // recycled cell does not keep a badge from another row.
        if(mode != 12) {
            LinearLayout icon_best = (LinearLayout)ret.findViewById(R.id.icon_best);
            if(icon_best != null) {
                icon_best.setVisibility(View.GONE);
            }
        }
        
        RelativeLayout layMore = (RelativeLayout)ret.findViewById(R.id.layout_more);
        LinearLayout layLast = (LinearLayout)ret.findViewById(R.id.layout_last);
        layLast.setVisibility(View.GONE);
        
        Button btnMore = (Button)ret.findViewById(R.id.btn_more);
        // The listener is attached before the branches, so the more cell's button has it whichever
        // layout the view last showed.
        btnMore.setOnClickListener(moreClickListener);
        
        // 더보기 버튼
        if(p.position == 5) {
            // Positions 5, 6 and 3 each return before p.source is read, showing only the more
            // layout, the last layout or the spinner respectively.
            viewMain.setVisibility(View.GONE);
            layMore.setVisibility(View.VISIBLE);
            layLast.setVisibility(View.GONE);
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            return ret;
        }
        
        // 마지막 책 여부
        if(p.position == 6) {
            viewMain.setVisibility(View.GONE);
            layMore.setVisibility(View.GONE);
            layLast.setVisibility(View.VISIBLE);
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            return ret;
        }

        // 로딩중
        if(p.position == 3) {
            viewMain.setVisibility(View.GONE);
            layMore.setVisibility(View.GONE);
            layLast.setVisibility(View.GONE);
            if(progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            return ret;
        }
        
        // Any other position is a book row; the three control layouts are hidden again because
        // this view may have been one of them.
        viewMain.setVisibility(View.VISIBLE);
        layMore.setVisibility(View.GONE);
        layLast.setVisibility(View.GONE);
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        
        final String coverFileName = CoverManager.getCoverPath(p.source.productId); 
        
        // cover image display
        ImageView imgCover = (ImageView)ret.findViewById(R.id.cell_img_bookcover);
        View viewCoverAdult = (View)ret.findViewById(R.id.cell_view_adult);

        // When adult content is not allowed, a book whose adult flag is Y in any case gets the
        // placeholder cover at 30% alpha and no adult marker; otherwise the stored cover file, or
        // the default cover if none exists, shows at full alpha and the marker follows the flag.
        if (!adultAllowed && p.source.adult.compareToIgnoreCase("Y") == 0) {
	        imgCover.setImageResource(R.drawable.adult_cover);
	        imgCover.setAlpha(0.3f);
	        if (viewCoverAdult != null)
	        	viewCoverAdult.setVisibility(View.GONE);
        } else {
	        imgCover.setAlpha(1.f);
	        if(AppUtils.fileExists(coverFileName)){
	            imgCover.setImageBitmap(BitmapFactory.decodeFile(coverFileName));
	        }
	        else{
	            imgCover.setImageResource(R.drawable.bookcover);
	        }
	        
	        if (viewCoverAdult != null) {
	        	if (p.source.adult.equalsIgnoreCase("Y"))
	        		viewCoverAdult.setVisibility(View.VISIBLE);
	        	else
	        		viewCoverAdult.setVisibility(View.GONE);
	        }
        }
        
        TextView textViewCoverTag = (TextView) ret.findViewById(R.id.txtCoverTag);
        if (textViewCoverTag != null) {
        	// The sale tag shows only when discount > 0. Its text is cleared otherwise so a
        	// recycled tag shows nothing old.
        	if (p.source.discount > 0) {
        		textViewCoverTag.setText(R.string.sale);
        		textViewCoverTag.setVisibility(View.VISIBLE);
        	} else {
        		textViewCoverTag.setText("");
        		textViewCoverTag.setVisibility(View.GONE);
        	}
        }


        final String title = p.source.title;
        final TextView titleView = (TextView)ret.findViewById(R.id.cell_book_title);
        final TextView regdateView = (TextView)ret.findViewById(R.id.cell_book_regdate);
        TextView bookTypeView = (TextView)ret.findViewById(R.id.cell_booktype);

        TextView authorView = (TextView)ret.findViewById(R.id.cell_book_author_publisher);
        
        TextView categoryView = (TextView)ret.findViewById(R.id.cell_book_category);
        if( categoryView != null ) {
            categoryView.setText(p.source.category);
        }

        authorView.setText(p.source.author + " / " + p.source.publisher);

        // 책에 이벤트가 있는지 확인하여서... 이벤트 결과를 노출 시켜 줘야 한다.
        View layout_note4 = (View)ret.findViewById(R.id.lay_note4);
        ImageView ivEventImage = (ImageView)ret.findViewById(R.id.event_gift);
        TextView tvBookEvent = (TextView)ret.findViewById(R.id.book_event);
        TextView tvBookEventHead = (TextView)ret.findViewById(R.id.txtBookEventHead);
        
        // The series header is cleared first and only set again for event books with swords and
        // more than one volume.
        tvBookEventHead.setText("");
        
        // With event Y and swordCount above 0, the first crown icon and the gift note show; with
        // event Y and no swords the plain comment shows; without an event the comment is set but
        // its layout is hidden.
        if( (p.source.event).equalsIgnoreCase("Y")==true ) {
            if( p.source.swordCount > 0 ) {
            	if( p.source.volumeCount > 1 )
            		tvBookEventHead.setText("시리즈 구매");
            	
                String event_note;

                // With swordCount 1 the note is just the gift. With swordCount 3 it is "x 3  "
                // plus the gift, with two spaces.
                if( p.source.swordCount < 2 ) {
                    event_note = String.format(Locale.KOREA, "%s", p.source.swordComment);
                } else {
                    event_note = String.format(Locale.KOREA, "x %d  %s", p.source.swordCount, p.source.swordComment);
                }

                ivEventImage.setVisibility(View.VISIBLE);
                int[] iconIds = ResourceIds.getCrownIds();
                ivEventImage.setImageResource(iconIds[0]);
                
                tvBookEvent.setText(event_note);
            } else {
            	ivEventImage.setVisibility(View.GONE);
            	tvBookEvent.setText(p.source.comment);
            }
            layout_note4.setVisibility(View.VISIBLE);
        } else {
        	ivEventImage.setVisibility(View.GONE);
        	tvBookEvent.setText(p.source.comment);

        	layout_note4.setVisibility(View.GONE);
        }

        if( mode != 11 ) {
            if(p.source.series.equalsIgnoreCase("N")) {
            }
        }

        titleView.setText(title);
        AppUtils.ellipsizeOnLayout(titleView, title);

        // For volumes "12" with a concluded flag that AppUtils.isYes accepts, the text is the
        // 12-volume concluded form; a parsed count of 1 or less gives the single-volume label.
        int recommendCount = AppUtils.parseCount(p.source.volumes);
        regdateView.setText(recommendCount <= 1 ? "단권" : String.format(Locale.KOREA, "총 %d권 %s", recommendCount, AppUtils.isYes(p.source.concluded) ? "완결" : "미완"));
        
        // This checks the item's position value, not the list index, so only items with position 0
        // show the volume summary.
        regdateView.setVisibility((p.position == 0) ? View.VISIBLE : View.GONE);

        // 가격
        TextView priceView = (TextView)ret.findViewById(R.id.cell_book_price);
        String priceText;

        // 모드 11 이 아니고 무료 조건에 해당하지 않으면 머니 가격을 표시한다.
        if( mode != 11 && ((!p.source.series.equals("N") && (!p.source.series.equals("Y") || !p.source.volumes.equalsIgnoreCase("1"))) || !p.source.free.equals("Y")) ) {
            // The money price is shown outside mode 11 unless free is Y and series is N, or free
            // is Y, series is Y and volumes is 1. For example, series Y, volumes 3, free Y still
            // shows a money price.
            bookTypeView.setVisibility(View.GONE);
            int price = AppUtils.parseCount(p.source.price);
            priceText = String.format(Locale.KOREA, "%s 머니", AppUtils.formatThousands(price));
        } else {
            priceText = "무료";
            bookTypeView.setText("무료");
            bookTypeView.setVisibility(View.VISIBLE);
        }

        priceView.setText(priceText);

        // Best 아이콘
        if( mode == 14 ) {
            ret.findViewById(R.id.icon_best).setVisibility(View.VISIBLE);

            // Here position is the list index: rows 0 to 2 use drawables named icon_best1 to
            // icon_best3, found by name, and from the fourth row on the number position+1 is shown
            // as text.
            if(position < 3) {
                ret.findViewById(R.id.icon_best_image).setVisibility(View.VISIBLE);
                ret.findViewById(R.id.icon_best_text).setVisibility(View.GONE);
                String imageString = "icon_best" + String.valueOf(position + 1);
                int image = context.getResources().getIdentifier(imageString, "drawable", context.getPackageName());
                ((ImageView)ret.findViewById(R.id.icon_best_image)).setImageResource(image);
            } else {
                ret.findViewById(R.id.icon_best_image).setVisibility(View.GONE);
                ret.findViewById(R.id.icon_best_text).setVisibility(View.VISIBLE);
                ((TextView)ret.findViewById(R.id.icon_best_text)).setText(String.valueOf(position + 1));
            }
        }

        ImageView imgAdult = (ImageView)ret.findViewById(R.id.cell_img_adult);
        // This adapter always hides the adult icon, the series button and the continue marker.
        imgAdult.setVisibility(View.GONE);
        
        Button btnSeries = (Button)ret.findViewById(R.id.btnSeries);
        if (btnSeries != null)
        	btnSeries.setVisibility(View.GONE);
        
        View cellContinue = (View)ret.findViewById(R.id.cell_continue);
        if (cellContinue != null)
        	cellContinue.setVisibility(View.GONE);

        return ret;
    }

}
