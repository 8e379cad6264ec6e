/*
 * Keeps the current tab's rows in BookstandManager's shared cached list, which the adapter draws.
 * selectTab clears that list, raises generation and starts a ListTask for page 1; the more row
 * starts the next page, and a task whose generation is out of date drops its rows. Taps open the
 * detail, covers toggle favorites on tab 110, and edit mode deletes checked rows. Results of
 * started screens go through BookstandManager's handlers, and some close this screen.
 */
package com.belritra.appclub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.store.AppUtils;
import app.store.BookstandManager;
import app.store.SerialApi;
import app.store.StoreConfig;

import com.bms.romanceg.R;

import java.util.ArrayList;

/**
 * Series screen, started by BookstandManager.startSerial and appclubMore (request 120). Tabs are the
 * view types SerialListAdapter2 draws: 110 my series (serial_mylist.asp), 101 new and 102 best
 * (serial_list.asp), 30 rows a page with a "more" row. The rows live in BookstandManager's cached
 * list. A tap opens appClubSerialDetail; will_open_product_id opens that detail at once.
 */
public class appClubSerial extends Activity implements SerialListAdapter2.ItemListener {

	private final SerialApi api = new SerialApi();
	private SerialListAdapter2 adapter;
	private int tab;
	/**
	 * Last page accepted; set only when a ListTask's rows are kept.
	 */
	private int page = 1;
	/**
	 * Raised by each tab change so a ListTask started for an earlier list discards its result.
	 */
	private int generation;
	/**
	 * Author filter for the new and best tabs, set from the author dialog and kept across tab
	 * changes.
	 */
	private String authorId = "";
	private boolean editMode = false;

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnSerialTabMy:
					selectTab(110);
					break;
				case R.id.btnSerialTabNew:
					selectTab(101);
					break;
				case R.id.btnSerialTabBest:
					selectTab(102);
					break;
				case R.id.btnSerialAuthor:
					new AuthorTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				case R.id.btnSerialEdit:
					editMode = !editMode;
					adapter.setEditMode(editMode);
					findViewById(R.id.btnSerialDelete).setVisibility(editMode ? View.VISIBLE : View.GONE);
					adapter.notifyDataSetChanged();
					break;
				case R.id.btnSerialDelete:
					deleteChecked();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appclubserial);

		// The cached list is reset before the adapter is bound, since it is the list handed to the
		// adapter.
		BookstandManager.resetCachedBooks();
		adapter = new SerialListAdapter2(this, BookstandManager.getCachedBooks(), 110);
		adapter.listener = this;
		adapter.setAdultAllowed(BookstandManager.isAdultCertified(this));
		((android.widget.ListView) findViewById(R.id.serialList)).setAdapter(adapter);

		int[] ids = {R.id.btnSerialTabMy, R.id.btnSerialTabNew, R.id.btnSerialTabBest, R.id.btnSerialAuthor, R.id.btnSerialEdit, R.id.btnSerialDelete};
		for (int id : ids) {
			findViewById(id).setOnClickListener(clickListener);
		}

		selectTab(AppUtils.isSerialDefaultTabMy(this) ? 110 : 101);

		String openId = getIntent().getStringExtra("will_open_product_id");
		// Goes through the same path as a tap on that row, while page 1 of the tab is still
		// loading.
		if (openId != null && openId.length() > 0) {
			onCellClick(openId);
		}
	}

	private void selectTab(int code) {
		tab = code;
		editMode = false;
		findViewById(R.id.btnSerialTabMy).setSelected(code == 110);
		findViewById(R.id.btnSerialTabNew).setSelected(code == 101);
		findViewById(R.id.btnSerialTabBest).setSelected(code == 102);
		findViewById(R.id.btnSerialEdit).setVisibility(code == 110 ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnSerialDelete).setVisibility(View.GONE);
		// Clearing the shared list before setItems keeps the old tab's rows from being drawn under
		// the new view type.
		BookstandManager.getCachedBooks().clear();
		adapter.setItems(BookstandManager.getCachedBooks(), code);
		adapter.setEditMode(false);
		adapter.notifyDataSetChanged();
		generation++;	// a load still running for the cleared list is dropped
		new ListTask(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private StoreConfig findConfig(String key) {
		for (StoreConfig c : BookstandManager.getCachedBooks()) {
			// Only rows whose attemptLimit is 0 are matched, and the key is compared ignoring
			// case.
			if (c.attemptLimit == 0 && c.signature.equalsIgnoreCase(key)) {
				return c;
			}
		}
		return null;
	}

	@Override
	public void onCellClick(String key) {
		if (key == null || key.length() < 1) {	// the "more" row has no id
			ArrayList<StoreConfig> list = BookstandManager.getCachedBooks();
			// Only a last row with attemptLimit 5 loads more; an empty list or a last row of 6
			// does nothing.
			if (!list.isEmpty() && list.get(list.size() - 1).attemptLimit == 5) {
				new ListTask(page + 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			return;
		}
		if (editMode) {
			return;
		}
		StoreConfig c = findConfig(key);
		// isSubscription marks an adult title (the search screen maps it to adult Y), so an
		// uncertified user is sent to certification with this key instead.
		if (c != null && c.isSubscription && !BookstandManager.isAdultCertified(this)) {
			BookstandManager.startAdultCertification(this, key, true);
			return;
		}
		Intent intent = new Intent(this, appClubSerialDetail.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("product_id", key);
		intent.putExtra("auto_open", false);
		startActivityForResult(intent, 121);
	}

	@Override
	public void onCoverClick(String key) {
		StoreConfig c = findConfig(key);
		// Outside tab 110, or for a row not found, the cover acts as a plain tap.
		if (tab != 110 || c == null) {
			onCellClick(key);
			return;
		}
		// The flag is flipped locally and the favorite store updated to match, then the row is
		// redrawn.
		c.isEnabled = !c.isEnabled;
		if (c.isEnabled) {
			BookstandManager.addFavorite(this, key);
		} else {
			BookstandManager.removeFavorite(this, key);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * An ItemListener callback that takes a key, not the Activity lifecycle method.
	 */
	@Override
	public void onResume(String key) {
		StoreConfig c = findConfig(key);
		if (c == null) {
			return;
		}
		ApplicationClass app = (ApplicationClass) getApplicationContext();
		// state 503 rows build their intent from c.extra, all others from the key and c.lastError;
		// state is what the search screen copies into bookKind.
		Intent intent = (c.state == 503) ? app.getHelper().buildNumIntent(this, c.extra)
				: app.getHelper().buildProductIntent(this, key, c.lastError);
		if (intent != null) {
			startActivityForResult(intent, 123);
		}
	}

	@Override
	public void onCheckChanged(String key, boolean on) {
		BookstandManager.setConfigChecked(key, on);
	}

	private void deleteChecked() {
		final ArrayList<String> ids = new ArrayList<>();
		for (StoreConfig c : BookstandManager.getCachedBooks()) {
			if (c.isReady) {
				ids.add(c.signature);
			}
		}
		if (ids.isEmpty()) {
			return;
		}
		new AsyncTask<Void, Void, SerialApi.ApiResult>() {
			@Override
			protected SerialApi.ApiResult doInBackground(Void... params) {
				return api.deleteMyList(BookstandManager.getUserId(appClubSerial.this), getString(R.string.Version), ids);
			}

			@Override
			protected void onPostExecute(SerialApi.ApiResult result) {
				if (result != null && result.code == SerialApi.RESULT_OK) {
					// Success reloads tab 110 from page 1, which also leaves edit mode.
					selectTab(110);
				} else {
					Toast.makeText(appClubSerial.this, (result != null && result.message != null) ? result.message : "삭제하지 못했습니다.", Toast.LENGTH_SHORT).show();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 108) {
			BookstandManager.handleAdultCertResult(resultCode, data, this);
		} else if (requestCode == 123) {
			BookstandManager.handleWebReaderDownload(this, data);
		}
		// Runs for every request code, including 108, 121 and 123: either handler taking the
		// result closes this screen, and 99999 or 999999 are passed to this screen's own caller
		// before closing.
		if (BookstandManager.handleStoreResult(resultCode, data, this) || BookstandManager.handleSerialResult(resultCode, data, this)) {
			finish();
		} else if (resultCode == 99999 || resultCode == 999999) {
			setResult(resultCode, data);
			finish();
		}
	}

	private void showNetworkError() {
		Toast.makeText(this, "네트워크 연결에 문제가 있습니다.\n잠시후 다시 시도하세요.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * One page of the current tab: appended to the cached rows, then a "more" row (5) after a full
	 * page of 30, else the last row (6).
	 */
	private class ListTask extends AsyncTask<Void, Void, ArrayList<StoreConfig>> {
		private final int newPage;
		/**
		 * Captured when the task is built on the UI thread, so a later tab switch doesn't change
		 * what this task asks for.
		 */
		private final int listTab = tab;
		private final int listGeneration = generation;
		private final String userId = BookstandManager.getUserId(appClubSerial.this);
		private final boolean adult = BookstandManager.isAdultCertified(appClubSerial.this);

		ListTask(int newPage) {
			this.newPage = newPage;
		}

		@Override
		protected ArrayList<StoreConfig> doInBackground(Void... params) {
			if (listTab == 110) {
				return api.getMyList(appClubSerial.this, userId, 0, 30, newPage, getString(R.string.Version));
			}
			// Best asks with list type 2, new with 1; authorId is read when the task runs.
			return api.getBookList(appClubSerial.this, "", authorId, "0", listTab == 102 ? 2 : 1, 30, newPage, adult, 0);
		}

		@Override
		protected void onPostExecute(ArrayList<StoreConfig> list) {
			if (listGeneration != generation) {
				return;
			}
			// Only the new and best tabs treat null as a network failure; the rows stay as they
			// were.
			if (list == null && listTab != 110) {
				showNetworkError();
				return;
			}
			if (list == null) {	// getMyList answers an empty list with null
				list = new ArrayList<>();
			}
			page = newPage;
			ArrayList<String> favorites = BookstandManager.getFavorites(appClubSerial.this);
			for (StoreConfig c : list) {
				c.isEnabled = favorites.contains(c.signature);
			}
			// The new rows are appended after removeExtraConfigs runs, then one footer follows: 30
			// rows give 5 (more), 12 rows give 6 (last).
			BookstandManager.removeExtraConfigs();
			BookstandManager.addConfigs(list);
			BookstandManager.addConfig(list.size() < 30 ? 6 : 5);
			adapter.notifyDataSetChanged();
		}
	}

	/** The author filter: serial_authorlist.asp in a list dialog; a pick reloads the new tab for that author. */
	private class AuthorTask extends AsyncTask<Void, Void, ArrayList<SerialApi.Author>> {
		@Override
		protected ArrayList<SerialApi.Author> doInBackground(Void... params) {
			return api.getAuthorList(appClubSerial.this);
		}

		@Override
		protected void onPostExecute(final ArrayList<SerialApi.Author> authors) {
			if (authors == null) {
				showNetworkError();
				return;
			}
			new AlertDialog.Builder(appClubSerial.this).setTitle(R.string.cate_author)
					.setAdapter(new AlertListAdapter2(appClubSerial.this, authors), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							authorId = authors.get(which).authorId;
							// getMyList takes no author, so a pick made on tab 110 switches to the
							// new tab; selectTab then reloads from page 1.
							selectTab(tab == 110 ? 101 : tab);
						}
					}).show();
		}
	}
}
