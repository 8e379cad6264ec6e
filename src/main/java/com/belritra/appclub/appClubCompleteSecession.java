/*
 * Shows a fixed completion layout with a titled action bar; the store button finishes with result
 * 999, while the action bar's up button finishes without setting one.
 */
package com.belritra.appclub;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.bms.romanceg.R;

/**
 * Secession done: started by appClubSecession (request 115). Like appClubCompleteRegister,
 * btn_go_store returns 999 (go to store), which closes the secession screen too.
 */
public class appClubCompleteSecession extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.appclubcompletesecession);

        ActionBar bar = getActionBar();
        // getActionBar returns null when the theme has no action bar, so the title setup is then
        // skipped.
        if (bar != null) {
            bar.setTitle("회원 탈퇴 완료");
            bar.setDisplayHomeAsUpEnabled(true);
            // A transparent drawable hides the icon beside the up arrow.
            bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }

        findViewById(R.id.btn_go_store).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setResult(999);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without setResult, so the caller gets RESULT_CANCELED instead of 999.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}
