/*
 * Shows a help menu screen and finishes with a result for the caller. Clicking either button
 * returns RESULT_OK with that view's id under "menu_return". Opening the options menu, or a
 * touch-down that reaches the activity itself, returns RESULT_CANCELED.
 */
package com.belritra.xmlreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.bms.romanceg.R;

public class xmlHelpMenu extends Activity {

	View.OnClickListener clickListener = new View.OnClickListener(){
		public void onClick(View view){
			Intent data = new Intent();
			data.putExtra("menu_return", view.getId());
			setResult(RESULT_OK, data);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.xmlhelpmenu);
		findViewById(R.id.menu_help).setOnClickListener(clickListener);
		findViewById(R.id.back_help).setOnClickListener(clickListener);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		setResult(RESULT_CANCELED, new Intent());
		finish();
		return false;
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if(event.getAction() == MotionEvent.ACTION_DOWN){
            setResult(RESULT_CANCELED, new Intent());
            finish();

            return true;
        } // 터치 했을 때

        return false; // 나머지엔 반응 없음
    }
}
