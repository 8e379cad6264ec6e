/*
 * Runs product lookups, single receipt checks, checks of stored pending receipts and log writes on
 * AsyncTasks, and reports results through one Callback held in static fields, so every loader
 * instance and task shares it. Constructing a loader registers the callback and sets active, and
 * deactivate clears both. The product and receipt tasks call onLoadStart before running when a
 * callback is set, and deliver their result only while active is still true; the log task reports
 * nothing. A task started before deactivate still does its network work, but its result is
 * dropped.
 */
package com.belritra.appclub.FillCoin;

import android.content.Context;
import android.os.AsyncTask;

import app.model.Details;
import app.network.RentalApi;
import app.response.PaymentResponse;
import app.response.ProfileResponse;
import app.store.BookEntry;
import app.store.ReceiptStore;

import java.util.ArrayList;

class FillCoinLoader {
	/**
	 * Checked only in onPostExecute, so a task started before deactivate still runs in the
	 * background and may already have fired onLoadStart.
	 */
	private static boolean active;
	private static Callback listener;

	public interface Callback {
    	void onLoadStart();
		void onProduct(ProfileResponse profile);
		void onReceipts(ArrayList<PaymentResponse> result);
		void onReceipt(PaymentResponse response);
	}

	/**
	 * Overwrites the shared callback, so a task started through an earlier loader delivers its
	 * result to the newest callback.
	 */
	public FillCoinLoader(Callback listener) {
		FillCoinLoader.listener = listener;
		FillCoinLoader.active = true;
	}

	/**
	 * 로더를 비활성화한다.
	 */
	public static void deactivate() {
		// Finished tasks then drop their results. The callback is released, so onLoadStart no
		// longer fires until a new loader is constructed.
		FillCoinLoader.active = false;
		FillCoinLoader.listener = null;
	}

	/**
	 * 상품아이디가 설정된 상품정보를 읽는다.
	 * @param product_id String
	 */
	void loadProduct(String product_id) {
		// The null argument is ignored; every task takes its inputs from its constructor fields.
		new ProductFetchTask( product_id).execute((String) null);
	}

	/**
	 * 보관된 보류영수증을 읽어들여서 감정한다.
	 */
	void loadPendingReceipts( Context context){
		// The task constructor queries ReceiptStore on the calling thread; only the server checks
		// run in the background.
		new PendingReceiptsTask( context).execute((String) null);
	}

	/**
	 * 영수증의 진위여부를 감정한다.
	 * @param product_id String
	 * @param item BookEntry
	 */
	void checkReceipt(String product_id, BookEntry item) {
		if( item == null) return;

		// The entry's guid is sent as the purchase token and its name as the signature.
		new ReceiptCheckTask( product_id, item.getGuid(), item.getName()).execute((String) null);
	}

	/**
	 * 로그를 기록한다.
	 * @param log_key String
	 * @param log_text String
	 */
	void logReceipt( String log_key, String log_text) {
		new ReceiptLogTask( log_key, log_text).execute((String) null);
	}

	/**
	 * 설정된 상품아이디로서 상품조회를 한다.
	 * 상품아이디가 없으면 'null'을 되돌린다.
	 */
	private static class ProductFetchTask extends AsyncTask<String, Void, ProfileResponse> {

		private final String productId;

		ProductFetchTask(String product_id) {
			this.productId = product_id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if( FillCoinLoader.listener != null)
				FillCoinLoader.listener.onLoadStart();
		}

		@Override
		protected ProfileResponse doInBackground( String... params) {
			String product_id = this.productId;

			// A missing id still reaches onProduct as null, so the callback has to accept a null
			// profile.
			if( product_id == null || product_id.length() < 1) return null;

			return new ProfileResponse( RentalApi.validateId( product_id), product_id);
		}

		/**
		 * 조회결과를 리스너에 되돌린다.
		 * @param result ProfileResponse
		 */
		@Override
		protected void onPostExecute( ProfileResponse result) {
			super.onPostExecute(result);
			// Once deactivated, the lookup result is discarded without reaching any callback.
			if( !FillCoinLoader.active) return;

			if( FillCoinLoader.listener != null)
				FillCoinLoader.listener.onProduct( result);
		}
	}

