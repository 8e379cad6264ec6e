/*
 * Shows a serial or comic episode in a WebView. It loads one of two remote reader pages, chosen by
 * whether a book number was supplied, and reports back to the caller through an activity result.
 * onCreate configures the WebView, restores or reads productId, vol and bookNum, checks
 * connectivity and calls loadPage. loadPage shows a progress dialog and starts a polling message
 * that hides the dialog after 20 seconds. The page calls back through JsBridge to record each
 * episode in volHistory, update currentProductId and selfPayment, change orientation rules or
 * close the screen; setDownloadResult packs those fields into the result. Requests to hosts
 * outside an allow-list get a placeholder body, and the first one closes the screen.
 */
package com.belritra.appclub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bms.romanceg.R;

import app.store.AppUtils;
import app.store.BookstandManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

public class webReader extends Activity {
	/**
	 * Identify the episode for the reader URL: a non-empty bookNum selects the comic reader,
	 * otherwise productId and vol select the serial reader.
	 */
	private String productId = null;
	private int vol = -1;
	private String bookNum = null;

	private WebView webView = null;
	/**
	 * Last value sent by the page's selfPayment callback; stays -1 until then and is returned as
	 * self_payment.
	 */
	int selfPayment = -1;
	/**
	 * Volumes opened in this session, in order, starting with the initial vol; the last entry is
	 * what onSaveInstanceState keeps, and the whole list is returned as vol.
	 */
	ArrayList<Integer> volHistory = null;
	/**
	 * Product id of the episode the page most recently reported; returned as product_id when
	 * non-empty and saved across recreation.
	 */
	String currentProductId = "";

	/**
	 * Created lazily by loadPage and set to null by hideProgress, so a load after a dismissal
	 * builds a fresh dialog.
	 */
	ProgressDialog progressDialog = null;

	/**
	 * Set from the page's serialPaneState callback so Back closes the pane before the screen.
	 */
	boolean serialPaneOpen = false;

	/**
	 * Start of the current load, read by ReaderHandler for the 20-second progress limit.
	 */
	private long startTime = 0;

	private Handler handler = new ReaderHandler(this);

	/**
	 * Orientation requested while locked; orientationLocked mirrors the webreaderlock preference
	 * and the page's shouldRotate choice.
	 */
	int orientation;
	boolean orientationLocked;

	/**
	 * Holds the activity weakly so delayed messages don't keep a finished reader alive; messages
	 * arriving after it has been collected are dropped.
	 */
	static class ReaderHandler extends Handler {
		private final WeakReference<webReader> wr;

		public ReaderHandler(webReader w) {
			wr = new WeakReference<webReader>(w);
		}

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			webReader r = wr.get();
			if (r == null)
				return;

			final long startTime = r.startTime;

