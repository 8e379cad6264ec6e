/*
 * Sends a line of log text with the user id, app version and device id as a form body posted on a
 * background thread.
 */
package app.store;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URLEncoder;

import com.bms.romanceg.R;

public class LogSender {

	public void send(Context context, String login, String text) {
		// A null context returns before any work, and any exception while building the body ends
		// the call without sending.
		if(context == null)
			return;
		try {
			String device = BookstandManager.getDeviceId(context);
			String build = context.getResources().getString(R.string.Version);
			
	        // Login and text go through String.valueOf before EUC-KR URL encoding, so a null login
	        // is sent as the word null rather than failing.
	        String args = "app=romanceg&ver=" + build + "&user_id=" + URLEncoder.encode(String.valueOf(login), "EUC-KR") + "&device_key=" + device + "&str=" + URLEncoder.encode(String.valueOf(text), "EUC-KR");
	        
	        new SendLogTask(args).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch(Exception e) {}
	}
	
	/**
	 * Static, so the task holds no reference to the LogSender; it posts the prebuilt body and
	 * ignores its execute parameters.
	 */
	private static class SendLogTask extends AsyncTask<String, Void, String> {

		private final String message;
		
		private SendLogTask(String message) {
			this.message = message;
		}
		
		@Override
		protected String doInBackground(String... params) {
			HttpPoster.sendPlain("http://logs.example/appcoin_v2/writelog.asp", message.getBytes());
			return null;
		}
	}
}
