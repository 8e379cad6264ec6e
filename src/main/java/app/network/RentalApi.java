/*
 * Builds form-style parameter strings for the coin API endpoints and posts them through
 * HttpSender. Every request starts from buildBaseParams, adds endpoint-specific fields and uses a
 * fixed request code. buyMoney and validateId use post, which ciphers both ways; writeLog
 * URL-encodes as EUC-KR and returns nothing.
 */
package app.network;

import app.response.PaymentResponse;
import app.store.BookstandManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.belritra.appclub.ApplicationClass;

/**
 * Rental API
 */
public class RentalApi {
    /**
     * Values are joined without encoding, so callers must encode them beforehand where needed, as
     * writeLog does.
     */
    private static String buildBaseParams(String userId) {
        String strSendData = "app=romanceg";
        strSendData += "&model=android";
        strSendData += "&ver=" + ApplicationClass.getVersionName();
        strSendData += "&user_id=" + userId;
        strSendData += "&device_key=" + ApplicationClass.getDeviceKey();
        return strSendData;
    }

    public static PaymentResponse buyMoney(String userId, String mproduct_id, String receipt) {
        String strSendData = RentalApi.buildBaseParams(userId);
        strSendData += "&mproduct_id=" + mproduct_id;
        strSendData += "&receipt=" + receipt;
        // Sends Y or N depending on BookstandManager.isOneStore().
        strSendData += "&n_onestore=" + (BookstandManager.isOneStore() ? "Y" : "N");
        ServerResponse response = HttpSender.post("http://api.example/appcoin_v2/buymoney.asp", strSendData, 16);
        return new PaymentResponse(response, userId, receipt);
    }

    public static void writeLog(String userId, String telegramCommand) {
        // The user id is encoded before it reaches buildBaseParams; a null id becomes the text
        // "null" through string concatenation, giving "user_id=null".
        String data = RentalApi.buildBaseParams(encodeEucKr(userId)) + "&str=" + encodeEucKr(telegramCommand);
        HttpSender.postEucKr("http://api.example/appcoin_v2/writelog.asp", data, 23);
    }

    /**
     * Returns null for null input and falls back to the raw value if the charset is unsupported.
     */
    private static String encodeEucKr(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "EUC-KR");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static ServerResponse validateId(String userId) {
        String strSendData = RentalApi.buildBaseParams(userId);
        strSendData += "&stamp=Y";
        return HttpSender.post("http://api.example/appcoin_v2/validateid.asp", strSendData, 14);
    }
}
