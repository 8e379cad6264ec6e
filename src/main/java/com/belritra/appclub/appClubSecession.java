/*
 * Account-withdrawal screen that shows the user's id, money with thousands separators, gift count
 * and warning texts with an inline crown image. The bottom menu opens other screens, and all of
 * their results come back through onActivityResult. The withdrawal button asks for confirmation
 * first. SecessionTask then posts the request off the UI thread and parses the reply into success
 * or an errorMessage. On success it clears the local money, logs out, stores the adult flag,
 * revalidates through RentalClient and opens the completion screen.
 */
package com.belritra.appclub;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.store.AppUtils;
import app.store.BookEntry;
import app.store.BookstandManager;
import app.store.HttpPoster;
import app.store.RentalClient;
import app.store.ResourceIds;
import app.store.StoreApi;

import com.bms.romanceg.R;
import com.belritra.appclub.stand.appClubStand;

import java.util.Locale;

public class appClubSecession extends Activity {

	private ApplicationClass		app;
	ImageButton readButton;
	
	/**
	 * Loaded in onCreate and read by SecessionTask on its worker thread, so the task must start
	 * after onCreate.
	 */
	String userId;
	TextView idLabel,moneyLabel,giftLabel;
	int moneyAmount;
	/**
	 * Written by SecessionTask on the worker thread and shown in onPostExecute; onCreate resets it
	 * to "".
	 */
	String errorMessage;

	private ImageButton settingButton = null;

	
    /**
     * One listener serves the menu tabs and both buttons, dispatching on the clicked view's id.
     */
    View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			Intent intent;
			
			switch(v.getId()){
			case R.id.menu_store:
			{
				// Hands a null store result to BookstandManager and closes this screen to return
				// to the caller.
				BookstandManager.setStoreResult(appClubSecession.this, null);
				finish();
			}
			break;
			
			case R.id.menu_mylibrary:
			{
				intent = new Intent(appClubSecession.this,appClubStand.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// The request codes used here (104, 105, 106, 123, 115) are never read back;
				// onActivityResult acts only on resultCode.
				startActivityForResult(intent, 104);
			}
			break;
			
			case R.id.menu_myseries:
			{
				BookstandManager.startSerial(appClubSecession.this, null, false);
			}
			break;			
			case R.id.menu_read:	// 마이 라이브러리 책읽기					
			{
				intent = app.getHelper().getOpenIntent(appClubSecession.this);
				// A null open intent means there is nothing to read, so the click does nothing.
				if( intent == null )	{
					// 아무것도 없다
				} else {
					if( app.getHelper().canOpenBook(appClubSecession.this)) {
						startActivityForResult(intent,123);
					} else {						
						startActivityForResult(intent,106);
					}
				}
			}
			break;
			
			case R.id.menu_setting:
			{
				intent = new Intent(appClubSecession.this,appclubMore.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(intent, 105);
			}
			break;
			
			case R.id.btn_secession:
			{
				confirmSecession();
			}
			break;
			
			case R.id.btn_cancel:
			{
				finish();
			}
			break;
			
			}
		}
    	
    };
    
    /**
     * Builds a RentalClient whose listener stores the money, coupon count and book GUIDs reported
     * back after validateId; the result, failure and subscription callbacks ignore their data.
     */
    private void setupCallbacks() {
	    RentalClient client = new RentalClient(this);
	    client.setListener(new RentalClient.Listener() {
	        @Override
	        public void onResult(int i, String[] strings, BookEntry bookEntry) {
	        }
	        @Override
	        public void onFailure(int i) {
	        }
	        @Override
	        public void onStatus(int result, int money, int coupon) {
		        BookstandManager.setEmoney(appClubSecession.this, money);
		        // A negative coupon count leaves the stored device preference unchanged.
		        if( coupon >= 0 ) {
			        String deviceId = BookstandManager.getUserId(appClubSecession.this);
			        BookstandManager.setDevicePref(appClubSecession.this, deviceId, coupon);
		        }
	        }
	        @Override
	        public void onRegistered(String bookId, String guid) {
		        // A null guid is not stored.
		        if (guid != null) {
			        BookstandManager.saveBookGuid(appClubSecession.this, bookId, guid);
		        }
	        }
	        @Override
	        public void onSubscribed(boolean success, String guid) {
	        }
	    });
	    client.validateId(this);
    }

    public void startSecessionTask() {
        SecessionTask task = new SecessionTask(this);
        task.execute((Void)null);
    }

