/*
 * Shows the signed-in user's account screen: a header with name, e-money balance and a count from
 * getDevicePref, a command list, and a bottom tab bar. onCreate builds two shared click listeners
 * and calls setupMenu, which counts this user's stored receipts to choose the command ids.
 * onResume reloads the user id and refreshes the header through refreshInfo. The resend command
 * runs ReceiptCheckTask, which posts stored receipts to the server, saves returned money, deletes
 * answered receipts, then rebuilds the list and header. Sub-screens open for result, and
 * onActivityResult closes this screen for store, serial or 99999 results.
 */
package com.belritra.appclub;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.store.AppUtils;
import app.store.BookstandManager;
import app.store.HttpPoster;
import app.store.LogSender;
import app.store.ReceiptDb;
import app.store.ReceiptDb.ReceiptRecord;
import app.store.ResourceIds;

import com.bms.romanceg.R;
import com.belritra.appclub.stand.appClubStand;

import java.util.ArrayList;
import java.util.Locale;

public class appClubMyInfo extends Activity {
	private ApplicationClass app;
	private LogSender helper = null;
	AdapterView.OnItemClickListener menuItemClickListener;
	View.OnClickListener buttonClickListener;
	/**
	 * Last balance read by refreshInfo.
	 */
	int point;
	/**
	 * Set in onResume before refreshInfo runs; log and the header count both use it.
	 */
	String userId;
	String displayName;
	TextView idText;
	TextView moneyText;
	TextView giftText;
	ListView menuList;
	ImageButton readButton;
	/**
	 * Tab id from the launching intent's parent_tab extra, -1 when absent; it is forwarded to most
	 * sub-screens.
	 */
	int parentTab = -1;
	private ImageButton settingButton = null;
	private MyInfoAdapter menuAdapter = null;

	/**
	 * Counts stored receipts whose user id equals the current one, ignoring case; e.g. three
	 * receipts with two for this user gives 2. A positive count adds the resend command to the
	 * list.
	 */
	private int countPurchases() {
		ReceiptDb db = new ReceiptDb(this);
		ArrayList<ReceiptRecord> receipts = db.getReceipts(this);
		String userId = BookstandManager.getUserId(this);

		int count = 0;
		for (ReceiptRecord record : receipts) {
			if (record.userId.compareToIgnoreCase(userId) == 0)
				count++;
		}
		return count;
	}

	/**
	 * Returns the value of the first "name=value" entry whose name matches the regex key as a
	 * whole; entries with no "=" or more than one are skipped, and null input or no match gives
	 * "". E.g. key ".*result.*" on "result=OK" yields "OK".
	 */
	private String findValue(String[] fields, String key) {
		if (fields == null)
			return "";
		for (String line : fields) {
			String[] parts = line.split("=");
			if (parts.length == 2 && parts[0].matches(key))
				return parts[1];
		}
		return "";
	}

	/**
	 * Debug mode drops 5001, a logged-in user gets 5004 after 5003, and a positive receipt count
	 * appends 5006. E.g. not debug, 2 receipts, logged in gives 5002, 5005, 5001, 5003, 5004,
	 * 5006.
	 */
	private int[] buildMenuItems(int receiptCount) {
		if (BookstandManager.isDebugMode()) {
			if (receiptCount > 0) {
				if (BookstandManager.isLoggedIn(this)) {
					return new int[] { 5002, 5005, 5003, 5004, 5006 };
				}
				return new int[] { 5002, 5005, 5003, 5006 };
			}
			if (BookstandManager.isLoggedIn(this)) {
				return new int[] { 5002, 5005, 5003, 5004 };
			}
			return new int[] { 5002, 5005, 5003 };
		}

		if (receiptCount > 0) {
			if (BookstandManager.isLoggedIn(this)) {
				return new int[] { 5002, 5005, 5001, 5003, 5004, 5006 };
			}
			return new int[] { 5002, 5005, 5001, 5003, 5006 };
		}
		if (BookstandManager.isLoggedIn(this)) {
			return new int[] { 5002, 5005, 5001, 5003, 5004 };
		}
		return new int[] { 5002, 5005, 5001, 5003 };
	}

	/**
	 * Creates the sender on first use and tags each message with the current userId.
	 */
	private void log(String msg) {
		if (helper == null)
			helper = new LogSender();
		helper.send(app, userId, msg);
	}

