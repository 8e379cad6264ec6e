/*
 * Talks to a remote account server: builds URL-encoded form parameters, posts them through
 * HttpPoster.sendEncrypted, decodes the EUC-KR reply and maps its key=value fields onto model
 * objects or listener callbacks. The interest and notice calls block and return their results
 * directly, while validateId and subscribe run AsyncTask subclasses whose onPostExecute methods
 * report to the Listener on the UI thread. A stored money balance is shared through
 * BookstandManager: saveStatus writes it, while refreshStatus and readFallbackStatus read it back,
 * and the parse helpers use these when a reply is not OK. setListener must be called before any
 * background task finishes, since the tasks call the listener without a null check.
 */
package app.store;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.belritra.appclub.ApplicationClass;

import app.model.AlertList;
import app.model.Flags;
import app.model.Grid;
import app.model.ServerData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class RentalClient {
    /**
     * Static, so each new instance overwrites the device key and version for all instances; both
     * are read later by the request builders and SubscribeTask.
     */
    private static String deviceKey;
    private static String appVersion;
    private final Activity activity;
    public Listener listener = null;
    /**
     * Last money value written by saveStatus or read by refreshStatus.
     */
    private int status = 0;

    public RentalClient(Activity activity) {
        this.activity = activity;
        appVersion = ApplicationClass.getVersionName();
        deviceKey = BookstandManager.getDeviceId(activity);
    }

    /**
     * Reads the balance from a type-300 reply. An "ok" result parses m_money and "no" leaves 0.
     * Any other result falls back to the stored balance, and an "error" result also overwrites the
     * first two slots so the caller sees results[0] as "ERROR" and results[1] as the server
     * message. The value reached is saved. A null array returns 0 without saving, and exceptions
     * are swallowed, so a failure midway returns whatever had been computed.
     */
    private int parseMoneyResult(int type, int statusCode, String[] results) {
        int emoney = 0;
        if (results != null) {
            try {
                String result = findValue(results, ".*result.*");
                String msg = findValue(results, ".*msg.*");
                if (result.equalsIgnoreCase("ok")) {
                    String moneyStr = findValue(results, ".*m_money.*");
                    emoney = AppUtils.parseCount(moneyStr);
                } else {
                    if (result.equalsIgnoreCase("no")) {
                        log("No ID_1");
                    } else {
                        if (result.equalsIgnoreCase("error")) {
                            results[0] = "ERROR";
                            results[1] = msg;
                        }
                        log("(e202) [ " + result + " : " + msg + " ]");
                        emoney = refreshStatus();
                    }
                }
                saveStatus(emoney);
            } catch (Exception ignored) {
            }
        }
        return emoney;
    }

    private void log(String message) {
    }

    /**
     * A null value becomes the literal text "null", so the parameter is still sent; otherwise the
     * value is URL-encoded as UTF-8, e.g. "a b" becomes "a+b".
     */
    static String encodeParam(String value) {
        if (value == null) {
            return "null";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Stored balance from BookstandManager, or 0 when no activity was given.
     */
    private int readFallbackStatus() {
        Activity current = this.activity;
        return current == null ? 0 : BookstandManager.getEmoney(current);
    }

    /**
     * Returns the value of the first entry, in array order, whose key fully matches the regex. An
     * entry counts only if it holds exactly one '=', so "m_money=120" yields "120" for
     * ".*m_money.*" but "msg=a=b" is skipped. Returns "" rather than null when nothing matches,
     * which lets callers compare the result without a null check.
     */
    private String findValue(String[] results, String pattern) {
        for (String item : results) {
            String[] parts = item.split("=");
            if (parts.length == 2 && parts[0].matches(pattern)) {
                return parts[1];
            }
        }
        return "";
    }

    /**
     * Reads the balance from a type-301 reply. Only an "ok" result returns the parsed m_money
     * value. A null array returns readFallbackStatus() without saving. A "no" result saves 0 and
     * any other result saves the stored balance back, then both return readFallbackStatus(). If
     * reading the stored balance throws, the fallback is returned without saving, and a parse
     * failure returns 0.
     */
    private int handlePurchaseResult(int type, int statusCode, String[] results) {
        int emoney = 0;
        // Stays 1 unless the reply was "ok"; it decides at the end whether the parsed value or the
        // stored balance is returned.
        int refreshStatus = 1;
        if (results != null) {
            try {
                String result = findValue(results, ".*result.*");
                if (result.equalsIgnoreCase("ok")) {
                    String moneyStr = findValue(results, ".*m_money.*");
                    emoney = AppUtils.parseCount(moneyStr);
                    refreshStatus = 0;
                } else {
                    if (result.equalsIgnoreCase("no")) {
                        log("No ID_2");
                    } else {
                        log("No TYPE : 0xe100012");
                        try {
                            emoney = refreshStatus();
                        } catch (Exception e) {
                            return readFallbackStatus();
                        }
                    }
                }
            } catch (Exception ignored) {
                // a response that cannot be parsed reports no money
                return 0;
            }
            try {
                saveStatus(emoney);
            } catch (Exception ignored) {
            }
        }
        return refreshStatus == 0 ? emoney : readFallbackStatus();
    }

    /**
     * Returns the guid field only when result is "ok", and that field may be "" if the reply has
     * no guid entry; otherwise it returns null.
     */
    private String parseGuid(String[] results) {
        String guid = null;
        if (results != null) {
            try {
                String result = findValue(results, ".*result.*");
                if (result.equalsIgnoreCase("ok")) {
                    log("Log(d) : 0xe100210");
                    guid = findValue(results, ".*guid.*");
                } else {
                    if (result.equalsIgnoreCase("no")) {
                        log("Log(e) : 0xe100211");
                    } else {
                        log("Log(e) : 0xe100212");
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return guid;
    }

    /**
     * Parses m_sword from an "ok" reply; any other result, a null array or an exception gives 0.
     */
    private int parseSwordResult(String[] results) {
        int sword = 0;
        if (results != null) {
            try {
                String result = findValue(results, ".*result.*");
                if (result.equalsIgnoreCase("ok")) {
                    log("Log(d) : 0xe110210");
                    String swordStr = findValue(results, ".*m_sword.*");
                    sword = AppUtils.parseCount(swordStr);
                } else {
                    if (result.equalsIgnoreCase("no")) {
                        log("Log(e) : 0xe110211");
                    } else {
                        log("Log(e) : 0xe110212");
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return sword;
    }

    /**
     * Keeps the in-memory copy and the persisted balance in step.
     */
    private void saveStatus(int emoney) {
        this.status = emoney;
        BookstandManager.setEmoney(this.activity, emoney);
    }

    /**
     * Reloads the persisted balance; it serves as the fallback whenever a reply does not carry a
     * usable amount.
     */
    public int refreshStatus() {
        this.status = readFallbackStatus();
        return this.status;
    }

    /**
     * Fires a background type-301 request for the current user. It is skipped when the context is
     * null or the user is neither logged in nor device-registered. The reply arrives through
     * onStatus and onRegistered once RequestTask finishes.
     */
    public void validateId(Context context) {
        if (context == null) {
            return;
        }

        if (!BookstandManager.isLoggedIn(context) && !BookstandManager.isDeviceRegistered(context)) {
            return;
        }

        try {
            String param = "user_id=" + encodeParam(BookstandManager.getUserId(context)) + "&app=romanceg&model=android&ver=" + appVersion;
            param += "&stamp=Y";

            // Type 301 routes the reply in onPostExecute to the purchase, sword and guid parsers.
            RequestTask task = new RequestTask(301, "http://server.example/appcoin_v2/validateid.asp", param);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fetches the user's interest list, blocking the caller until the reply is parsed. Mode 2
     * sends type A and collects author entries (author_id to key, author_name to value); any other
     * mode sends type P and collects product records. Returns null when the reply cannot be
     * decoded, an unloaded list for count 2 (OFFLINE) or 0, and otherwise a loaded list.
     */
    public ServerData getInterests(String user_id, int mode) {
        ServerData itemList = new ServerData();
        String param = "intrtype=" + (mode == 2 ? "A" : "P");
        param += "&user_id=" + encodeParam(user_id);
        param += "&app=romanceg&model=android&ver=" + appVersion;

        byte[] body = HttpPoster.sendEncrypted("http://server.example/appcoin_v2/getinterest.asp", param.getBytes(), null);

        Grid result = ResponseParser.parse(body);
        if (result == null) {
            return null;
        }
        // A count 3 (ERROR) reply passes this check but has no rows, so it returns a loaded list
        // with nothing in it.
        if (result.count == 2 || result.count == 0) {
            return itemList;
        }

        itemList.loaded = true;

        if (result.rows == null) {
            return itemList;
        }

        for (ArrayList<Grid.Cell> row : result.rows) {
            Iterator<Grid.Cell> it = row.iterator();
            if (mode == 2) {
                ServerData.Entry item = new ServerData.Entry();
                while (it.hasNext()) {
                    Grid.Cell cell = it.next();
                    String header = cell.getHeader();
                    if (header.equalsIgnoreCase("author_id")) {
                        item.key = cell.getValue();
                    } else if (header.equalsIgnoreCase("date")) {
                        cell.getValue();
                    } else if (header.equalsIgnoreCase("author_name")) {
                        item.value = cell.getValue();
                    }
                }
                if (item.key == null || item.key.isEmpty()) {
                    continue;
                }
                // Lists are created lazily, so entries stays null when no row had an author_id.
                if (itemList.entries == null) {
                    itemList.entries = new ArrayList<>();
                }
                itemList.entries.add(item);
            } else {
                ServerData.Record item = new ServerData.Record();
                while (it.hasNext()) {
                    Grid.Cell cell = it.next();
                    String header = cell.getHeader();
                    if (header.equalsIgnoreCase("product_id")) {
                        item.id = cell.getValue();
                    } else if (header.equalsIgnoreCase("author")) {
                        item.url = cell.getValue();
                    } else if (header.equalsIgnoreCase("date")) {
                        cell.getValue();
                    } else if (header.equalsIgnoreCase("cover_url")) {
                        item.imageUrl = cell.getValue();
                    } else if (header.equalsIgnoreCase("title")) {
                        item.name = cell.getValue();
                    } else if (header.equalsIgnoreCase("concluded")) {
                        cell.hasValue();
                    } else if (header.equalsIgnoreCase("series")) {
                        item.selected = cell.hasValue();
                    } else if (header.equalsIgnoreCase("series_id")) {
                        item.code = cell.getValue();
                    } else if (header.equalsIgnoreCase("svolume")) {
                        item.level = cell.getLength();
                    } else if (header.equalsIgnoreCase("evolume")) {
                        cell.getLength();
                    } else if (header.equalsIgnoreCase("event")) {
                        item.active = cell.hasValue();
                    } else if (header.equalsIgnoreCase("adult")) {
                        item.locked = cell.hasValue();
                    }
                }
                // Records without a product_id are skipped, so records stays null if none had one.
                if (item.id == null || item.id.isEmpty()) {
                    continue;
                }
                if (itemList.records == null) {
                    itemList.records = new ArrayList<>();
                }
                itemList.records.add(item);
            }
        }
        return itemList;
    }

    /**
     * Fetches interest notices since start_date, blocking the caller, with the same null, unloaded
     * and loaded outcomes as getInterests. Each kept item is stamped with the current local time
     * and type 101. A time_interval cell on any row sets the list-wide interval, and the last one
     * read wins. Afterwards each item's flags combine bits for the class types seen across all
     * items sharing its product id.
     */
    AlertList getInterestNotices(String start_date, String user_id) {
        AlertList notices = new AlertList();
        String param = "start_date=" + encodeParam(start_date);
        param += "&user_id=" + encodeParam(user_id);
        param += "&app=romanceg&model=android&ver=" + appVersion;

        byte[] body = HttpPoster.sendEncrypted("http://server.example/appcoin_v2/interestnotice.asp", param.getBytes(), null);

        Grid result = ResponseParser.parse(body);
        if (result == null) {
            return null;
        }
        if (result.count == 2 || result.count == 0) {
            return notices;
        }
        notices.loaded = true;

        if (result.rows == null) {
            return notices;
        }

        // One timestamp is taken before the loop, so every item of the reply carries the same
        // stamp.
        String stamp = AppUtils.formatNow("yyyy-MM-dd HH:mm:ss");
        notices.items = new ArrayList<>();
        for (ArrayList<Grid.Cell> row : result.rows) {
            Iterator<Grid.Cell> it = row.iterator();
            AlertList.AlertItem item = new AlertList.AlertItem();
            while (it.hasNext()) {
                Grid.Cell cell = it.next();
                String name = cell.getHeader();
                if (name.equalsIgnoreCase("product_id")) {
                    item.productId = cell.getValue();
                } else if (name.equalsIgnoreCase("author_id")) {
                    item.authorId = cell.getValue();
                } else if (name.equalsIgnoreCase("author")) {
                    item.author = cell.getValue();
                } else if (name.equalsIgnoreCase("cover_url")) {
                    item.coverUrl = cell.getValue();
                } else if (name.equalsIgnoreCase("title")) {
                    item.title = cell.getValue();
                } else if (name.equalsIgnoreCase("concluded")) {
                    item.concluded = cell.hasValue();
                } else if (name.equalsIgnoreCase("class")) {
                    item.classType = cell.getLength();
                } else if (name.equalsIgnoreCase("series")) {
                    item.series = cell.hasValue();
                } else if (name.equalsIgnoreCase("series_id")) {
                    item.seriesId = cell.getValue();
                } else if (name.equalsIgnoreCase("svolume")) {
                    item.startVolume = cell.getLength();
                } else if (name.equalsIgnoreCase("evolume")) {
                    item.endVolume = cell.getLength();
                } else if (name.equalsIgnoreCase("event")) {
                    item.event = cell.hasValue();
                } else if (name.equalsIgnoreCase("adult")) {
                    item.adult = cell.hasValue();
                } else if (name.equalsIgnoreCase("time_interval")) {
                    notices.timeInterval = cell.getLength();
                }
            }
            item.stamp = stamp;
            item.type = 101;
            // Items without a product id never reach the list, so the flag pass below can compare
            // productId without a null check.
            if (item.productId == null || item.productId.isEmpty()) {
                continue; // invalid item
            }
            notices.items.add(item);
        }

        // Quadratic pass: for each item, every item with the same product id (ignoring case),
        // itself included, contributes bit 1 for class 0, bit 2 for class 1 and bit 4 for class 2.
        // Two items for one product with classes 0 and 2 both end with flags 5. The inner scan
        // stops early once all three classes are found.
        for (AlertList.AlertItem item : notices.items) {
            if (item == null) {
                continue;
            }
            boolean hasNovel = false;
            boolean hasComic = false;
            boolean hasNormal = false;
            for (AlertList.AlertItem other : notices.items) {
                if (other == null || !item.productId.equalsIgnoreCase(other.productId)) {
                    continue;
                }
                if (other.classType == 0) {
                    hasNovel = true;
                } else if (other.classType == 1) {
                    hasComic = true;
                } else if (other.classType == 2) {
                    hasNormal = true;
                }
                if (hasNovel && hasComic && hasNormal) {
                    break;
                }
            }
            if (hasNovel) {
                item.flags |= 1;
            }
            if (hasComic) {
                item.flags |= 2;
            }
            if (hasNormal) {
                item.flags |= 4;
            }
        }
        return notices;
    }

    /**
     * Registers or removes an interest: interestType 2 sends type A and anything else P, while
     * enable maps to reg=1 or 0. flags.enabled becomes true only when a row's result cell equals
     * "ok" ignoring case; an undecodable, OFFLINE or empty reply returns the flags as constructed.
     */
    public Flags setInterest(String id, int interestType, boolean enable, String user_id) {
        Flags flags = new Flags();
        String param = "intr_id=" + encodeParam(id);
        param += "&intrtype=" + (interestType != 2 ? "P" : "A");
        param += "&reg=" + (enable ? "1" : "0");
        param += "&app=" + "romanceg";
        param += "&user_id=" + encodeParam(user_id);
        param += "&model=android&ver=" + appVersion;

        byte[] body = HttpPoster.sendEncrypted("http://server.example/appcoin_v2/setinterest.asp", param.getBytes(), null);
        Grid result = ResponseParser.parse(body);
        if (result == null) {

        } else if (result.count == 2 || result.count == 0) {
        } else if (result.rows != null) {
            for (ArrayList<Grid.Cell> row : result.rows) {
                Iterator<Grid.Cell> it = row.iterator();
                while (it.hasNext()) {
                    Grid.Cell cell = it.next();
                    String header = cell.getHeader();
                    if (header.equalsIgnoreCase("result")) {
                        flags.enabled = (cell.getValue().equalsIgnoreCase("OK") || cell.getValue().equalsIgnoreCase("ok"));
                    } else if (header.equalsIgnoreCase("msg")) {
                        cell.getValue();
                    }
                }
            }
        }
        return flags;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts registration in the background; the outcome arrives through onSubscribed and, when a
     * guid is read, onRegistered.
     */
    public void subscribe(String user_id, String login_pw, boolean adult) {
        new SubscribeTask(user_id, login_pw, adult).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Callbacks run on the UI thread from the tasks' onPostExecute.
     */
    public interface Listener {

        void onResult(int code, String[] resultArray, BookEntry bookEntry);

        void onFailure(int code);

        void onStatus(int status, int emoney, int sword);

        void onRegistered(String userId, String guid);

        void onSubscribed(boolean result, String msg);
    }

    /**
     * Carries the registration reply from the background step to onPostExecute: guid is set only
     * on an OK result, errorMessage only on OFFLINE, DUP, ERROR or an exception.
     */
    private class SubscribeTask extends AsyncTask<Void, Void, Boolean> {
        private final String userId;
        private final String password;
        private final boolean adult;
        private String guid = null;
        private String errorMessage = null;

        SubscribeTask(String user_id, String login_pw, boolean adult) {
            this.userId = user_id;
            this.password = login_pw;
            this.adult = adult;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean result = false;
            try {
                String adult = this.adult ? "Y" : "N";
                String param = "user_id=" + encodeParam(this.userId) + "&login_pw=" + encodeParam(this.password) + "&adult=" + adult + "&app=romanceg&model=android&device_key=" + deviceKey + "&ver=" + appVersion;
                param += "&n_onestore=" + (BookstandManager.isOneStore() ? "Y" : "N");
                param += "&stamp=Y";

                byte[] body = HttpPoster.sendEncrypted("http://server.example/appcoin_v2/subscription.asp", param.getBytes(), null);
                // An empty reply fails with no error message, so onSubscribed receives null.
                if (body.length <= 0) {
                    return false;
                }

                String response = new String(body, "euc-kr");
                if (response.compareToIgnoreCase("OFFLINE") == 0) {
                    errorMessage = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
                    return false;
                }

                // Drops the first and last characters of the reply, unescapes the HTML entities
                // and splits fields on "@@". Result values below are compared case-sensitively.
                String[] lines = response.substring(1).substring(0, response.length() - 2).replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")").replace("&amp;", "&").split("@@");

                for (String line : lines) {
                    String[] parts = line.split("=");
                    if (parts.length == 2 && parts[0].matches(".*result.*")) {
                        String value = parts[1];
                        if (value.compareTo("OK") == 0) {
                            result = true;
                            guid = findValue(lines, ".*guid.*");
                        } else if (value.compareTo("DUP") == 0) {
                            errorMessage = "이미 가입된 이메일 주소 입니다.";
                        } else if (value.compareTo("ERROR") == 0) {
                            errorMessage = "서버가 응답하지 않습니다.\n잠시 후 다시 시도해 주세요.";
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = "서버가 응답하지 않습니다.\n잠시 후 다시 시도해 주세요.";
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            listener.onSubscribed(result, this.errorMessage);
            // guid stays null on every non-OK path, so onRegistered fires only after an OK
            // registration.
            if (guid != null) {
                listener.onRegistered(userId, guid);
            }
        }
    }

    /**
     * Background POST whose statusCode records the outcome: 201 when the reply mentions result,
     * 212 for ERROR, 230 for OFFLINE, 202 for any other text and 208 for an empty body. For
     * non-201 cases doInBackground returns the user-facing message. requestType selects which
     * parsers and callbacks onPostExecute uses.
     */
    private class RequestTask extends AsyncTask<String, Void, String> {
        BookEntry target;
        int requestType;
        String url;
        int statusCode = 0;
        String[] results = null;
        String body;

        private RequestTask(int type, String url, String body) {
            this.requestType = type;
            this.url = url;
            this.body = body;
            this.target = null;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Reads the field body; the local byte array declared next shadows it from then on.
            byte[] param = body.getBytes();
            byte[] body = HttpPoster.sendEncrypted(this.url, param, null);
            if (body.length > 0) {
                String response = "ERROR";
                try {
                    response = new String(body, "euc-kr");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Checked before the ERROR and OFFLINE cases, so any reply containing "result" in
                // any case is treated as data.
                if (response.toLowerCase().contains("result")) {
                    this.statusCode = 201;
                    // Strips one character at each end before unescaping entities, including
                    // &nbsp;, and splitting on "@@".
                    String lines = response.substring(1);
                    lines = lines.substring(0, lines.length() - 1);
                    this.results = lines.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")").replace("&amp;", "&").replace("&nbsp;", " ").split("@@");
                    return null;
                }
                if (response.equalsIgnoreCase("ERROR")) {
                    this.statusCode = 212;
                    return "네트워크 불안정으로 서버 회신을 받지 못했습니다.\n잠시 후 다시 시도해 주세요.";
                }
                if (response.equalsIgnoreCase("OFFLINE")) {
                    this.statusCode = 230;
                    return "네트워크 불안정으로 서버에 접속하지 못했습니다.\n네트워크가 원활한 지역에서 다시 시도해 주세요.";
                }
                this.statusCode = 202;
                return "(CN01) 네트워크 통신이 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
            }
            this.statusCode = 208;
            return "(CN02) 네트워크 통신이 불안정 합니다.\n잠시 후 다시 시도해 주세요.";
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            int emoney = 0;
            // -1 marks that no sword value was read; only a successful 301 reply replaces it.
            int sword = -1;
            if (this.statusCode != 201) {
                // Failures replace results with ["ERROR", message] and report the stored balance,
                // giving listeners the same array shape as a server error.
                results = new String[2];
                results[0] = "ERROR";
                results[1] = msg;
                emoney = refreshStatus();
                switch (requestType) {
                    case 301:
                        listener.onStatus(this.statusCode, emoney, sword);
                        break;
                    case 300:
                        listener.onResult(this.statusCode, results, target);
                        listener.onStatus(this.statusCode, emoney, sword);
                        break;
                    case 302:
                        listener.onFailure(this.statusCode);
                        break;
                }
                return;
            }
            switch (requestType) {
                case 301: {
                    emoney = handlePurchaseResult(requestType, statusCode, results);
                    sword = parseSwordResult(results);
                    listener.onStatus(statusCode, emoney, sword);
                    // parseGuid returns null on a non-ok reply, and onRegistered is still called
                    // with it.
                    String guid = parseGuid(results);
                    String user = BookstandManager.getUserId(activity);
                    listener.onRegistered(user, guid);
                    break;
                }
                case 300: {
                    emoney = parseMoneyResult(requestType, statusCode, results);
                    // parseMoneyResult rewrites results[0] to "ERROR" on an error reply, which
                    // becomes status 231 here before the listener is told.
                    if (results[0].compareToIgnoreCase("ERROR") == 0) {
                        statusCode = 231;
                    }
                    listener.onResult(statusCode, results, target);
                    listener.onStatus(statusCode, emoney, sword);
                    break;
                }
                case 302:
                    listener.onFailure(statusCode);
                    break;
            }
        }
    }
}
