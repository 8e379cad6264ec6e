/*
 * Shows the registration-complete screen and hands the user's next choice back to the caller as an
 * activity result. The two buttons finish with result code 999 or 999999, and the up arrow
 * finishes with no result set, so the caller sees RESULT_CANCELED; appClubRegister passes
 * whichever code arrives on to its own caller.
 */
package com.belritra.appclub.register;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.store.AppUtils;

import com.bms.romanceg.R;

public class appClubCompleteRegister extends Activity {

    /**
     * The result must be set before finish() so that the caller's onActivityResult receives this
     * code.
     */
    private void finishWithResult(int user_want) {
        setResult(user_want);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.appclubcompleteregister);

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setTitle("회원가입 완료");
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }

        SharedPreferences        pref  = getSharedPreferences("romancebookdata", Activity.MODE_PRIVATE);

        findViewById(R.id.btn_go_store).setOnClickListener(buttonListener);
        findViewById(R.id.btn_buy_money).setOnClickListener(buttonListener);

        TextView txtUserName = (TextView)findViewById(R.id.txt_register_success);
        // The success text is a format string, and the app_name2 string is filled into it.
        txtUserName.setText(getString(R.string.register_success, getString(R.string.app_name2)));

        LinearLayout lay = (LinearLayout)findViewById(R.id.lay_serial);
        // The serial section is shown only when AppUtils.isNotFlagged() returns true; otherwise it
        // is set to GONE and takes up no space in the layout.
        if (AppUtils.isNotFlagged())
            lay.setVisibility(View.VISIBLE);
        else
            lay.setVisibility(View.GONE);
    }

    private final View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_go_store:
                    finishWithResult(999);
                    break;
                case R.id.btn_buy_money:
                    finishWithResult(999999);
                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without calling setResult, so the caller gets the default canceled result.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

}
