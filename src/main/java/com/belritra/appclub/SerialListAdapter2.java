/*
 * Binds a list of StoreConfig entries as serial book cells, with most layout choices driven by
 * viewType and per-item flags. getView fills the text, cover, badges and buttons for each row. It
 * forwards cell, cover, resume and checkbox taps to the ItemListener, using the entry's signature
 * as the key. Edit mode and the adult setting are adapter-wide flags read during binding, so a
 * change takes effect only as rows are rebound. loadCover draws into the coverView field, which
 * getView assigns just before calling it, so that call order must hold.
 */
package com.belritra.appclub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.store.AppUtils;
import app.store.CoverManager;
import app.store.StoreConfig;

import com.bms.romanceg.R;

import java.util.ArrayList;

public class SerialListAdapter2 extends BaseAdapter {	

	public interface ItemListener{
		void onCheckChanged(String key, boolean on);
		void onResume(String key);
		void onCellClick(String key);
		void onCoverClick(String key);
	}
	/**
	 * Left null until the owner sets it. The cell, cover and resume handlers check for null before
	 * calling it.
	 */
	ItemListener listener = null;
	
	// Data models
	private ArrayList<StoreConfig> items;
	/**
	 * Selects row variants. 110 shows favorites, the pending marker and the resume link, and 102
	 * shows rank badges. 110 and 101 fill the date line from orderId, while other types use
	 * packageName.
	 */
	private int viewType;
	
	private boolean editMode = false;
	private boolean adultAllowed = false;
	
	// Display assets 	
	private final LayoutInflater inflater;
	private final Context context;
	
	/**
	 * Valid only during the current getView call, since each bind points it at that row's cover
	 * image.
	 */
	private ImageView coverView = null;
	
	SerialListAdapter2(Context c, ArrayList<StoreConfig> data, int vType){
		context = c;
		inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		items = data;
		viewType = vType;	
	}

	/**************************************************************************
	**  Interfaces
	**************************************************************************/
	
	private void loadCover(String key, boolean isAdult){
		String cover;
		
		// 성인인데 허가되지 않은 경우.
		if( adultAllowed == false && isAdult ){
			// Restricted entries get the placeholder cover dimmed to 0.3 alpha and never load the
			// stored file.
			coverView.setImageResource( R.drawable.adult_cover);
			coverView.setAlpha(0.3f);
			return;
		}
		
		cover = CoverManager.getCoverPath(key);
		// Alpha is reset because the recycled cover view may still be dimmed from a restricted
		// entry.
		coverView.setAlpha(1.0f);
		if( AppUtils.fileExists(cover) == true ){
			Bitmap bmp = BitmapFactory.decodeFile( cover );
			coverView.setImageBitmap(bmp);
		}else{
			coverView.setImageResource(R.drawable.bookcover);
		}
	}
	
	private String truncateTitle(String title){
		
		if( title == null ) return "";
		// Null gives "" and titles of up to 11 characters are returned unchanged. Longer titles
		// are cut to their first 11, e.g. a 15-character title becomes 11.
		if( title.length() <= 11 ) return title;
		String ret = title.substring(0, 11 );
		return ret;
	}
	
	@Override
	public String getItem(int pos){	return items.get(pos).name;}
	
	void setAdultAllowed( boolean ok ){
		adultAllowed = ok;
	}
	
	void setEditMode( boolean ok ){
		editMode = ok;
		// Clears every entry's selection whenever edit mode is switched, on or off.
		for( StoreConfig cfg : items ){
			cfg.isReady = false;
		}
	}
	
	void setItems( ArrayList<StoreConfig> aSerial, int vType ){
		items = aSerial;
		viewType = vType;	
	}	

	/**************************************************************************
	**  Base Adapter overriding
	**************************************************************************/
	
