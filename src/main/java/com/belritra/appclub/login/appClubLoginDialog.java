package com.belritra.appclub.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import app.store.BookstandManager;
import app.store.StoreApi;

import com.bms.romanceg.R;

/**
 * Login screen returning result codes: 5030 register, 5031 find password, 5032 back, 5033 logged
 * in.
 */
public class appClubLoginDialog extends Activity {

	// UI references.
	private EditText emailField;
	private EditText passwordField;
	private LoginLoader loginLoader = null;
	private String bookProductId = null;	// 주문하고자 하는 책아디 
	private boolean isAdultBook = false;		// 주문하려는 책이 성인책인가?
	private boolean isSerialBook = false;

	/**
	 * 대화창을 닫는다.
	 * @param status_code int(리턴코드)
	 * @param eventGift int (이벤트)
	 */
	private void finishWithResult( int status_code, int eventGift) {
		Intent intent = new Intent();

		// The book extras are echoed back only when a product id was passed in, so the caller can
		// resume that order; the event gift count always is.
		if( this.bookProductId != null && this.bookProductId.length() > 0) {
			intent.putExtra( "book_product_id", this.bookProductId);
			intent.putExtra( "adult_book", this.isAdultBook);
			intent.putExtra( "serial_book", this.isSerialBook);
		}
		// The value is -1 for every exit except a successful login.
		intent.putExtra( "event_Gift_count", eventGift);

		this.setResult( status_code, intent);
		finish();
	}

	/**
	 * 호출파라메터를 검사한다
	 * @param intent Intent
	 */
	private void readIntentExtras( Intent intent) {

		if( intent == null) return;

		// 주문하고자 하는 책
		this.bookProductId = intent.getStringExtra( "book_product_id");

		// 특별대우책
		this.isAdultBook = intent.getBooleanExtra( "adult_book", false);	// 성인책인가?
		this.isSerialBook = intent.getBooleanExtra( "serial_book", false);
	}

	/**
	 * 로그인대화창에서 대기현시를 진행한다.
	 * @param show boolean (대기현시를 진행 또는 중지)
	 */
	private void showProgress( final boolean show) {
		View layWait = findViewById( R.id.layWait);
		if( layWait == null) return;
		layWait.setVisibility((show) ? View.VISIBLE : View.GONE);
	}

	/**
	 * 로그인을 시도한다.
	 * 입력이 비여 있으면 에라를 표시한다.
	 */
	public void attemptLogin() {

		// Reset errors.
		emailField.setError(null);
		passwordField.setError(null);

		// 이메일과 비밀번호로서 로그인을 시도한다.
		String email = emailField.getText().toString();		// 입력된 id
		String password = passwordField.getText().toString();	// 입력된 비밀번호
		boolean cancel = false;
		View focusView = null;

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			emailField.setError(getString(R.string.error_field_required));
			focusView = emailField;	// 에라던진다
			cancel = true;
		}

		// Check for a valid password.
		if (TextUtils.isEmpty(password)) {
			passwordField.setError(getString(R.string.error_field_required));
			// The password is checked second, so when both fields are empty the focus goes to the
			// password field.
			focusView = passwordField;
			cancel = true;
		}

		if (cancel) {
			// 폼검사에서 잘못된 에라가 발견되였으므로 에라메쎄지를 내돌린다.
			// There was an error; don't attempt login and focus the first form field with an error.
			focusView.requestFocus();
		} else {
			// 인터네트에 접속해서 로그인을 시도한다.
			if( this.loginLoader == null) this.loginLoader = new LoginLoader();
			// One loader is kept and reused for later attempts.
			this.loginLoader.login(this, email, password, this.loginCallback);
		}
	}

	/**
	 * 버튼클럭리스너
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int resId = v.getId();

			switch(resId) {
				case R.id.btn_login:
					appClubLoginDialog.this.attemptLogin();
					break;
				case R.id.btn_register:
					appClubLoginDialog.this.finishWithResult( 5030, -1);
					break;
				case R.id.btn_find_password:
					appClubLoginDialog.this.finishWithResult( 5031, -1);
					break;
			}

		}
	};

	LoginLoader.LoginCallback loginCallback = new LoginLoader.LoginCallback() {
		@Override
		public void onLoginStart() {
			appClubLoginDialog.this.showProgress( true);
		}

		/**
		 * 로그인결과를 처리한다.
		 * 로그인결과에서 실패시에는 에라를 지적하고 성공시에는 선호설정들을 보관한다.
		 * @param result LoginResult (로그인결과)
		 */
		@Override
		public void onLoginResult( StoreApi.LoginResult result) {
			appClubLoginDialog.this.showProgress( false);

			// 결과가 없으면 더 이상의 과정을 진행하지 않는다.
			if( result == null) return;

			int errCode = result.status;
			// 로그인성공시 로그인정보들을 보관한다
			if( errCode == 1) {
				// Status 1 is success. The login, money, device, adult and GUID values are saved
				// before the result is returned, so the caller can read them.
				BookstandManager.login( appClubLoginDialog.this, result.userId, result.password);

				BookstandManager.setEmoney( appClubLoginDialog.this, result.money);
				BookstandManager.setDevicePref( appClubLoginDialog.this, result.userId, result.sword);
				BookstandManager.setAdultCertified( appClubLoginDialog.this, result.adult);
				BookstandManager.saveBookGuid( appClubLoginDialog.this, result.userId, result.guid);
				appClubLoginDialog.this.finishWithResult( 5033, result.eventGift);
				return;
			}

			// 로그인에 실패하면 실패원인을 설정한다.
			String login_error;
			// Only statuses 0, 2 and 3 have specific messages; any other status gets the generic
			// one.
			switch( errCode) {
				case 0:
					login_error = "로그인 오류(1)";
					break;
				case 2:
					login_error = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
					break;
				case 3:
					login_error = "등록되지 않은 이메일 주소이거나 잘못된 비밀번호 입니다.";
					break;
				default:
					login_error = "로그인 오류(0)";
					break;
			}
			// The same message is set on both fields, and focus moves to the password field.
			appClubLoginDialog.this.emailField.setError(login_error);
			appClubLoginDialog.this.passwordField.setError(login_error);
			appClubLoginDialog.this.passwordField.requestFocus();
			Toast.makeText(appClubLoginDialog.this, login_error, Toast.LENGTH_SHORT).show();
		}
	};

	/**
     * 뒤고리누름처리
	 * 대화창을 종료한다.
     */
	@Override
    public void onBackPressed() {
        this.finishWithResult( 5032, -1);
        super.onBackPressed();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appclublogin);

		this.readIntentExtras( this.getIntent());

		// Set up the login form.
		emailField = (EditText) findViewById( R.id.email);
		passwordField = (EditText) findViewById( R.id.password);
		// The layout must contain these three button ids; the listener switches on them.
		findViewById( R.id.btn_login).setOnClickListener( this.buttonClickListener);
		findViewById( R.id.btn_register).setOnClickListener( this.buttonClickListener);
		findViewById( R.id.btn_find_password).setOnClickListener( this.buttonClickListener);
	}
}
