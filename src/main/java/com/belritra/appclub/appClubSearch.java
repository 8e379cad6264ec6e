/*
 * Each page runs as a chain: loadPage asks StoreLoader for a store page, storeCallback receives
 * it, and a SerialPageTask fetches the serial page of the same number, matches both sets of rows
 * and appends them. search() resets rows, page and generation; the more row asks for the next
 * page.
 */
package com.belritra.appclub;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import app.model.Account;
import app.store.BookRecord;
import app.store.BookstandManager;
import app.store.SerialApi;
import app.store.StoreConfig;

import com.belritra.appclub.store.StoreLoader;
import com.bms.romanceg.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Search screen, started by StoreFragment's menu_search (request 103). The server has no search
 * call: the store's own list calls (list.asp through StoreLoader, serial_list.asp through SerialApi)
 * are read one page at a time and their rows are matched on the device by title or author, as the
 * bookshelf's search matches. A tapped book returns 999 + gotostore, a tapped serial 9999 +
 * gotoserial; appClubStore opens them.
 */
public class appClubSearch extends Activity implements SerialListAdapter.OnMoreClickListener {

	private final ArrayList<CellItem> items = new ArrayList<>();
	private SerialListAdapter adapter;
	private EditText searchEdit;
	/**
	 * Regex set by search(); addMatch needs it to match the whole title or author.
	 */
	private String pattern;
	/**
	 * Page last requested; replies for any other page are discarded in onListLoaded.
	 */
	private int page = 1;
	/**
	 * Raised by each search so a SerialPageTask from an older search drops its rows.
	 */
	private int generation;

	private final StoreLoader.StoreCallback storeCallback = new StoreLoader.StoreCallback() {
		@Override
		public void onCheckStart() {
		}

		@Override
		public void onCheckDone(Account account, boolean isAdult) {
		}

		@Override
		public void onListStart(boolean showLoading) {
		}

		@Override
		public void onListLoaded(ArrayList<BookRecord> books, int loadedPage, String err) {
			if (loadedPage != page) {	// an earlier search's page; this search's own fetch was refused meanwhile
				loadPage(page);
				return;
			}
			if (err != null) {
				Toast.makeText(appClubSearch.this, err, Toast.LENGTH_SHORT).show();
			}
			// The error only raises a toast; the serial page is still fetched and shown.
			new SerialPageTask(books).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		@Override
		public void onCoverProgress() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appclubsearch);

		searchEdit = (EditText) findViewById(R.id.search_edit);
		adapter = new SerialListAdapter(this, items, this);
		adapter.setShowAdult(BookstandManager.isAdultCertified(this));

		ListView list = (ListView) findViewById(R.id.search_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CellItem item = adapter.getItem(position);
				// Footer rows carry no book (state 5 or 6), so taps on them are ignored here.
				if (item == null || item.state != 0) {
					return;
				}
				Intent data = new Intent();
				data.putExtra(item.book.serial ? "gotoserial" : "gotostore", item.book.productId);
				setResult(item.book.serial ? 9999 : 999, data);
				finish();
			}
		});

		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
	}

	private void search() {
		String word = searchEdit.getText().toString().trim();
		if (word.length() < 1) {
			Toast.makeText(this, "검색어를 입력해 주세요.", Toast.LENGTH_SHORT).show();
			return;
		}
		// Quoting makes the word literal: a.b becomes .*\Qa.b\E.*, which matches xa.by but not
		// axb.
		pattern = String.format(Locale.KOREA, ".*%s.*", Pattern.quote(word));
		// Raised before clearing, so SerialPageTasks already started for the old word are ignored.
		generation++;
		items.clear();
		adapter.notifyDataSetChanged();
		loadPage(1);
	}

	private void loadPage(int newPage) {
		page = newPage;
		new StoreLoader(storeCallback).fetchBookList(this, false, page, "", "0", 1, "");
	}

	@Override
	public void onMoreClick() {
		loadPage(page + 1);
	}

	private void addMatch(BookRecord book) {
		// Matching is case-sensitive, and a book matching on both title and author is still added
		// once.
		if (book.title.matches(pattern) || book.author.matches(pattern)) {
			items.add(new CellItem(book));
		}
	}

	/**
	 * The serial page of the same number; then the matches of both pages are shown, with a "more"
	 * row (5) while either list filled its page of 30, else the last row (6).
	 */
	private class SerialPageTask extends AsyncTask<Void, Void, ArrayList<StoreConfig>> {
		private final ArrayList<BookRecord> books;
		private final boolean adult;
		private final int gen;

		SerialPageTask(ArrayList<BookRecord> books) {
			this.books = books;
			// The generation is taken when the store page arrives, not when the search began.
			this.gen = generation;
			this.adult = BookstandManager.isAdultCertified(appClubSearch.this);
		}

		@Override
		protected ArrayList<StoreConfig> doInBackground(Void... params) {
			// Runs on a worker thread and reads the page field then; the adult flag was captured
			// on the UI thread.
			return new SerialApi().getBookList(appClubSearch.this, "", "", "0", 1, 30, page, adult, 0);
		}

		@Override
		protected void onPostExecute(ArrayList<StoreConfig> serials) {
			// A newer search has cleared the rows since this task was built, so these would mix
			// into its results.
			if (gen != generation) {
				return;
			}
			// Drops the previous footer so the new matches follow the last book and one footer
			// ends the list.
			if (!items.isEmpty() && items.get(items.size() - 1).state != 0) {
				items.remove(items.size() - 1);
			}
			if (books != null) {
				for (BookRecord book : books) {
					// Store rows take their update date from regDate, so both kinds of row carry
					// one.
					book.updateDate = book.regDate;
					addMatch(book);
				}
			}
			if (serials != null) {
				for (StoreConfig c : serials) {
					// Each serial is copied into a BookRecord so addMatch and the adapter treat
					// both lists alike; serial=true later selects gotoserial and 9999.
					BookRecord book = new BookRecord();
					book.productId = c.signature;
					book.title = c.name;
					book.author = c.productCode;
					book.publisher = c.token;
					book.regDate = c.orderId;
					book.updateDate = c.packageName;
					book.category = c.receiptKey;
					book.adult = c.isSubscription ? "Y" : "N";
					book.concluded = c.isAcknowledged ? "Y" : "N";
					book.volumes = String.valueOf(c.retryCount);
					book.bookKind = c.state;
					book.updateDays = c.sequence;
					book.newDays = c.priority;
					book.serial = true;
					addMatch(book);
				}
			}
			// For example 30 store rows and 12 serials still give a more row (5); only when both
			// lists return under 30 rows, or null, does 6 appear.
			boolean more = (books != null && books.size() >= 30) || (serials != null && serials.size() >= 30);
			CellItem footer = new CellItem(null);
			footer.setState(more ? 5 : 6);
			items.add(footer);
			adapter.notifyDataSetChanged();
		}
	}
}
