/*
 * Keeps a reader app's account, device and bookstand state in static fields, SharedPreferences,
 * SQLite tables and one external file, and routes between its screens with Intents. A device id
 * comes from preferences first, then from a file under dataPath before Android Q, and otherwise
 * from a newly generated identifier that is stored in both places. getUserId gives the logged-in
 * id when the login flag is set and the device id otherwise, and that id feeds the server checks
 * run in AsyncTasks and the interest-notice database. Interest notices are fetched again only
 * after an interval of hours has passed since the last write date saved for the user. The result
 * handlers read the extras that the matching start methods put, using the same request and result
 * codes, and then open the next screen.
 */
package app.store;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bms.romanceg.R;
import com.belritra.appclub.ApplicationClass;
import com.belritra.appclub.AppConfig;
import com.belritra.appclub.ClubStandBookHelper;
import com.belritra.appclub.FillCoin.appClubFillCoin2;
import com.belritra.appclub.appClubAdultCertification;
import com.belritra.appclub.appClubEventGiftPopup;
import com.belritra.appclub.appClubFindPassword;
import com.belritra.appclub.appClubSerial;
import com.belritra.appclub.appClubSerialDetail;
import com.belritra.appclub.appClubStore;
import com.belritra.appclub.bigcover.BigCoverActivity;
import com.belritra.appclub.login.appClubLoginDialog;
import com.belritra.appclub.register.appClubRegister;
import com.belritra.appclub.stand.appClubStand;
import com.belritra.appclub.store.appClubStoreDetail2;
import com.belritra.xmlreader.xmlBookMain;

import app.model.Account;
import app.model.AlertList;
import app.model.BookDownInfo;
import app.model.BookInfo2;
import app.model.BookItem;
import app.model.StoreDetailHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Every member is static, so callers use the class without an instance; the only shared mutable
 * state is bookstandConfigs and statusCallback.
 */
public class BookstandManager {
    // Stored device ids containing this value are treated as invalid and get regenerated.
    private static final String ILLEGAL_DEVICE_SENTINEL = "020000000000";

    /**
     * A plain holder whose constructor is package-private, so only code in app.store can create
     * one; a new Option starts at level -1, hidden, with an empty label and disabled.
     */
    public static class Option {
        public int level;
        public boolean visible;
        public String label;
        public boolean enabled;

        Option() {
            level = -1;
            visible = false;
            label = "";
            enabled = false;
        }
    }

    // Directory on external storage that holds the device id file.
    private static final String dataPath = Environment.getExternalStorageDirectory() + "/Android/data/.com.belritra.system/";
    /**
     * The file name joined to dataPath by readDeviceIdFile; writeDeviceIdFile writes the same name
     * as a literal, so the two must stay in step.
     */
    private static final String SYSTEM_FILE = "system";
    /**
     * The in-memory StoreConfig list that all the config methods share. It is null until
     * addConfigs or resetCachedBooks creates it, and clearCachedBooks sets it back to null, so
     * getCachedBooks can return null.
     */
    private static ArrayList<StoreConfig> bookstandConfigs = null;

    /**
     * Both calls come through ServerStatusTask on the main thread: onStart before the request and
     * onResult after it. The result is null when validation gives null or when fewer than three
     * arguments were passed.
     */
    public interface StatusCallback {
        void onStart();

        void onResult(Account result);
    }

    /**
     * Reads the static statusCallback when it starts and again when it finishes, not when it is
     * created. If checkServerStatus is called again before an earlier task ends, both tasks report
     * to the newest callback.
     */
    private static class ServerStatusTask extends AsyncTask<String, Void, Account>{

        @Override
        protected Account doInBackground(String... objects) {
            Account status = null;
            // The arguments must be userId, versionName and deviceId in that order; with fewer
            // than three the task skips the request and passes null on.
            if(objects != null && objects.length >= 3) {
                status = StoreApi.validateId(objects[0], objects[1], objects[2]);

            }

            return status;
        }

        @Override
        protected void onPostExecute(Account account) {
            super.onPostExecute(account);

            if (statusCallback != null) {
                statusCallback.onResult(account);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (statusCallback != null) {
                statusCallback.onStart();
            }
        }
    }


    /**
     * A single slot shared by every ServerStatusTask; each checkServerStatus call replaces it.
     */
    private static StatusCallback statusCallback = null;
    /**
     * Stores the callback before anything else so onPreExecute can find it, then gathers the ids
     * on the calling thread. getDeviceId may write preferences or the id file on that thread. The
     * task runs on AsyncTask's default serial executor.
     */
    public static void checkServerStatus(Activity activity, StatusCallback callback) {
        statusCallback = callback;

        final String userId = getUserId(activity);
        final String versionName = ApplicationClass.getVersionName();
        final String deviceId = getDeviceId(activity);

        new ServerStatusTask().execute(userId, versionName, deviceId);
    }


    /**
     * Asks the server to validate the current ids and records the outcome in the "pref_bookstand"
     * preferences as a flag plus a message.
     */
    private static class BookstandCheckTask extends AsyncTask<String, Void, Void> {
        SharedPreferences prefs = null;

        private BookstandCheckTask(final Context context) {
            if (context != null) {
                // With a null context prefs stays null, and the request still runs but writes
                // nothing.
                prefs = context.getSharedPreferences("pref_bookstand", Context.MODE_PRIVATE);
            }
        }

