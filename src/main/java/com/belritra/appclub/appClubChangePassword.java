/*
 * Lets the signed-in user change their password. onCreate wires the bottom menu buttons and the
 * change button to one shared click listener, and hides the bottom menu while the soft keyboard is
 * open. The change button runs validateAndChange, which starts ChangePasswordTask only once all
 * three fields pass. The task copies the field texts on the UI thread, posts them with the stored
 * user id, parses the name=value reply and, on success, saves the new password and closes the
 * screen. Results from screens opened through the menu go to BookstandManager in onActivityResult,
 * which decides whether this screen also finishes.
 */
package com.belritra.appclub;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import com.bms.romanceg.R;
import com.belritra.appclub.stand.appClubStand;
import app.store.AppUtils;
import app.store.BookstandManager;
import app.store.HttpPoster;

public class appClubChangePassword extends Activity {
	private ApplicationClass application;

	TextView currentPassword;
	TextView newPassword;
	TextView passwordConfirm;
	String userId;
	/**
	 * Written by ChangePasswordTask on its background thread and shown in onPostExecute; it keeps
	 * the last message set, and starts empty.
	 */
	String errorMessage;
	private InputMethodManager inputMethodManager;

	RelativeLayout rootView;
	RelativeLayout bottomMenu;
	ImageButton readMenuButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appclubchangepassword);

		ActionBar bar = getActionBar();
		if(bar != null)
		{
			bar.setTitle("비밀번호 변경");
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		}

		getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);
		application = (ApplicationClass)getApplicationContext();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		currentPassword = (TextView) findViewById(R.id.nowpassword);
		newPassword = (TextView) findViewById(R.id.password);
		passwordConfirm = (TextView) findViewById(R.id.passwordconfirm);

		userId = BookstandManager.getUserId(application);
		errorMessage = "";

		View view;
		Intent intent = getIntent();
		// The parent_tab extra only picks which bottom-menu button is drawn selected: 822
		// highlights the series button, and any other value, including the -1 default for a
		// missing extra, highlights the store button. The extra is then removed from the
		// activity's own intent, so later reads of getIntent fall back to -1.
		if(intent != null) {
			int parentTab = intent.getIntExtra("parent_tab", -1);
			intent.removeExtra("parent_tab");
			switch(parentTab)
			{
				case 822:
					view = findViewById(R.id.menu_myseries);
					break;
				case 821:
					view = findViewById(R.id.menu_store);
					break;
				default:
					view = findViewById(R.id.menu_store);
					break;
			}
		}
		else
		{
			view = findViewById(R.id.menu_store);
		}
		view.setSelected(true);

		findViewById(R.id.menu_store).setOnClickListener(menuClickListener);
		findViewById(R.id.menu_mylibrary).setOnClickListener(menuClickListener);
		readMenuButton = (ImageButton) findViewById(R.id.menu_read);
		readMenuButton.setOnClickListener(menuClickListener);
		findViewById(R.id.menu_setting).setOnClickListener(menuClickListener);
		findViewById(R.id.btn_change).setOnClickListener(menuClickListener);
		findViewById(R.id.menu_myseries).setOnClickListener(menuClickListener);

		// 하단 메뉴 영역
		bottomMenu = (RelativeLayout)findViewById(R.id.menu_bottom);
		rootView = (RelativeLayout)findViewById(R.id.root_view);

		ViewTreeObserver vto = rootView.getViewTreeObserver();
		// Runs on every layout pass of the root view. Example: with a root height of 1920 and a
		// visible frame bottom of 1100, keypadHeight is 820, which is above 288 (15% of 1920), so
		// the menu is hidden; a 126-pixel navigation bar stays below the threshold and keeps the
		// menu visible.
		vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int screenHeight = rootView.getRootView().getHeight();

				// r.bottom is the position above soft keypad or device button.
				// if keypad is shown, the r.bottom is smaller than that before.
				int keypadHeight = screenHeight - r.bottom;

				if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
					// keyboard is opened
					bottomMenu.setVisibility(View.GONE);
				}
				else {
					// keyboard is closed
					bottomMenu.setVisibility(View.VISIBLE);
				}
			}
		});

		LinearLayout linearSerial = (LinearLayout) findViewById(R.id.lay_serial);
		if (AppUtils.isNotFlagged() == true)
		{
			linearSerial.setVisibility(View.VISIBLE);
		}
		else
		{
			linearSerial.setVisibility(View.GONE);
		}

	}

	/**
	 * One listener serves every bottom-menu button and the change button, dispatched on view id.
	 * Store sets the store result and closes this screen; library and settings open their screens
	 * for result with request codes 104 and 105; read uses request code 106 or 123 depending on
	 * canOpenBook, and does nothing when no intent is returned.
	 */
	View.OnClickListener menuClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch(view.getId())
			{
				case R.id.menu_store:
				{
					BookstandManager.setStoreResult(appClubChangePassword.this, null);
					appClubChangePassword.this.finish();
				}
				break;
				case R.id.menu_mylibrary:
				{
					Intent intent = new Intent(appClubChangePassword.this, appClubStand.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(intent, 104);
				}
				break;
				case R.id.menu_read:
				{
					Intent intent = application.getHelper().getOpenIntent(appClubChangePassword.this);
					if(intent != null)
					{
						if(!application.getHelper().canOpenBook(appClubChangePassword.this)) {
							startActivityForResult(intent, 106);
						}
						else {
							startActivityForResult(intent, 123);
						}
					}
				}
				break;
				case R.id.menu_setting:
				{
					// Make Intent
					Intent intent = new Intent(appClubChangePassword.this, appclubMore.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(intent, 105);
				}
				break;
				case R.id.btn_change:
				{
					if(inputMethodManager != null)
						inputMethodManager.hideSoftInputFromWindow(currentPassword.getWindowToken(),0);
					validateAndChange();
				}
				break;
				case R.id.menu_myseries:
				{
					BookstandManager.startSerial(appClubChangePassword.this, null, false);
				}
				break;
			}
		}
	};

	/**
	 * For result code 999 the store handler decides: false keeps this screen open and true
	 * finishes it. Any other code goes to the serial handler. If that returns true the screen
	 * finishes. If it returns false, only 99999 is passed on to the caller before finishing, and
	 * every other code leaves the screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 999)
		{
			if(BookstandManager.handleStoreResult(resultCode, data, this) == false) {
				return;
			}
			AppUtils.logDebug("Test", "Move Stand");
		}
		else if(BookstandManager.handleSerialResult(resultCode, data, this) == false)
		{
			if(resultCode == 99999)
			{
				setResult(99999, new Intent());
			}
			else
				return;
		}
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId == android.R.id.home)
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		// Runs on every return to the foreground, so the read button is disabled here even though
		// it has a click listener.
		readMenuButton.setEnabled(false);
		readMenuButton.setImageResource(R.drawable.menu_read_diable);
		super.onResume();
	}

	/**
	 * Every field is checked even after an earlier one fails, so all errors show at once and
	 * focusView ends on the last failing field. Both new-password fields must be 6 to 30
	 * characters inclusive; for example, "abc12" (5 characters) gets error_invalid_password.
	 */
	public void validateAndChange() {
		View focusView = null;
		boolean cancel = false;

		if(TextUtils.isEmpty(currentPassword.getText().toString())) {
			currentPassword.setError(getString(R.string.error_field_required));
			focusView = currentPassword;
			cancel = true;
		}

		if(TextUtils.isEmpty(newPassword.getText().toString())) {
			newPassword.setError(getString(R.string.error_field_required));
			focusView = newPassword;
			cancel = true;
		}
		else if(newPassword.getText().toString().length() < 6) {
			newPassword.setError(getString(R.string.error_invalid_password));
			focusView = newPassword;
			cancel = true;
		}
		else if(newPassword.getText().toString().length() > 30) {
			newPassword.setError(getString(R.string.error_invalid_password2));
			focusView = newPassword;
			cancel = true;
		}

		if(TextUtils.isEmpty(passwordConfirm.getText().toString())) {
			passwordConfirm.setError(getString(R.string.error_field_required));
			focusView = passwordConfirm;
			cancel = true;
		}
		else if(passwordConfirm.getText().toString().length() < 6) {
			passwordConfirm.setError(getString(R.string.error_invalid_password));
			focusView = passwordConfirm;
			cancel = true;
		}
		else if(passwordConfirm.getText().toString().length() > 30) {
			passwordConfirm.setError(getString(R.string.error_invalid_password2));
			focusView = passwordConfirm;
			cancel = true;
		}

		// The match check runs regardless of the earlier results and returns before the task can
		// start. Two empty fields are equal and pass it, so the empty-field errors then cancel.
		// Example: "secret1" and "secret2" mark the confirmation field and stop here.
		if(!newPassword.getText().toString().equals(passwordConfirm.getText().toString())) {
			passwordConfirm.setError(getString(R.string.error_incorrect_password));
			passwordConfirm.requestFocus();
			return;
		}

		if(cancel) {
			focusView.requestFocus();
		} else {
			new ChangePasswordTask().execute((Void) null);
		}
	}

	/**
	 * Holds copies of the old and new password taken in onPreExecute. Its newPassword string
	 * shadows the activity's newPassword field, which is why onPreExecute uses the qualified
	 * reference.
	 */
	public class ChangePasswordTask extends AsyncTask<Void,Void,Boolean>
	{
		String oldPassword;
		String newPassword;

		@Override
		protected Boolean doInBackground(Void... params) {

			try
			{
				// Both passwords are URL-encoded as UTF-8 so characters such as '&' or '=' cannot
				// split the form; the user id is appended as stored.
				String argument = "user_id=" + userId + "&oldpw=" + URLEncoder.encode(oldPassword, "UTF-8") + "&newpw=" + URLEncoder.encode(newPassword, "UTF-8") + "&app=romanceg&model=android&ver=" + getResources().getString(R.string.Version);
				byte [] data = HttpPoster.sendEncrypted("http://server.example/appcoin_v2/changepassword.asp", argument.getBytes(), null);

				if(data.length > 0)
				{
					String str = new String(data, "euc-kr");

					if(str.compareToIgnoreCase("OFFLINE") == 0)
					{
						errorMessage = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
				   		return false;
					}

					// strip the enclosing characters and unescape HTML entities
					str = str.substring(1);
					// A one-character reply leaves an empty string here, and the end index of -1
					// throws; the catch block then sets the generic error message. Example:
					// "xresult=OK@@msg=Donex" becomes "result=OK@@msg=Done".
					str = str.substring(0, str.length() - 1);

					str = str.replace("&#39;", "'");
					str = str.replace("&#40;","(");
					str = str.replace("&#41;", ")");
					// "&amp;" is replaced last, so an escaped entity such as "&amp;#39;" ends as
					// the literal text "&#39;" instead of being decoded twice.
					str = str.replace("&amp;","&");

					// Entries are separated by "@@" and split on "=", so an entry whose value
					// contains "=" has more than two parts and is skipped. Names match anywhere by
					// substring, and the first result=OK returns at once without reading later
					// entries. Example: "result=FAIL@@msg=Wrong" ends the loop with errorMessage
					// "Wrong" and returns false.
					String values[] = str.split("@@");
					for(String v : values)
					{
						String p[] = v.split("=");
						if(p.length != 2)
							continue;
						String name = p[0];

						if(name.matches(".*result.*"))
						{
							if(p[1].compareTo("OK") == 0)
								return true;
						}
						else if(name.matches(".*msg.*"))
						{
							errorMessage = p[1];
						}
					}
				}
			}
			catch(Exception e)
			{
				AppUtils.logDebug("Test", "ChangePassword failed: " + e.toString());
				errorMessage = "비밀번호 변경 중 오류가 발생했습니다.\n잠시 후 다시 시도해 주세요.";
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if(result) {
				Toast.makeText(appClubChangePassword.this, "비밀번호가 변경되었습니다.", Toast.LENGTH_SHORT).show();
				BookstandManager.setLoginPassword(appClubChangePassword.this, newPassword);

				finish();
			} else {
				Toast.makeText(appClubChangePassword.this, errorMessage, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Read on the UI thread before doInBackground starts, so the background thread never
			// touches the views.
			oldPassword = currentPassword.getText().toString();
			newPassword = appClubChangePassword.this.newPassword.getText().toString();
		}
	}
}