    public void confirmSecession() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(getString(R.string.txt_secession));
        // The button labelled OK is the one that starts the task; the other button has a null
        // listener and only dismisses the dialog.
        b.setNegativeButton(getString(R.string.btn_ok), new AlertDialog.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int arg1){
        		startSecessionTask();
        	}
        });
        b.setPositiveButton("취소", null);
        b.show();
    }

    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		
        // When either the store or the serial handler consumes the result, control falls through
        // to finish().
        if( BookstandManager.handleStoreResult(resultCode, data, this)) {
        	AppUtils.logDebug("Test", "Move Stand");
        } else if( BookstandManager.handleSerialResult(resultCode, data, this)) {
        } else {
	        switch (resultCode) {

	        // This result code is passed on to this screen's caller, with an empty intent, before
	        // finishing.
	        case 99999: {
				setResult(99999, new Intent());
				break;
	        }
	        default:
	        	// Any other result code keeps this screen open.
	        	return;
	        }
        }
		finish();
	}

	// 회원탈퇴 태스크
	public class SecessionTask extends AsyncTask<Void,Void,Boolean>
	{	
		private final String token;
		private final String version;
		/**
		 * Computed in doInBackground and read in onPostExecute, which runs after it on the UI
		 * thread.
		 */
		private boolean versionValid = false;
		
		 SecessionTask(Context context) {
			token = BookstandManager.getDeviceId(context);
			version = context.getResources().getString(R.string.Version);
		}
				
		@Override
		protected Boolean doInBackground(Void... params) 
		{	
			// The adult check runs before the post and is kept whatever the post returns.
			versionValid = StoreApi.checkAdult(token, version);
			try 
			{	
				byte[] response = HttpPoster.sendEncrypted("https://api.example/appcoin_v2/secession.asp",
						("user_id="+userId+"&app=APP_ID&model=android&ver="+version).getBytes(), null);
				// An empty reply falls through to false with errorMessage unchanged, which may be
				// the "" set in onCreate.
				if( response.length > 0 ) {
					String strResult = new String( response, "euc-kr" );

					// 실패일 경우엔
					if( strResult.compareToIgnoreCase("OFFLINE")==0 ) {
						errorMessage = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
						return false;
					}

					// 성공일 경우엔
					strResult = strResult.substring(1);
					strResult = strResult.substring(0,strResult.length()-1);

					// Entities are decoded with &amp; last, so an escaped sequence such as
					// "&amp;#39;" becomes the literal "&#39;" and is not decoded a second time
					// into an apostrophe.
					strResult = strResult.replace("&#39;", "'");
					strResult = strResult.replace("&#40;", "(");
					strResult = strResult.replace("&#41;", ")");
					strResult = strResult.replace("&amp;", "&");
					// "@@" 를 구분으로 자름
					String[] sepItems = strResult.split( "@@" );

					for( String item : sepItems ) {
						
						String[] s = item.split("=");
						// A pair whose value itself contains "=" splits into more than two parts
						// and is skipped.
						if( s.length != 2 ) continue;
						// Matches any key containing "result"; any value other than "OK" does not
						// stop the loop, so a later msg pair can still set the message.
						if( s[0].matches(".*result.*") ) {
							if( s[1].compareTo("OK") == 0 ) { // 성공
								return true;
							}
						} else if( s[0].matches(".*msg.*") ) {
							errorMessage = s[1];
						}
					}
				}
			} catch (Exception e) {
				// Any failure while posting or parsing is reported with the generic connection
				// message.
				AppUtils.logDebug("Test", e.toString());
				errorMessage = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
			}
			return false;
		}
		
		@Override
        protected void onPostExecute(final Boolean success) 
		{		
			if( success ) 
			{
				// e머니 초기화
				BookstandManager.setEmoney(app, 0);
				// 로그아웃
				BookstandManager.logout(app);
				BookstandManager.setAdultCertified(app, versionValid);

				// Runs after logout so the revalidation reports the cleared account state.
				setupCallbacks();				
				// 성공 화면 띄움
				Intent intent = new Intent( appClubSecession.this, appClubCompleteSecession.class );
				// The completion screen's result returns through onActivityResult, which may
				// finish this screen.
				startActivityForResult(intent, 115);
			}
			else
			{
				// Shows the last message the task set, which can be "" if the reply carried no msg
				// pair.
				Toast.makeText(appClubSecession.this, errorMessage, Toast.LENGTH_SHORT).show();				
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appclubsecession);		
		
		android.app.ActionBar bar = getActionBar();
		if( bar != null ) {
			bar.setTitle("회원 탈퇴");
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		}
		
        super.getSharedPreferences("romancebookdata", MODE_PRIVATE );
        
             
        app = (ApplicationClass) getApplicationContext();
        
        View menuItem;
        if( getIntent() != null ) {
        	int tabIndex = getIntent().getIntExtra("parent_tab", -1);
        	// 일단 지웁니다
        	getIntent().removeExtra("parent_tab");
        	// Tab value 822 highlights the series tab; anything else, including a missing extra
        	// (-1), highlights the store tab. The extra is removed above, so a later read of the
        	// same intent falls back to the store tab.
        	switch(tabIndex){
        	case 822:
        		menuItem = findViewById(R.id.menu_myseries);
        		break;
        	default:
        		menuItem = findViewById(R.id.menu_store);
        	}
        } else {
        	menuItem = findViewById(R.id.menu_store);
        }
        menuItem.setSelected(true);

        findViewById(R.id.menu_store).setOnClickListener(clickListener);
        findViewById(R.id.menu_mylibrary).setOnClickListener(clickListener);
        this.readButton = (ImageButton) findViewById(R.id.menu_read);
        this.readButton.setOnClickListener(clickListener);
        findViewById(R.id.menu_setting).setOnClickListener(clickListener);
        findViewById(R.id.btn_secession).setOnClickListener(clickListener);
        findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
        
		View serialButton = findViewById( R.id.menu_myseries );
    	serialButton.setOnClickListener( clickListener );

        getSharedPreferences("login", MODE_PRIVATE);
        userId = BookstandManager.getUserId(this.app);
        
        String idText = BookstandManager.getDefaultLoginLabel(this.app);
        // The label is the user id followed by a single space.
        idText = userId+" ";
        
        idLabel = (TextView)findViewById(R.id.txt_id);
        idLabel.setText(idText);
        moneyLabel = (TextView)findViewById(R.id.txt_money);
        giftLabel = (TextView)findViewById(R.id.txt_gift);
        moneyAmount = BookstandManager.getEmoney(this.app);
        idText = Integer.toString(moneyAmount);
        
        // 세 자리마다 쉼표 삽입
        for( int i = idText.length()-3 ; i >= 0 ; i -= 3 ) {
            // Inserts a comma every three digits from the right; "1234567" becomes "1234,567" and
            // then "1,234,567", while "123" stops at once because i-1 is negative.
            if( (i-1) < 0 ) break;
            String moneyText = idText.substring(i);
            idText = idText.substring(0, i) + "," + moneyText;        	
        }
        idText += " 앱머니";
        moneyLabel.setText(idText);

        // The gift count is the device preference stored under this user id, the same value
        // onStatus updates.
        int gift = BookstandManager.getDevicePref(this, userId);
        idText = String.format(Locale.KOREA,"%d",gift);
        giftLabel.setText(idText);
        
        errorMessage = "";
        
        int crown = ResourceIds.getFirstCrownId();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getResources().getText(R.string.secession_txt1_1)).append(" ");
        // The span covers the trailing space just appended, so the crown image takes that space's
        // place between the two texts.
        builder.setSpan(new ImageSpan(this, crown), builder.length()-1, builder.length(), 0);        
        builder.append(getResources().getText(R.string.secession_txt1_2));
               
        TextView txt = (TextView) findViewById(R.id.txt_warning);
        txt.setText( builder );
        
        builder = new SpannableStringBuilder();
        // The event text and gift name sit between the two halves of the second warning.
        idText = " 이벤트 " + getString(R.string.gift_name);
        builder.append(getResources().getText(R.string.secession_txt2_1))
        	.append(idText);
        builder.append(getResources().getText(R.string.secession_txt2_2));
        txt = (TextView) findViewById(R.id.txt_warning2);
        txt.setText(builder);
        
        ImageView img = (ImageView) findViewById( R.id.img_gift );
        if( img != null )
        	img.setBackgroundResource(ResourceIds.getFirstCrownId());
        
        // 연재 메뉴 표시 여부
        LinearLayout serialButtonLayout = (LinearLayout) findViewById( R.id.lay_serial );
        // The series menu is shown only when AppUtils.isNotFlagged() is true.
        if( AppUtils.isNotFlagged())
        	serialButtonLayout.setVisibility( View.VISIBLE );
        else
        	serialButtonLayout.setVisibility( View.GONE );
        this.settingButton = (ImageButton)findViewById(R.id.menu_setting);
	}
	
	@Override
    public boolean onOptionsItemSelected(
            MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;	
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	protected void onResume() {
		// Disabled on every resume before super.onResume(), so the read button starts each visit
		// greyed out until other code enables it.
		this.readButton.setEnabled( false );
		this.readButton.setImageResource( R.drawable.menu_read_diable );		
		
		super.onResume();
		// Both calls need settingButton, which onCreate assigns last.
		BookstandManager.updateMoreTabIcon( this, this.settingButton );
		BookstandManager.refreshBookstand(this, this.settingButton );
	}
}