        @Override
        protected Void doInBackground(String... objects) {
            if(objects != null && objects.length >= 3) {
                String userId = objects[0];
                String versionName = objects[1];
                String deviceId = objects[2];


                // A blocking network call, allowed here because doInBackground runs off the main
                // thread; a null result leaves the stored flag and message unchanged.
                final Account info = StoreApi.validateId(userId, versionName, deviceId);
                if (info != null) {
                    SharedPreferences.Editor editor = null;
                    if (prefs != null) {
                        editor = prefs.edit();
                    }

                    // Three outcomes. If loggedIn is true, the flag is cleared. If loggedIn is
                    // false and email is "BLACKLIST" in any case, the flag is set and the message
                    // comes from nickname. If loggedIn is false with any other email,
                    // isDefaultProc turns false and the flag is cleared.
                    boolean isDefaultProc = !info.loggedIn;
                    if (isDefaultProc) {
                        if (info.email.equalsIgnoreCase("BLACKLIST")) {
                            if (prefs != null && editor != null) {
                                editor.putBoolean("bookstand_in", true);
                                editor.putString("bookstand_msg", info.nickname);
                                editor.apply();
                            }
                        } else {
                            isDefaultProc = false;
                        }
                    }

                    // Clearing path: writes false and an empty message, so an earlier blacklist
                    // entry is removed once the server stops reporting it.
                    if (!isDefaultProc && editor != null) {
                        editor.putBoolean("bookstand_in", false);
                        editor.putString("bookstand_msg", "");
                        editor.apply();
                    }
                }
                // Drops the preferences reference after one run; the task keeps nothing once its
                // work is done.
                prefs = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Returns the live shared list, not a copy, so changes callers make to it change the cache for
     * every other method.
     */
    public static ArrayList<StoreConfig> getCachedBooks() {
        return bookstandConfigs;
    }

    /**
     * Sets isReady to false on each cached config. The list must already exist, created by
     * addConfigs or resetCachedBooks.
     */
    public static void uncheckAll() {
        Iterator<StoreConfig> iterator = bookstandConfigs.iterator();
        while (iterator.hasNext()) {
            iterator.next().isReady = false;
        }
    }

    /**
     * Always leaves an empty, non-null list, whatever state the cache was in.
     */
    public static void resetCachedBooks() {
        clearCachedBooks();
        bookstandConfigs = new ArrayList<>();
    }

    /**
     * Keeps only configs whose attemptLimit is 0. For example, limits [0, 2, 0, 1] become [0, 0].
     * Removal goes through the iterator, so the loop does not throw
     * ConcurrentModificationException.
     */
    public static void removeExtraConfigs() {
        ArrayList<StoreConfig> configs = bookstandConfigs;
        if (configs != null) {
            Iterator<StoreConfig> iterator = configs.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().attemptLimit != 0) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The given type is stored as attemptLimit. Any nonzero type makes the entry one that
     * removeExtraConfigs later drops. The list must already exist.
     */
    public static void addConfig(int type) {
        StoreConfig config = new StoreConfig();
        config.attemptLimit = type;
        bookstandConfigs.add(config);
    }

    /**
     * Removes only the first element equal to config by equals; a null list or null config does
     * nothing.
     */
    public static void removeConfig(StoreConfig config) {
        ArrayList<StoreConfig> configs = bookstandConfigs;
        if (configs != null && config != null) {
            configs.remove(config);
        }
    }

    /**
     * Empties the list before dropping it, so callers still holding the list from getCachedBooks
     * also see it empty.
     */
    public static void clearCachedBooks() {
        ArrayList<StoreConfig> configs = bookstandConfigs;
        if (configs != null) {
            configs.clear();
            bookstandConfigs = null;
        }
    }

    /**
     * Creates the list on first use; a null argument still leaves an empty, non-null cache.
     */
    public static void addConfigs(ArrayList<StoreConfig> list) {
        if (bookstandConfigs == null) {
            bookstandConfigs = new ArrayList<>();
        }
        if (list != null) {
            bookstandConfigs.addAll(list);
        }
    }

    /**
     * Compares signature with productId ignoring case and updates every match, so duplicate
     * entries all change together. Each cached signature must be non-null.
     */
    public static void setConfigChecked(String productId, boolean checked) {
        for (StoreConfig config : bookstandConfigs) {
            if (config.signature.equalsIgnoreCase(productId)) {
                config.isReady = checked;
            }
        }
    }

    /**
     * Reads the "login" flag in the "login" preferences; login() sets it to true and logout() sets
     * it to false.
     */
    public static boolean isLoggedIn(final Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return prefs.getBoolean("login", false);
    }

    /**
     * On Android Q and later the answer is always true. On older versions it is the flag set by
     * setExternalStorageRead, which defaults to false, and the context must be non-null.
     */
    public static boolean canReadExternalStorage(final Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return prefs.getBoolean("pref_external_storage_read", false);
    }
    /**
     * Writes only true; nothing here ever clears the flag again.
     */
    public static void setExternalStorageRead(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_external_storage_read", true);
        editor.apply();
    }

    /**
     * Returns -1 for a null context so that case differs from a stored balance or the default of
     * 0.
     */
    public static int getEmoney(final Context context) {
        if (context == null) {
            return -1;
        }

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return prefs.getInt("emoney", 0);
    }

    public static void setEmoney(final Context context, final int money) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("emoney", money);
        editor.apply();
    }

    /**
     * Kept in a separate "romancebookdata" preferences file; the login and certification handlers
     * check it to decide whether to start certification.
     */
    public static boolean isAdultCertified(final Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);
        return prefs.getBoolean("adultcert", false);
    }

    public static void setAdultCertified(final Context context, final boolean diff) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("adultcert", diff);
        editor.apply();
    }

    /**
     * Uses the stored id only when it is non-empty and lacks the sentinel. Otherwise it resolves
     * again, which can give an empty string when the read permission is missing before Q.
     */
    public static String getDeviceId(final Context context) {
        if (context == null) {
            return "";
        }

        SharedPreferences prefs = context.getSharedPreferences("dologin", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("dodeviceid", "");
        if (deviceId.length() > 0
                && !deviceId.contains(ILLEGAL_DEVICE_SENTINEL)) {
            return deviceId;
        }
        return resolveDeviceId(context);
    }

    /**
     * Always makes a new identifier, even when one is stored, and saves it to preferences and,
     * before Q, to the file. The WifiManager comes from the application context.
     */
    public static String createDeviceId(final Context context) {
        String deviceId = AppUtils.getIdentifier(
                context,
                context != null ? (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) : null
        );
        saveDeviceId(context, deviceId);
        return deviceId;
    }

    /**
     * Returns null for a null context, a missing or empty file, or an id containing the sentinel.
     * A usable id is copied back into preferences, and into the file again before Q.
     */
    public static String loadDeviceIdFromFile(final Context context) {
        if (context == null) {
            return null;
        }

        String deviceId = readDeviceIdFile();
        if (deviceId != null && deviceId.length() >= 1) {
            if (deviceId.contains(ILLEGAL_DEVICE_SENTINEL)) {
                return null;
            }
            saveDeviceId(context, deviceId);
            return deviceId;
        }
        return null;
    }

    /**
     * Before Q without READ_EXTERNAL_STORAGE, returns "" at once and saves nothing. Before Q with
     * the permission, it tries the file first. On Q and later the id stays "", so a new identifier
     * is always made there.
     */
    private static String resolveDeviceId(final Context context) {
        if (context == null) {
            return null;
        }

        String deviceId = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return deviceId;
            }
            deviceId = readDeviceIdFile();
        }

        // readDeviceIdFile can return null or an empty string, and both lead here. A fresh
        // identifier is then saved to preferences and, before Q, written to the file for later
        // reinstalls to find.
        if (AppUtils.isNullOrEmpty(deviceId) || deviceId.contains(ILLEGAL_DEVICE_SENTINEL)) {
            deviceId = AppUtils.getIdentifier(
                context,
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE)
            );

            SharedPreferences prefs = context.getSharedPreferences("dologin", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("dodeviceid", deviceId);
            editor.apply();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                writeDeviceIdFile(deviceId);
            }
        } else {
            // The file held a usable id, so it is copied into preferences and later calls to
            // getDeviceId return early.
            SharedPreferences prefs = context.getSharedPreferences("dologin", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("dodeviceid", deviceId);
            editor.apply();
        }
        return deviceId;
    }

    /**
     * Writes preferences first, then mirrors the id to the external file before Q. The context
     * must be non-null.
     */
    private static void saveDeviceId(final Context context, final String did) {
        SharedPreferences prefs = context.getSharedPreferences("dologin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dodeviceid", did);
        editor.apply();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            writeDeviceIdFile(did);
        }
    }

