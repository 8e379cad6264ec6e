/*
 * Shows four tabs for one user: interest alerts, interest books, interest authors and a help web
 * page, with the author tab also able to list one author's books. onCreate finds the views,
 * initLists builds the adapters and setupTabs adds the tabs. onResume then calls refreshData,
 * which shows the alerts saved in InterestNoticeDb at once and may start DataLoadTask to merge
 * server alerts. Selecting the book or author tab starts ListLoadTask, and picking an author
 * starts AuthorLoadTask. The `mode` field decides which adapter the shared author list view shows
 * and how its clicks and long clicks behave. The alert adapter's list is read by getBookState,
 * getAuthorState and hasActiveItem to mark books and authors, and each load ends in
 * collectDownloadTargets, which starts ImageDownloadTask for covers missing on disk.
 */
package com.belritra.appclub;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.AlertList;
import app.model.AlertList.AlertItem;
import app.model.AuthorBook;
import app.model.Flags;
import app.model.ServerData;
import app.store.AppUtils;
import app.store.BookstandManager;
import app.store.CoverManager;
import app.store.InterestNoticeDb;
import app.store.RentalClient;
import app.store.SerialApi;
import app.store.StoreApi;

import com.bms.romanceg.R;
import com.belritra.appclub.stand.appClubStand;
import com.belritra.xmlreader.xmlHelp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The view fields are filled in onCreate and the adapter fields in initLists. switchMode, the
 * tasks and the listeners read them without null checks, so those two steps must finish before any
 * of them runs.
 */
public class appclubMore extends Activity{

// *************************************************************************************************
// 01. 멤버변수, 클래스 내부 변수
	// 멤버변수들
	private TabHost  tabHost		= null;
	private ListView alertListView  = null;	//관심알림목록
	private ListView bookListView 	= null;  	//관심도서
	private ListView authorListView = null;  	//관심작가
	private RelativeLayout authorHeadLayout = null;	//작가작품보기 헤더
	private WebView helpWebView = null;  		//도움말
	private TextView authorNameView = null; 	//작가작품보기 작가명
	/**
	 * One tab indicator per tab, in the order setupTabs adds them. updateTabTextStyles compares
	 * each index with tabHost.getCurrentTab().
	 */
	private final View[] tabIndicatorViews = new View[4];
	
	private AlertListAdapter3 	alertAdapter  	 = null;
	private BookListAdapter  	bookAdapter 	 = null;
	private AuthorListAdapter 	authorAdapter 	 = null;  	//관심작가 목록
	/**
	 * Has no list view of its own: switchMode attaches it to authorListView in place of
	 * authorAdapter while one author's books are shown.
	 */
	private AuthorDetailAdapter libraryAdapter = null;  	//작가작품보기용
	private RelativeLayout		waitLayout		 = null;
	
	//탭모드의 상태 관리 변수
	private int mode = 0;
	
	/**
	 * Created in onCreate and created again on demand where it is null. Every alert type change is
	 * saved through it under the current user id.
	 */
	private InterestNoticeDb	readyForBuyDb 	= null;
	private ApplicationClass	gApp 			= null;
	
