/*
 * Shows a permission notice that can only be dismissed with its OK button. OK records the
 * permission as granted through AppUtils and then closes the screen.
 */
package com.belritra.appclub;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.store.AppUtils;
import com.bms.romanceg.R;

public class AppPermissionActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_permission);
		Button ok = (Button)findViewById(R.id.btnAppPermissionOK);
		// The listener is attached only when the layout contains the button.
		if(ok!=null)
			ok.setOnClickListener(okListener);		
	}
	
	
	View.OnClickListener okListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AppUtils.setAppPermission(AppPermissionActivity.this, true);
			AppPermissionActivity.this.finish();
		}
		
	};
	
	// Back is ignored; the screen can only be left through the OK button.
	@Override
	public void onBackPressed() {
	}

}