	@Override
	public int getCount() {
		if( items == null ) return 0;
		return items.size();
	}
	
	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	@Override
	public View getView(int pos, View cv, ViewGroup arg2){
		
		View view;
		
		if( cv == null ) {
			view = inflater.inflate(R.layout.appclubseriallistcell, arg2, false);
		}else{
			view = cv;
		}
		
		if( items == null ) return view;
		
		StoreConfig aItem = items.get(pos);
		
		// Captured by the cell click handler. The cover and resume buttons instead read the
		// signature back from their view tag.
		final String code = aItem.signature;
		
		view.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v){
				if( listener == null ) return;
				listener.onCellClick( code );
			}
		});
		
		RelativeLayout layMain 		= (RelativeLayout)view.findViewById(R.id.layout_main);
		RelativeLayout layMore 		= (RelativeLayout)view.findViewById(R.id.layout_more);
		LinearLayout layLast 			= (LinearLayout)view.findViewById(R.id.layout_last);
		LinearLayout layIconBest 		= (LinearLayout)view.findViewById(R.id.icon_best);

		// Hidden by default so a recycled cell does not keep the rank badge. Only viewType 102
		// turns it back on.
		if(layIconBest != null)
			layIconBest.setVisibility(View.GONE);
		
		// 아래로 보기
		if( aItem.attemptLimit == 5 ){
			// attemptLimit 5 and 6 select the More row and the closing row, returning before any
			// text or cover is bound.
			layMain.setVisibility(View.GONE);
			layMore.setVisibility(View.VISIBLE);
			layLast.setVisibility(View.GONE);			
			return view;			
		}else if( aItem.attemptLimit == 6 ){
			layMain.setVisibility(View.GONE);
			layMore.setVisibility(View.GONE);
			layLast.setVisibility(View.VISIBLE);
			return view;
		}
		
		layMain.setVisibility(View.VISIBLE);
		layMore.setVisibility(View.GONE);
		layLast.setVisibility(View.GONE);
		
		TextView txtCategory	= (TextView)view.findViewById( R.id.txt_detail_category );	// 카테고리
		TextView txtTitle 		= (TextView)view.findViewById( R.id.txt_book_title );			// 제목
		TextView txtAuthor 		= (TextView)view.findViewById( R.id.txt_author );				// 저자
		TextView txtPublisher 	= (TextView)view.findViewById( R.id.txt_publisher );			// 출판사
		TextView txtBookTotal 	= (TextView)view.findViewById( R.id.txt_book_total );			// 총 화수
		TextView txtRegest 		= (TextView)view.findViewById( R.id.txt_regest );				// 날짜 
		ImageView imgUp 			= (ImageView)view.findViewById( R.id.img_up );
		ImageView imgNew 		= (ImageView)view.findViewById( R.id.img_new );				// 기간내 신작
		View imgAdult 			= view.findViewById( R.id.cell_view_adult );				// 성인물
		LinearLayout layPrice 	= (LinearLayout)view.findViewById( R.id.layPrice );			// 가격
		layPrice.setVisibility(View.GONE);
		LinearLayout layEdit		= (LinearLayout)view.findViewById(R.id.layEdit);			// 편집 기능
		
		CheckBox chkReady		= (CheckBox)view.findViewById(R.id.cell_book_check);			// 선택상태 정보.
		ImageView imgN			= (ImageView)view.findViewById(R.id.img_n);
		
		RelativeLayout layLink 	= (RelativeLayout)view.findViewById( R.id.lay_link_button );
		ImageView imgFavorites 	= (ImageView)view.findViewById( R.id.cell_img_favorites );

		// Visibility set here can be overridden below, since a negative lastError hides layLink
		// again.
		if( viewType == 110 ){
			imgFavorites.setVisibility(View.VISIBLE);
			layLink.setVisibility(View.VISIBLE);
			
			if( aItem.isPending ){
				imgN.setVisibility(View.VISIBLE);
			}else{
				imgN.setVisibility(View.GONE);
			}
			if( editMode ){
				layLink.setVisibility(View.GONE);
			}
		}else{
			imgFavorites.setVisibility(View.GONE);
			layLink.setVisibility(View.GONE);
			imgN.setVisibility(View.GONE);
		}
		
		coverView = (ImageView)view.findViewById(R.id.cell_img_bookcover);
		coverView.setTag( aItem.signature );
		coverView.setOnClickListener( new View.OnClickListener(){			
			public void onClick(View v){
				String code = (String)v.getTag();                                                    
				if( listener != null ) listener.onCoverClick(code);
			}
		});
				
		// The isSubscription flag decides the restricted cover here and the adult marker further
		// down.
		loadCover( aItem.signature, aItem.isSubscription );
		
		TextView txtResumeNum = (TextView)view.findViewById( R.id.txt_resume_num );
		
		String extra = "";
		if( aItem.state == 503){
			extra = extra + "만화 ";
		}else if( aItem.state == 502 ){
			extra = extra + "연재 ";
		}
		// States 503 and 502 add a fixed word ending in a space before the extra space, so the
		// category reads prefix, two spaces, then receiptKey. Other states give only a leading
		// space.
		txtCategory.setText( extra + " " + aItem.receiptKey);
		txtTitle.setText( aItem.name );
		txtAuthor.setText( aItem.productCode );
		txtPublisher.setText( aItem.token );
				
		// retryCount is wrapped in fixed text, and a suffix is appended when isAcknowledged is
		// true.
		String txt = "총" + aItem.retryCount + "화";
				
		if( aItem.isAcknowledged){
			txt = txt + "(완)";
		}
		txtBookTotal.setText( txt);
		
		if( viewType == 110 ){ 
			txt = "첫화 " + truncateTitle(aItem.orderId );
		}else if( viewType == 101 ){
			txt = "첫화 " + truncateTitle(aItem.orderId );
		}else if( viewType == 102 ){
			// BEST 아이콘.
			view.findViewById(R.id.icon_best).setVisibility(View.VISIBLE);
			// The first three rows use drawables named icon_best1 to icon_best3, looked up by
			// name, e.g. pos 0 loads icon_best1. From pos 3 on, the rank is shown as text, so pos
			// 3 gives "4". getIdentifier returns 0 when no drawable of that name exists.
			if(pos < 3) {
				view.findViewById(R.id.icon_best_image).setVisibility(View.VISIBLE);
				view.findViewById(R.id.icon_best_text).setVisibility(View.GONE);

				String imageName = "icon_best"+(pos+1);

				int resID = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());

				((ImageView)view.findViewById(R.id.icon_best_image)).setImageResource(resID);
			}
			else {

				view.findViewById(R.id.icon_best_image).setVisibility(View.GONE);
				view.findViewById(R.id.icon_best_text).setVisibility(View.VISIBLE);
				String text = String.valueOf(pos+1);
				((TextView)view.findViewById(R.id.icon_best_text)).setText(text);
			}
			txt = truncateTitle(aItem.packageName);
		}else{
			txt = truncateTitle(aItem.packageName);
		}
		txtRegest.setText(txt);
		
		// The adult marker shows only when adult content is allowed and the entry has
		// isSubscription set.
		if( adultAllowed == false && aItem.isSubscription ){
			imgAdult.setVisibility(View.GONE);
		}else if( aItem.isSubscription ){
			imgAdult.setVisibility(View.VISIBLE);
		}else{
			imgAdult.setVisibility(View.GONE);
		}
		
		// Each badge comes from AppUtils.isWithinDays: packageName with sequence for the up badge,
		// and orderId with priority for the new badge.
		boolean isUp = AppUtils.isWithinDays( aItem.packageName, aItem.sequence );
		boolean isNew = AppUtils.isWithinDays( aItem.orderId, aItem.priority);
		
		if( isUp ){
			imgUp.setVisibility(View.VISIBLE);
		}else{
			imgUp.setVisibility(View.GONE);
		}
		
		if( isNew ){
			imgNew.setVisibility(View.VISIBLE);
		}else{
			imgNew.setVisibility(View.GONE);
		}
		
		// 즐겨 상자
		imgFavorites.setImageResource( aItem.isEnabled ? R.drawable.icon_fav_on : R.drawable.icon_fav_off  );
		
		// A negative lastError removes the resume link. Otherwise its number is shown with a
		// suffix.
		if( aItem.lastError < 0 ){
			layLink.setVisibility(View.GONE);
		}else{
			txt = aItem.lastError + "화";
			txtResumeNum.setText( txt );
		}
		
		Button btnResume = (Button)view.findViewById( R.id.btn_resume );
		btnResume.setTag( aItem.signature );
		btnResume.setOnClickListener( new View.OnClickListener(){
		
			public void onClick(View v){
				final String code = (String)v.getTag();
				if( listener != null ){					
					// The Handler is created on the clicking thread, and onResume runs 100 ms
					// later on that thread's looper rather than inside the click.
					Handler handler = new Handler();
					handler.postDelayed( new Runnable() {public void run(){ listener.onResume( code); } }, 100);
				}
			} 	
			
		});
		
		// 에디트 모드.
		if( editMode ){
			layEdit.setVisibility(View.VISIBLE);			
			chkReady.setChecked( aItem.isReady );			
		}else{
			// Outside edit mode both the checkbox and the model flag are cleared, so a row rebound
			// outside edit mode carries no selection.
			layEdit.setVisibility(View.GONE);			
			chkReady.setChecked(false);
			aItem.isReady = false;
		}
		
		chkReady.setOnClickListener( new View.OnClickListener() {			
			@Override
			public void onClick(View v){
				// Toggles the model flag rather than reading the checkbox state, then reports the
				// new value with the signature captured for this row.
				aItem.isReady = !aItem.isReady;
				listener.onCheckChanged(code, aItem.isReady);
			}
		});
		
		ImageView imgSerialIcon = (ImageView)view.findViewById( R.id.imgIconSerialComic );
		// This icon is hidden in every bound row whenever the layout contains it.
		if( imgSerialIcon != null ) imgSerialIcon.setVisibility(View.GONE);
		
		return view;
	}
}
