/*
 * Shows one serial's header and paged episode list, and turns a tap on an episode into either a
 * download or a priced purchase. onCreate starts HeaderTask, and only once the header arrives does
 * EpisodeTask load page 1, so header is set before any episode can be tapped and DownTask can hand
 * it to saveBookList. Unpaid episodes go through ComicDetailTask, a confirmation dialog, BuyTask
 * and then DownTask; free, bought or already checked ones go straight to DownTask, which opens
 * appClubStand for request 101. Every task does its network call on the thread pool and touches
 * fields and views only in onPostExecute, on the UI thread.
 */
package com.belritra.appclub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.model.BookInfo2;
import app.model.BookItem;
import app.model.DownloadItem;
import app.model.Flags;
import app.model.Item;
import app.store.AppUtils;
import app.store.BookstandManager;
import app.store.SerialApi;
import app.store.StoreApi;

import com.belritra.appclub.stand.appClubStand;
import com.bms.romanceg.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Serial detail, started with extras product_id and auto_open (request 121) by the bookshelf,
 * appClubSerial and BookstandManager. Header (serial_detail_header.asp), episodes 30 a page
 * (serial_detail_list.asp), buying an episode (serial_comic_detail.asp, serial_buyepisode.asp),
 * automatic payment (serial_selfpayment.asp), favourite (setinterest.asp), and downloading a bought
 * or free episode (serial_down.asp, BookstandManager.saveBookList) onto the bookshelf, as
 * appClubStoreDetail2 hands its downloads to appClubStand.
 */
public class appClubSerialDetail extends Activity implements SerialDetailAdapter.MoreListener {

	/**
	 * One SerialApi shared by the episode, buy and self-payment tasks; the header, comic detail,
	 * download and favourite calls go through StoreApi instead.
	 */
	private final SerialApi api = new SerialApi();
	/**
	 * Backing list of the adapter: real episodes followed by exactly one footer row once a page
	 * has loaded, changed only in EpisodeTask.onPostExecute and followed by notifyDataSetChanged.
	 */
	private final ArrayList<SerialApi.Episode> episodes = new ArrayList<>();
	private SerialDetailAdapter adapter;
	private String productId;
	private String userId;
	private String version;
	private BookInfo2 header;
	/**
	 * Last page that loaded successfully; it starts at 1 and moves only when a page arrives, so a
	 * failed "more" request asks for the same page again.
	 */
	private int page = 1;
	/**
	 * Holds the server's answer from setinterest.asp, not the last tap; the favourite button
	 * always asks for the opposite of this value.
	 */
	private boolean favorite = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a product id there is nothing to load, so the screen cancels before inflating
		// its layout and no task is started.
		productId = getIntent().getStringExtra("product_id");
		if (productId == null || productId.length() < 1) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setContentView(R.layout.appclubserialdetail);
		userId = BookstandManager.getUserId(this);
		version = getString(R.string.Version);

