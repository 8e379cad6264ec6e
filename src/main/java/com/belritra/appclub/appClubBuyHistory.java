/*
 * Shows a history list fetched page by page from the server, with a bottom tab bar that leads to
 * other screens. infoMode from the launching intent chooses the title, empty message and row
 * layout. It is also sent to the server as the flag. LoadHistoryTask posts the request and parses
 * the reply into items. rebuildList then copies items into visibleItems and adds one trailing row,
 * either a more button or an end marker. The more button calls loadNextPage, which loads again
 * while totalCount exceeds the items held.
 */
package com.belritra.appclub;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.store.AppUtils;
import app.store.BookstandManager;
import app.store.HttpPoster;
import com.bms.romanceg.R;
import com.belritra.appclub.stand.appClubStand;

import java.util.ArrayList;

public class appClubBuyHistory extends Activity {

	int infoMode;
	TextView messageView;
	ImageButton readButton;
	private RelativeLayout waitView = null;
	private ApplicationClass app;
	String errorMessage = "";
	ImageButton settingButton = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A store or serial result that BookstandManager handles closes this screen. Otherwise
		// only result code 99999 is passed back to the caller, with an empty intent, before
		// closing. Any other code keeps the screen open.
		if( BookstandManager.handleStoreResult(resultCode, data, this))
		{			
			AppUtils.logDebug("Test", "Move Stand");
		}
		else if ( BookstandManager.handleSerialResult(resultCode, data, this)) {
		}
		else{
			switch (resultCode) {
			case 99999:
				Intent resultIntent = new Intent();
				this.setResult(99999, resultIntent);
				break;
			default:
				return;
			}
		}
		this.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appclubbuyhistory);

		Intent getintent = getIntent();
		infoMode = getintent.getIntExtra("infomode", 0);

		messageView = (TextView)findViewById(R.id.txtmsg);
		String msgtitle = infoMode == 0 ? "충전내역" : getString(R.string.myinfo_used);
		String msgtext = infoMode == 0 ? "충전내역이 없습니다." : "사용내역이 없습니다.";
		messageView.setText(msgtext);

		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setTitle(msgtitle);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		}

		getSharedPreferences("romancebookdata", MODE_PRIVATE);

		app = (ApplicationClass)getApplicationContext();
		waitView = (RelativeLayout)findViewById(R.id.waitView);

		// --- setup tab bar ---
		{
			View hilightedView;
			{
				Intent intent = getIntent();
				if (intent != null) {
					// The extra is removed once read, so a later read of the same intent
					// highlights the store tab. 821 selects the store tab and 822 the series tab;
					// anything else, including -1 when the extra is absent, selects the store tab.
					int tab = intent.getIntExtra("parent_tab", -1);
					intent.removeExtra("parent_tab");
					switch (tab) {
					case 821:
						hilightedView = findViewById(R.id.menu_store);
						break;
					case 822:
						hilightedView = findViewById(R.id.menu_myseries);
						break;
					case R.id.menu_mylibrary:
					default:
						hilightedView = findViewById(R.id.menu_store);
					}
				} else {
					hilightedView = findViewById(R.id.menu_store);
				}
			}
			hilightedView.setSelected(true);
			View storeMenu = findViewById(R.id.menu_store);
			storeMenu.setOnClickListener(menuClickListener);
			View libMenu = findViewById(R.id.menu_mylibrary);
			libMenu.setOnClickListener(menuClickListener);
			readButton = (ImageButton)findViewById(R.id.menu_read);
			readButton.setOnClickListener(menuClickListener);
			View settingMenu = findViewById(R.id.menu_setting);
			settingMenu.setOnClickListener(menuClickListener);		
			View seriesMenuBtn = findViewById(R.id.menu_myseries);
			seriesMenuBtn.setOnClickListener(menuClickListener);

		}

		items = new ArrayList<HistoryItem>();
		visibleItems = new ArrayList<HistoryItem>();


		// Both adapters read visibleItems and never items, so the list only changes when
		// rebuildList copies the data over.
		adapter = infoMode == 0 ? new HistoryAdapter(this, R.layout.customcellmyinfo, visibleItems) :
			new HistoryAdapter(this, R.layout.customcellbuymoney, visibleItems);
		listView = (ListView)findViewById(R.id.list);
		listView.setAdapter(adapter);


		userId = BookstandManager.getUserId(app);
		totalCount = 0;
		// Paging starts at 1, and loadNextPage increments page before each further load.
		page = 1;	
		LoadHistoryTask load = new LoadHistoryTask();
		load.execute((Void)null);
		
		LinearLayout lay_serial = (LinearLayout)findViewById(R.id.lay_serial);
		int SerialVisibile = (AppUtils.isNotFlagged()) ? View.VISIBLE : View.GONE;
		lay_serial.setVisibility(SerialVisibile);
		
		settingButton = (ImageButton)findViewById(R.id.menu_setting);
		
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads one page into items on a background thread. startSize records the list size before the
	 * request so that a failed page can be rolled back in onPostExecute.
	 */
	public class LoadHistoryTask extends AsyncTask<Void, Void, Boolean> {

		boolean loggedIn = false;
		boolean deviceRegistered = false;
		int startSize;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startSize = items.size();

			if(waitView != null)
				waitView.setVisibility(View.VISIBLE);

			// Login and device state are read on the UI thread before the background work. The
			// page is requested only if either one is true.
			loggedIn = BookstandManager.isLoggedIn(appClubBuyHistory.this);
			deviceRegistered = BookstandManager.isDeviceRegistered(appClubBuyHistory.this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (loggedIn || deviceRegistered) {
				try {
					StringBuilder sb = new StringBuilder();
					sb.append("user_id=");
					sb.append(userId);
					sb.append("&app=");
					sb.append("romanceg");
					sb.append("&model=android&ver=");
					sb.append(getResources().getString(R.string.Version));
					sb.append("&flag=");
					sb.append(infoMode);
					sb.append("&count_per_page=");
					sb.append(30);
					sb.append("&page=");
					sb.append(page);
					// Example body:
					// user_id=u1&app=romanceg&model=android&ver=V&flag=0&count_per_page=30&page=2.
					// The 30 per page must match the 30 that rebuildList multiplies by page.
					byte[] body = sb.toString().getBytes();

					String url = "http://rental.bookshop.example/appcoin_v2/buyhistory.asp";

					byte[] reply = HttpPoster.sendEncrypted(url, body, null);
					// An empty reply adds nothing and still counts as success.
					if (reply.length > 0)
					{
						String replyText = new String(reply, "euc-kr");
						// An OFFLINE reply fails the load, which triggers the rollback and the
						// toast.
						if( replyText.compareToIgnoreCase("OFFLINE") == 0 )
						{
							errorMessage = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
							return false;
						}
						else {
							// records are separated by '>', fields by "@@", each field is name=value
							String[] articles = replyText.split(">");
							// Example: the record "total_count=45@@title=A@@date=d1@@money=1200"
							// sets totalCount to 45 and gives one item with title A, date d1 and
							// money 1200. Names match by substring and the first branch that
							// matches wins.
							for (String item: articles) {
								HistoryItem historyItem = new HistoryItem();
								// &amp; is decoded last, so an encoded "&amp;#39;" becomes "&#39;"
								// and not an apostrophe.
								item = item.replace("&#39;", "'");
								item = item.replace("&#40;", "(");
								item = item.replace("&#41;", ")");
								item = item.replace("&amp;", "&");
								String[] fields = item.split("@@");
								for (String field: fields) {
									// A field with an empty value, no '=' at all, or more than one
									// '=' does not give exactly two parts and is skipped.
									String[] column = field.split("=");
									if (column.length == 2) {
										String name = column[0];
										if (name.matches(".*total_count.*")) {
											// A non-numeric total_count throws, and the outer
											// catch turns that into a failed load.
											totalCount = Integer.parseInt(column[1]);
										} else if (name.matches(".*title.*")) {
											historyItem.title = column[1];
										} else if (name.matches(".*date.*")) {
											historyItem.date = column[1];
										} else if (name.matches(".*money.*")) {
											historyItem.money = column[1];
										}
									}
								}
								// Records without a date, such as one carrying only total_count,
								// are not added as rows.
								if (historyItem.date.length() > 0)
									items.add(historyItem);
							}
						}
					}
				} catch (Exception ex) {
					errorMessage = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
                return false;
				}

			}
			else {
				// When neither login nor device registration is present, nothing is fetched and
				// the task still reports success. With no items held, onPostExecute then shows the
				// empty message.
				errorMessage = "test";
				return true;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			if(waitView != null)
				waitView.setVisibility(View.GONE);

			if (succeeded) {
				// After a successful load with no items at all, the list is hidden and the empty
				// message is shown.
				if (items.size() == 0) {
					TextView txtmsg = (TextView)findViewById(R.id.txtmsg);
					txtmsg.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
				else
					rebuildList();
			}
			else {
				// A failure removes the items this attempt added and steps page back, so the next
				// more tap requests the same page again.
				while (items.size() > startSize)
					items.remove(items.size() - 1);
				if (page > 1)
					page--;
				Toast.makeText(appClubBuyHistory.this, errorMessage, Toast.LENGTH_SHORT).show();
			}


		}

	}


	/**
	 * viewType 2 is an ordinary row. rebuildList adds placeholders with 3 for the more button and
	 * 4 for the end marker. The copy constructor lets visibleItems hold copies that are separate
	 * from items.
	 */
	static class HistoryItem {	
		String date = "";
		String title = "";
		String money = "";
		int viewType = 2;

		HistoryItem() {};
		HistoryItem(HistoryItem o) {
			date = o.date;
			title = o.title;
			money = o.money;
			viewType = o.viewType;
		}
	};

	ArrayList<HistoryItem> items;
	ArrayList<HistoryItem> visibleItems;
	ListView listView;
	String userId;
	int totalCount;
	int page;
	HistoryAdapter adapter;

	class HistoryAdapter extends BaseAdapter {
		LayoutInflater inflater;
		int layoutRes;
		ArrayList<HistoryItem> items;
		HistoryAdapter(Context context, int layoutRes, ArrayList<HistoryItem> items) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.layoutRes = layoutRes;
			this.items = items;
		}

		@Override
		public HistoryItem getItem(int position) {
			if (items == null)
				return null;
			if (position < 0 || items.size() <= position)
				return null;

			return items.get(position);
		}

		@Override
		public int getCount() {
			if (items == null)
				return 0;

			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(layoutRes, parent, false);

			HistoryItem historyItem = getItem(position);
			if (historyItem == null)
				return convertView;

			// Every branch below sets all three sections, because a recycled view may still hold
			// another row's state.
			RelativeLayout group_morebutton = (RelativeLayout)convertView.findViewById(R.id.layout_more);
			group_morebutton.setVisibility(View.GONE);

			ViewGroup group_content = (ViewGroup)convertView.findViewById(R.id.layout_main);

			Button button_more = (Button)convertView.findViewById(R.id.btn_more);
			LinearLayout ll_last = (LinearLayout)convertView.findViewById(R.id.layout_last);

			if (historyItem.viewType == 3) {
				group_content.setVisibility(View.GONE);
				group_morebutton.setVisibility(View.VISIBLE);
				ll_last.setVisibility(View.GONE);
				button_more.setOnClickListener(moreClickListener);
			}
			else if(historyItem.viewType == 4)
			{
				group_content.setVisibility(View.GONE);
				group_morebutton.setVisibility(View.GONE);
				ll_last.setVisibility(View.VISIBLE);
			}
			else {
				group_content.setVisibility(View.VISIBLE);
				group_morebutton.setVisibility(View.GONE);
				ll_last.setVisibility(View.GONE);

				TextView textView =
						(TextView)convertView.findViewById(R.id.txt_date);
				textView.setText(historyItem.date);

				TextView titleView =
						(TextView)convertView.findViewById(R.id.txt_title);
				String title = historyItem.title;
				titleView.setText(title);

				TextView moneyView =
						(TextView)convertView.findViewById(R.id.txt_money);
				String money = historyItem.money;
				int moneyColor;

				TextView won_text = (TextView)convertView.findViewById(R.id.txt_won);
				float price = 0.0F; 
				// An amount that cannot be parsed leaves price at 0, so the raw text is shown as a
				// dollar amount.
				try {
					price = Float.parseFloat(money);
				}
				catch (Exception ex) {

				}

				// amounts below 100 are dollars, the rest are won
				String priceText = "";
				// Example: "9.99" shows as "$9.99" with the unit text cleared, while "12000" goes
				// through addThousandsSeparators and the unit text is set to 원.
				if(price < 100)
				{
					priceText = "$" + money;
					if(won_text != null)
					{
						won_text.setText("");
					}
				}
				else
				{
					priceText = AppUtils.addThousandsSeparators(money);
					if(won_text != null)
					{
						won_text.setText("원");
					}
				}

				// Titles containing "[취소]" get the cancel colour and the amount in parentheses,
				// for example "($9.99)".
				if (title.contains("[취소]")) {
					moneyColor = getResources().getColor(R.color.cancel_price);
					moneyView.setTextColor(moneyColor);
					money = "(" + priceText + ")";					
				} else {
					moneyColor = getResources().getColor(R.color.use_price);
					moneyView.setTextColor(moneyColor);
					money = priceText;
				}
				moneyView.setText(money);
			}
			return convertView;
		}

		View.OnClickListener moreClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				loadNextPage();

			}
		};
	}


	public void loadNextPage() {

		// Example: with totalCount 45, holding 30 items loads page 2, and holding 45 does nothing.
		if (totalCount > items.size()) {
			page++;
			LoadHistoryTask task = new LoadHistoryTask();
			task.execute((Void)null);
		}
	}



	/**
	 * Example: with totalCount 45, page 1 gives 45 > 30 and a more row. After page 2, 45 > 60 is
	 * false and the end row is shown.
	 */
	public void rebuildList() {

		visibleItems.clear();
		for (HistoryItem item: items) {
			visibleItems.add(new HistoryItem(item));
		}
		HistoryItem morePlaceholder;

		if (totalCount > page * 30) {
			morePlaceholder = new HistoryItem();
			morePlaceholder.viewType = 3;
		} else {
			morePlaceholder = new HistoryItem();
			morePlaceholder.viewType = 4;
		}
		visibleItems.add(morePlaceholder);

		adapter.notifyDataSetChanged();

	}

	/**
	 * Store clears the store result and closes this screen. Library and settings start activities
	 * for result with codes 104 and 105. Read uses request code 123 or 106 depending on
	 * canOpenBook. Series starts the serial flow.
	 */
	View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.menu_store:
				BookstandManager.setStoreResult(appClubBuyHistory.this, null);
				appClubBuyHistory.this.finish();
				break;
			case R.id.menu_mylibrary:
				intent = new Intent(appClubBuyHistory.this, appClubStand.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				appClubBuyHistory.this.startActivityForResult(intent, 104);
				break;

			case R.id.menu_read:
				intent = app.getHelper().getOpenIntent(appClubBuyHistory.this);
				if(intent != null)
				{
					if(app.getHelper().canOpenBook(appClubBuyHistory.this))
						appClubBuyHistory.this.startActivityForResult(intent, 123);
					else
						appClubBuyHistory.this.startActivityForResult(intent, 106);
				}
				break;

			case R.id.menu_setting:
				intent = new Intent(appClubBuyHistory.this, appclubMore.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				appClubBuyHistory.this.startActivityForResult(intent, 105);
				break;

			case R.id.menu_myseries:
				BookstandManager.startSerial(appClubBuyHistory.this, null, false);
			}
		}
	};

	@Override
	protected void onResume() {
		// The read button is disabled on every resume, before BookstandManager updates the
		// more-tab icon and refreshes the stand using the setting button.
		readButton.setEnabled(false);
		readButton.setImageResource(R.drawable.menu_read_diable);
		super.onResume();
		BookstandManager.updateMoreTabIcon(this, settingButton);
		BookstandManager.refreshBookstand(this, settingButton);
	}
}