	/**
	 * 보관된 영수증정보를 비동기적으로 감정한다.
	 */
	private static class PendingReceiptsTask extends AsyncTask<String, Void, ArrayList<PaymentResponse> > {

		ArrayList<Details> pending_receipts = null;

		PendingReceiptsTask(Context context) {
			ReceiptStore rs = new ReceiptStore(context);
			this.pending_receipts = rs.queryItemsByI5( context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if( FillCoinLoader.listener != null)
				FillCoinLoader.listener.onLoadStart();
		}

		/**
		 * 보관된 보류영수증들을 진위감정한다.
		 * @param params String[]
		 * @return ArrayList
		 */
		@Override
		protected ArrayList<PaymentResponse> doInBackground( String... params) {
			ArrayList<PaymentResponse> result = new ArrayList<>();

			// Each stored entry uses author_name as product id, description as token and name as
			// signature; one log write precedes each check, and responses keep the stored order,
			// so an empty store yields an empty list.
			for( Details item : pending_receipts) {
				String product_id = item.author_name;
				RentalApi.writeLog( product_id, String.format("[Receipt_MY_receiptCheck]-%s", item.description));
				PaymentResponse response = RentalApi.buyMoney( product_id, item.description, item.name);

				result.add( response);
			}

			return result;
		}

		/**
		 * 영수증들에 대한 진위감정결과를 되돌린다.
		 * @param result ArrayList
		 */
		@Override
		protected void onPostExecute( ArrayList<PaymentResponse> result) {
			super.onPostExecute(result);
			if( !FillCoinLoader.active) return;

			if( FillCoinLoader.listener != null)
				FillCoinLoader.listener.onReceipts( result);
		}
	}

	/**
	 * 비동적으로 영수증의 진위감정을 한다.
	 */
	private static class ReceiptCheckTask extends AsyncTask<String, Void, PaymentResponse > {

		final String productId;
		final String purchaseToken;
		final String signature;

		ReceiptCheckTask( String product_id, String token, String signature) {
			this.productId = product_id;
			this.purchaseToken = token;
			this.signature = signature;
		}

		/**
		 * 영수증의 진위여부를 판정한다.
		 * @param params String[]
		 * @return PaymentResponse
		 */
		@Override
		protected PaymentResponse doInBackground( String... params) {
			String product_id = this.productId;
			String token = this.purchaseToken;
			String signature = this.signature;

			// Any empty field skips both the log write and the check, and onReceipt then receives
			// null.
			if( product_id == null || product_id.length() < 1) return null;
			if( token == null || token.length() < 1) return null;
			if( signature == null || signature.length() < 1) return null;

			RentalApi.writeLog( product_id, String.format("[Receipt_MY_receiptCheck]-%s", this.purchaseToken));
			PaymentResponse response = RentalApi.buyMoney( product_id, token, signature);

			return response;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if( FillCoinLoader.listener != null)
				FillCoinLoader.listener.onLoadStart();
		}

		/**
		 * 영수증의 감정결과를 돌려준다.
		 * @param result PaymentResponse
		 */
		@Override
		protected void onPostExecute( PaymentResponse result) {
			super.onPostExecute(result);
			if( !FillCoinLoader.active) return;

			if( FillCoinLoader.listener != null)
				FillCoinLoader.listener.onReceipt( result);
		}
	}

	/**
	 * 비동기적으로 로그를 설정한다.
	 */
	private static class ReceiptLogTask extends AsyncTask<String, Void, Void> {

		private final String logKey;
		private final String logMessage;

		ReceiptLogTask(String log_key, String log_text) {
			this.logKey = log_key;
			this.logMessage = log_text;
		}

		@Override
		protected Void doInBackground( String... params) {
			String log_text = this.logMessage;

			// Only the text is checked; the key is passed to writeLog as given.
			if( log_text == null) return null;
			if( log_text.length() < 1) return null;

			RentalApi.writeLog( logKey, logMessage);

			return null;
		}
	}
}