			switch (msg.what) {
				// Progress watchdog that re-posts itself every 500 ms. For a load started at t=0
				// it ticks at 0.5 s, 1.0 s and so on, and hides the dialog on the first tick at or
				// after 20000 ms; hideProgress or onPause removing the message ends the loop
				// early.
				case 10001:
					if (System.currentTimeMillis() - startTime >= 20000) {
						// 20000 20초 이상 로딩중
						r.hideProgress();
					} else {
						r.handler.sendEmptyMessageDelayed(10001, 500);
					}
					break;
				case 10002:
					r.hideProgress();
					// The bridge is removed before finishing so page script can no longer reach
					// it.
					r.webView.removeJavascriptInterface("android");
					Toast.makeText(r.getApplicationContext(),
							"다른 앱으로부터의 위협요소가 발견되어 해당 화면을 종료했습니다.\n위협요소 제거 후 재실행해 주세요.",
							Toast.LENGTH_LONG).show();
					r.finish();
					break;
			}
		}
	}

	/**
	 * Acts only when the bookstand_in preference is true: shows a non-cancelable notice whose OK
	 * button returns the default result and closes the reader.
	 */
	private void showBookstandMessage() {
		SharedPreferences prefs = getSharedPreferences("pref_bookstand",
				MODE_PRIVATE);

		boolean boolBookstand = prefs.getBoolean("bookstand_in", false);
		if (boolBookstand) {
			final String strMsg = prefs.getString("bookstand_msg", "");
			new AlertDialog.Builder(webReader.this).setTitle("알림")
					.setMessage(strMsg)
					.setPositiveButton(android.R.string.ok, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, 
										int which) {
									finishWithoutDownload();
									finish();
								}
							}).setCancelable(false).create().show();
		}
	}

	/**
	 * Order matters here: the guid cookie is set on the reader base URL before loadUrl, so the
	 * first request already carries it.
	 */
	private void loadPage() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("준비중입니다...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
		} else if (progressDialog.isShowing()) {
			progressDialog.hide();
		}

		progressDialog.show();

		// Must be set before the first watchdog tick so the 20-second window counts from this
		// load.
		startTime = System.currentTimeMillis();
		handler.sendEmptyMessageDelayed(10001, 500);

		boolean bComic = false;
		if ((bookNum != null) && (bookNum.length() > 0)) {
			bComic = true;
		}

		AppUtils.saveLastViewed(this, bComic ? "comic" : "serial", bComic ? bookNum
				: productId, vol);

		String strReaderUrl = bComic ?
				"http://rental.bookreader.example/imgviewer/bookload.asp" :
				"http://reader.bookreader.example/app3/reader.asp";

		String strUrl = strReaderUrl + "?app=romanceg";

		// For example, bookNum "123" appends &book_num=123, while an empty bookNum with productId
		// "p" and vol 4 appends &product_id=p&vol=4.
		if ((bookNum != null) && (bookNum.length() > 0)) {
			strUrl += "&book_num=" + bookNum;
		} else {
			strUrl += "&product_id=" + productId;
			strUrl += "&vol=" + vol;
		}

		String strGuid = BookstandManager.getBookGuid(this,
				BookstandManager.getUserId(this));
		CookieManager.getInstance().setCookie(strReaderUrl, "guid="
				+ strGuid);

		webView.loadUrl(strUrl);
	}

	/**
	 * Can be called repeatedly: it dismisses only a showing dialog, cancels the pending watchdog
	 * and clears the field, so the next loadPage creates a new dialog.
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			handler.removeMessages(10001);
		}

		progressDialog = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.appclubserialreader);

		BookstandManager.startBookstandCheck(this);

		webView = (WebView) findViewById(R.id.webSerialReader);
		webView.setWebViewClient(new WebViewClient() {
			// Makes only the first disallowed request schedule the close; later ones just receive
			// the placeholder response.
			private boolean blocked = false;
			
			private WebResourceResponse textResponse(InputStream stream) {
				return new WebResourceResponse("text/html", "utf-8", stream);
			}

			private WebResourceResponse blockedResponse() {
				return textResponse(new ByteArrayInputStream("Not Allowed!".getBytes()));				
			}
			
			// Matches the domain or any subdomain: for x.com, both x.com and a.x.com match, but
			// bx.com does not because of the leading dot.
			private boolean matchesDomain(String host, String domain) {
				return host.equals(domain) || host.endsWith("." + domain);
			}

			// A URL that fails to parse or has no host, such as a data: URI, counts as blocked;
			// otherwise the lowercased host must fall under one of the three allowed domains.
			private boolean isBlockedUrl(WebView view, String str) {
				URI u;
				try {
					u = new URI(str);
				} catch (URISyntaxException e) {
					e.printStackTrace();
					return true;
				}
				String host = u.getHost();
				if (host == null) {
					return true;
				}
				host = host.toLowerCase(Locale.US);
				return !matchesDomain(host, "bookreader.example")
						&& !matchesDomain(host, "jquery.com")
						&& !matchesDomain(host, "googleapis.com");
			}			
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				hideProgress();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any reported load error is treated as fatal: the reader shows a connection
				// message, clears progress and closes without a transition animation.
				super.onReceivedError(view, errorCode, description, failingUrl);

				Toast.makeText(getApplicationContext(),
						"인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.",
						Toast.LENGTH_LONG).show();
				hideProgress();
				finish();
				overridePendingTransition(0, 0);
			}

			@SuppressLint("NewApi")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					WebResourceRequest request) {
				// Reduces the request to scheme and host before delegating, so only the origin
				// reaches the allow-list check in the string overload.
				Uri u = request.getUrl();
				String url = u.getScheme() + "://" + u.getHost();
				return shouldInterceptRequest(view, url);
			}
		
			@Override
			public WebResourceResponse shouldInterceptRequest(final WebView view,
					String url) {
				if (isBlockedUrl(view, url)) {					
					if (!blocked) { // first blocking
						blocked = true;
						final WebView aView = view;
					
						// shouldInterceptRequest runs off the UI thread, so the teardown is posted
						// to it.
						webReader.this.runOnUiThread(new Runnable() {
							public void run() {
								hideProgress();
								aView.removeJavascriptInterface("android");
								Toast.makeText(getApplicationContext(),
										"다른 앱으로부터의 위협요소가 발견되어 해당 화면을 종료했습니다.\n위협요소 제거 후 재실행해 주세요.",
										Toast.LENGTH_LONG).show();
								finish();
								overridePendingTransition(0, 0);							
							}
						});
					}
					return blockedResponse();
				}			
				
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(true);
 		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webView.setInitialScale(1);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		
		// Clearing and disabling the cache makes every load fetch the reader page from the
		// network.
		webView.clearCache(true);	
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// An explicit database path is set only below KitKat.
		if (currentapiVersion < Build.VERSION_CODES.KITKAT) {
			String databasePath = "/data/data/" + webView.getContext().getPackageName() + "/databases/";
			webSettings.setDatabasePath(databasePath);
		}

        if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
        	webSettings.setAllowUniversalAccessFromFileURLs(false);
        }		

		String userAgent = webSettings.getUserAgentString();
		// Appends a marker with the activity's simple class name to every request's user agent.
		userAgent += " bookreader (webview; romanceg; " + getClass().getSimpleName() + ")";
		webSettings.setUserAgentString(userAgent);		
		// The name "android" must match the removeJavascriptInterface calls elsewhere in this
		// class.
		webView.addJavascriptInterface(new JsBridge(this, webView), "android");
		
		// Starts from the current screen orientation; when the lock preference is set (default
		// true), the saved orientation replaces it, with portrait as the default.
		orientation = AppUtils.getScreenOrientation(this);

		SharedPreferences pref = getSharedPreferences("romancebookdata",
				MODE_PRIVATE);
		orientationLocked = pref.getBoolean("webreaderlock", true);
		if (orientationLocked) {
			orientation = pref.getInt("webreaderorientation",
					Configuration.ORIENTATION_PORTRAIT);
		}

		// 재화 구매없는 경우 초기화
		selfPayment = -1;
		currentProductId = "";
		
		if (volHistory == null) {
			volHistory = new ArrayList<Integer>();
		}

		// A recreated activity restores from its saved state; a fresh start reads the intent
		// extras and then removes them from the intent.
		if (savedInstanceState != null) {
			productId = savedInstanceState.getString("book_productid");
			vol = savedInstanceState.getInt("book_vol");
			bookNum = savedInstanceState.getString("book_num");
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				productId = intent.getStringExtra("book_productid");
				vol = intent.getIntExtra("book_vol", -1);
				bookNum = intent.getStringExtra("book_num");

				intent.removeExtra("book_productid");
				intent.removeExtra("book_vol");
				intent.removeExtra("book_num");
			}
		}

		// The initial volume becomes the first history entry, so volHistory is non-empty from here
		// on.
		volHistory.add(Integer.valueOf(vol));
		currentProductId = productId;

		// Requires a connected Wi-Fi or mobile network. getNetworkInfo can return null for a type
		// the device lacks; the resulting exception falls into the catch, which also closes the
		// reader.
		try {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean isWifiAvail = manager.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).isConnected();
			if ((isWifiAvail == false) && (manager.getNetworkInfo(
					ConnectivityManager.TYPE_MOBILE).isConnected() == false)) {
					Toast.makeText(getApplicationContext(),
						"연재를 열 수 없습니다. 인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.",
						Toast.LENGTH_LONG).show();
				finish();
				overridePendingTransition(0, 0);
			} else {
				loadPage();
			}
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(),
					"연재를 여는 중 인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.",
					Toast.LENGTH_SHORT).show();
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onDestroy() {
		webView.removeJavascriptInterface("android");
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back first closes the serial pane through page script if the page reported it open;
		// otherwise it returns the default result and closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (serialPaneOpen) {
				webView.loadUrl("javascript:closeSerialPane()");
				serialPaneOpen = false;
			} else {
				finishWithoutDownload();
				finish();
			}
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// onResume doesn't restart the watchdog, so after a pause the dialog stays until the page
		// finishes or calls hideProgressBar.
		handler.removeMessages(10001);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the latest volume (1 if the history is empty) with currentProductId, so recreation
	 * reopens the episode the user reached rather than the starting one.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if ((volHistory != null) && (volHistory.size() > 0)) {
			outState.putInt("book_vol", volHistory.get(volHistory.size() - 1));
		} else {
			outState.putInt("book_vol", 1);
		}
		outState.putString("book_productid", currentProductId);
		outState.putString("book_num", bookNum);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * A null book number means no download extras are added to the result.
	 */
	private void finishWithoutDownload() {
		setDownloadResult(null, null, 0);
	}

	/**
	 * Always sets RESULT_OK. It adds product_id only when non-empty, self_payment always, the
	 * three download extras only when the bookNum parameter is non-null, and the full volume list.
	 * The productId and bookNum parameters shadow the fields of the same name.
	 */
	private void setDownloadResult(String productId, String bookNum,
			int downloadClassify) {
		Intent resultIntent = new Intent();

		if ((currentProductId != null) && (!currentProductId.isEmpty())) {
			resultIntent.putExtra("product_id", currentProductId);
		}
		resultIntent.putExtra("self_payment", selfPayment);

		if ((bookNum != null)) {
			resultIntent.putExtra("willDownloadBookFromWebReader_productId",
					productId);
			resultIntent.putExtra("willDownloadBookFromWebReader_bookNum",
					bookNum);
			resultIntent.putExtra("willDownloadBookFromWebReader_classify",
					downloadClassify);
		}

		if (volHistory != null) {
			resultIntent.putExtra("vol", volHistory);
		}

		setResult(Activity.RESULT_OK, resultIntent);
		hideProgress();
	}

	/**
	 * With system auto-rotate off (a setting other than 1, default 0), portrait is forced whatever
	 * the lock says; with it on, the stored orientation is requested when locked, otherwise the
	 * sensor decides.
	 */
	private void applyOrientation(boolean orientationLocked) {
		int onOff = Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);

		if (onOff != 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			if (orientationLocked) {
				setRequestedOrientation(orientation);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Reapplied on each focus gain, which picks up auto-rotate changes made while the reader
		// was not focused.
		if (hasFocus) {
			applyOrientation(orientationLocked);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int onOff = Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
		if (onOff != 1) { // 자동회전이 아닌 경우 세로 모드 유한다.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 세로
																				// 모드
		}

		// 실제적으로 화전이 될게래면 현재 상태를 업데이트 한다.
		if (((orientation == Configuration.ORIENTATION_PORTRAIT) || (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT))
				&& (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return;
		}

		if (((orientation != Configuration.ORIENTATION_PORTRAIT) && (orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT))
				&& (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			return;
		}

		if (orientationLocked == false) {
			orientation = AppUtils.getScreenOrientation(this);
		}
	}

	public class JsBridge {
		/**
		 * Cast to Activity for AppUtils.saveLastViewed calls; webReader.this elsewhere still names
		 * the enclosing activity.
		 */
		private Activity webReader = null;

		@JavascriptInterface
		public void shouldRotate(int aEnable) {
			// A value of 1 locks to the current orientation, anything else unlocks; the flag and
			// the orientation at this moment are committed synchronously before being applied.
			orientationLocked = (aEnable == 1);

			SharedPreferences pref = getSharedPreferences("romancebookdata",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("webreaderlock", orientationLocked);
			orientation = AppUtils.getScreenOrientation(webReader.this);
			editor.putInt("webreaderorientation", orientation);
			editor.commit();

			applyOrientation(orientationLocked);
		}

		@JavascriptInterface
		public void hideProgressBar() {
			hideProgress();
		}

		@JavascriptInterface
		public void buyAppmoney() {
			// Starts the coin purchase flow, then clears the progress dialog.
			BookstandManager.startFillCoin(webReader.this, 822, false);
			hideProgress();
		}

		@JavascriptInterface
		public void selfPayment(String aProductId, int aSelfPayment) {
			// aProductId is ignored; only the payment value is kept for the result.
			selfPayment = aSelfPayment;
		}

		@JavascriptInterface
		public void readerWillClose(String aPageName, String aProductId,
				int aVol) {
			// Records the final episode as last viewed, appends its volume and closes with the
			// default result, which then carries aProductId as product_id.
			AppUtils.saveLastViewed((Activity) webReader, "serial", aProductId, aVol);
			if (volHistory == null) {
				volHistory = new ArrayList<Integer>();
			}
			volHistory.add(Integer.valueOf(aVol));

			currentProductId = aProductId;

			finishWithoutDownload();
			finish();
		}

		@JavascriptInterface
		public void openOtherEpisode(String aProductId, int aVol) {
			// Called when the page moves to another episode in place. The episode is recorded
			// without a reload; the notice comes first, and when shown, its OK button closes the
			// reader. The type is comic whenever the starting bookNum was non-empty.
			showBookstandMessage();

			String type = "serial";
			if ((bookNum != null) && (bookNum.length() > 0)) {
				type = "comic";
			}
			AppUtils.saveLastViewed((Activity) webReader, type, aProductId, aVol);
			if (volHistory == null) {
				volHistory = new ArrayList<Integer>();
			}
			volHistory.add(Integer.valueOf(aVol));

			currentProductId = aProductId;
		}

		@JavascriptInterface
		public void serialPaneState(int aOpen) {
			serialPaneOpen = (aOpen == 1);
		}

		@JavascriptInterface
		public void showToast(String aMsg) {
			Toast.makeText(webReader.this, aMsg, Toast.LENGTH_SHORT)
					.show();
		}

		public JsBridge(Activity activity, WebView webView) {
			super();
			webReader = activity;
		}

		@JavascriptInterface
		public void requestDownload(String aSerial, String aBookNum, int aType) {
			// Returns the requested download to the caller and closes; a null aBookNum gives a
			// result without download extras.
			setDownloadResult(aSerial, aBookNum, aType);

			finish();
		}

		@JavascriptInterface
		public void comicOpenOtherEpisode(String aName, int aVol,
				String aBookNum) {
			showBookstandMessage();

			// Last-viewed data is keyed by aBookNum, while currentProductId takes aName.
			AppUtils.saveLastViewed((Activity) webReader,
					"comic", aBookNum, aVol);
			if (volHistory == null) {
				volHistory = new ArrayList<Integer>();
			}
			volHistory.add(Integer.valueOf(aVol));

			currentProductId = aName;
		}

		@JavascriptInterface
		public void comicReaderWillClose(String aPageName, String aProductId,
				int aVol, String aBookNum) {
			// Same as readerWillClose, except that last-viewed data is stored as comic under
			// aBookNum.
			AppUtils.saveLastViewed((Activity) webReader,
					"comic", aBookNum, aVol);
			if (volHistory == null) {
				volHistory = new ArrayList<Integer>();
			}
			volHistory.add(Integer.valueOf(aVol));
			currentProductId = aProductId;

			finishWithoutDownload();
			finish();
		}
	}
}