	/**
	 * Called from onCreate and again after a resend got any reply, so a new count can remove the
	 * resend command once this user has no receipts left.
	 */
	private void setupMenu()
	{

		final int receiptCount = countPurchases();
		menuAdapter = new MyInfoAdapter(this);
		menuAdapter.loadLabels(this, buildMenuItems(receiptCount), receiptCount);

		menuList = (ListView) findViewById(R.id.list);
		menuList.setOnItemClickListener(menuItemClickListener);
		View footerLayout = getLayoutInflater().inflate(R.layout.appclubmyinfo_footer, null, false);
		Button btnSecession = (Button) footerLayout.findViewById(R.id.btn_secession);
		// The footer is added before setAdapter; on platform versions before 4.4, adding a footer
		// after the adapter is set throws. A rebuild after the receipt resend keeps the first footer.
		if (menuList.getFooterViewsCount() == 0)
			menuList.addFooterView(footerLayout);
		btnSecession.setOnClickListener(buttonClickListener);
		if (!BookstandManager.isLoggedIn(this))
		{
			btnSecession.setVisibility(View.GONE);
		} else
		{
			btnSecession.setVisibility(View.VISIBLE);
		}

		menuList.setAdapter(menuAdapter);
	}

	/**
	 * Reads the balance and the per-user count from BookstandManager and writes them to the
	 * header; it depends on userId having been set by onResume.
	 */
	public void refreshInfo()
	{
		point = BookstandManager.getEmoney(app);

		String strMoney = AppUtils.formatThousands(point) + " 앱머니";
		moneyText.setText(strMoney);
		int giftCount = BookstandManager.getDevicePref(app, userId);
		String strMessage = String.format(Locale.KOREA, "%d", giftCount);
		giftText.setText(strMessage);
	}

