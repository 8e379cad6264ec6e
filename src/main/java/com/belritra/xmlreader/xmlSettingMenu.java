/*
 * Confirm screen whose OK and cancel buttons both finish with RESULT_OK and a "setting" extra: 1
 * for OK, 0 for cancel. Pressing the menu key, or a touch-down that reaches the activity itself,
 * finishes with RESULT_CANCELED and no extra instead.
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

public class xmlSettingMenu extends Activity {

    View.OnClickListener okCancelListener = new View.OnClickListener() {
        public void onClick(View view) {
            Intent intent = new Intent();
            // One listener serves both buttons; any view other than the OK button yields 0.
            intent.putExtra("setting", (view.getId() == R.id.menu_setting_ok) ? 1 : 0);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs when the options menu is first built; the screen is cancelled, and returning false
        // shows no menu.
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Only a touch-down cancels; the later move and up events of a touch return false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Intent intent = new Intent();
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.xmlsettingmenu);
        findViewById(R.id.menu_setting_ok).setOnClickListener(okCancelListener);
        findViewById(R.id.menu_setting_cancel).setOnClickListener(okCancelListener);
    }
}
