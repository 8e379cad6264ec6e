/*
 * Shows the reader guide as a full-screen image, closed by its button or Back. The picture is
 * chosen from the current screen orientation when the activity is created and again whenever
 * onConfigurationChanged is delivered.
 */
package com.belritra.appclub;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import app.store.AppUtils;

import com.bms.romanceg.R;

public class appClubReaderGuideBook extends Activity {
	View.OnClickListener closeListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, otherwise the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.appclubreaderguidebook);

		closeListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		};
        // Binding Click event to Close
        ImageButton closeButton = (ImageButton)findViewById(R.id.btnClose);
        closeButton.setOnClickListener(closeListener);

        // Changing Image based on Orientation
		int nOri = AppUtils.getScreenOrientation(this);
		// Portrait and reverse portrait get the upright image; landscape, reverse landscape and
		// any other value get the landscape image.
		switch(nOri)
		{
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
		{
			findViewById(R.id.imageView1).setBackgroundResource(R.drawable.android_reader_guide);
		}
			break;
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
		default:
		{
			findViewById(R.id.imageView1).setBackgroundResource(R.drawable.android_reader_guide_land);
		}
			break;
		}
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	finish();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Repeats the onCreate choice so the image follows a rotation handled without recreating
		// the activity.
		int nOri = AppUtils.getScreenOrientation(this);
		switch(nOri)
		{
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
		{
			findViewById(R.id.imageView1).setBackgroundResource(R.drawable.android_reader_guide);
		}
			break;
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
		default:
		{
			findViewById(R.id.imageView1).setBackgroundResource(R.drawable.android_reader_guide_land);
		}
			break;
		}
	}
}