	/**
	 * A handled store or serial result ends this screen. Otherwise only result code 99999 ends it,
	 * after this screen sets 99999 as its own result for its caller; other codes return and keep
	 * it open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (BookstandManager.handleStoreResult(resultCode, intent, this)) {
			AppUtils.logDebug("Test", "Move Stand");
		} else if (!BookstandManager.handleSerialResult(resultCode, intent, this)) {
			if (resultCode != 99999)
				return;
			setResult(99999, new Intent());
		}
		finish();
	}

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.appclubmyinfo);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle("내 정보");
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		}

		getSharedPreferences("romancebookdata", MODE_PRIVATE);

		app = (ApplicationClass)getApplicationContext();
		View defaultButton = findViewById(R.id.menu_store);
		boolean bFound = false;

		// Highlight the bottom tab this screen was opened from
		Intent intent = getIntent();
		if (intent != null)
		{
			parentTab = intent.getIntExtra("parent_tab", -1);
			// Removed from the intent so a later getIntent no longer carries it; parentTab keeps
			// the value.
			intent.removeExtra("parent_tab");
			// Only 822 selects the menu_myseries tab; any other value, including -1, leaves the
			// store tab selected.
			if (parentTab == 822) {
				View mySeriesButton = findViewById(R.id.menu_myseries);
				mySeriesButton.setSelected(true);
				bFound = true;
			}
		}

		if (!bFound) {
			defaultButton.setSelected(true);
		}

		// Cases that set subClass and a request code reach the shared launch below, which builds a
		// plain intent with parent_tab when the case prepared none. 5003, 5005 and 5006 act
		// directly and never reach that launch.
		menuItemClickListener = new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int nCommand;
				Intent subIntent;
				Class<?> subClass;
				int subRequestCode;
				if (menuAdapter == null) {
					return;
				}
				nCommand = (int) menuAdapter.getItemId(position);
				subIntent = null;
				subClass = null;
				subRequestCode = -1;
				switch (nCommand)
				{
				case 5001: // gift history
					subClass = appClubGiftHistory.class;
					subRequestCode = 119;
					break;
				case 5002: // purchase history
					subClass = appClubBuyHistory.class;
					subRequestCode = 112;
					subIntent = new Intent(appClubMyInfo.this, subClass);
					subIntent.putExtra("infomode", 0);
					subIntent.putExtra("parent_tab", parentTab);
					break;
				case 5003:
					BookstandManager.startFillCoin(appClubMyInfo.this, parentTab, true);
					break;
				case 5004: // change password
					subClass = appClubChangePassword.class;
					subRequestCode = 113;
					break;
				case 5005:
					subIntent = new Intent(appClubMyInfo.this, appClubBuyHistory.class);
					subIntent.putExtra("infomode", 1);
					subIntent.putExtra("parent_tab", parentTab);
					startActivityForResult(subIntent, 112);
					return;
				case 5006: // resend stored receipts
					// The task reads its receipts itself in onPreExecute, so the single null
					// parameter is never read.
					new ReceiptCheckTask().execute(new String[] { null });
					return;
				default:
					break;
				}
				if (subClass != null && subRequestCode != -1)
				{
					if (subIntent == null)
					{
						subIntent = new Intent(appClubMyInfo.this, subClass);
						subIntent.putExtra("parent_tab", parentTab);
					}
					if (subIntent != null)
					{
						startActivityForResult(subIntent, subRequestCode);
					}
				}
			}
		};

		// Handles the bottom tabs and the footer button: any case that leaves a request code other
		// than -1 is launched with startActivityForResult, building a default intent with
		// parent_tab if the case made none.
		buttonClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				Intent subIntent = null;
				Class<?> subClass = null;
				int subRequestCode = -1;
				int nId = v.getId();
				switch(nId)
				{
				case R.id.menu_setting:
					subClass = appclubMore.class;
					subRequestCode = 105;
					subIntent = new Intent(appClubMyInfo.this, subClass);
					subIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					break;
				case R.id.menu_read:
					// With no intent from the helper the request code stays -1 and nothing opens;
					// otherwise canOpenBook picks request code 123 or 106.
					subIntent = app.getHelper().getOpenIntent(appClubMyInfo.this);
					if (subIntent == null)
					{
						break;
					}
					if (app.getHelper().canOpenBook(appClubMyInfo.this)) 
					{
						subRequestCode = 123;
					} else 
					{
						subRequestCode = 106;
					}
					break;
				case R.id.menu_mylibrary:
					subClass = appClubStand.class;
					subRequestCode = 104;
					subIntent = new Intent(appClubMyInfo.this, subClass);
					subIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					break;
				case R.id.menu_store:
					// The store tab records an empty store result and closes this screen instead
					// of opening another.
					BookstandManager.setStoreResult(appClubMyInfo.this, null);
					finish();
					return;
				case R.id.btn_secession:
					subIntent = new Intent(appClubMyInfo.this, appClubSecession.class);
					subIntent.putExtra("parent_tab", parentTab);
					subRequestCode = 114;
					break;
				case R.id.menu_myseries:
					BookstandManager.startSerial(appClubMyInfo.this, null, false);
					return;
				default:
					break;
				}
				if (subRequestCode != -1)
				{
					if (subIntent == null)
					{
						subIntent = new Intent(appClubMyInfo.this, subClass);
						subIntent.putExtra("parent_tab", parentTab);
					}
					if (subIntent != null)
					{
						startActivityForResult(subIntent, subRequestCode);
					}
				}
			}
		};

		findViewById(R.id.menu_store).setOnClickListener(buttonClickListener);
		findViewById(R.id.menu_mylibrary).setOnClickListener(buttonClickListener);
		readButton = (ImageButton) findViewById(R.id.menu_read);
		readButton.setOnClickListener(buttonClickListener);
		findViewById(R.id.menu_setting).setOnClickListener(buttonClickListener);
		findViewById(R.id.menu_myseries).setOnClickListener(buttonClickListener);
		idText = (TextView) findViewById(R.id.txt_id);
		moneyText = (TextView) findViewById(R.id.txt_money);
		giftText = (TextView) findViewById(R.id.txt_gift);
		ImageView imgView = (ImageView) findViewById(R.id.img_gift);
		if (imgView != null)
		{
			imgView.setBackgroundResource(ResourceIds.getFirstCrownId());
		}

		setupMenu();

		LinearLayout menuSerial = (LinearLayout) findViewById(R.id.lay_serial);
		// The serial row shows only when AppUtils.isNotFlagged returns true.
		if (AppUtils.isNotFlagged()) {
			menuSerial.setVisibility(View.VISIBLE);
		} else {
			menuSerial.setVisibility(View.GONE);
		}

		// Kept for onResume, which passes it to the more-tab and bookstand updates.
		settingButton = (ImageButton)findViewById(R.id.menu_setting);

		// Debug mode hides the gift row, in line with buildMenuItems leaving out 5001 there.
		if (BookstandManager.isDebugMode())
		{
			((LinearLayout)findViewById(R.id.lay_gift)).setVisibility(View.GONE);
		}
	}

	/**
	 * The up arrow closes the screen; the superclass result is returned for every item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The read tab is disabled with its disabled drawable on every resume.
	 */
	@Override
	protected void onResume() 
	{
		readButton.setEnabled(false);
		readButton.setImageResource(R.drawable.menu_read_diable);

		// userId is refreshed before refreshInfo, which reads the count stored for it.
		userId = BookstandManager.getUserId(app);
		displayName = BookstandManager.getLoginLabel(app, false);

		String strDisplay = displayName + " ";
		idText.setText(strDisplay);

		refreshInfo();
		super.onResume();

		BookstandManager.updateMoreTabIcon(this, settingButton);
		BookstandManager.refreshBookstand(this, settingButton);
	}

