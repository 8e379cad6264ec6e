package com.belritra.appclub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bms.romanceg.R;

/**
 * Popup the reader opens (request 10) when the user pages past the end of a book. The result code
 * tells the reader what to do: 106 opens the next volume from its first page, 105 buys, 107 goes
 * back to the bookshelf; any other code keeps the book open.
 */
public class appClubLastPagePopup extends Activity {

    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            setResult(id == R.id.btnNextBook ? 106 : id == R.id.btnBuy ? 105 : id == R.id.btn_goto_stand ? 107 : RESULT_CANCELED);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.appclublastpagepopup);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.txtTitle)).setText(intent.getStringExtra("book_title"));
        // Next is offered only when a later volume exists, buy only when the reader allows it.
        findViewById(R.id.btnNextBook).setVisibility(intent.getBooleanExtra("next_book", false) ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnBuy).setVisibility(intent.getBooleanExtra("buy_book", false) ? View.VISIBLE : View.GONE);

        findViewById(R.id.btnNextBook).setOnClickListener(clickListener);
        findViewById(R.id.btnBuy).setOnClickListener(clickListener);
        findViewById(R.id.btn_goto_stand).setOnClickListener(clickListener);
        findViewById(R.id.btnClose).setOnClickListener(clickListener);
    }
}
