/*
 * Shows a menu of account entries, each identified by a numeric code passed to loadLabels, which
 * turns the codes into a parallel array of display strings. getItemId returns the code for a
 * position, and getView uses it to show the crown image only on the gift entry. getCount follows
 * the code array, so loadLabels must run before the list is shown.
 */
package com.belritra.appclub;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.store.ResourceIds;

import com.bms.romanceg.R;

public class MyInfoAdapter extends BaseAdapter
{

	private final LayoutInflater inflater;
	
	/**
	 * Parallel arrays: labels[i] is the text for codes[i], and loadLabels replaces both together.
	 */
	private int[] codes;
	private String[] labels;
	
	MyInfoAdapter(Context c)
	{
		inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public String getItem(int pos){
		if( labels == null ) return null;
		if( labels.length <= pos ) return null;
		return labels[pos];
	}
	
	void loadLabels(Context c, int[] menus, int myListCount){
		codes = menus;
		// A null code array leaves labels null, which makes getCount return 0 and getItem return
		// null.
		labels = null;
		if( codes != null ){
			labels = new String[codes.length];
			String name;
			for(int i=0; i < codes.length; i++){
				switch( codes[i]){
				case 5001: {//GIFT
					name = c.getString(R.string.myinfo_gift);
				}break;
				case 5002:{//////CHARGE
					name = c.getString(R.string.myinfo_charge);
				}break;
				case 5003:{//////BUY_APPCOIN
					name = c.getString(R.string.myinfo_buy_appcoin);
				}break;
				case 5004:{//////CHANGE_PW
					name = c.getString(R.string.myinfo_change_pw);
				}break;
				case 5005:{//////USED LIST
					name = c.getString(R.string.myinfo_used);
				}break;
				case 5006:{//////나의 연재 목록
					// The count is appended in brackets, e.g. a myListCount of 3 gives the string
					// resource followed by "[3]".
					name = c.getString(R.string.myinfo_syc_list) +"["+myListCount+"]";
				}break;
				default:
					// Unknown codes still get a row, with empty text.
					name = "";
				}
				labels[i] = name;
			}			
		}
	}	
	
	@Override
	public int getCount()
	{
		if( codes == null ) return 0;
		return codes.length;
	}

	@Override
	public long getItemId(int pos)
	{
		if( codes == null ) return 0;
		if( codes.length <= pos) return 0;
		return codes[pos];
	}

	@Override
	public View getView(int pos, View cv, ViewGroup arg2)
	{
		View view;
		if( cv == null ){
			view = inflater.inflate(R.layout.appclubcustomcell3, arg2, false);
		}else{
			view = cv;
		}
		// The item id is the menu code itself, not the position.
		int menuCode = (int)getItemId(pos);
		String str = getItem(pos);
		
		ImageView imgCrown	= (ImageView)view.findViewById(R.id.img_gift);
		TextView txtItem	= (TextView)view.findViewById(R.id.txt_item);
		ImageView imgArrow	= (ImageView)view.findViewById(R.id.arrow);

		imgArrow.setVisibility(View.VISIBLE);
		if( menuCode == 5001 ){//GIFT
			imgCrown.setVisibility(View.VISIBLE);			
		}else{
			imgCrown.setVisibility(View.GONE);
		}		
		txtItem.setText(str);

		// The crown background is reapplied on every bind, whether or not the crown is visible.
		int crown = ResourceIds.getFirstCrownId();
		imgCrown.setBackgroundResource(crown);
		
		return view;
	}

}