	/**
	 * onPreExecute loads the receipts and shows a progress dialog; doInBackground posts them one
	 * by one and stops at the first failure; onPostExecute dismisses the dialog, rebuilds the list
	 * if any reply came, refreshes the header and, on failure, shows a dialog whose OK closes the
	 * screen.
	 */
	private class ReceiptCheckTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog = null;
		private boolean success = true;
		/**
		 * Set on the first non-empty reply; decides whether onPostExecute rebuilds the list.
		 */
		private boolean hasResponse = false;
		ArrayList<ReceiptRecord> recordset = null;

		@Override
		protected String doInBackground(String... params)
		{
			// The current user; returned money is stored only for receipts that belong to this
			// user.
			String parentId = BookstandManager.getUserId(appClubMyInfo.this);
			String deviceId = BookstandManager.getDeviceId(appClubMyInfo.this);

			String version = ApplicationClass.getVersionName();

			success = true;

			// Every stored receipt is sent, not only the current user's. A receipt ends with
			// continue on "OFFLINE" or a parsed reply; anything else sets success to false and
			// breaks, leaving later receipts unsent.
			for (ReceiptRecord record : recordset)
			{
				String userId = record.userId;
				String productId = record.productId;
				String receiptKey = record.receipt;
				log("[Receipt_MY_receiptCheck]-" + productId);
				try {
					String url = "https://api.bookstore.example/appcoin_v2/buymoney.asp";
					String body = "user_id=" + userId + "&mproduct_id=" + productId + "&receipt=" + receiptKey
							+ "&app=romanceg&model=android&ver=" + version + "&device_key=" + deviceId;
					String isNStore = BookstandManager.isOneStore() ? "Y" : "N";
					body += "&n_onestore=" + isNStore;
					// An empty reply falls through to the failure below.
					byte[] response = HttpPoster.sendEncrypted(url, body.getBytes(), null);
					if (response.length > 0)
					{
						hasResponse = true;
						String strResponse = new String(response, "euc-kr");
						// OFFLINE skips this receipt without deleting it or failing the run.
						if (strResponse.compareToIgnoreCase("OFFLINE") == 0) {
							continue;
						}
						if (strResponse.toLowerCase().contains("result"))
						{
							// The first and last characters are cut off before entities are
							// decoded; e.g. "(result=OK@@m_money=500)" becomes
							// "result=OK@@m_money=500".
							strResponse = strResponse.substring(1);
							strResponse = strResponse.substring(0, strResponse.length() - 1);

							strResponse = strResponse.replace("&#39;", "'");
							strResponse = strResponse.replace("&#40;", "(");
							strResponse = strResponse.replace("&#41;", ")");
							// &amp; is decoded last, so "&amp;#39;" ends as the literal text
							// "&#39;" rather than an apostrophe.
							strResponse = strResponse.replace("&amp;", "&");
							strResponse = strResponse.replace("&nbsp;", " ");

							// Fields are split on "@@" and at least two are needed. E.g.
							// "result=OK@@m_money=500" gives OK, so 500 is stored when the receipt
							// is the current user's.
							String[] values = strResponse.split("@@");
							if (values.length >= 2)
							{
								String strResult = findValue(values, ".*result.*");
								// A result other than OK still deletes the receipt; only the money
								// update is skipped.
								if (strResult.equalsIgnoreCase("OK"))
								{
									strResult = findValue(values, ".*m_money.*");
									// An empty or non-numeric m_money makes parseInt throw, which
									// the catch turns into a failure before the receipt is
									// deleted.
									int nMoney = Integer.parseInt(strResult);
									if (parentId.compareToIgnoreCase(userId) == 0)
										BookstandManager.setEmoney(app, nMoney);
								}
								// The receipt is deleted by its receipt string once a reply with
								// at least two fields was read.
								ReceiptDb db = new ReceiptDb(appClubMyInfo.this);
								db.deleteReceipt(appClubMyInfo.this, receiptKey);
								continue;
							}
						}
					}
					success = false;
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
				}
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (hasResponse) {
				setupMenu();
			}
			refreshInfo();
			if (!success)
			{
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(appClubMyInfo.this);
				dlgBuilder.setMessage(getString(R.string.txt_request_network_check)).setCancelable(false)
						.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
				AlertDialog subAlert = dlgBuilder.create();
				subAlert.show();
			}
		}

		/**
		 * Runs on the UI thread before doInBackground, so the background loop walks a list fixed
		 * at start.
		 */
		protected void onPreExecute() 
		{
			super.onPreExecute();
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			ReceiptDb db = new ReceiptDb(appClubMyInfo.this);
			recordset = db.getReceipts(appClubMyInfo.this);
			progressDialog = ProgressDialog.show(appClubMyInfo.this, "내 정보를 가져오는 중입니다.", "잠시만 기다려주세요");
		}
	}
}