		// The adapter and the click listener read the same episodes list, so a clicked position
		// maps straight to an Episode, footer rows included.
		adapter = new SerialDetailAdapter(this, episodes);
		adapter.moreListener = this;
		ListView list = (ListView) findViewById(R.id.episodeList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SerialApi.Episode ep = episodes.get(position);
				// Footer rows: index 5 asks for the next page, index 6 marks the end and ignores
				// taps; every other row is a real episode.
				if (ep.index == 5) {
					onMore();
				} else if (ep.index != 6) {
					openEpisode(ep);
				}
			}
		});

		findViewById(R.id.chkSelfPayment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox has already flipped when onClick runs, so its new state is the
				// requested one; SelfPaymentTask flips it back if the server refuses.
				new SelfPaymentTask(((CheckBox) v).isChecked()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
		findViewById(R.id.btnSerialFavorite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new FavoriteTask(!favorite).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		// Only the header is requested here; the first episode page is started by HeaderTask once
		// the header has arrived.
		new HeaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onMore() {
		// Asks for the page after the last successful one; page itself moves only when that
		// request succeeds.
		new EpisodeTask(page + 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Free and bought episodes download; others are priced first and bought after a confirmation. */
	private void openEpisode(SerialApi.Episode ep) {
		// classify tells saveBookList how the episode was obtained: 1 for a free episode, 2 for a
		// bought one, which is also what both purchase paths pass.
		if (ep.free || ep.purchased) {
			new DownTask(ep.bookNum, ep.free ? 1 : 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new ComicDetailTask(ep.bookNum).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * The first message line is detail.imageUrl, then detail.quantity as the price and
	 * detail.score as the balance held, both with thousands separators; the Buy button starts
	 * BuyTask with the same Item.
	 */
	private void confirmBuy(final Item detail) {
		String message = String.format(Locale.KOREA, "%s\n%s 머니 (보유 %s 머니)", detail.imageUrl,
				AppUtils.formatThousands(detail.quantity), AppUtils.formatThousands(detail.score));
		new AlertDialog.Builder(this).setTitle(R.string.btn_buy).setMessage(message)
				.setPositiveButton(R.string.btn_buy, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new BuyTask(detail).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				})
				.setNegativeButton(R.string.btn_cancel, null).show();
	}

	/**
	 * Requires header to be set; volumes is shown as the episode count and "(완)" is appended only
	 * when concluded is true. setChecked does not fire the checkbox's click listener, so showing
	 * the server state sends no request.
	 */
	private void showHeader() {
		((TextView) findViewById(R.id.txtSerialTitle)).setText(header.title);
		((TextView) findViewById(R.id.txtSerialAuthor)).setText(header.author + " / " + header.publisher);
		((TextView) findViewById(R.id.txtSerialInfo)).setText(String.format(Locale.KOREA, "총%d화%s %s\n%s",
				header.volumes, header.concluded ? "(완)" : "", header.whatDay, header.bookIntro));
		((CheckBox) findViewById(R.id.chkSelfPayment)).setChecked(header.selfPayment);
	}

	private void showNetworkError() {
		Toast.makeText(this, "네트워크 연결에 문제가 있습니다.\n잠시후 다시 시도하세요.", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Either BookstandManager handler that claims the result closes this screen; because of
		// the short-circuit, handleSerialResult runs only when handleStoreResult returns false.
		if (BookstandManager.handleStoreResult(resultCode, data, this) || BookstandManager.handleSerialResult(resultCode, data, this)) {
			finish();
		} else if (resultCode == 99999 || resultCode == 999999) {
			setResult(resultCode, data);
			finish();
		}
	}

	private class HeaderTask extends AsyncTask<Void, Void, BookInfo2> {
		@Override
		protected BookInfo2 doInBackground(Void... params) {
			return StoreApi.fetchSerialDetailHeader(productId, userId, version);
		}

		@Override
		protected void onPostExecute(BookInfo2 result) {
			// Without a header the screen cannot work, so a network failure closes it after the
			// toast.
			if (result == null) {
				showNetworkError();
				finish();
				return;
			}
			if (result.adult && !BookstandManager.isAdultCertified(appClubSerialDetail.this)) {	// 성인인증 없이 성인물은 닫는다
				finish();
				return;
			}
			// header is stored before the episode list is requested, so any tapped episode finds
			// it set.
			header = result;
			showHeader();
			new EpisodeTask(1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/** One page of episodes, then a "more" row (index 5) after a full page of 30, else the last row (6). */
	private class EpisodeTask extends AsyncTask<Void, Void, SerialApi.EpisodeList> {
		private final int newPage;

		EpisodeTask(int newPage) {
			this.newPage = newPage;
		}

		@Override
		protected SerialApi.EpisodeList doInBackground(Void... params) {
			// Sort flag 1 when the user prefers descending order, else 2; 30 rows a page, the same
			// size the footer choice below compares against.
			return api.getEpisodeList(appClubSerialDetail.this, productId, userId, AppUtils.isSerialSortDown(appClubSerialDetail.this) ? 1 : 2, 30, newPage);
		}

		@Override
		protected void onPostExecute(SerialApi.EpisodeList result) {
			if (result == null) {
				showNetworkError();
				return;
			}
			page = newPage;
			if (newPage == 1) {
				episodes.clear();
			} else if (!episodes.isEmpty() && episodes.get(episodes.size() - 1).index >= 5) {
				episodes.remove(episodes.size() - 1);
			}
			episodes.addAll(result.episodes);
			SerialApi.Episode footer = new SerialApi.Episode();
			footer.index = result.episodes.size() < 30 ? 6 : 5;
			episodes.add(footer);
			adapter.notifyDataSetChanged();
		}
	}

	private class ComicDetailTask extends AsyncTask<Void, Void, Item> {
		private final String bookNum;

		ComicDetailTask(String bookNum) {
			this.bookNum = bookNum;
		}

		@Override
		protected Item doInBackground(Void... params) {
			return StoreApi.fetchSerialComicDetail(productId, bookNum, userId, version, BookstandManager.getDeviceId(appClubSerialDetail.this));
		}

		@Override
		protected void onPostExecute(Item detail) {
			if (detail == null) {
				showNetworkError();
			} else if (detail.checked) {
				new DownTask(bookNum, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				confirmBuy(detail);
			}
		}
	}

	/** serial_buyepisode.asp: the server checks the balance; on success the code is the money left. */
	private class BuyTask extends AsyncTask<Void, Void, SerialApi.ApiResult> {
		private final Item detail;

		BuyTask(Item detail) {
			this.detail = detail;
		}

		@Override
		protected SerialApi.ApiResult doInBackground(Void... params) {
			return api.buyEpisode(userId, productId, detail.position, detail.quantity, true, version);
		}

		@Override
		protected void onPostExecute(SerialApi.ApiResult result) {
			// No reply or a negative code is a refusal; the server's message is shown when there
			// is one, otherwise a generic resource string.
			if (result == null || result.code < 0) {
				String message = (result != null && result.message != null) ? result.message : getString(R.string.msg_note_coin3);
				Toast.makeText(appClubSerialDetail.this, message, Toast.LENGTH_SHORT).show();
				return;
			}
			// On success code is the money left, stored locally; then the episode named by
			// detail.subtitle is downloaded as bought.
			BookstandManager.setEmoney(appClubSerialDetail.this, result.code);
			new DownTask(detail.subtitle, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/** serial_down.asp; the rows are stored with saveBookList and appClubStand downloads the files. */
	private class DownTask extends AsyncTask<Void, Void, ArrayList<BookItem>> {
		private final String bookNum;
		private final int classify;

		DownTask(String bookNum, int classify) {
			this.bookNum = bookNum;
			this.classify = classify;
		}

		@Override
		protected ArrayList<BookItem> doInBackground(Void... params) {
			return StoreApi.fetchSerialDown(productId, bookNum, version, userId, BookstandManager.getDeviceId(appClubSerialDetail.this));
		}

		@Override
		protected void onPostExecute(ArrayList<BookItem> items) {
			// An empty list is treated like a failure, so nothing is saved and the bookshelf is
			// not opened.
			if (items == null || items.isEmpty()) {
				Toast.makeText(appClubSerialDetail.this, "다운로드하지 못했습니다.", Toast.LENGTH_SHORT).show();
				return;
			}
			// The rows are saved with this serial's header before the files are queued; each
			// DownloadItem pairs an episode number with this product and its file URL.
			BookstandManager.saveBookList(appClubSerialDetail.this, header, items, classify);
			ArrayList<DownloadItem> downloads = new ArrayList<>();
			for (BookItem item : items) {
				downloads.add(new DownloadItem(item.bookNum, productId, item.bookUrl));
			}
			Intent intent = new Intent(appClubSerialDetail.this, appClubStand.class);
			intent.putExtra("new_series_download_list", downloads);
			// The bookshelf answers through onActivityResult with request 101.
			startActivityForResult(intent, 101);
		}
	}

	private class SelfPaymentTask extends AsyncTask<Void, Void, String> {
		private final boolean on;

		SelfPaymentTask(boolean on) {
			this.on = on;
		}

		@Override
		protected String doInBackground(Void... params) {
			return api.selfPayment(appClubSerialDetail.this, userId, productId, on);
		}

		@Override
		protected void onPostExecute(String message) {
			if (message != null) {	// 실패: 스위치를 되돌린다
				((CheckBox) findViewById(R.id.chkSelfPayment)).setChecked(!on);
				Toast.makeText(appClubSerialDetail.this, message, Toast.LENGTH_SHORT).show();
			} else if (header != null) {
				// On success only the cached header changes, because the checkbox already shows
				// the new state.
				header.selfPayment = on;
			}
		}
	}

	private class FavoriteTask extends AsyncTask<Void, Void, Flags> {
		private final boolean on;

		FavoriteTask(boolean on) {
			this.on = on;
		}

		@Override
		protected Flags doInBackground(Void... params) {
			return new StoreApi().setInterest(productId, false, on, userId, version, BookstandManager.getDeviceId(appClubSerialDetail.this));
		}

		@Override
		protected void onPostExecute(Flags flags) {
			// Only an enabled reply counts; favorite then takes visible from the server, so the
			// button shows the server's state even if it differs from what was asked.
			if (flags != null && flags.enabled) {
				favorite = flags.visible;
				findViewById(R.id.btnSerialFavorite).setSelected(favorite);
			} else {
				Toast.makeText(appClubSerialDetail.this, "관심작품을 변경하지 못했습니다.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
