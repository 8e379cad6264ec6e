/*
 * Inflates a coin-purchase row into this LinearLayout and fills its two text views: setPrice
 * writes the price with a 원 suffix and, through getPriceText, the coin count sold for that price,
 * while setProductID and getProductID only hold a product id for the caller.
 */
package com.belritra.appclub.FillCoin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.store.AppUtils;

import com.bms.romanceg.R;

import java.util.Locale;

/**
 * 코인 충전하는 항목 창
 * @see android.widget.LinearLayout
 */
public class FillCoinItem extends LinearLayout {
	private String productId = "";
	TextView coinText = null;
	TextView priceText = null;

	public FillCoinItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initViews();
	}

	/**
	 * 컨테이너 뷰와 데이터 필드중 편의상 변수에 고정으로 설정할것들을 처리한다.
	 */
	private void initViews() {
		// If the inflater is null the row is never added and both text views stay null, which is
		// why setPrice checks each one before writing to it.
		LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService("layout_inflater"));
		if (inflater != null) {
			addView(inflater.inflate(R.layout.fill_coin_item, this, false));
		}
		coinText = findViewById(R.id.txtFillCoin);
		priceText = findViewById(R.id.txtPrice);
	}

	public String getProductID() {
		return this.productId;
	}

	/**
	 * 코인단가와 코인을 설정한다.
	 * @param price integer
	 */
    void setPrice(int price) {
		String price_text = String.format(Locale.KOREA, "%s원", AppUtils.formatThousands( price));
		if( this.priceText != null) {
			this.priceText.setText( price_text);
		}
		if( this.coinText != null)
			coinText.setText( this.getPriceText( price));
	}

	/**
	 * 가격에 따르는 구매단위의 코인개수
	 * @param price_number int (가격)
	 * @return String
	 */
	private String getPriceText( int price_number) {
    	// Only the six listed prices map to coins: up to 5000 the count equals the price, above it
    	// a bonus is included (10000 gives 10100, 50000 gives 52500), and any other price leaves
    	// the count at 0.
    	int sales_coin_amount = 0;
 		switch( price_number) {
			case 1000:
				sales_coin_amount = price_number;
				break;
			case 3500:
				sales_coin_amount = price_number;
				break;
			case 5000:
				sales_coin_amount = price_number;
				break;
			case 10000:
				sales_coin_amount = 10100;
				break;
			case 30000:
				sales_coin_amount = 30900;
				break;
			case 50000:
				sales_coin_amount = 52500;
				break;
		}
		return AppUtils.formatThousands( sales_coin_amount);
	}

	public void setProductID(String productId) {
		this.productId = productId;
	}

}
