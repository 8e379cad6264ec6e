/*
 * Sends a text payload to a server by HTTP POST and returns a ServerResponse holding a numeric
 * code and the decoded reply text. post, postRaw and postEucKr all end in request. request encodes
 * the payload, optionally passes it through XorCipher, writes it, and then reads the reply in a
 * second phase. A 200 reply is optionally deciphered and decoded as EUC-KR. Each failure point
 * sets its own code: -2 and -3 before sending, 10, 11, 2 and 13 while sending, 50, 51 and 52 while
 * receiving, the HTTP status for non-200 replies, and 1 for success.
 */
package app.network;

import android.util.Log;

import app.store.AppUtils;
import app.store.XorCipher;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

class HttpSender {

	/**
	 * Uses the default charset, ciphers the payload, deciphers the reply and passes null keys to
	 * XorCipher.
	 */
	static ServerResponse post(String url, String data, int requestCode) {
		return request(url, data, null, false, true, true, requestCode);
	}

	/**
	 * 서버에 데이터 전송.
	 * @param encryptOut 전송하는 파라메터 암호화 여부
	 * */
	static ServerResponse postRaw(String url, String data, byte[] keys, boolean eucKr, boolean encryptOut, int requestCode) {
		// Passes null in place of keys and always asks request to decipher the reply.
		return request(url, data, null, eucKr, encryptOut, true, requestCode);
	}

	/**
	 * 서버에 데이터 전송 후 결과 수신.
	 * @param encryptOut 전송하는 파라메터 암호화 여부
	 * */
	static ServerResponse request(String url, String data, byte[] keys, boolean eucKr, boolean encryptOut, boolean decryptIn, int requestCode) {
		// The ServerResponse constructor stores nothing, so code starts at 0 and stays 0 on any
		// path that sets no code.
		ServerResponse response = new ServerResponse(requestCode);
		int datalen;
		byte[] lpSendData = null;
		HttpURLConnection urlConnection = null;

		AppUtils.logDebug("", String.format(Locale.KOREA, "Send(%d) : %s", requestCode, data));

		// An empty URL is rejected with -2 before any encoding or connection work.
		if (url == null || url.length() < 1) {
			response.code = -2;
			return response;
		}

		// A failed EUC-KR encoding sets -3 and leaves lpSendData null, so the check below returns
		// with -3.
		if (eucKr) {
			// euc-kr 인코딩을 사용
			try {
				lpSendData = data.getBytes("euc-kr");
			} catch (UnsupportedEncodingException e1) {
				response.code = -3;
				e1.printStackTrace();
			}
		} else {
			// UTF-8 인코딩
			lpSendData = data.getBytes();
		}
		if (lpSendData == null) {
			return response;
		}

		// The length is taken before ciphering and tells XorCipher how many bytes to process.
		datalen = lpSendData.length;

		// Encrypt data if necessary
		if (encryptOut) {
			// The array XorCipher returns replaces the payload, and its length sets how many bytes
			// are written below.
			lpSendData = XorCipher.decodeWithKey(lpSendData, datalen, keys);
		}

		// Connecting and writing form the first phase. Any exception here disconnects and returns
		// at once, so the read phase runs only after the whole payload has been written and the
		// stream closed.
		try {
			// 초기화 작업
			java.net.URL realUrl = new java.net.URL(url);
			urlConnection = (HttpURLConnection) realUrl.openConnection();
			urlConnection.setDefaultUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// Connect and read each wait at most 8000 ms; when either runs out, the timeout shows
			// up as code 10 here or code 50 in the read phase.
			urlConnection.setConnectTimeout(8000);
			urlConnection.setReadTimeout(8000);
			urlConnection.setRequestProperty("Host", realUrl.getHost());

			// 서버에 데이타 전송
			DataOutputStream outRequest = new DataOutputStream(urlConnection.getOutputStream());
			outRequest.write(lpSendData, 0, lpSendData.length);
			outRequest.flush();
			outRequest.close();

		} catch (SocketTimeoutException e) {
			// SocketTimeoutException and MalformedURLException are subclasses of IOException, so
			// they must be caught before it; otherwise a timeout would be reported as 2 instead of
			// 10.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			response.code = 10;
			String strErr = e.getLocalizedMessage();
			return response;

		} catch (MalformedURLException e) {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			response.code = 11;
			String strErr = e.getLocalizedMessage();
			return response;

		} catch (IOException e) {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}

			response.code = 2;
			String strErr = e.getLocalizedMessage();
			return response;

		} catch (Exception e) {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}

