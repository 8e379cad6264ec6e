/*
 * Reads one count from the starting Intent, shows it in a single text line and closes when OK is
 * pressed.
 */
package com.belritra.appclub;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bms.romanceg.R;

/**
 * After a login that brought event gifts (BookstandManager.handleLoginResult 5033):
 * shows the number of gifts (extra event_gift_count); btn_ok closes it.
 */
public class appClubEventGiftPopup extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.appclubeventgiftpopup);

        // A missing extra shows 0 rather than failing.
        int count = getIntent().getIntExtra("event_gift_count", 0);
        TextView text = (TextView) findViewById(R.id.txt_event_gift);
        // For a count of 3 the line reads the event prefix, gift_name, a space, then 3 directly
        // followed by gift_name_count.
        text.setText("이벤트 " + getString(R.string.gift_name) + " " + count + getString(R.string.gift_name_count));

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }
}
