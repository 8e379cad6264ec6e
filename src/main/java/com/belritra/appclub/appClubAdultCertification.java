/*
 * Runs an adult certification page in a web view and reports the outcome to the calling activity.
 * onCreate reads the product extras, posts the user id to the certification server and installs a
 * client that sends app and store links out of the web view. When a URL on the certification host
 * contains "certok", the certified flag is stored through BookstandManager and the activity
 * finishes with RESULT_OK, returning the incoming extras. The back key and the up button finish
 * with RESULT_CANCELED and no extras.
 */
package com.belritra.appclub;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.store.BookstandManager;
import com.bms.romanceg.R;

import java.net.URISyntaxException;

public class appClubAdultCertification extends Activity {
	WebView webView;

	// --- data ---
	private String productId = null;
	private String bookName = null;
	private boolean series = false;
	/**
	 * Default age used when the caller sends no "aia" extra.
	 */
	private int adultAge = 500;

	/**
	 * Only a successful result carries the product extras, so the caller can tell what was
	 * certified. A cancel returns an empty intent.
	 */
	private void finishWithResult(boolean certified) {
		Intent result = new Intent();
		if (certified) {
			result.putExtra("aipid", productId);
			result.putExtra("aibn", bookName);
			result.putExtra("aibs", series);
			result.putExtra("aia", adultAge);
		}
		setResult(certified ? RESULT_OK : RESULT_CANCELED, result);
		finish();
	}

	private void readExtras(Intent intent) {
		// The reset comes first so that a null intent still leaves the default age.
		adultAge = 500;
		if (intent == null)
			return;

		productId = intent.getStringExtra("aipid");
		bookName = intent.getStringExtra("aibn");
		series = intent.getBooleanExtra("aibs", false);
		adultAge = intent.getIntExtra("aia", 500);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.appclubadultcert);

		// --- change title ---
		{
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setTitle(getString(R.string.adult_cert));
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		readExtras(getIntent());

		// Form-encoded body such as user_id=u1, converted to bytes with the platform default
		// charset.
		final byte[] postBody;

		{
			StringBuilder sb = new StringBuilder();
			sb.append("user_id=");
			sb.append(BookstandManager.getUserId(this));
			postBody = sb.toString().getBytes();
		}

		webView = (WebView)findViewById(R.id.adult_webView);
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setLoadWithOverviewMode(true);
		ws.setUseWideViewPort(true);
		// Together with overview mode and the wide viewport, this starts the page zoomed out to
		// fit the screen width.
		webView.setInitialScale(1);
		webView.setWebViewClient(new AdultCertWebViewClient());
		webView.postUrl("http://cert.bookshop.example/cert.asp", postBody);

		webView.setWebChromeClient(new WebChromeClient());

		ws.setBuiltInZoomControls(true);

		ws.setDomStorageEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);

		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finishWithResult(false);
		}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finishWithResult(false);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class AdultCertWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// intent:// links open the app they name, never the web view
			if(url.startsWith("intent://"))
			{
				Intent intent = null;
				try {
					// Adding the browsable category and clearing the component and selector stop
					// the page from naming a specific component to launch.
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					startActivity(intent);
				} catch (URISyntaxException ex) {
					return true;
				} catch (ActivityNotFoundException e) {

					// When no app handles the intent, the store page for the package it names is
					// opened instead, if it names one.
					String packageName = intent.getPackage();
					if(packageName != null && !packageName.equals(""))
					{
						Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
						startActivity(marketLaunch);
					}
				}
				return true;
			}
			else if(url.startsWith("https://play.google.com/store/apps/details?id=") || url.startsWith("market://details?id="))
			{	
				Uri uri = Uri.parse(url);
				String id = uri.getQueryParameter("id");
				if(id != null && !id.equals(""))
				{
					Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
					startActivity(marketLaunch);
				}
				return true;
			}
			else if (url.contains("certok") && "cert.bookshop.example".equals(Uri.parse(url).getHost())) {	// only the certification server's own reply
				// The flag is saved before finishing, so it is already stored when the caller
				// receives RESULT_OK.
				BookstandManager.setAdultCertified(appClubAdultCertification.this, true);
				finishWithResult(true);
				return false;
			}
			else
				return false;
		}
	}

}