			// Any non-IO failure lands here, for example a ClassCastException at the cast when the
			// URL does not open an HTTP connection.
			response.code = 13;
			String strErr = e.getLocalizedMessage();
			return response;
		}

		// In the read phase the finally block always disconnects, and every exception is mapped to
		// a code instead of escaping.
		try {
			// 결과패킷 수신
			int iResponseCode = urlConnection.getResponseCode();
			if (AppUtils.isDebuggable(null)) Log.v("GetNetData", String.format(Locale.US, "responseCode(%d) = %d", requestCode, iResponseCode));

			if (iResponseCode == HttpURLConnection.HTTP_OK) {
				int count = 0;

				// getContentLength returns -1 when the length is unknown; the loop then reads
				// until end of stream or until the buffer is full.
				int total = urlConnection.getContentLength();

				// Replies are capped at 1,000,000 bytes, and any bytes past the cap are never
				// read.
				byte[] buffer = new byte[1000000];

				BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());

				// Reads at most 1024 bytes per call. With total = 2500, the reads return 1024,
				// 1024 and 452, and the loop stops when count reaches 2500.
				while ((total < 0 || count < total) && count < buffer.length) {
					int c = bis.read(buffer, count, Math.min(1024, buffer.length - count));
					if (c == -1)
						break;
					count += c;
				}
				response.code = 1; // Success

				if (decryptIn) {
					// The array XorCipher returns is decoded whole, so its length, not count,
					// decides how many bytes go into the body.
					buffer = XorCipher.decodeWithKey(buffer, count, keys);
					response.body = new String(buffer, "euc-kr");
				} else {
					// Only the count bytes actually read are decoded.
					response.body = new String(buffer, 0, count, "euc-kr");
				}
			} else {
				// 연결 실패시 다른 내용을 출력한다. 서버에서 전달되는 에러 내용을 확인해야 한다.
				System.out.println(urlConnection.getResponseMessage());
				// Reads the error stream once, up to 10000 bytes; only the byte count is logged.
				InputStream errStream = urlConnection.getErrorStream();
				byte[] buffer = new byte[10000];
				int length = errStream.read(buffer);
				AppUtils.logError("BMS_N", String.format(Locale.US, "Server error!! (Error code(%d) : %d)", length, iResponseCode));
				// Storing the HTTP status itself lets callers tell, for example, a 404 apart from
				// the internal codes.
				response.code = iResponseCode;
				String strResult = new String(buffer, StandardCharsets.UTF_8);
			}
		} catch (SocketTimeoutException e) {
			// 50, 51 and 52 mirror 10, 2 and 13 but mark failures that happened while receiving.
			response.code = 50;

		} catch (IOException e) {
			response.code = 51;

		} catch (Exception e) {
			response.code = 52;

		} finally {
			urlConnection.disconnect();
		}
		AppUtils.logDebug("BMS_N", String.format(Locale.KOREA, "Result(%d/%d) : %s", requestCode, response.code, response.body));

		return response;
	}

	/**
	 * Logs the payload and sends it EUC-KR encoded without ciphering; the response is discarded.
	 */
	static void postEucKr(String url, String data, int requestCode) {
        AppUtils.logDebug("BMS_N", String.format(Locale.KOREA, "Send(%d) : %s", requestCode, data));
		postRaw(url, data, null, true, false, requestCode);
	}}
