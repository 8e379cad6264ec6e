/*
 * Sends a raw byte body to a URL over HttpURLConnection and reads the reply, in two forms.
 * sendPlain posts the bytes as given and discards any response or error. sendEncrypted runs the
 * body through XorCipher.decodeWithKey with the caller's key, posts it, and runs the same routine
 * over the response before returning it. On failure it returns the ASCII marker bytes OFFLINE,
 * SOCKETTIMEOUT or ERROR, so callers tell outcomes apart by comparing against these. Both methods
 * split the work into a write phase and a read phase, each with its own exception handling.
 */
package app.store;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpPoster {

    /**
     * Fire-and-forget post: every failure is swallowed and nothing is returned, so the caller
     * cannot tell whether the server received the data.
     */
    static void sendPlain(String url, byte[] data) {
        int cntRead = 0;
        int cntTotal = 0;
        int len = data.length;
        HttpURLConnection conn = null;

        try {
            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            // setDoOutput(true) makes HttpURLConnection send a POST; connecting and reading each
            // time out after 8 seconds.
            conn.setDoOutput(true);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Host", urlObj.getHost());

            // send
            DataOutputStream output = new DataOutputStream(conn.getOutputStream());
            output.write(data, 0, len);
            output.flush();
            output.close();
        } catch (SocketTimeoutException e) {
            if (conn != null) {
                conn.disconnect();
            }
            return;
        } catch (MalformedURLException e) {
            if (conn != null) {
                conn.disconnect();
            }
            return;
        } catch (IOException e) {
            if (conn != null) {
                conn.disconnect();
            }
            return;
        } catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            return;
        }

        if (conn == null) {
            return;
        }

        try {
            // response: server response(200:OK)
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The body is read in 1024-byte steps only up to the declared Content-Length and
                // then dropped. When the length is unknown (-1), the loop reads nothing.
                int resLen = conn.getContentLength();
                byte[] res = new byte[1000000];

                // read from inputStream
                BufferedInputStream input = new BufferedInputStream(conn.getInputStream());
                while (cntTotal < resLen && (cntRead = input.read(res, cntTotal, 1024)) != -1) {
                    cntTotal += cntRead;
                }
                return;
            }

            // response: server response(else)
            System.out.println(conn.getResponseMessage());
            // Up to 10,000 bytes of the error body are read and ignored. The finally block
            // disconnects on every path here, including the early return after a 200.
            byte[] temp = new byte[10000];
            conn.getErrorStream().read(temp);
        } catch (Exception e) {
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The whole body is transformed with the key before any connection is opened, and encodeLen
     * bytes of the result are written.
     */
    public static byte[] sendEncrypted(String url, byte[] data, byte[] key) {
        int encodeLen = data.length;
        byte[] encodedSendData = XorCipher.decodeWithKey(data, encodeLen, key);
        byte[] offlineRes = "OFFLINE".getBytes();

        byte[] sockettimeoutRes = "SOCKETTIMEOUT".getBytes();
        byte[] errorRes = "ERROR".getBytes();

        // checkRes starts as OFFLINE and is overwritten on each failure path of the read phase.
        byte[] checkRes = offlineRes;

        int cntRead = 0;
        int cntTotal = 0;
        byte[] responseBuffer = null;
        HttpURLConnection conn = null;

        try {
            // send
            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Host", urlObj.getHost());

            // send
            DataOutputStream output = new DataOutputStream(conn.getOutputStream());
            output.write(encodedSendData, 0, encodeLen);
            output.flush();
            output.close();
        } catch (SocketTimeoutException e) {
            if (conn == null) {
                return sockettimeoutRes;
            }

            conn.disconnect();
            return sockettimeoutRes;
        } catch (MalformedURLException e) {
            if (conn != null) {
                conn.disconnect();
            }
            return offlineRes;
        } catch (IOException e) {
            if (conn != null) {
                conn.disconnect();
            }
            return offlineRes;
        } catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            return offlineRes;
        }

        try {

            // response: server response(200:OK)
            int rcode = conn.getResponseCode();
            if (AppUtils.isDebuggable(null)) {
                Log.v("GetNetData", "responseCode = " + rcode);
            }

            if (rcode == HttpURLConnection.HTTP_OK) {
                int resLen = conn.getContentLength();
                responseBuffer = new byte[1000000];

                // read from inputStream
                BufferedInputStream input = new BufferedInputStream(conn.getInputStream());
                // With a Content-Length the loop stops at that many bytes; with none (-1) it reads
                // until end of stream. Example: a length of 2500 takes reads of up to 1024, 1024
                // and 452 bytes, leaving cntTotal at 2500, and only those bytes are decoded.
                while (resLen < 0 || cntTotal < resLen) {
                    cntRead = input.read(responseBuffer, cntTotal, 1024);
                    if (cntRead == -1) {
                        break;
                    }
                    cntTotal += cntRead;
                }

                // decode with key
                return XorCipher.decodeWithKey(responseBuffer, cntTotal, key);
            }

            // response: server response(else)
            System.out.println(conn.getResponseMessage());
            byte[] tempResult = new byte[10000];
            conn.getErrorStream().read(tempResult);
            // Any non-200 status returns ERROR after the code is logged; the error body only goes
            // into a scratch buffer.
            checkRes = errorRes;
            AppUtils.logError("BMS_N", "Server error!! (Error code : " + rcode + ")");
        } catch (SocketTimeoutException e) {
            checkRes = sockettimeoutRes;
        } catch (IOException e) {
            if (AppUtils.isDebuggable(null)) {
                AppUtils.logDebug("BMS_N", "IOException : " + e.toString());
                e.printStackTrace();
            }
            checkRes = errorRes;
        } catch (Exception e) {
            if (AppUtils.isDebuggable(null)) {
                AppUtils.logDebug("BMS_N", "Exception : " + e.toString());
                e.printStackTrace();
            }
            checkRes = errorRes;
        } finally {
            // Runs on every path of this block, including the successful return above.
            conn.disconnect();
        }
        return checkRes;
    }
}
