/*
 * Shows one checkbox bound to the int preference PrefKeys.pagesKey in the "xmlSetting"
 * preferences, 1 when checked and 0 when not, saving each toggle at once. On the back key it
 * returns "changesetting", which tells whether the box was toggled at all.
 */
package com.belritra.xmlreader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.bms.romanceg.R;

public class xmlSettingComic extends Activity implements CompoundButton.OnCheckedChangeListener {

    SharedPreferences settings;
    boolean changed;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stays true even if the box is toggled back to its first state.
        changed = true;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PrefKeys.pagesKey, (isChecked ? 1 : 0));
        // commit writes the value before returning, so it is stored before the back key can finish
        // the activity.
        editor.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.xmlsettingcomic);

        settings = getSharedPreferences("xmlSetting", 0);
        CheckBox comicCheckBox = (CheckBox) findViewById(R.id.check_comic_ratio);
        // With no stored value the default is PrefKeys.defaultLockRotation; any nonzero value
        // checks the box.
        if (settings.getInt(PrefKeys.pagesKey, PrefKeys.defaultLockRotation) == 0) {
            comicCheckBox.setChecked(false);
        } else {
            comicCheckBox.setChecked(true);
        }
        // The listener is attached after setChecked, so setting the first state neither writes the
        // preference nor marks a change.
        comicCheckBox.setOnCheckedChangeListener(this);
        changed = false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Acts when the back key is released; other keys are ignored, and false is returned in
            // every case.
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.putExtra("changesetting", changed);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
        return false;
    }
}