	/**
	 * Enabled only when AppUtils.isDebuggable is true; otherwise the pull gesture is switched off.
	 */
	SwipeRefreshLayout swipeRefresh = null;
	/**
	 * Time in milliseconds of the previous settings-button press; 0 means there has been no press
	 * yet.
	 */
	long nLastClickTime = 0L;
	
// *************************************************************************************************
// 02. MainActivity 주요 이벤트 핸들러
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { //home 버튼으로 작가작품 이탈
	    // The Up button only matters inside one author's book list, where it returns to the author
	    // list. Every other case falls through to the superclass and returns its result.
	    if ( item.getItemId() == android.R.id.home && mode == TAB_MODE_AUTHOR_BOOKLIST )
		{
    		switchMode(TAB_MODE_AUTHOR, null, null);
		}
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() { //안드로이드 하드웨어 백키로 작가작품 이탈
		// Inside one author's book list the back key steps back to the author list instead of
		// closing the screen.
		if ( mode == TAB_MODE_AUTHOR_BOOKLIST )
		{
			switchMode(TAB_MODE_AUTHOR, null, null);
			return;
		}
		super.onBackPressed();
	}
//메뉴 클릭 이벤트
    View.OnClickListener menuClickListener = new View.OnClickListener()
	{
    	@Override
    	public void onClick(View v)
    	{
    		// Shared by the five menu buttons and by the author header's back button (bound in
    		// onCreate), so it is dispatched on the view id.
    		Activity g_Ctx = appclubMore.this;
    		switch ( v.getId() )
    		{
    		case R.id.menu_setting :
    			// Two presses less than 200 ms apart show the version toast. For example, presses
    			// at 1000 and 1150 ms give 150 and show it, while 1000 and 1300 give 300 and do
    			// not. The stored time is updated on every press, so a quick third press shows the
    			// toast again.
    			long nCurTime = System.currentTimeMillis();
    			if ( nLastClickTime != 0 )
    			{
    				long nPushTerm = nCurTime - nLastClickTime;
    				//빠르게 두 번 누르면 버전 표시
    				if ( nPushTerm < 200 )
    				{
    					String strMsg;
    					// Stays 0 when the package lookup throws, so the toast then reads "(0)"
    					// after the version name.
    					int versionCode = 0;
    					String versionName = getResources().getString(R.string.Version);
    					try {
    						PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
    						if ( info != null )
    						{
    							versionCode = info.versionCode;
    						}
    					} catch (PackageManager.NameNotFoundException e) {
    						e.printStackTrace();
    					}
    					strMsg = "App version : " + versionName + " ("+ versionCode + ")";
    					Toast.makeText(g_Ctx, strMsg, Toast.LENGTH_SHORT).show();
    				}
    			}
    			nLastClickTime = nCurTime;
			break;
    		case R.id.menu_myserial :
			openSerial();
			break;
    		case R.id.menu_mylibrary :
			openLibrary();
			break;
    		case R.id.menu_read :
			{
				// No reader intent means the button does nothing. The request code depends on
				// canOpenBook: 123 and 106 are routed in onActivityResult to
				// handleWebReaderDownload and handleBookReturn.
				Intent intent = gApp.getHelper().getOpenIntent(g_Ctx);
				if ( intent != null )
				{
					int reqCode = ( gApp.getHelper().canOpenBook(g_Ctx) ) ? 123 : 106;
					startActivityForResult(intent, reqCode);
				}
			}
			break;
    		case R.id.menu_store :
    			// Stores a store result for the caller and closes this screen to go back to it.
    			BookstandManager.setStoreResult(g_Ctx, null);
    			finish();
			break;
    		case R.id.btnAuthorBack :
			if ( mode == TAB_MODE_AUTHOR_BOOKLIST ){
				switchMode(TAB_MODE_AUTHOR, null, null);
			}
			break;
    		}
    	}
	};
	
    /**
     * Returns the item in the given list whose seriesId matches productId, ignoring case, with the
     * highest startVolume. Ungrouped items and empty group ids never match; on equal versions the
     * first found is kept because the comparison is strict. Null or empty productId gives null.
     */
    private AlertItem findLatestAlertItemInStore(ArrayList<AlertItem> items, String productId)
    {
    	if ( productId == null || productId.length() < 1 )
			return null;
    	
    	AlertItem latestItem = null;
    	for (AlertItem item : items)
    	{
    		if ( item != null && item.series )
    		{
    			if ( item.seriesId != null && item.seriesId.length() > 0 )
    			{
    				if ( item.seriesId.equalsIgnoreCase(productId) )
    				{
    					if ( latestItem == null || latestItem.startVolume < item.startVolume )
    					{
    						latestItem = item;
    					}
    				}
    			}
    		}
    	}
    	return latestItem;
    }
    
    /**
     * Same search as findLatestAlertItemInStore, but over the alert adapter's current list, and
     * only the winner's productId is returned; null when nothing matches.
     */
    private String findLatestAlertItem(String productId)
    {
		if ( productId == null )
			return null;
		
		if ( productId.length() < 1 )
			return null;
		
		ArrayList<AlertItem> items = alertAdapter.getAlerts();
		if ( items == null )
			return null;
		
		AlertItem latestItem = null;
		
		for (AlertItem item : items)
		{
			if ( item != null && item.series )
			{
				if ( item.seriesId != null && item.seriesId.length() > 0 )
				{
					if ( productId.equalsIgnoreCase(item.seriesId) )
					{
						if ( latestItem == null || latestItem.startVolume < item.startVolume )
						{
							latestItem = item;
						}
					}
				}
			}
		}
		if ( latestItem != null )
			return latestItem.productId;
		
		return null;
    }
    
    /**
     * Request code 104 has no case in onActivityResult, so only the shared store, serial and 99999
     * checks there apply to the library's result.
     */
    private void openLibrary()
	{
    	//서재로 이동
		Intent intent = new Intent(this, appClubStand.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 104);
	}
// *************************************************************************************************
// 03. 초기화 How to Init
	private void bindMenuButtons() {
    	// 메뉴버튼 이벤트 설정
    	findViewById(R.id.menu_setting).setSelected(true);
    	// Every menu button goes to menuClickListener; the settings button has already been marked
    	// selected just above.
    	findViewById(R.id.menu_store).setOnClickListener(menuClickListener);
    	findViewById(R.id.menu_myserial).setOnClickListener(menuClickListener);
    	findViewById(R.id.menu_read).setOnClickListener(menuClickListener);
    	findViewById(R.id.menu_mylibrary).setOnClickListener(menuClickListener);
    	findViewById(R.id.menu_setting).setOnClickListener(menuClickListener);
	}
	
	/**
	 * Gives every indicator grey, 15sp, fake-bold text, then turns only the current tab's text
	 * white. Null indicators, or ones without a text view, are skipped.
	 */
	private void updateTabTextStyles(){
    	int nSelIndex = tabHost.getCurrentTab();
    	int nSize = tabIndicatorViews.length;
    	for ( int i = 0; i < nSize; i++ )
    	{
    		View tabView = tabIndicatorViews[i];
    		if ( tabView == null )
    			continue;
    		
    		TextView txtView = (TextView)tabView.findViewById(R.id.btnTabText);
    		if ( txtView == null )
    			continue;
    		
    		txtView.setTextColor(Color.parseColor("#8A8989"));
    		txtView.setTextSize(15f);
    		txtView.setPaintFlags(txtView.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
    		if ( i == nSelIndex )
    			txtView.setTextColor(Color.parseColor("#FFFFFF"));
    	}
    }
	
	/**
	 * Redraws the given tab, or the current tab when the tag is null, with the same steps as
	 * tabChangeListener except the style update. It is called after login, adult certification or
	 * serial login succeed. The help tab ("More_Tab_4") only resets the mode.
	 */
	private void refreshTab(String curTabTag)
	{
		String curTag = curTabTag;
		if ( curTag == null )
		{
			curTag = tabHost.getCurrentTabTag();
		}
		
		//탭지정
		switchMode(TAB_MODE_NONE, null, null);

		//선택 탭 표시
		if (curTag.equalsIgnoreCase("More_Tab_1"))
		{	//관심알림목록
			alertAdapter.notifyDataSetChanged();
			
		}else if (curTag.equalsIgnoreCase("More_Tab_2"))
		{	//관심도서목록
			loadListByType(1);
		}else if (curTag.equalsIgnoreCase("More_Tab_3"))
		{	//관심작가목록
			switchMode(TAB_MODE_AUTHOR, null, null);
		}
	}
	/**
	 * The mode values used by switchMode. The `mode` field starts at 0, which is none of them, so
	 * until the first switchMode an author-list click takes the fallback branch and opens the
	 * author list.
	 */
	private static final int TAB_MODE_NONE = 203;
	private static final int TAB_MODE_AUTHOR = 201;
	private static final int TAB_MODE_AUTHOR_BOOKLIST = 202;
	
	/**
	 * Null or empty ids are ignored. For an adult item without certification this starts
	 * certification when logged in, or login otherwise, and returns without opening anything;
	 * results 108 and 117 come back through onActivityResult and refresh the tab.
	 */
	private void openItem(String productId, boolean isAdultItem)
	{
		if ( productId == null )
			return;
		
		if ( productId.length() < 1 )
			return;
		
    	if ( isAdultItem )
		{
			if ( !BookstandManager.isAdultCertified(this) )
			{
				if ( BookstandManager.isLoggedIn(this) )
				{
					BookstandManager.startAdultCertification(this, productId, false);
				}else
				{
					BookstandManager.startLogin(this, productId, false, true);
				}
				return;
			}
		}
    	
		// Matching alerts are set to type 103 and saved before the detail page opens.
		updateItemsForTitle(productId);
		
		// Runs only after the alerts for this title are marked, so the detail page opens with
		// those changes already saved.
		BookstandManager.openStoreDetail(this, productId);
	}
	
    /**
     * Sets every alert that belongs to this title to type 103 and saves it. If the title's alert
     * has a group, all alerts with that seriesId are changed; otherwise only ungrouped alerts with
     * the same productId. Alerts already at 103 or 104 are left as they are.
     */
    private void updateItemsForTitle(String title)
    {
    	if ( title == null )
			return;
		
		if ( title.length() < 1 )
			return;
		
		if ( alertAdapter == null )
			return;
		
		ArrayList<AlertItem> items = alertAdapter.getAlerts();
		if ( items == null )
			return;
		
    	// Read once and used for every save in the second pass.
    	String userId = BookstandManager.getUserId(this);
    	
    	String targetProductId = null;
    	for (AlertItem item : items)
		{
			if ( item.productId == null || item.productId.length() < 1 )
				continue;
			
			if ( !item.productId.equalsIgnoreCase(title) )
				continue;
			
			// An ungrouped or group-less match ends the search with no target, so the second pass
			// only touches ungrouped items with this title. With several grouped matches the last
			// one's seriesId is used.
			if ( !item.series )
				break;
			
			if ( item.seriesId == null || item.seriesId.length() < 1 )
				break;
			
			targetProductId = item.seriesId;
		}
		
		for (AlertItem item : items)
		{
			if ( item.series )
			{
				if ( targetProductId == null )
					continue;
				
				if ( item.seriesId == null || item.seriesId.length() < 1 )
					continue;
				
				if ( !item.seriesId.equalsIgnoreCase(targetProductId) )
					continue;
			}else
			{
				if ( targetProductId != null )
					continue;
				
				if ( item.productId == null || item.productId.length() < 1 )
					continue;
				
				if ( !item.productId.equalsIgnoreCase(title) )
					continue;
			}

			// Alerts already at 103 or 104 are not saved again, so opening the same title twice
			// writes nothing the second time.
			if ( item.type != 103 && item.type != 104 )
    		{
    			item.type = 103;
				if ( readyForBuyDb == null )
				{
					readyForBuyDb = new InterestNoticeDb(this);
				}
				
				readyForBuyDb.saveNotice(this, item, userId);
    		}
		}
		
		//화면 갱신 안함
    }
    
    /**
     * Does nothing until onCreate has found the wait layout. Each task calls it with true when it
     * starts and with false when it ends.
     */
    private void setWaitVisible(boolean isShow) {
		if ( waitLayout != null )
		{
			waitLayout.setVisibility(( isShow ) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Sets the author tab's mode. It always turns off the Up arrow and, outside debug mode, clears
	 * the action bar title. For TAB_MODE_AUTHOR it hides the header, attaches authorAdapter and
	 * reloads the authors from the server. For TAB_MODE_AUTHOR_BOOKLIST it shows the author name
	 * header, attaches libraryAdapter and loads that author's books. Any other value hides the
	 * header and leaves the attached adapter as it is.
	 */
	private void switchMode(int nMode, String authorId, String authorName) {
    	//액션바 설정
		ActionBar ab = getActionBar();
		if ( ab != null )
		{
			ab.setDisplayHomeAsUpEnabled(false);
			if ( !BookstandManager.isDebugMode() )
			{
				ab.setTitle("");
			}
		}
		
		//작가목록인 경우
		ListView listView = null;
		BaseAdapter adapter = null;
		if ( nMode == TAB_MODE_AUTHOR )
		{
			//작가목록 표시
			authorHeadLayout.setVisibility( View.GONE );
			
			listView = authorListView;
			adapter = authorAdapter;			
			
		}
		else if ( nMode == TAB_MODE_AUTHOR_BOOKLIST )
		{
			//작가작품목록, 헤더 표시
			if ( authorNameView != null )
			{
				authorNameView.setText(authorName);
			}
			authorHeadLayout.setVisibility( View.VISIBLE );
			
			listView = authorListView;
			adapter = libraryAdapter;
		}
		else
		{
			authorHeadLayout.setVisibility( View.GONE );
		}
		
		if ( listView != null )
		{
			listView.setAdapter(adapter);
		}
		// Both adapters are notified whatever the mode, so the attached one redraws. This is also
		// why switchMode must not run before initLists has created them.
		authorAdapter.notifyDataSetChanged();
		libraryAdapter.notifyDataSetChanged();
		
		// Set before any load starts, because the author list's click and long-click listeners
		// read it.
		mode = nMode;
		if ( mode == TAB_MODE_AUTHOR )
		{
			loadListByType(2);
		}else if ( mode == TAB_MODE_AUTHOR_BOOKLIST )
		{
			// With a null or empty author id the mode still changes, but no load starts, and the
			// list keeps whatever libraryAdapter already held.
			if ( authorId == null )
				return;
			if ( authorId.length() < 1 )
				return;
			
			String userId = BookstandManager.getUserId(this);
			AuthorLoadTask task = new AuthorLoadTask(userId, 1, authorId);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
    }
    
    /**
     * Reads the saved notices of the current user from the local database, creating the database
     * object first if needed. May return null, which refreshData handles.
     */
    private AlertList loadStore(Context context)
	{
		if ( readyForBuyDb == null )
		{
			readyForBuyDb = new InterestNoticeDb(context);
		}

		String userId = BookstandManager.getUserId(context);
		
		return readyForBuyDb.getNotices(context, userId);
	}
    
// *************************************************************************************************
// 04. 외부 데이터 처리
	// 로컬 스토어에서 가져오는 부분과 서버에서 데이터 가져오는 부분

    //작가별 작품목록을 수집한다.
    private class AuthorLoadTask extends AsyncTask<Void, Void, ArrayList<AuthorBook>>
	{
		/**
		 * The values are fixed when the task is built on the UI thread, including the version
		 * string read from resources.
		 */
		private final String userId;
		private final int status;
		private final String authorId;
		private final String appVersion;
		
		AuthorLoadTask(String userId, int status, String authorId)
		{
			this.userId = userId;
			this.status = status;
			this.authorId = authorId;
			appVersion = getString(R.string.Version);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// Shows the wait layout and empties the book list, so the previous author's books are
			// gone before the new ones arrive.
			setWaitVisible( true );
			
			libraryAdapter.setItems( null, false );
		}
		
		@Override
		protected ArrayList<AuthorBook> doInBackground(Void... params)
		{
			StoreApi storeApi = new StoreApi();
			ArrayList<AuthorBook> books = storeApi.fetchAuthorBooks(userId, authorId,status, appVersion);
			if ( books != null )
			{
				for (AuthorBook book : books)
				{
					// The local cover path is worked out off the UI thread; collectDownloadTargets
					// later checks whether that file exists.
					book.imagePath = getFilePath(book.productId);
				}
			}
			return books;
		}
		
		@Override
		protected void onPostExecute(ArrayList<AuthorBook> result)
		{
			super.onPostExecute(result);
			
			setWaitVisible( false );
			
			// On a null result the list stays empty from onPreExecute and no covers are queued.
			if ( result == null )
				return;

			for (AuthorBook book : result)
			{
				if ( book == null )
					continue;
				
				if ( book.productId == null || book.productId.length() < 1 )
					continue;
				// Sets the badge from the alert list: 303, 301, 302 or 0, as returned by
				// getBookState.
				int state = getBookState(book.productId);
					book.state = state;
			}
			
			if ( libraryAdapter != null ){
				boolean isAdult = BookstandManager.isAdultCertified(appclubMore.this);
				libraryAdapter.setItems(result, isAdult);
				libraryAdapter.notifyDataSetChanged();
			}
			
			// Queues a download for any cover not yet on disk across all three lists, not only
			// this one.
			collectDownloadTargets();
		}
	}
    
    /**
     * Initialises CoverManager on every call and returns the cover path for the given product id.
     * Called from both background threads and the UI thread.
     */
    private String getFilePath(String titleName)
	{
		CoverManager.init(this);
		return CoverManager.getCoverPath(titleName);
	}
    
	/**
	 * 이미지 다운로드 전용 스레드
	 */
	private class ImageDownloadTask extends AsyncTask<String, String, String>
	{
		/**
		 * Each entry is a two-element array {product id, cover url}, as built by
		 * collectDownloadTargets. onPostExecute clears the list.
		 */
		ArrayList<String[]> fileEntries;
		
		ImageDownloadTask(ArrayList<String[]> targets)
		{
			fileEntries = targets;
		}
	
		/**
		 * Copies the URL's body into the file in 8 KB chunks. Any failure returns false and the
		 * entry is skipped without a progress update.
		 */
		private boolean downloadFile(File file, String remoteUrl)
		{
			return new SerialApi().downloadFile(file.getPath(), remoteUrl);
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			String filePath = null;
			for (String[] item : fileEntries)
			{
				// Entries whose id is null or shorter than two characters are skipped before their
				// url is read.
				if ( item == null || item[0] == null || item[0].length() < 2 )
					continue;
				
				String table = item[0];
				String url = item[1];
				if ( AppUtils.isNullOrEmpty(table) )
					continue;
				if ( AppUtils.isNullOrEmpty(url) )
					continue;
				
				filePath = getFilePath(table);
				File file = new File(filePath);
				// A file that already exists still publishes progress, so the lists redraw with
				// the cover.
				if ( file.exists() )
				{
					publishProgress(table);
					continue;
				}
				
				// Progress is published only when the download reports success; failed entries are
				// skipped silently.
				if ( downloadFile(file, url) )
				{
					publishProgress(table, url);
				}
			}
			return null;
		}
		@Override
        protected void onPostExecute(String result)
        {
        	super.onPostExecute(result);
        	
        	if ( fileEntries != null )
        		fileEntries.clear();
        	fileEntries = null;
        }
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
			if ( alertAdapter != null )
	    	{
	    		alertAdapter.notifyDataSetChanged();
	    	}
	    	if ( bookAdapter != null )
	    	{
	    		bookAdapter.notifyDataSetChanged();
	    	}
			
			if ( libraryAdapter != null )
	    	{
	    		libraryAdapter.notifyDataSetChanged();
	    	}
		}
	}
    
    /**
	 * 관심도서(1), 관심작가(2) 목록을 서버에서 가져온다
	 */
    private class ListLoadTask extends AsyncTask<Void, Void, ServerData>{

		/**
		 * The server list to fetch: 1 for interest books, 2 for interest authors. Any other value
		 * only toggles the wait layout.
		 */
		private final String userId;
		private final int listType;
		ListLoadTask(String userId, int listType)
		{
			super();
			this.listType = listType;
			this.userId = userId;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			setWaitVisible(true);
			
			// Empties the list for this type first, so a stale list is not shown while the server
			// call runs.
			if ( listType == 2 )
	    	{
				authorAdapter.setAuthors(null);
				authorAdapter.notifyDataSetChanged();
	    	}
			else if ( listType == 1 )
	    	{
				bookAdapter.setBooks(null, false);
				bookAdapter.notifyDataSetChanged();
	    	}
			
		}
		@Override
		protected ServerData doInBackground(Void... params) {
			ServerData result = null;
			
			RentalClient client = new RentalClient(appclubMore.this);
			result = client.getInterests(userId, listType);
			if ( result != null )
			{
				if ( result.records != null )
				{
					for (ServerData.Record item : result.records)
					{
						// The record's description field is reused to hold the local cover path,
						// which collectDownloadTargets checks with fileExists.
						item.description = getFilePath(item.id);
					}
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(ServerData result) {
			super.onPostExecute(result);
			
			setWaitVisible(false);
			
			// A null result ends here with no toast and no cover check. A result that did not load
			// shows a retry toast instead of changing the list.
			if ( result == null )
				return;
			
			if ( !result.loaded )
			{
				Toast.makeText(appclubMore.this, "서버가 응답하지 않습니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
			}else
			{
				if ( listType == 2 )
		    	{
					if ( result.entries != null )
					{
						for (ServerData.Entry item : result.entries)
						{
							// The entry's count field holds the author badge from getAuthorState
							// rather than a count.
							item.count = getAuthorState(item.value);
						}
					}
		    		authorAdapter.setAuthors(result.entries);
		    		authorAdapter.notifyDataSetChanged();
		    	}
		    	else if ( listType == 1 )
		    	{
		    		if ( result.records != null )
		    		{
		    			// Keeps only the newest version of each group: a grouped book is removed
		    			// when another entry with a different id, the same code and a higher
		    			// level exists. The index advances only when nothing was removed,
		    			// because remove moves the next element into curIndex. Example: versions
		    			// 1, 3 and 2 of one group leave only version 3.
		    			for ( int curIndex = 0; curIndex < result.records.size(); )
		    			{
		    				// Null records are kept in the list and stepped over.
		    				ServerData.Record bookItem = result.records.get(curIndex);
		    				boolean needMove = true;
		    				if ( bookItem == null )
		    				{
		    					curIndex++;
		    					continue;
		    				}
		    				
		    				if ( bookItem.selected )
		    				{
			    				for ( int fwdIndex = 0; fwdIndex < result.records.size(); fwdIndex++ )
			    				{
			    					ServerData.Record fwdItem = result.records.get(fwdIndex);
			    					if ( fwdItem == null )
			    						continue;
			    					// The code read here is the outer book's code, so a grouped
			    					// book with no code is never removed.
			    					String name = bookItem.code;
			    					if ( name == null || name.length() < 1 )
			    						continue;
			    					
			    					//목록에서 상위 목록검색해서 있으면 제거
			    					if ( !bookItem.id.equalsIgnoreCase(fwdItem.id) && name.equalsIgnoreCase(fwdItem.code) &&
			    							(bookItem.level < fwdItem.level) )
			    					{
			    						// Removal happens inside the outer loop while it walks the
			    						// same list, so the inner loop breaks at once and curIndex
			    						// stays where it is.
			    						result.records.remove(curIndex);
			    						needMove = false;
			    						break;
			    					}
			    				}
		    				}
		    				if ( needMove )
		    				{
		    					String name = bookItem.code;
		    					// True when an active alert shares the book's code; a null
		    					// code gives false.
		    					bookItem.hidden = hasActiveItem(name);
		    					
		    					// A kept book's hidden flag is set before the index moves on, so
		    					// every surviving record is checked exactly once.
		    					curIndex++;
		    				}
		    			}
		    			
		    			// Built from the filtered records and the current alerts; see ItemSyncTask
		    			// for which interests it updates on the server.
		    			if ( alertAdapter != null )
		    			{
			    			ArrayList<AlertItem> targetItems = alertAdapter.getAlerts();
			    			ItemSyncTask task = new ItemSyncTask(targetItems, result.records);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    			}
		    		}
		    		boolean isAdult = BookstandManager.isAdultCertified(appclubMore.this );
		    		// The book list is replaced even when records is null, which shows an empty
		    		// list.
		    		bookAdapter.setBooks(result.records, isAdult);
		    		bookAdapter.notifyDataSetChanged();
		    	}
		    	
			}
			
			// Runs on every non-null result, including one that failed to load.
			collectDownloadTargets();
		}
	}
    
    
    /**
	 * 관심작가, 관심도서 삭제 태스크
	 */
    private class InterestDeleteTask extends AsyncTask<Void, Void, Flags>
	{
		/**
		 * 1 removes an interest book and 2 an interest author, matching the callers; onPostExecute
		 * uses it to choose which adapter to update.
		 */
		private final int requestType;
		/**
		 * Holds the user id passed to the constructor; it is sent as the last argument of
		 * setInterest.
		 */
		private final String requestKey;
		private final String itemCode;
		private final boolean notifyCare;
		
		InterestDeleteTask(String userId, int requestType, String itemCode, boolean notifyCare)
		{
			super();
			this.requestType = requestType;
			this.requestKey = userId;
			this.itemCode = itemCode;
			this.notifyCare = notifyCare;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			setWaitVisible(true);
		}
		
		@Override
		protected Flags doInBackground(Void... arg0)
		{
			RentalClient client = new RentalClient( appclubMore.this );
			//관심작가, 도서 해제
			Flags result = client.setInterest(itemCode, requestType, notifyCare, requestKey);
			return result;
		}

		@Override
		protected void onPostExecute(Flags result)
		{
			super.onPostExecute(result);
			
			setWaitVisible(false);
			
			// A null result only hides the wait layout; no toast is shown.
			if ( result == null )
				return;
			
			String strMessage = "서버가 응답하지 않습니다.\n잠시 후 다시 시도해 주세요.";
			// Only when the server reports success is the item removed locally by its code.
			// Otherwise the list stays as it is and the retry message is shown.
			if ( result.enabled )
			{
				strMessage = "관심목록 해제되었습니다.";
				if ( requestType == 1 )
		    	{
		    		if ( bookAdapter != null )
					{
		    			bookAdapter.removeById(itemCode);
		    			bookAdapter.notifyDataSetChanged();
					}
		    	}
		    	else if ( requestType == 2 )
		    	{
		    		if ( authorAdapter != null )
		    		{
		    			authorAdapter.removeAuthor(itemCode);
		    			authorAdapter.notifyDataSetChanged();
		    		}
		    	}
			}
			
			Toast.makeText(appclubMore.this, strMessage, Toast.LENGTH_SHORT).show();
		}
	}
    
    /**
     * Moves book interests forward to newer volumes. Its constructor runs on the UI thread and
     * handles each grouped server record. It finds the newest alert whose seriesId equals the
     * record's code, and if that alert's startVolume is above the record's level and its product
     * id differs, it queues both ids. For example, record A with level 2 and code S, and alert B
     * with seriesId S and startVolume 3, queue B and A. doInBackground then sends setInterest for
     * B with true and for A with false.
     */
    private class ItemSyncTask extends AsyncTask<Void, Void, Void>{
    	
    	/**
    	 * Alert product ids to send with true; filled in the same order as titleResults.
    	 */
    	ArrayList<String> results = new ArrayList<String>();
    	ArrayList<String> titleResults = new ArrayList<String>();
		
    	ItemSyncTask(ArrayList<AlertItem> googleItems, ArrayList<ServerData.Record> serverItems)
		{
			// Any null or empty input leaves both lists empty, so doInBackground makes no calls.
			if ( googleItems == null )
				return;
			if ( googleItems.size() < 1 )
				return;
			
			if ( serverItems == null)
				return;
			if ( serverItems.size() < 1 )
				return;
			
			for (ServerData.Record server : serverItems)
			{
				if ( server == null || !server.selected )
					continue;
				
				AlertItem google = findLatestAlertItemInStore(googleItems, server.code);
				if ( google == null )
					continue;
				
				if ( google.startVolume > server.level )
				{
					if ( google.productId == null || server.id == null )
						continue;
					
					if ( google.productId.length() < 1 || server.id.length() < 1 )
						continue;
					
					if ( google.productId.equalsIgnoreCase(server.id) )
						continue;
					
					titleResults.add(server.id);
					results.add(google.productId);
				}
			}
		}
		/**
		 * All alert ids are sent before any record ids. Return values are ignored and no list is
		 * redrawn afterwards.
		 */
		@Override
		protected Void doInBackground(Void... arg0)
		{
			Activity context = appclubMore.this;
			String userId = BookstandManager.getUserId(context);
			
			RentalClient client = new RentalClient( context );
			for ( String productId : results )
			{
				client.setInterest(productId, 1, true, userId);
			}
			
			for ( String productId : titleResults )
			{
				client.setInterest(productId, 1, false, userId);
			}
			return null;
		}
    	
    }
    
    private class DataLoadTask extends AsyncTask<Void, Void, AlertList>
	{
		private final String userId;
		
		DataLoadTask(String userId)
		{
			super();
			this.userId = userId;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Shows the wait layout and redraws the alerts already shown from the local store.
			setWaitVisible( true );
			
	    	alertAdapter.notifyDataSetChanged();
		}
		@Override
		protected AlertList doInBackground(Void... params) {
			Activity context = appclubMore.this;
			AlertList alertList = BookstandManager.fetchBookstandData(context, userId);
			if ( alertList != null )
			{
				if ( alertList.items != null )
				{
					for (AlertItem item : alertList.items)
					{
						// Sets each alert's local cover path before the result reaches the UI
						// thread.
						item.imagePath = getFilePath(item.productId);
					}
				}
			}
			
			return alertList;
		}
		@Override
		protected void onPostExecute(AlertList result) {
			super.onPostExecute(result);
			
			setWaitVisible( false );
	    	
			if ( result == null )
				return;
			
			if ( !result.loaded )
			{
				Toast.makeText(appclubMore.this, "서버가 응답하지 않습니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// A successful load switches to the alert tab, which also fires tabChangeListener.
				if ( tabHost != null )
					tabHost.setCurrentTab(0);	//관심목록 표시
				
				BookstandManager.updateInterestNoticeDate(appclubMore.this, result.timeInterval );
				
				// The server alerts are merged into the adapter, and the merged list then replaces
				// result.items before saving, so the stored copy matches what is shown.
				alertAdapter.mergeAlerts(result.items);
				alertAdapter.notifyDataSetChanged();
				
				ArrayList<AlertItem> items = alertAdapter.getAlerts();
				result.items = items;
				BookstandManager.saveBookstand(appclubMore.this, result);
			}
			
			// Runs on every non-null result, whether or not it loaded.
			collectDownloadTargets();
		}
	}
    
    /**
     * Scans the active alerts, skipping types 103 and 104, whose productId equals the title,
     * ignoring case. Flag bits 1 or 4 set newState and bit 2 sets workState. The result is 303 for
     * both, 301 for work only, 302 for new only, and 0 for neither, a null title or a null list.
     * Example: flags 3 gives 303 and flags 4 gives 302. The scan stops once both are set.
     */
    public int getBookState(String titleName)
	{
		ArrayList<AlertItem> items = alertAdapter.getAlerts();
		if ( items == null )
			return 0;
		
		boolean workState = false;
		boolean newState = false;
		
		for (AlertItem item : items)
		{
			if ( item == null || AppUtils.isNullOrEmpty(item.productId) )
				continue;
			if ( item.type == 103 || item.type == 104 )
				continue;
			
			if ( item.productId.equalsIgnoreCase(titleName) )
			{
				if ( (item.flags & 1) != 0 )
				{
					newState = true;
				}
				
				if ( (item.flags & 2) != 0 )
				{
					workState = true;
				}
				
				if ( (item.flags & 4) != 0 )
				{
					newState = true;
				}
			}
			
			//작품, 신간 플래그를 모두 만족하면 조사 중단
			if ( workState && newState )
				break;
		}
		
		if ( workState && newState )
			return 303;
		if ( workState )
			return 301;
		if ( newState )
			return 302;
		return 0;
	}
    
    /**
     * Same scan keyed on the alert's author. For each match, bits 1 or 4 set workState; only when
     * neither is set does bit 2 set newState. The result is 303 for both, 301 when only newState
     * is set, 302 when only workState is set, and otherwise 0. Example: one alert with flags 3
     * gives 302, while two alerts with flags 1 and 2 give 303.
     */
    public int getAuthorState(String authorName)
	{
		ArrayList<AlertItem> items = alertAdapter.getAlerts();
		if ( items == null )
			return 0;
		
		boolean workState = false;
		boolean newState = false;
		
		for (AlertItem item : items)
		{
			if ( item == null || AppUtils.isNullOrEmpty(item.author) )
				continue;
			
			if ( item.type == 103 || item.type == 104 )
				continue;
			
			if ( item.author.equalsIgnoreCase(authorName) )
			{
				//해당 플래그 추가
				if ((item.flags & 1) != 0 || (item.flags & 4) != 0)
					workState = true;
				else if ((item.flags & 2) != 0)
					newState = true;
			}
			
			//두 플래그를 모두 만족하면 조사 중단
			if ( workState && newState )
				break;
		}
		
		if ( workState && newState )
			return 303;
		if ( newState )
			return 301;
		if ( workState )
			return 302;
		return 0;
	}
    
    /**
     * True when any active alert (type not 103 or 104) has this seriesId, ignoring case; alerts
     * with an empty seriesId never match.
     */
    public boolean hasActiveItem( String targetItemName )
	{
		ArrayList<AlertItem> items = alertAdapter.getAlerts();
		if ( items == null )
			return false;
		
		boolean singleState = false;

		// Walks the whole list with no early exit. A null target never matches, because
		// equalsIgnoreCase(null) is false.
		for (AlertItem item : items)
		{
			if ( item == null )
				continue;

			if ( item.type == 103 || item.type == 104)
				continue;
			
			if ( AppUtils.isNullOrEmpty(item.seriesId) )
			{
				continue;
			}

			//목록중에 해당 ID가 있으면
			if ( item.seriesId.equalsIgnoreCase(targetItemName))
			{
				singleState = true;
			}
		}

		if ( singleState )
			return true;
		return false;
	}
    
    /**
     * Loads the bundled help page, turns on JavaScript and sets HelpWebViewClient. That client's
     * constructor adds the AndroidAppClub JavaScript interface, so the interface exists only after
     * this call.
     */
    void loadHelpPage()
	{
		//로드하기
		String helpPage = "file:///android_asset/help_page/Help_iab" + "_g.html";
		helpWebView.loadUrl(helpPage);
		
		// enable Javascript
		helpWebView.getSettings().setJavaScriptEnabled(true);

		helpWebView.setWebViewClient(new HelpWebViewClient());
	}
    
// *************************************************************************************************
// 05. 데이터 리스트 관리 List Manager
	void initLists() {
    	
    	//Adapter생성및, Listener연결
    	//관심알림 목록
    	alertAdapter = new AlertListAdapter3(this);
    	// The alert list is wired first; refreshData and the tasks read alertAdapter without null
    	// checks.
    	alertListView.setAdapter(alertAdapter); //어댑터 설정
    	alertListView.setOnItemClickListener(alertItemClickListener);
    	alertListView.setOnItemLongClickListener(alertItemLongClickListener);
    	
    	//swipe layout
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
    	if ( AppUtils.isDebuggable(this) )
		{
    		// The refresh spinner is stopped at once and a DataLoadTask starts; progress is shown
    		// by the task's own wait layout.
    		swipeRefresh.setEnabled(true);
    		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
    			@Override
    			public void onRefresh() {
    				swipeRefresh.setRefreshing(false);
    				String userId = BookstandManager.getUserId(appclubMore.this);
    				DataLoadTask task = new DataLoadTask(userId);
    				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    			}
    		});
		}else
		{
			swipeRefresh.setEnabled(false);
		}
    	
    	//관심도서 목록
    	bookAdapter = new BookListAdapter(this);
    	bookListView.setAdapter(bookAdapter); //어댑터 설정
    	bookListView.setOnItemClickListener(bookItemClickListener);
    	bookListView.setOnItemLongClickListener(bookItemLongClickListener);
    	
    	//관심작가 목록
    	authorAdapter = new AuthorListAdapter(this);
    		// authorListView starts with authorAdapter; switchMode later swaps in libraryAdapter
    		// on the same view.
    		authorListView.setAdapter(authorAdapter);
    	authorListView.setOnItemClickListener(authorItemClickListener);
    	authorListView.setOnItemLongClickListener(authorItemLongClickListener);
    	//작가 작품목록
    	libraryAdapter = new AuthorDetailAdapter(this);
    	
    	//목록마다 footer view 추가
		int resId = R.layout.appclublastcell;
		// A separate footer is inflated for each list, because one view can have only one parent.
		View footer1 = getLayoutInflater().inflate(resId, null, false);
		View footer2 = getLayoutInflater().inflate(resId, null, false);
		View footer3 = getLayoutInflater().inflate(resId, null, false);

		alertListView.addFooterView(footer1);
		bookListView.addFooterView(footer2);
		authorListView.addFooterView(footer3);
    }

	/**
	 * Builds a tab indicator with the given text. The icon is shown only for a positive resource
	 * id; the -1 passed for the alert and help tabs hides it.
	 */
	View createTabView(String title, int iconResId)
	{
		View tabIndicator = getLayoutInflater().inflate(R.layout.more_tab_button, null, false);
	    TextView text = (TextView) tabIndicator.findViewById(R.id.btnTabText);
	    text.setText(title);

	    ImageView iconView = (ImageView)tabIndicator.findViewById(R.id.btnTabImg);
	    if ( iconResId > 0 )
	    {
	    	iconView.setVisibility(View.VISIBLE);
	    	iconView.setImageResource(iconResId);
	    }else
	    {
	    	iconView.setVisibility(View.GONE);
	    }
	    
        return tabIndicator;
	}
	
	void setupTabs()
	{
		// setup() is required before addTab on a TabHost taken from a layout. The tags
		// "More_Tab_1" to "More_Tab_4" added below are the strings that refreshTab and
		// tabChangeListener compare against.
		tabHost.setup();
	    //관심알림
		tabIndicatorViews[0] = createTabView( getResources().getString(R.string.interest_notice), -1);
		//관심도서
		tabIndicatorViews[1] = createTabView( getResources().getString(R.string.interest_book), R.drawable.icon_fav_on);
		//관심작가
		tabIndicatorViews[2] = createTabView( getResources().getString(R.string.interest_author), R.drawable.icon_love_on);
		//도움말
		tabIndicatorViews[3] = createTabView( getResources().getString(R.string.help), -1);
		
		TabHost.TabSpec spec1 = tabHost.newTabSpec("More_Tab_1");
	    spec1.setContent(R.id.listView_Alert);
	    spec1.setIndicator(tabIndicatorViews[0]);
	    tabHost.addTab(spec1);
	    
	    TabHost.TabSpec spec2 = tabHost.newTabSpec("More_Tab_2");
	    spec2.setContent(R.id.listView_Book);
	    spec2.setIndicator(tabIndicatorViews[1]);
	    tabHost.addTab(spec2);
	    
	    TabHost.TabSpec spec3 = tabHost.newTabSpec("More_Tab_3");
	    spec3.setContent(R.id.listView_Author);
	    spec3.setIndicator(tabIndicatorViews[2]);
	    tabHost.addTab(spec3);
	    
		TabHost.TabSpec spec4 = tabHost.newTabSpec("More_Tab_4");
	    spec4.setContent(R.id.webView_Help);
	    spec4.setIndicator(tabIndicatorViews[3]);
	    tabHost.addTab(spec4);
	    
	    // Styles the indicators for the first time; later changes restyle them in
	    // tabChangeListener.
	    updateTabTextStyles();
	    loadHelpPage();
	    
		// The help page is loaded and the menu buttons bound before the first tab is selected.
		bindMenuButtons();
	    
	    tabHost.setCurrentTab(0);
	}
	
// *************************************************************************************************
// 06. 외부 액티비티 호출 및 리턴
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The switch handles the request codes that need work of their own. Every result, whatever
		// its request code, then goes through the shared close checks below.
		super.onActivityResult(requestCode, resultCode, data);
		
		boolean closeCurrent = false;
		switch (requestCode)
		{
		case 106:
			BookstandManager.handleBookReturn(this, resultCode, data);
			break;
		case 108:
			if ( BookstandManager.handleAdultCertResult(resultCode, data, this) )
			{
				// Redraws the current tab only when the certification handler reports success.
				refreshTab(null);
			}
			break;
		case 117:
			if ( BookstandManager.handleLoginResult(resultCode, data, this) )
			{
				refreshTab(null);
			}
			break;
		case 123:
			BookstandManager.handleWebReaderDownload(this, data);
			break;
		case 140:
			if ( BookstandManager.handleSerialLoginResult(resultCode, data, this) )
			{
				refreshTab(null);
			}
			break;
		}

		// A handled store or serial result closes this screen. Otherwise result code 99999 is
		// passed on to this screen's caller and the screen closes.
		if ( BookstandManager.handleStoreResult(resultCode, data, this) || BookstandManager.handleSerialResult(resultCode, data, this) )
		{
			closeCurrent = true;
		}
		else if ( resultCode == 99999 )
		{
			//종료 요청을 상위로 전파한다.
			setResult(99999, new Intent());
			closeCurrent = true;
		}
			
		if ( closeCurrent )
			finish();
	}
	
	/**
	 * Request code 120 has no case of its own in onActivityResult; only the shared close checks
	 * apply.
	 */
	public void openSerial()
	{
		//시리얼 등록화면으로 이동
		Intent intent = new Intent(this, appClubSerial.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 120);
	}
// *************************************************************************************************
// 07. 아답터 관리 Adapter Manager
	//관심알림 리스너
    private final AdapterView.OnItemClickListener alertItemClickListener = new AdapterView.OnItemClickListener()
    {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    	{
			// Resets the author tab's mode first, as every alert click and long click does.
			switchMode(TAB_MODE_NONE, null, null);
			
    		AlertItem item = alertAdapter.getItem( position );
    		if ( item != null )
    		{
    			// The clicked alert is marked 103 and saved before openItem runs. openItem's own
    			// pass then skips it because it is already 103, and the save happens even if
    			// openItem stops for login or certification.
    			item.type = 103;
    			
    			readyForBuyDb.saveNotice(appclubMore.this, item, BookstandManager.getUserId(appclubMore.this));
    			
    			openItem(item.productId, item.adult);
    		}
    	}
 	};
 	//관심알림항목 삭제
 	private final AdapterView.OnItemLongClickListener alertItemLongClickListener = new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// The user id is captured at long press and used if the deletion is confirmed.
			final String userId = BookstandManager.getUserId(appclubMore.this);
			
			switchMode(TAB_MODE_NONE, null, null);
			
    		AlertItem item = alertAdapter.getItem(position);
    		if ( item != null )
    		{
    			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appclubMore.this);
    			dialogBuilder.setTitle(item.title);
    			String message = "삭제 하시겠습니까?";
    			dialogBuilder.setMessage(message);
    			   dialogBuilder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
    				   
    	                       @Override
    	                       public void onClick(DialogInterface dialog, int id) {
    	                    	   // The item is looked up again by position when the dialog is
    	                    	   // confirmed, and skipped if that position no longer holds one.
    	                    	   AlertItem item = alertAdapter.getItem( position );
    		               			if ( item != null )
    		               			{
    		               				// Saved as 104 before removal; the type and active checks
    		               				// skip 104.
    		               				item.type = 104;
    		               				
        		    					readyForBuyDb.saveNotice(appclubMore.this, item, userId);
        		    					
        		    					// Removes the alert from the shown list by product id
        		    					// after saving it as 104.
        		    					alertAdapter.removeAlert(item.productId);
        		    					alertAdapter.notifyDataSetChanged();
    		               			}
    	                       }
    	                   })
    	                   .setPositiveButton("취소", null)
    	                   .show();
    		}
			return true;
		}
	};
	
	//관심도서항목 삭제
 	private final AdapterView.OnItemLongClickListener bookItemLongClickListener = new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id)
		{
			// On confirmation the record's id is sent for removal with type 1 and the notice flag
			// off. The list changes only after the server replies.
			final String userId = BookstandManager.getUserId(appclubMore.this);
			ServerData.Record item = bookAdapter.getBook(position);
			if ( item != null )
			{
				String Operation = getResources().getString(R.string.interest_regeset);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appclubMore.this);
    			dialogBuilder.setTitle(item.name);
    			String message = Operation + " 해제 하시겠습니까?";
    			dialogBuilder.setMessage(message);
    			   dialogBuilder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
    	                       @Override
    	                       public void onClick(DialogInterface dialog, int id) {
    	                    	   ServerData.Record item = bookAdapter.getBook(position);
	           	                   if ( item != null )
	           	                   {							
		               					InterestDeleteTask task = new InterestDeleteTask(userId, 1, item.id, false);
		               					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	           	                   }
    	                       }
    	                   })
    	                   .setPositiveButton("취소", null)
    	                   .show();
			}
			return true;
		}
	};
    
    
	//관심작가 항목 삭제
    private final AdapterView.OnItemLongClickListener authorItemLongClickListener = new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id)
		{
			// Outside the author list, including one author's book list, the long click is
			// consumed and no dialog is shown.
			if ( mode != TAB_MODE_AUTHOR )
				return true;
			
			final String userId = BookstandManager.getUserId(appclubMore.this);
			ServerData.Entry item = authorAdapter.getItem(position);
			if ( item != null )
			{
				String Operation = getResources().getString(R.string.interest_regeset);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appclubMore.this);
    			dialogBuilder.setTitle(item.value);
    			String message = Operation + " 해제 하시겠습니까?";
    			dialogBuilder.setMessage(message);
    			   dialogBuilder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
    	                       @Override
    	                       public void onClick(DialogInterface dialog, int id) {
    	                    	   ServerData.Entry item = authorAdapter.getItem(position);
	           	                   if ( item != null )
	           	                   {
		               					// Authors are removed by the entry's key, while the dialog
		               					// title shows its value.
		               					InterestDeleteTask task = new InterestDeleteTask(userId, 2, item.key, false);
		               					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	           	                   }
    	                       }
    	                   })
    	                   .setPositiveButton("취소", null)
    	                   .show();
			}
			return true;
		}
	};
	
	//관심도서목록
	private final AdapterView.OnItemClickListener bookItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			switchMode(TAB_MODE_NONE, null, null);
			
    		ServerData.Record item = bookAdapter.getBook(position);
    		if ( item != null )
    		{
    			// Clears the book's hidden flag, which ListLoadTask set from hasActiveItem, and
    			// redraws before opening.
    			item.hidden = false;
    			bookAdapter.notifyDataSetChanged();
    			
    			String targetItemName = item.id;
				// When an alert of the same group exists, the newest alert's product opens instead
				// of the record's own id. Example: a record with code S and alerts in group S at
				// startVolume 1 (product B) and 4 (product C) opens C.
				if ( findLatestAlertItem(item.code) != null )
				{
					targetItemName = findLatestAlertItem(item.code);
				}
				// The record's locked flag is passed as the adult flag that decides whether login
				// or certification is required.
				openItem(targetItemName, item.locked);
    		}
		}
	};
	private final AdapterView.OnItemClickListener authorItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The mode chooses the action: in the author list a click opens that author's books,
			// in the book list it opens the book, and in any other mode it switches to the author
			// list.
			if ( mode == TAB_MODE_AUTHOR )
			{	//관심작가, 작가에 대한 작품목록 로딩
				ServerData.Entry authorItem = authorAdapter.getItem(position);
				if ( authorItem != null )
				{
					switchMode(TAB_MODE_AUTHOR_BOOKLIST, authorItem.key, authorItem.value);
				}
			}else if ( mode == TAB_MODE_AUTHOR_BOOKLIST )
			{	//작가작품목록, 도서상세로 이동
				AuthorBook item = libraryAdapter.getItemAt(position);
				if ( item != null )
				{
					// State 0 clears the badge that getBookState set; it is not saved anywhere.
					item.state = 0;	//아이콘 표시 해제
					libraryAdapter.notifyDataSetChanged();
					openItem(item.productId, item.adult);
				}
			}else
			{
				switchMode(TAB_MODE_AUTHOR, null, null);
			}
		}
	};

	TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String s) {
			// Restyles the indicators, resets the author mode, then loads what the new tab shows.
			// The help tab only gets the reset.
			updateTabTextStyles();
			
			//탭지정
			switchMode(TAB_MODE_NONE, null, null);

			//선택 탭 표시
			if (s.equalsIgnoreCase("More_Tab_1"))
			{	//관심알림목록
				alertAdapter.notifyDataSetChanged();
			}else if (s.equalsIgnoreCase("More_Tab_2"))
			{	//관심도서목록
				loadListByType(1);
			}else if (s.equalsIgnoreCase("More_Tab_3"))
			{	//관심작가목록
				switchMode(TAB_MODE_AUTHOR, null, null);
			}
		}
	};
	
	/**
	 * Run on every pause: each alert of type 101 becomes 102 and is saved for the current user.
	 * Other types are left alone.
	 */
	private void markPendingDownloads()
	{
		if ( alertAdapter == null )
			return;
		
		ArrayList<AlertItem> alertItems = alertAdapter.getAlerts();
		if ( alertItems == null )
			return;
		
		for (AlertItem item : alertItems)
		{
			if ( item.type == 101 )
			{
				item.type = 102;
				String userId = BookstandManager.getUserId(appclubMore.this);
				if ( readyForBuyDb == null )
				{
					readyForBuyDb = new InterestNoticeDb(appclubMore.this);
				}
				
				readyForBuyDb.saveNotice(this, item, userId);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		markPendingDownloads();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.appclub_moretap);
    	
		// Created before any list or tab setup, so the alert listeners can save through it without
		// a null check.
		readyForBuyDb = new InterestNoticeDb(this);
		gApp = (ApplicationClass)getApplicationContext();
		tabHost = (TabHost) findViewById(R.id.tabHost);
		
		alertListView = (ListView)findViewById(R.id.listView_Alert); //관심알림
		bookListView = (ListView)findViewById(R.id.listView_Book); //관심도서
		authorListView = (ListView)findViewById(R.id.listView_Author); //관심작가
		helpWebView = (WebView)findViewById(R.id.webView_Help); //도움말
		authorHeadLayout = (RelativeLayout)findViewById(R.id.layAuthorHead); //작가작품헤더
		authorNameView = (TextView)findViewById(R.id.txt_AuthorName); //작가명
		//바인딩
		findViewById(R.id.btnAuthorBack).setOnClickListener(menuClickListener);
		waitLayout = (RelativeLayout)findViewById(R.id.layWait);
		
		//탭 분기 로딩
		tabHost.setOnTabChangedListener(tabChangeListener);
		initLists();

		setupTabs();
		
    	//나의시리얼 표시 여부
    	LinearLayout serialLayout = (LinearLayout) findViewById(R.id.lay_serial);
    	// The serial section is shown only when AppUtils.isNotFlagged returns true.
    	if ( AppUtils.isNotFlagged() )
    	{
    		serialLayout.setVisibility(View.VISIBLE);
    	}else
    	{
    		serialLayout.setVisibility(View.GONE);
    	}

		// Debug mode selects the help tab and hides all four indicators, using the same indexes 0
		// to 3 as setupTabs. Otherwise the alert tab opens when interest notices are on, and the
		// help tab when they are off.
		if ( BookstandManager.isDebugMode() )
		{
			tabHost.setCurrentTab(3);
			TabWidget tabWidget = tabHost.getTabWidget();
			if ( tabWidget != null )
			{
				tabWidget.getChildTabViewAt(0).setVisibility(View.GONE);
				tabWidget.getChildTabViewAt(1).setVisibility(View.GONE);
				tabWidget.getChildTabViewAt(2).setVisibility(View.GONE);
				tabWidget.getChildTabViewAt(3).setVisibility(View.GONE);
			}
		}else if ( BookstandManager.isInterestNoticeOn(this) )
		{
			tabHost.setCurrentTab(0);
		}else
		{
			tabHost.setCurrentTab(3);
		}
		
    }

// *************************************************************************************************
// 08. 웹뷰 주요 이벤트 핸들러
	//도움말
	private class HelpWebViewClient extends WebViewClient
	{
		private boolean interfaceInjected = false;
		private boolean blockedOnce = false;
		
		HelpWebViewClient()
		{
			// Registers the JavaScript interface on helpWebView as the client is built, so pages
			// can reach it as AndroidAppClub.
			interfaceInjected = true;
			helpWebView.addJavascriptInterface(new AppClubJsInterface(appclubMore.this), "AndroidAppClub" );
		}
		
		private WebResourceResponse createHtmlResponse(InputStream data)
		{
			return new WebResourceResponse("text/html", "utf-8", data);
		}
		
		private WebResourceResponse notAllowedResponse()
		{
			return createHtmlResponse(new ByteArrayInputStream("Not Allowed!".getBytes()));
		}
		
		//도움말 폴더 밖의 요청은 처음 한 번만 차단 대상으로 판단
		private boolean isBlockedUrl(WebView view, String helpUrl)
		{
			// A URL outside the bundled help folder returns true only the first time. blockedOnce
			// then stays true, so later calls return false.
			if ( !helpUrl.startsWith("file:///android_asset/help_page") && !blockedOnce )
			{
				blockedOnce = true;
				return true;
			}
			return false;
		}
		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
		{
			// Newer WebViews call this overload; it forwards the URL string to the string overload
			// so both take the same path.
			return shouldInterceptRequest(view, request.getUrl().toString());
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, String url)
		{
			// This runs off the UI thread, so the interface removal, toast and finish are posted
			// with runOnUiThread. The WebView meanwhile gets a short "Not Allowed!" HTML response.
			if ( isBlockedUrl(view, url) )
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						view.removeJavascriptInterface("AndroidAppClub");
						Context context = getApplicationContext();
						Toast.makeText(context, "다른 앱으로부터의 위협요소가 발견되어 해당 화면을 종료했습니다.\n위협요소 제거 후 재실행해 주세요.", Toast.LENGTH_LONG).show();
						finish();
						overridePendingTransition(0, 0);
					}
				});
				return notAllowedResponse();
			}
			return super.shouldInterceptRequest(view, url);
		}
		@Override
		public void onPageFinished(WebView view, String url){
			super.onPageFinished(view, url);
			
			String version = getResources().getString(R.string.Version);
			// After each page load the page's replace() function is called with the version; each
			// value is placed inside single quotes in the script.
			view.loadUrl("javascript:replace('version', '"+version+"')");
			
			String appName = getResources().getString(R.string.app_name);
			String giftName = getString(R.string.gift_name);

			// Fills the placeholders appname0 to appname19 and giftname0 to giftname19, one pair
			// of calls per index.
			for (int index = 0; index < 20; index++)
			{
				view.loadUrl("javascript:replace('appname" + index + "', '"+appName+"')");
				view.loadUrl("javascript:replace('giftname" + index + "', '"+giftName+"')");
			}
			String giftCount = getString(R.string.gift_name_count);
			view.loadUrl("javascript:replace('buy_gift_count1', '"+giftCount+"')");
			view.loadUrl("javascript:replace('buy_gift_count2', '"+giftCount+"')");
			
			String iconPath = "img/R/crown1.png";
			view.loadUrl("javascript:changeFantayGift('gift_img', '"+iconPath+"')");
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Matches are substring checks anywhere in the URL. Every branch returns true, so the
			// WebView never loads a link itself, and a tel: link is consumed with no further
			// action.
			if(url.contains("tel:")){//전화걸기.
				
				return true;
			}else if(url.contains("email:")){//이메일 보내기.
				
				// Starts a plain-text send intent whose body holds the app version. A missing mail
				// app only logs the exception.
				String mailBody = "[기본정보]\n app version = "+getString(R.string.Version)+"\n\n[문의사항]\n";
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
		        sendIntent.setType("text/plain");
		        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"help@support.example"});
		        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "["+getString(R.string.store_name)+" "+getString(R.string.app_name)+"] 문의사항입니다.");
		        sendIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
		        try { startActivity(sendIntent); } catch (ActivityNotFoundException e) { e.printStackTrace(); }
				
				return true;
			}else if (url.contains("adult_e_mail:")){//성인증빙서류 보내기
				// The device id is placed in the mail body under [KEY], after the app version.
				String deviceId = BookstandManager.getDeviceId(appclubMore.this);
				String mailBody = "[기본정보]\n app version = "+getString(R.string.Version)+"\n\n[KEY]\n"+deviceId+"\n*인증처리를 위한 고유값입니다. 수정될 경우 정상적인 지원이 불가능합니다.\n\n\n[성인 임을 입증할 수 있는 필요 서류를 파일로 첨부해 주시기 바랍니다.]";
				String mailSubjectText = "성인인증을 요청합니다.";
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
		        sendIntent.setType("text/plain");
		        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"help@support.example"});
		        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "["+getString(R.string.store_name)+" "+getString(R.string.app_name)+"] "+mailSubjectText);
		        sendIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
		        try { startActivity(sendIntent); } catch (ActivityNotFoundException e) { e.printStackTrace(); }
				return true;
				
			}
			return true;
		}

	}
	