    /**
     * Stored alongside the device id in "dologin"; nothing in this class reads it except
     * isDeviceRegistered.
     */
    public static void setDeviceRegistered(final Context context, boolean flag) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("dologin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dodeviceregister", flag);
        editor.apply();
    }

    public static boolean isDeviceRegistered(final Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences("dologin", Context.MODE_PRIVATE);
        return prefs.getBoolean("dodeviceregister", false);
    }

    /**
     * One entry per product in "doguid", keyed by productId. A second save for the same product
     * overwrites the first. Empty or null ids and guids are ignored.
     */
    public static void saveBookGuid(final Context context, final String productId, final String guid) {
        if (context == null) {
            return;
        }

        if (productId != null && productId.length() >= 1 && guid != null && guid.length() >= 1) {
            SharedPreferences prefs = context.getSharedPreferences("doguid", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(productId, guid);
            editor.apply();
        }
    }

    /**
     * Gives null both for a null context and for a product with no saved guid.
     */
    public static String getBookGuid(final Context context, final String productId) {
        if (context == null) {
            return null;
        }

        SharedPreferences prefs = context.getSharedPreferences("doguid", Context.MODE_PRIVATE);
        return prefs.getString(productId, null);
    }

    /**
     * Shares the "doguid" file with the product-to-guid entries, under its own fixed key.
     */
    public static boolean isFillCoinWarningShown(final Context context) {
        if (context == null) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences("doguid", Context.MODE_PRIVATE);
        return prefs.getBoolean("dovisiblefillcoinwarningmsg", false);
    }

    public static void setFillCoinWarningShown(final Context context, final boolean show) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("doguid", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dovisiblefillcoinwarningmsg", show);
        editor.apply();
    }

    /**
     * Stores any named integer in "dologin", the same file as the device id. A null or empty name
     * is ignored.
     */
    public static void setDevicePref(final Context context, final String name, final int value) {
        if (context == null) {
            return;
        }

        if (name == null || name.length() < 1) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("dologin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, value);
        editor.apply();
    }

    /**
     * Gives 0 for a missing name and for a null context alike.
     */
    public static int getDevicePref(final Context context, final String name) {
        if (context == null) {
            return 0;
        }

        SharedPreferences prefs = context.getSharedPreferences("dologin", Context.MODE_PRIVATE);
        return prefs.getInt(name, 0);
    }

    /**
     * Reads the whole file into a buffer sized by its length and decodes it as UTF-8. It returns
     * null on Q and later or when the file is absent, and "" when reading throws.
     */
    private static String readDeviceIdFile() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }


        File file = new File(new StringBuilder().append(dataPath).append(SYSTEM_FILE).toString());
        if (!isValidFile(file)) {
            return null;
        }

        String readString = "";
        if (file != null && file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                byte[] readBytes = new byte[(int) file.length()];
                fis.read(readBytes);
                readString = new String(readBytes, StandardCharsets.UTF_8);

                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return readString;
    }

    /**
     * Drives updateMoreTabIcon. BookstandRefreshTask sets it when new notices arrive, and
     * setInterestNotice can clear it.
     */
    public static boolean isInterestNoticeOn(final Context context) {
        if (context == null ) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences("pref_interest_notice", Context.MODE_PRIVATE);
        return prefs.getBoolean("new_interest_notice", false);
    }

    public static void setInterestNotice(final Context context, final boolean flag) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("pref_interest_notice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("new_interest_notice", flag);
        editor.apply();
    }

    /**
     * Falls back to 72 hours when no positive value is stored. For example, a stored 0 gives 72
     * and a stored 24 gives 24. updateInterestNoticeDate stores the value the server sends.
     */
    private static int getIntervalHour(Context context) {
        int interval = AppUtils.getIntPref(context, "interval_hour");
        if(interval < 1) {
            interval = 72;
        }

        return interval;
    }

    /**
     * Fetches interest notices in the background, then on the main thread saves them, records the
     * interval and turns on the notice icon when any items came back. The productId field holds
     * the user id that refreshBookstand passes in.
     */
    private static class BookstandRefreshTask extends AsyncTask<Void, Void, AlertList> {
        private final Activity activity;
        private final String productId;
        private final ImageButton button;

        BookstandRefreshTask(Activity activity, String productId, ImageButton button) {
            this.activity = activity;
            this.productId = productId;
            this.button = button;
        }

        @Override
        protected AlertList doInBackground(Void... objects) {
            // A network request for notices newer than the user's last write date.
            AlertList result = BookstandManager.fetchBookstandData(activity, productId);

            return result;
        }

        @Override
        protected void onPostExecute(AlertList result) {
            super.onPostExecute(result);

            // A null or unloaded result saves nothing and leaves the last write date alone, so the
            // next shouldRefresh call still sees the older date.
            if (result == null) {
                return;
            }

            if (result.loaded == false) {
                return;
            }

            if (result.items != null) {
                for (AlertList.AlertItem r : result.items) {
                    if (r == null) {
                        continue;
                    }

                    boolean checkRequest = false;
                    boolean checkDownload = false;
                    for (AlertList.AlertItem t : result.items) {
                        if (t == null) {
                            continue;
                        }

                        if (AppUtils.equalsIgnoreCaseNonEmpty(r.productId, t.productId)) {
                            if (t.classType == 1) {
                                checkRequest = true;
                            } else if (t.classType == 2) {
                                checkDownload = true;
                            }

                            if (checkRequest && checkDownload) {
                                break;
                            }
                        }
                    }
                }

            }

            // Stores the server's interval before saving, so the next shouldRefresh uses it; a
            // non-positive interval keeps the previous one.
            updateInterestNoticeDate(activity, result.timeInterval);


            // Saving also sets the user's write date to now, which restarts the shouldRefresh
            // interval.
            saveBookstand(activity, result);


            // An empty list has still been saved and dated above, but it leaves the notice flag
            // and icon as they were.
            ArrayList<AlertList.AlertItem> finalBookstand = result.items;
            if(finalBookstand == null) {
                return;
            }
            if (finalBookstand.size() < 1) {
                return;
            }


            // Sets the flag first, because updateMoreTabIcon reads it to choose the drawable.
            setInterestNotice(activity, true);
            updateMoreTabIcon(activity, button);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Compares the user's last write date with the interval from getIntervalHour (72 hours by
     * default) using AppUtils.isPastHoursMinutes. A date that fails to parse always triggers a
     * refresh. A user with no stored date is measured from the three-months-ago fallback.
     */
    public static boolean shouldRefresh(final Context context, final String userId) {
        final String dateString = getLastUpdateDate(context, userId);
        final Date date = AppUtils.parseDateTime(dateString);
        if (date != null) {
            int intervalHour = getIntervalHour(context);
            boolean updated = AppUtils.isPastHoursMinutes(date, intervalHour, 0);
            return updated;

        }
        return true;
    }

    /**
     * Blocking; BookstandRefreshTask calls it from doInBackground. It asks only for notices after
     * the user's last write date.
     */
    public static AlertList fetchBookstandData(final Activity activity, final String userId) {
        RentalClient client = new RentalClient(activity);
        String mostRecentDate = getLastUpdateDate(activity, userId);

        AlertList result = client.getInterestNotices(mostRecentDate, userId);

        return result;
    }

    /**
     * With no stored date it uses now minus three months, in "yyyy-MM-dd HH:mm:ss" form.
     * Calendar.add clamps the day to the length of the target month.
     */
    private static String getLastUpdateDate(Context context, String userId) {
        InterestNoticeDb db = new InterestNoticeDb(context);

        String mostRecentDate = db.getUserWriteDate(context, userId);
        if (mostRecentDate == null || mostRecentDate.length() < 1) {
            Date date = new Date(System.currentTimeMillis());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.MONTH, -3);
            date = calendar.getTime();

            mostRecentDate = AppUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss");
        }
        return mostRecentDate;
    }

    /**
     * Returns at once while the interval has not passed. It uses THREAD_POOL_EXECUTOR, so the
     * fetch does not wait behind tasks on the default serial executor such as BookstandCheckTask.
     */
    public static void refreshBookstand(final Activity activity, final ImageButton button) {
        final String userId = getUserId(activity);
        boolean updated = shouldRefresh(activity, userId);
        if (!updated) {
            return;
        }


        new BookstandRefreshTask(activity, userId, button).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A null list or null items saves nothing and leaves the date alone. An empty item list still
     * updates the write date, and so still delays the next refresh.
     */
    public static void saveBookstand(Context context, AlertList al) {
        if (al == null) {
            return;
        }

        if (al.items == null) {
            return;
        }

        InterestNoticeDb db = new InterestNoticeDb(context);
        String userId = getUserId(context);

        if (al.items.size() > 0) {

            // Walks from the last item to the first, so the first item in the list is the last one
            // saved.
            for (int i = al.items.size() - 1; i >= 0; --i) {
                AlertList.AlertItem item = al.items.get(i);
                if (item != null) {
                    db.saveNotice(context, item, userId);
                }
            }
        }

        db.saveUserWriteDate(context, userId,  AppUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Reads the notices stored under getUserId, but saves the changed ones under the userId
     * argument. Each notice whose productId equals guid, ignoring case, gets type set to flag. An
     * empty userId or guid does nothing.
     */
    public static void updateBookFlag(Context c, String userId, String guid, int flag) {
        if (c == null || userId == null || guid == null) {
            return;
        }

        if (userId.length() < 1 || guid.length() < 1) {
            return;
        }

        InterestNoticeDb db = new InterestNoticeDb(c);
        String dbUserId = getUserId(c);
        AlertList alerts = db.getNotices(c, dbUserId);
        if (alerts == null) {
            return;
        }

        if (alerts.items == null) {
            return;
        }
        for (AlertList.AlertItem item : alerts.items) {
            if (item == null) {
                continue;
            }

            if (item.productId == null) {
                continue;
            }
            if (item.productId.equalsIgnoreCase(guid)) {
                item.type = flag;
                db.saveNotice(c, item, userId);
            }
        }
    }

    /**
     * Uses the application context, so the background task keeps no reference to the Activity;
     * openReader calls it after starting the reader.
     */
    public static void startBookstandCheck(final Activity activity) {
        if (activity == null) {
            return;
        }

        Context context = activity.getApplicationContext();
        if (context == null) {
            return;
        }


        final String userId = getUserId(context);
        final String versionName =ApplicationClass.getVersionName();
        final String deviceId = getDeviceId(context);

        BookstandCheckTask task = new BookstandCheckTask(context);
        task.execute(userId, versionName, deviceId);
    }

    /**
     * Picks between the two drawables using the stored notice flag; a null button is skipped.
     */
    public static void updateMoreTabIcon(Context context, ImageButton menuButton) {
        if (menuButton == null) {
            return;
        }

        final int resId = isInterestNoticeOn(context) ? R.drawable.btnmoretab_n : R.drawable.btnmoretab;
        menuButton.setImageResource(resId);
    }

    /**
     * Saves the current time to the minute under the key exactly as spelled here; anything reading
     * it must use the same spelling.
     */
    public static void updateInterestNoticeDate(Context context, int intervalHour) {
        AppUtils.putStringPref(context, "last_received_interestn_otice_date", AppUtils.formatNow("yyyy-MM-dd HH:mm"));
        if (intervalHour > 0) {
            AppUtils.putIntPref(context, "interval_hour", intervalHour);
        }
    }

    /**
     * Creates the directory and file when needed and writes the id bytes. It returns false for a
     * null or empty id, or when the file could not be created.
     */
    private static boolean writeDeviceIdFile(String did) {
        boolean writeSuccess = false;

        if (did != null && did.length() > 0) {
            String dir = dataPath;
            // The same path that readDeviceIdFile builds from dataPath and SYSTEM_FILE.
            String file = dataPath + "system";

            File fileParent = ensureDirectory(dir);

            File systemFile = createFileIfMissing(fileParent, file);
            if (systemFile != null && systemFile.exists()) {

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(systemFile);
                    fos.write(did.getBytes());
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch(IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reported as written once the file exists, even if the write failed.
                writeSuccess = true;

            }
        }


        return writeSuccess;
    }

    /**
     * True only for an existing regular file; a directory with the same name does not count.
     */
    private static boolean isValidFile(File f) {
        return f != null && f.exists() && f.isFile();
    }

    /**
     * The mkdirs result is not checked, so the returned File may not exist; createFileIfMissing
     * then sees it is not a directory.
     */
    private static File ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Returns null when dir is not a directory. Otherwise it returns the File even if
     * createNewFile failed, which is why writeDeviceIdFile checks exists() as well.
     */
    private static File createFileIfMissing(File dir, String fullPath) {
        if(!dir.isDirectory()){
            return null;
        }

        File file = new File(fullPath);
        if (!file.exists()) {
            AppUtils.logDebug("TEST", "!file.exists");
            try {
                boolean makeSuccess = file.createNewFile();
                AppUtils.logDebug("TEST", "make file = " + (makeSuccess ? "Success" : "Fail"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /** The password is kept only as its SHA-256 digest (hex), never as plain text. */
    private static String passwordDigest(final String pw) {
        try {
            StringBuilder hex = new StringBuilder();
            // SHA-256 over the UTF-8 bytes, each byte written as two lowercase hex digits, giving
            // 64 characters. A byte of -1 formats as "ff", because %02x treats a Byte as unsigned.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(pw.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Id, digest and flag go into one editor and one apply, so they are written together.
     */
    private static void saveLoginCredentials(final Context context, final String userId, final String pw) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("loginID", userId);
        editor.putString("loginPW", passwordDigest(pw));
        editor.putBoolean("login", true);
        editor.apply();
    }

    /**
     * Clears only the flag; loginID and the digest stay stored. The user id is then switched to
     * the device id, which is what getUserId now returns.
     */
    public static void logout(final Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("login", false);
        editor.apply();
        AppUtils.applyUserId(context, getDeviceId(context));
    }

    /**
     * Does nothing while already logged in, so switching accounts needs logout first. Otherwise it
     * saves the credentials and applies the new user id.
     */
    public static void login(final Context context, final String userId, final String pw) {
        if (context == null) {
            return;
        }

        if (isLoggedIn(context)) {
            return;
        }

        saveLoginCredentials(context, userId, pw);
        AppUtils.applyUserId(context, userId);
    }

    /**
     * Gives "" when no id was ever saved.
     */
    private static String getLoginId(final Context context) {
        if (context == null) {
            return "";
        }

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        return prefs.getString("loginID", "");
    }

    /**
     * Null context gives null. A logged-in user gets the stored login id. Otherwise the result is
     * one of two fixed labels, the longer one when defaultOmittedPrefix is true.
     */
    public static String getLoginLabel(final Context context, final boolean defaultOmittedPrefix) {
        if (context == null) {
            return null;
        }
        else if (isLoggedIn(context)) {
            return getLoginId(context);
        }
        else if (defaultOmittedPrefix) {
            return "미등록 회원";
        }
        else {
            return "미등록 ";
        }
    }

    /**
     * Replaces only the stored digest; the login flag and id stay as they were.
     */
    public static void setLoginPassword(final Context context, final String pw) {
        if (context == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("loginPW", passwordDigest(pw));
        editor.apply();
    }

    public static String getDefaultLoginLabel(Context context) {
        return getLoginLabel(context, true);
    }

    /**
     * The identity used for the server checks and the notice database: the login id while logged
     * in, otherwise the device id, which getDeviceId may create on first use.
     */
    public static String getUserId(final Context context) {
        if (context == null) {
            return null;
        }

        if (isLoggedIn(context)) {
            return getLoginId(context);
        }
        else {
            return getDeviceId(context);
        }
    }

    /**
     * Requires a non-empty product id and book number. It forwards the three extras to
     * appClubStand under the same keys with request code 104. classify is passed on as -1 when
     * absent.
     */
    public static boolean handleWebReaderDownload(Activity activity, Intent data) {
        if(activity != null && data != null) {
            String productId = data.getStringExtra("willDownloadBookFromWebReader_productId");
            String bookNum = data.getStringExtra("willDownloadBookFromWebReader_bookNum");
            int classify = data.getIntExtra("willDownloadBookFromWebReader_classify", -1);

            boolean success = (productId != null && productId.length() >= 1 && bookNum != null && bookNum.length() >= 1);

            if(success) {
                Intent i = new Intent(activity.getBaseContext(), appClubStand.class);
                i.putExtra("willDownloadBookFromWebReader_productId", productId);
                i.putExtra("willDownloadBookFromWebReader_bookNum", bookNum);
                i.putExtra("willDownloadBookFromWebReader_classify", classify);

                activity.startActivityForResult(i, 104);
                return true;
            }
        }
        return false;
    }

    /**
     * Only result code 9999 is handled: the "gotoserial" value, when non-empty, is passed up by
     * giving this activity the same result. The activity is not finished here; the caller does
     * that.
     */
    public static boolean handleSerialResult(int resultCode, Intent data, Activity activity) {
        if(resultCode == 9999){
            String gotoserial=null;
            if(data!=null) {
                gotoserial = data.getStringExtra("gotoserial");
            }

            Intent intent = new Intent();
            if(gotoserial!=null && gotoserial.length()>0){
                intent.putExtra("gotoserial", gotoserial);
            }
            activity.setResult(9999, intent);
            return true;
        }
        return false;
    }
    /**
     * Same pattern as handleSerialResult, but for result code 999 and the "gotostore" extra.
     */
    public static boolean handleStoreResult(int resultCode, Intent data, Activity activity){
        if(resultCode == 999){
            String gotostore=null;
            if(data!=null) {
                gotostore = data.getStringExtra("gotostore");
            }

            Intent intent = new Intent();
            if(gotostore!=null && gotostore.length()>0){
                intent.putExtra("gotostore", gotostore);
            }
            activity.setResult(999, intent);
            return true;
        }
        return false;
    }

    /**
     * Builds the same 999 result that handleStoreResult forwards; an empty product id leaves the
     * extra out.
     */
    public static void setStoreResult(Activity activity, String productId) {
        Intent intent = new Intent();
        if (productId != null && productId.length() > 0) {
            intent.putExtra("gotostore", productId);
        }
        activity.setResult(999, intent);
    }

    /**
     * Reads the "aipid", "aibs" and "aia" extras that startAdultCertification puts. Only action
     * 501 opens anything: serial detail with request 121 when serial is true, store detail
     * otherwise. Any RESULT_OK returns true, even when nothing opens.
     */
    public static boolean handleAdultCertResult(int resultCode, Intent data, Activity activity) {
        if(resultCode== Activity.RESULT_OK) {
            if(data != null) {
                String book_productID = null;
                boolean serial = false;
                int event = 500;
                book_productID = data.getStringExtra("aipid");
                serial = data.getBooleanExtra("aibs", false);
                event = data.getIntExtra("aia", 500);
                if (event == 501) {
                    if (serial) {
                        Intent i = new Intent(activity, appClubSerialDetail.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        i.putExtra("product_id", book_productID);
                        i.putExtra("auto_open", false);
                        activity.startActivityForResult(i, 121);
                    } else {
                        openProductDetail(activity, book_productID);
                    }
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Reads the extras startRegister puts. Adult books the user has not yet certified go to
     * certification, serial books to startSerial, and the rest to store detail. An empty product
     * id opens nothing but still returns true.
     */
    public static boolean handleSerialLoginResult(int resultCode, Intent data, Activity activity) {
        if(resultCode== Activity.RESULT_OK) {
            if(data != null) {
                String productID = null;
                boolean serial = false;
                boolean adult = false;
                productID = data.getStringExtra("will_open_product_id");
                serial = data.getBooleanExtra("will_open_product_is_serial", false);
                adult = data.getBooleanExtra("will_open_product_adult", false);

                if (productID != null && productID.length() > 0) {
                    if(adult == true && isAdultCertified(activity)==false) {

                        startAdultCertification(activity, productID, serial);
                    }else if(serial) {

                        startSerial(activity, productID, false);
                    }else{

                        openStoreDetail(activity, productID);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Result code 5032 does nothing. 5030 starts registration carrying the book, and 5031 opens
     * the password screen; both still return false. 5033 shows the gift popup when the count is
     * above 0, otherwise routes the book, and returns true.
     */
    public static boolean handleLoginResult(int resultCode, Intent data, Activity activity) {
        if(resultCode != 5032) {
            int eventGiftCount = -1;
            String productID=null;
            boolean adult=false;
            boolean serial=false;
            if(data!=null){
                productID = data.getStringExtra("book_product_id");
                adult = data.getBooleanExtra("adult_book", false);
                serial = data.getBooleanExtra("serial_book", false);
                // The count is 0 when the extra is missing and -1 when data is null; neither is
                // above 0, so both skip the gift popup.
                eventGiftCount = data.getIntExtra("event_Gift_count", 0);
            }
            if(resultCode == 5030){
                startRegister(activity, productID, serial, adult);
            }else if(resultCode == 5031){

                Intent intent = new Intent(activity, appClubFindPassword.class);
                activity.startActivity(intent);
            }else if(resultCode == 5033) {
                if(eventGiftCount>0){
                    Intent intent = new Intent(activity, appClubEventGiftPopup.class);
                    intent.putExtra("event_gift_count", eventGiftCount);
                    activity.startActivity(intent);
                }else if (productID != null && productID.length() > 0) {
                    boolean cert = isAdultCertified(activity);
                    // An adult book the user has not certified goes to certification first.
                    // handleAdultCertResult then opens it, because startAdultCertification sets
                    // the 501 action.
                    if(adult==true && cert == false) {
                        startAdultCertification(activity, productID, serial);
                        return true;
                    }else if(serial) {

                        Intent i = new Intent(activity, appClubSerialDetail.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        i.putExtra("product_id", productID);
                        i.putExtra("auto_open", false);
                        activity.startActivityForResult(i, 121);
                    }else{
                        openProductDetail(activity, productID);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The extras are added only for a non-empty product id. Without them, handleAdultCertResult
     * sees the default action 500 and opens nothing.
     */
    public static void startAdultCertification(Activity activity, String productId, boolean serial) {
        Intent intent = new Intent(activity, appClubAdultCertification.class);
        if (productId != null && productId.length() > 0) {
            intent.putExtra("aipid", productId);
            intent.putExtra("aibs", serial);
            intent.putExtra("aia", 501);
        }
        activity.startActivityForResult(intent, 108);
    }

    /**
     * Starts the cover screen with request 142 only when both values are non-empty, and returns
     * whether it did.
     */
    public static boolean openBigCover(Activity activity, String productId, String coverImageUrl) {
        if (activity == null) {
            return false;
        }

        if (productId != null && productId.length() >= 1 && coverImageUrl != null && coverImageUrl.length() >= 1) {
            Intent intent = new Intent(activity, BigCoverActivity.class);
            intent.putExtra("product_id", productId);
            intent.putExtra("cover_img_url", coverImageUrl);
            activity.startActivityForResult(intent, 142);
            return true;
        }
        return false;
    }

    /**
     * Request 117; the book extras it puts are read back by handleLoginResult under the same keys.
     */
    public static void startLogin(Activity activity, String productId, boolean serial, boolean adult) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, appClubLoginDialog.class);
        if (productId != null && productId.length() > 0) {
            intent.putExtra("book_product_id", productId);
            intent.putExtra("serial_book", serial);
            intent.putExtra("adult_book", adult);
        }
        activity.startActivityForResult(intent, 117);
    }

    /**
     * Request 140; handleSerialLoginResult reads the same three keys back.
     */
    public static void startRegister(Activity activity, String productId, boolean serial, boolean adult) {
        Intent intent = new Intent(activity, appClubRegister.class);
        if (productId != null && productId.length() > 0) {
            intent.putExtra("will_open_product_id", productId);
            intent.putExtra("will_open_product_is_serial", serial);
            intent.putExtra("will_open_product_adult", adult);
        }
        activity.startActivityForResult(intent, 140);
    }

    /**
     * Uses the same Intent and request code 102 as openProductDetail.
     */
    public static void openStoreDetail(Activity activity, String productId) {
        Intent intent = new Intent(activity, appClubStoreDetail2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(appClubStoreDetail2.IntentExtras.productId, productId);
        activity.startActivityForResult(intent, 102);
    }

    /**
     * Passes a null product and a price of 0, so no purchase extras are added.
     */
    public static void startFillCoin(Activity activity, int parentTab, boolean visibleBottomMenu) {
        startFillCoin(activity, parentTab, visibleBottomMenu, null, false, 0);
    }

    /**
     * Purchase extras are added only for a non-empty product and a positive price. For example,
     * price 0 with a valid product opens the charge screen with no book attached.
     */
    public static void startFillCoin(Activity activity, int parentTab, boolean visibleBottomMenu, String productId, boolean adult, int price) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, appClubFillCoin2.class);
        intent.putExtra("parent_tab_info", parentTab);
        intent.putExtra("visible_bottom_menu", visibleBottomMenu);
        if (productId != null && productId.length() > 0 && price > 0) {
            intent.putExtra("will_buy_book_productID", productId);
            intent.putExtra("will_buy_book_adult_flag", adult);
            intent.putExtra("will_buy_book_price", price);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(intent, 116);
    }

    /**
     * Fills fields by position, not by matching names. For example, newFlag sets adult, serial
     * sets purchased, adultOnly sets preview and autoGift sets free. Booleans become "Y"/"N", and
     * adultTab becomes "0"/"1". readRate starts at 0 and downDate empty.
     */
    private static BookRecord buildBookRecord(String productId, String bookNo, String title, String authorName, String vendorName, boolean newFlag, int volume, int position, int totalIndex, boolean completedFlag, int bookClassify, String bookNum, String bookCollectionName, String bookTitle, String downUrl, boolean serial, boolean adultOnly, boolean adultTab, boolean autoGift, String infoUrl, String coverImageUrl, String bookFormat, int storeLevel) {
        BookRecord record = new BookRecord();
        record.productId = productId;
        record.bookGuid = bookNo;
        record.title = title;
        record.author = authorName;
        record.publisher = vendorName;
        record.adult = (newFlag == false ? "N" : "Y");
        record.volume = volume;
        record.svol = position;
        record.evol = totalIndex;

        record.concluded = (completedFlag == false ? "N" : "Y");
        record.bookKind = bookClassify;
        record.productName = bookNum;
        record.seriesName = bookCollectionName;
        record.seriesId = bookTitle;
        record.nextBookNum = downUrl;
        record.downDate = "";
        record.purchased = (serial == false ? "N" : "Y");
        record.preview = (adultOnly == false ? "N" : "Y");
        record.direction = (adultTab == false ? "0" : "1");
        record.free = (autoGift == false ? "N" : "Y");
        record.expiryDate = infoUrl;
        record.coverImgUrl = coverImageUrl;
        record.downUrl = bookFormat;
        record.readRate = 0;

        record.totalBookCount = storeLevel;
        return record;
    }

    /**
     * Returns null for a null context, a null header or list, or an empty header product id; the
     * last case also shows a toast. Otherwise it inserts one "book" row per item and returns the
     * records it built.
     */
    public static ArrayList<BookRecord> saveBookList(Context a, BookInfo2 header, ArrayList<BookItem> items, int classify) {
        if (a == null) {
            AppUtils.logDebug("TEST", "주요 정보가 누락되어있습니다.(0)");
            return null;
        }

        if(header == null || items == null) {
            return null;
        }

        if(header.productId == null || header.productId.length() < 1) {
            Toast.makeText(a, "주요 정보가 누락되어있습니다.(1)", Toast.LENGTH_SHORT).show();
            return null;
        }

        ClubStandBookHelper bookHelper = new ClubStandBookHelper(a);
        // One writable connection serves the whole batch and is closed after the loop.
        SQLiteDatabase db = bookHelper.getWritableDatabase();

        ArrayList<BookRecord> records = new ArrayList<BookRecord>();

        for(BookItem book : items){
            BookRecord record = new BookRecord();
            record.bookGuid =book.bookNum;
            record.title = book.title;
            record.author = header.author;
            record.publisher = header.publisher;
            record.adult = (header.adult == false ? "N" : "Y"); //신작
            // classify chooses one flag. 1 sets free, 2 sets purchased, 3 sets preview, and any
            // other value leaves all three "N". For example, classify 2 gives purchased "Y",
            // preview "N", free "N".
            record.purchased = (classify == 2 ? "Y" : "N");        //연재작
            record.preview = (classify == 3 ?"Y":"N");
            record.nextProductId = "";

            //표지이미지
            record.coverImgUrl = book.coverUrl;
            // Starts at -1, unlike buildBookRecord's 0, so rows from this path carry a different
            // initial read rate.
            record.readRate = -1;

            record.productId = header.productId;
            record.nextBookNum = book.nextBookNum;

            record.free = (classify == 1 ?"Y":"N");

            record.direction = book.direction;

            record.expiryDate = book.expireDate;
            record.downDate = "";
            record.productName = "";
            //시리즈명
            record.seriesName = header.title;
            //권(volume)
            record.volume = book.vol;
            //읽은페이지
            record.svol = header.svolume;
            //전페이지
            record.evol = header.evolume;
            //완결
            record.concluded = (header.concluded == false ? "N" : "Y");
            record.seriesId = header.productId;

            record.downUrl = book.bookUrl;

            record.bookKind = header.kind;
            ContentValues values = AppConfig.bookToValues(record);
            db.insert("book", null, values);
            records.add(record);
        }
        db.close();
        return records;
    }

    /**
     * Runs in two passes. The first marks which books already exist locally and deletes local
     * previews being replaced by a full copy. The second inserts missing books and updates the
     * product fields of existing ones. An empty list or a null header does nothing.
     */
    public static void saveDownloadedBooks(Context context, ArrayList<BookDownInfo> list, StoreDetailHeader header) {
        if (list != null && list.size() >= 1) {
            if (header == null) {
                return;
            }

            AppConfig repository = new AppConfig(context);
            for (BookDownInfo info : list) {
                BookRecord record = repository.getBook(info.bookNum);
                // Counts a book as downloaded when a local record with a non-empty guid exists.
                info.downloaded = record != null && record.bookGuid.length() >= 1;
                // A local preview row is deleted when the incoming preview value is 1 or 2, so the
                // second pass inserts it as a full row. For example, local preview "Y" with
                // incoming 2 is reinserted with purchased "Y".
                if (record != null && AppUtils.isYes(record.preview)) {
                    int classify = info.preview;
                    if (classify != 1 && classify != 2) {
                        continue;
                    }
                    repository.deleteBook(info.bookNum);
                    info.downloaded = false;
                }
            }

            SQLiteDatabase db = new ClubStandBookHelper(context).getWritableDatabase();
            for (BookDownInfo info : list) {
                long insert;
                if (!info.downloaded) {
                    int classify = info.preview;
                    // Maps classify onto the flags: 2 sets purchased, 3 sets preview, and 1 sets
                    // free. The kind is fixed at 500, the two volume positions at 0, and
                    // header.volumes becomes totalBookCount.
                    BookRecord record = buildBookRecord(info.productId, info.bookNum, info.title, header.author, header.publisher, header.adult, info.vol, 0, 0, header.concluded, 500, info.productName, info.seriesName, info.seriesId, info.nextBookNum, classify == 2, classify == 3, info.direction, classify == 1,
                            info.expireDate, info.coverUrl, info.bookUrl, header.volumes);
                    if (record == null) {
                        Toast.makeText(context, "책 제작 실패", Toast.LENGTH_SHORT).show();
                        continue;
                    }
                    insert = db.insert("book", null, AppConfig.bookToValues(record));
                } else {
                    // Books already present with preview value 3 are skipped; for other values
                    // only the product fields are updated, matched by bookguid.
                    if (info.preview == 3) {
                        continue;
                    }
                    insert = db.update("book", AppConfig.productValues(info.productId, info.seriesId, info.seriesName, info.expireDate, header.volumes),
                            "bookguid=?", new String[]{info.bookNum});
                }
                AppUtils.logDebug("Test",
                        String.format("ERR:(DB) %s %s ( %s / %s )", info.downloaded ? "Add" : "Update",
                        insert >= 0L ? "Success" : "Fail", info.bookNum, info.title));
            }
            db.close();
        }
    }

    /**
     * Same screen and request code 102 as openStoreDetail.
     */
    private static void openProductDetail(Activity activity, String productId) {
        Intent intent = new Intent(activity, appClubStoreDetail2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(appClubStoreDetail2.IntentExtras.productId, productId);
        activity.startActivityForResult(intent, 102);
    }

    /**
     * Reads the extras the reader returns. Any result other than RESULT_OK, or no data, stops
     * here, with a toast only in debuggable builds. When a guid is present, a read percent of 0 or
     * more is saved first.
     */
    public static void handleBookReturn(Activity activity, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            if (AppUtils.isDebuggable(activity)) {
                Toast.makeText(activity, "메모리 오류 발생(1)", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (data == null) {
            if (AppUtils.isDebuggable(activity)) {
                Toast.makeText(activity, "메모리 오류 발생(2)", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Compares simple class names; the stand and product screens are started only when the
        // current activity is not appClubStand.
        boolean isOriginBookStandActivity = activity.getClass().getSimpleName().equals(appClubStand.class.getSimpleName());

        String productId = data.getStringExtra("read_book_product_id");
        String bookGuid = data.getStringExtra("read_book_guid");
        int readPercent = data.getIntExtra("read_book_read_per", -1);
        int nextEventType = data.getIntExtra("next_event_type", 801);
        String mostRecentGuid = null;
        // 803 and 804 open the book named by "will_open_book_num", and 802 reopens the book just
        // read. 801, the default, has no target.
        if (nextEventType == 803 || nextEventType == 804) {
            mostRecentGuid = data.getStringExtra("will_open_book_num");
        } else if (nextEventType == 802) {
            mostRecentGuid = bookGuid;
        }

        boolean openBookFirstPage = data.getBooleanExtra("will_open_book_first_page", false);
        boolean supportNewDetail = data.getBooleanExtra("support_new_detail", false);

        final boolean hasBookGuid = (bookGuid != null && !bookGuid.isEmpty());

        if (hasBookGuid) {
            AppConfig repository = new AppConfig(activity);
            if (readPercent >= 0) {
                repository.setReadRate(readPercent, bookGuid);
            }
        }

        // Both 803 and 804 stop here when the target guid is empty; otherwise they go on to open
        // the target book.
        if (nextEventType == 803) {

            boolean success = mostRecentGuid != null && !mostRecentGuid.isEmpty();
            if (!success) {
                return;
            }
        } else if (nextEventType == 804) {
            boolean success = mostRecentGuid != null && !mostRecentGuid.isEmpty();
            if (!success) {
                return;
            }

        } else if (nextEventType == 802) {
            if (isOriginBookStandActivity == false) {
                openStand(activity, productId, bookGuid, false, supportNewDetail);
            }
            return;
        }
        else if (nextEventType == 801) {
            if (isOriginBookStandActivity == false) {
                openStand(activity, null, null, false, false);
            }
            return;
        }

        // A target with no local record opens product detail. A record whose file path is empty
        // opens the stand to download it. Otherwise the book opens, from page 0 when the
        // first-page extra was set.
        String bookFilePath = null;
        AppConfig repository = new AppConfig(activity);
        BookRecord nextBook = repository.getBook(mostRecentGuid);
        if (nextBook != null) {
            bookFilePath = BookFileCache.getBookPath(nextBook.bookGuid);
        } else {
            if (isOriginBookStandActivity == false) {
                openProductDetail(activity, productId);
            }
            return;
        }
        boolean fileExist = bookFilePath != null && bookFilePath.isEmpty() == false;
        if (fileExist == false) {
            if (isOriginBookStandActivity == false) {
                openStand(activity, productId, mostRecentGuid, false, supportNewDetail);
            }
            return;
        } else if (openBookFirstPage == true) {
            repository.saveLastPage(activity, mostRecentGuid, 0);
        }

        openBook(activity, nextBook, false);


    }

    /**
     * Branches on forwardBookGuid being non-empty; the product id travels with it unchecked. A
     * guid opens appClubStand with the purchase extras. From appClubStore the stand opens plainly.
     * Any other activity returns 99999 and finishes without animation.
     */
    public static void openStand(final Activity activity, final String forwardProductId, final String forwardBookGuid, final boolean forwardUrlDownload, final boolean newProduct) {
        if (activity == null) {
            return;
        }


        final boolean hasProductId = (forwardBookGuid != null && !forwardBookGuid.isEmpty());

        if (hasProductId) {
            Intent intent = new Intent(activity, appClubStand.class);
            intent.putExtra("try_buybook_productid", forwardProductId);
            intent.putExtra("try_buybook_guid", forwardBookGuid);
            intent.putExtra("url_scheme_set_download", forwardUrlDownload);
            intent.putExtra("new_product_id", newProduct);
            activity.startActivityForResult(intent, 104);
            return;
        }

        final String className = activity.getClass().getSimpleName();
        final boolean isStoreActivity = className.equals(appClubStore.class.getSimpleName());

        if (isStoreActivity) {
            Intent intent = new Intent(activity, appClubStand.class);
            activity.startActivityForResult(intent, 104);
        } else {
            activity.setResult(99999, new Intent());
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Looks up the file by guid and turns the "Y"/"N" preview, purchased and concluded strings
     * into booleans. A null book does nothing.
     */
    public static void openBook(Activity activity, BookRecord book, boolean movePreviousBook) {
        if (book == null) {
            return;
        }

        String bookFilePath = BookFileCache.getBookPath(book.bookGuid);
        openReader(activity, book.bookGuid, bookFilePath, book.title, book.direction, book.beforeBookNum, book.nextBookNum, AppUtils.isYes(book.preview), AppUtils.isYes(book.purchased), movePreviousBook, book.bookKind, book.newStoreDetail, book.seriesName, book.volume, AppUtils.isYes(book.concluded), book.productId);
    }

    /**
     * With needSendResult it only sets result 9999 with "gotoserial", the form handleSerialResult
     * forwards, and does not finish. Otherwise it opens appClubSerial with request 120.
     */
    public static void startSerial(Activity activity, final String productId, boolean needSendResult) {
        if(needSendResult==true) {
            Intent intent = new Intent();

            if(productId!=null && productId.length()>0){
                intent.putExtra("gotoserial", productId);
            }
            activity.setResult(9999, intent);
        }else {
            Intent i = new Intent(activity, appClubSerial.class);
            if (productId != null && productId.length() > 0) {
                i.putExtra("will_open_product_id", productId);
            }
            activity.startActivityForResult(i, 120);
        }
    }

    /**
     * type is 3 when adultBook is true (the preview flag from openBook), otherwise 2 when serial
     * is true, otherwise 0. For example, preview "Y" with purchased "Y" gives 3, since adultBook
     * is checked first.
     */
    private static void openReader(Activity activity, String guid, String filePath, String title, String direction, String beforeBookNum, String nextBookNum, boolean adultBook, boolean serial, boolean movePreviousBook, int kind, boolean supportNewDetail, String seriesName, int volume, boolean conclude, String returnProductID){
        int type = (adultBook == true ? 3 : (serial == true ? 2 : 0));

        AppUtils.saveLastViewed(activity, "book", guid, 0);

        Intent i = new Intent(activity, xmlBookMain.class);
        i.putExtra("read_book_product_id", returnProductID);
        i.putExtra("read_book_guid", guid);
        i.putExtra("read_book_title", title);
        i.putExtra("read_book_file_path", filePath);
        i.putExtra("read_book_file_direction", direction);
        i.putExtra("read_book_type", type);
        i.putExtra("read_book_kind", kind);
        i.putExtra("read_book_series_name", seriesName);
        i.putExtra("read_book_vol", volume);
        i.putExtra("read_book_conclude", conclude);
        i.putExtra("before_book_guid", beforeBookNum);
        i.putExtra("next_book_guid", nextBookNum);
        i.putExtra("will_open_slidemenu", movePreviousBook);
        i.putExtra("support_new_detail", supportNewDetail);

        // Request 106; handleBookReturn reads back the same read_book_product_id and
        // read_book_guid keys.
        activity.startActivityForResult(i, 106);

        // Runs the server check right after the reader starts, so blacklist state is refreshed on
        // each open.
        startBookstandCheck(activity);
    }

    /**
     * CREATE TABLE IF NOT EXISTS makes this harmless to repeat, so every favorite method calls it
     * before opening its own connection.
     */
    private static void ensureFavoriteTable(Context context) {
        ClubStandBookHelper dbHelper = new ClubStandBookHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sql = "CREATE TABLE IF NOT EXISTS favorite_table(product_id TEXT );";
        db.execSQL(sql);
        db.close();
    }

    /**
     * The table has no unique constraint, so adding the same product twice stores two rows.
     */
    public static void addFavorite(Context context, String productId) {
        ensureFavoriteTable(context);

        ClubStandBookHelper bHelper = new ClubStandBookHelper(context);
        SQLiteDatabase db = bHelper.getWritableDatabase();

        //여기부터 즐겨찾기
        ContentValues values = new ContentValues();
        values.put("product_id", productId);
        db.insert("favorite_table", null, values);
        //여기까지 즐겨찾기
        db.close();

    }
    /**
     * The delete matches every row with this product id, so duplicates from addFavorite are all
     * removed.
     */
    public static void removeFavorite(Context context, String productId) {
        ensureFavoriteTable(context);

        ClubStandBookHelper dbHelper = new ClubStandBookHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //여기부터 즐겨찾기
        ContentValues values = new ContentValues();
        values.put("product_id", productId);
        db.delete("favorite_table", "product_id=?", new String[]{productId});
        //여기까지 즐겨찾기
        db.close();
    }

    /**
     * Returns ids in whatever order SQLite yields, since the query has no ORDER BY; an empty table
     * gives an empty list.
     */
    public static ArrayList<String> getFavorites(Context context) {
        ensureFavoriteTable(context);

        ArrayList<String> ids = new ArrayList<>();

        ClubStandBookHelper dbHelper = new ClubStandBookHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String query = "SELECT * FROM favorite_table;";
        Cursor fav = db.rawQuery(query, null);
        if(fav.getCount()>0) {
            while (fav.moveToNext()) {
                String id = fav.getString(fav.getColumnIndex("product_id"));
                ids.add(id);
            }
        }

        fav.close();
        db.close();
        return ids;
    }

    /**
     * Matches category codes ignoring case, so "rp01" and "RP01" give the same string resource.
     * Any unlisted code returns "". The code must be non-null.
     */
    public static String getCategoryName(Context context, String code) {
        int resId;
        if (code.equalsIgnoreCase("RP01")) {
            resId = R.string.cate_r_authentic;
        } else if (code.equalsIgnoreCase("RP03")) {
            resId = R.string.cate_r_adult;
        } else if (code.equalsIgnoreCase("RP07")) {
            resId = R.string.cate_r_sensitive;
        } else if (code.equalsIgnoreCase("RP08")) {
            resId = R.string.cate_r_fantasy;
        } else if (code.equalsIgnoreCase("RP06")) {
            resId = R.string.cate_r_history;
        } else if (code.equalsIgnoreCase("COMIC")) {
            resId = R.string.cate_r_comic;
        } else if (code.equalsIgnoreCase("RP09")) {
            resId = R.string.cate_r_bl;
        } else if (code.equalsIgnoreCase("RP10")) {
            resId = R.string.cate_r_tl;
        } else if (code.equalsIgnoreCase("RP02")) {
            resId = R.string.cate_r_foreign;
        } else if (code.equalsIgnoreCase("FP01")) {
            resId = R.string.cate_f_fantasy;
        } else if (code.equalsIgnoreCase("FP02")) {
            resId = R.string.cate_f_mu;
        } else if (code.equalsIgnoreCase("FP03")) {
            resId = R.string.cate_f_war;
        } else if (code.equalsIgnoreCase("FP04")) {
            resId = R.string.cate_f_modern;
        } else if (code.equalsIgnoreCase("CH01")) {
            resId = R.string.cate_p_mystery;
        } else if (code.equalsIgnoreCase("CH02")) {
            resId = R.string.cate_p_public;
        } else if (code.equalsIgnoreCase("CH03")) {
            resId = R.string.cate_p_horror;
        } else if (code.equalsIgnoreCase("FP05")) {
            resId = R.string.cate_f_game;
        } else if (code.equalsIgnoreCase("FP06")) {
            resId = R.string.cate_f_fusion;
        } else if (code.equalsIgnoreCase("AUTHOR")) {
            resId = R.string.cate_author;
        } else if (code.equalsIgnoreCase("FP07")) {
            resId = R.string.cate_f_sport;
        } else if (code.equalsIgnoreCase("FP08")) {
            resId = R.string.cate_f_light_novel;
        } else if (code.equalsIgnoreCase("RP05")) {
            resId = R.string.cate_r_extra;
        } else if (code.equalsIgnoreCase("MR01")) {
            resId = R.string.comic_authentic;
        } else if (code.equalsIgnoreCase("MR03")) {
            resId = R.string.comic_bl;
        } else if (code.equalsIgnoreCase("MR04")) {
            resId = R.string.comic_drama;
        } else if (code.equalsIgnoreCase("MF01")) {
            resId = R.string.cate_f_comic_drama;
        } else if (code.equalsIgnoreCase("MF02")) {
            resId = R.string.cate_f_comic_mu;
        } else if (code.equalsIgnoreCase("MF03")) {
            resId = R.string.cate_f_comic_action;
        } else {
            if (!code.equalsIgnoreCase("MF04")) {
                return "";
            }
            resId = R.string.cate_f_comic_fantasy;
        }
        return context.getString(resId);
    }

    /**
     * Fixed build switches returned as constants; callers branch on them with no stored state
     * behind them.
     */
    public static boolean isTestServer() {
        return false;
    }

    public static boolean isDebugMode() {
        return false;
    }

    // This is the Google Play build: no ONE store terms, login or n_onestore flag.
    public static boolean isOneStore() {
        return false;
    }

    public static boolean isStoreLogin() {
        return false;
    }

    // Only the lower-case legacy database went through the version-13 step (RomanceStandBookHelper).
    public static boolean useLowerCaseDbName() {
        return true;
    }

    // Covers left in the legacy storage folders are moved into the cover folder when first looked up.
    public static boolean isCoverMigrationEnabled() {
        return true;
    }
}
