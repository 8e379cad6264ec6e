/*
 * Binds a list of serial episodes into cells with three mutually exclusive layouts: a normal
 * episode row, a row with a More button, and a closing row, chosen by the episode's index field.
 * Normal rows show the title, the volume, a shortened date and a price state that is free, priced
 * or already owned. Taps on the More button are forwarded to moreListener, which the owner sets on
 * the field.
 */
package com.belritra.appclub;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.store.AppUtils;
import app.store.SerialApi;

import com.bms.romanceg.R;

import java.util.ArrayList;

public class SerialDetailAdapter extends BaseAdapter
{
	public interface MoreListener{
		void onMore();
	}
	/**
	 * Read when the More button is tapped, not when the cell is bound, so it must be assigned
	 * before any tap.
	 */
	MoreListener moreListener = null;
	
	private ArrayList<SerialApi.Episode> items;
	
	private final LayoutInflater inflater;

	private final int titleColor;
	
	SerialDetailAdapter(Context c, ArrayList<SerialApi.Episode> eps){
		inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		items = eps;
		
		Resources res = c.getResources();
		titleColor = res.getColor(R.color.titlebg);
	}
	
	@Override
	public String getItem(int pos){ return items.get(pos).title; }
	
	void setItems(ArrayList<SerialApi.Episode> eps ){
		items = eps;
	}
	
	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}
	@Override
	public long getItemId(int pos)
	{
		return (long)pos;
	}
	
	@Override
	public View getView(int pos, View cv, ViewGroup arg2)
	{
		View view;
		if( cv == null ){
			view = inflater.inflate(R.layout.appclubseriallistdetailcell, arg2, false);
		}else{
			view = cv;
		}
		
		// The cell is inflated before these checks, so an empty or short list still yields a blank
		// cell rather than null.
		if( items == null ) return view;
		if( items.size() <= pos) return view;
		
		SerialApi.Episode ep = items.get(pos);
		if( ep == null ) return view;
		
		LinearLayout layMain 		= (LinearLayout)view.findViewById(R.id.lay_main);
		RelativeLayout layMore 	= (RelativeLayout)view.findViewById(R.id.layout_more);
		LinearLayout layLast		= (LinearLayout)view.findViewById(R.id.layout_last);
		
		Button btnMore = (Button)view.findViewById(R.id.btn_more);
		// A fresh listener is attached on every bind, replacing the one from the cell's previous
		// use.
		btnMore.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v){
				moreListener.onMore();
			}
		});
		// 타이틀
		TextView txtTitle 	= (TextView)view.findViewById(R.id.txt_serial_book_title);
		// 집
		TextView txtNum	= (TextView)view.findViewById(R.id.txt_episode_num);
		// 날짜
		TextView txtDate	= (TextView)view.findViewById(R.id.txt_episode_date);
		// 가격
		TextView txtPrice 	= (TextView)view.findViewById(R.id.txt_price);
		// 무료 or 구매
		TextView txtFree 	= (TextView)view.findViewById(R.id.txt_free);
		
		// 아래 보기 버튼
		if( ep.index == 5 ){
			// All three layouts are set each time because the recycled cell may have shown a
			// different one.
			layMain.setVisibility(View.GONE);
			layMore.setVisibility(View.VISIBLE);			
			layLast.setVisibility(View.GONE);
			
			return view;
		}else if( ep.index == 6 ){ // 마지막회.
			
			layMain.setVisibility(View.GONE);
			layMore.setVisibility(View.GONE);			
			layLast.setVisibility(View.VISIBLE);
			
			return view;
		}
		
		layMain.setVisibility(View.VISIBLE);
		layMore.setVisibility(View.GONE);
		layLast.setVisibility(View.GONE);
		
		txtTitle.setText(ep.title);
		
		// 회차
		txtNum.setText( ""+ ep.volume );
		
		// 날짜
		String date = ep.regDate;
		// Keeps only the first 11 characters, e.g. a 19-character date string becomes its first
		// 11.
		if( date.length() > 11 ){
			date = date.substring(0, 11 );
		}
		txtDate.setText(date);

		// 가격
		txtPrice.setTextColor(titleColor);
		// Both price texts are recolored on every bind, before choosing which one shows.
		txtFree.setTextColor(titleColor);
		
		if( ep.free == true ){
			// 무료 구매 정보 표시
			txtPrice.setVisibility(View.GONE);
			txtFree.setVisibility(View.VISIBLE);
			txtFree.setText("무료");
		}else{
			
			// A paid episode shows its price, formatted by AppUtils.formatThousands with a unit
			// suffix, until it is bought; after that it shows the owned label instead.
			if( ep.purchased == false){
				txtFree.setVisibility(View.GONE);
				txtPrice.setVisibility(View.VISIBLE);
				String price = AppUtils.formatThousands(ep.price);
				price = price + " 머니";
				txtPrice.setText(price);
				
			}else{
				txtPrice.setVisibility(View.GONE);
				txtFree.setVisibility(View.VISIBLE);
				txtFree.setText("소장중");
			}
		}
				
		return view;
	}
}