// *************************************************************************************************	
	private class AppClubJsInterface
	{
		/**
		 * Its methods run when the help page's JavaScript calls them through AndroidAppClub.
		 */
		Context mContext;
		
		/** Instantiate the interface and set the context */
	    AppClubJsInterface(Context c)
	    {
	        mContext = c;
	    }
	    
	    /** 모바일 문의 처리 화면으로 이동 */
	    @JavascriptInterface
	    public void contactResult()
		{
			// Request code 111 has no case in onActivityResult; only the shared close checks apply
			// to its result.
			Intent contactDialog = new Intent(appclubMore.this, appClubContact.class);
			contactDialog.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	startActivityForResult(contactDialog, 111);
		}
	    
	    /** 뷰어 도움말 화면 표시 */
	    @JavascriptInterface
	    public void showReaderHelp()
		{
			// Opens the reader help screen with request code 109, which also has no case of its
			// own.
			Intent intentHelp = new Intent(appclubMore.this, xmlHelp.class);
	    	startActivityForResult(intentHelp, 109);
		}

	    @JavascriptInterface
	    public void showToast(String toast)
	    {
	    	// Shows the text passed from the page in a short toast on the given context.
	    	Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	    }
	}
	
// *************************************************************************************************
	private void collectDownloadTargets()
	{
		// Collects {id, cover url} pairs for every alert, interest book and author book whose
		// local cover file is missing. An id in more than one list is added once per list; the
		// download task skips later copies if the first one saved the file.
		ArrayList<String[]> targets = new ArrayList<String[]>();
		if ( alertAdapter != null )
		{
			//목록중 이미지 다운로드 없는 경우
			ArrayList<AlertItem> items = alertAdapter.getAlerts();
			if ( items != null )
			{
				for (AlertItem item : items)
				{
					if ( !AppUtils.fileExists(item.imagePath) )
					{
						targets.add(new String[]{ item.productId, item.coverUrl });
					}
				}
			}
		}
		
		if ( bookAdapter != null )
		{
			//목록중 이미지 다운로드 없는 경우
			ArrayList<ServerData.Record> items = bookAdapter.getBooks();
			if ( items != null )
			{
				for (ServerData.Record item : items)
				{
					if ( !AppUtils.fileExists(item.description) )
					{
						targets.add(new String[]{ item.id, item.imageUrl });
					}
				}
			}
		}
		
		if ( libraryAdapter != null )
		{
			//목록중 이미지 다운로드 없는 경우
			ArrayList<AuthorBook> items = libraryAdapter.getItems();
			if ( items != null )
			{
				for (AuthorBook item : items)
				{
					if ( !AppUtils.fileExists(item.imagePath) )
					{
						targets.add(new String[]{ item.productId, item.coverUrl });
					}
				}
			}
		}
		
		// A task starts only when at least one cover is missing.
		if ( targets.size() > 0 )
		{
			ImageDownloadTask task = new ImageDownloadTask(targets);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Starts a server load for list type 1 (books) or 2 (authors) for the current user.
	 */
	private void loadListByType(int listType)
	{
		String userId = BookstandManager.getUserId(this);
		ListLoadTask task = new ListLoadTask(userId, listType);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Shows the alerts saved on the device at once, with cover paths filled in and a null store
	 * giving an empty list. It then queues missing covers. A server reload starts only when
	 * shouldRefresh allows it for this user.
	 */
	private void refreshData()
	{
		boolean isAdult = BookstandManager.isAdultCertified(this);
		AlertList list = loadStore(this);
		if ( list != null )
		{
			//이미지 위치 보완
			if ( list.items != null )
			{
				for (AlertItem item : list.items)
				{
					item.imagePath = getFilePath(item.productId);
				}
			}
			
			alertAdapter.setAlerts(list.items, isAdult);
		}else
		{
			alertAdapter.setAlerts(null, isAdult);
		}
		alertAdapter.notifyDataSetChanged();
		
		collectDownloadTargets();

		String userId = BookstandManager.getUserId(appclubMore.this);
		if ( !BookstandManager.shouldRefresh(this, userId) )
			return;

		DataLoadTask task = new DataLoadTask(userId);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onResume()
	{
		// Redraws every list that exists, then reloads the alerts from local storage and clears
		// the interest notice setting.
		super.onResume();
		
	    	if ( alertAdapter != null )
	    	{
	    		alertAdapter.notifyDataSetChanged();
	    	}
	    	if ( bookAdapter != null )
	    	{
	    		bookAdapter.notifyDataSetChanged();
	    	}
	    	if ( authorAdapter != null )
	    	{
	    		authorAdapter.notifyDataSetChanged();
	    	}
	    	if ( libraryAdapter != null )
	    	{
	    		libraryAdapter.notifyDataSetChanged();
	    	}
		if ( gApp == null )
		{
			gApp = (ApplicationClass)getApplicationContext();
		}
		
		refreshData();
		
		BookstandManager.setInterestNotice(this, false);
	}
}
