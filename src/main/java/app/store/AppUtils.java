/*
 * Static helpers for a reading app: shortening titles in the middle to fit a TextView, building
 * and storing a device identifier, reading and writing flags in the "romancebookdata"
 * SharedPreferences file, parsing and comparing date strings, and small purchase, file and logging
 * helpers. Title shortening runs through ellipsize, which measures each candidate with a
 * StaticLayout from buildLayout and checks it with fitsInLines and resolveMaxLines. getIdentifier
 * keeps one row in the identifier table and returns a stored value before it probes the Wi-Fi MAC
 * or ANDROID_ID. The debuggable and debugChecked statics are shared state: logDebug and logError
 * print only after isDebuggable or checkDebuggable has set debuggable to true, so logging stays
 * silent until one of them has run.
 */
package app.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.bms.romanceg.R;
import com.belritra.appclub.ApplicationClass;
import com.belritra.appclub.ClubStandBookHelper;
import com.belritra.appclub.appClubAdultCertification;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class AppUtils
{
    /**
     * Single character placed between the kept head and tail. Its length, 1, is the fewest
     * characters ellipsize plans to cut.
     */
    private static final CharSequence ellipsis = "…";
    /**
     * Cached result of the FLAG_DEBUGGABLE check. It gates logDebug, logError and the delete log
     * in deleteFile.
     */
    private static boolean debuggable = false;
    /**
     * Set only by isDebuggable, so later calls skip the PackageManager lookup. checkDebuggable
     * changes debuggable without setting this.
     */
    private static boolean debugChecked = false;

    /**
     * Integer.MAX_VALUE means no explicit limit, so the number of lines that fit the view's height
     * is used instead. Any other value is returned unchanged.
     */
    private static int resolveMaxLines(final TextView textView, final int maxLines, final int textViewWidth)
    {
        if (isMaxValue(maxLines))
        {
            final int _maxLines = getMaxLines(textView, textViewWidth);
            // fall back to a single line when no line count could be derived
            return _maxLines == -1 ? 1 : _maxLines;
        }
        else
        {
            return maxLines;
        }
    }

    private static boolean isMaxValue(final int value)
    {
        return value == Integer.MAX_VALUE;
    }

    /**
     * Divides the height left for text (view height minus compound top and bottom padding) by the
     * bottom of the first line of an empty layout, which is the height of one line. Example: a 200
     * px view with 10 px padding on each side and 45 px lines gives 180 / 45 = 4; integer division
     * drops the partial fifth line.
     */
    private static int getMaxLines(final TextView textView, final int textViewWidth)
    {
        final Layout textLayout = buildLayout(textView, "", textViewWidth);

        return ( textView.getHeight()
                - textView.getCompoundPaddingTop() - textView.getCompoundPaddingBottom() )
                / textLayout.getLineBottom(0);
    }

    /**
     * Lays out text with the view's own paint, at the given width minus left and right padding,
     * with normal alignment, spacing multiplier 1 and no extra spacing. This way the measured line
     * breaks follow the view's paint and padding.
     */
    private static  Layout buildLayout(final TextView textView, final CharSequence text, final int textViewWidth)
    {
        return new StaticLayout(
                text,
                textView.getPaint(),
                textViewWidth
                        - textView.getPaddingLeft() - textView.getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }

    // Shortens the text in the middle so that it fits into maxLines of the view
    /**
     * Width is known only after layout, so the title is cut to two lines at each layout pass,
     * always from the full title and not from already shortened text. The listener is kept in the
     * view's tag, so a recycled view drops the one its earlier row added.
     */
    public static void ellipsizeOnLayout(final TextView titleView, final CharSequence title)
    {
        Object oldListener = titleView.getTag(R.id.cell_book_title);
        if (oldListener instanceof View.OnLayoutChangeListener)
            titleView.removeOnLayoutChangeListener((View.OnLayoutChangeListener) oldListener);
        View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Reads the width from the view when the callback runs, not from the callback's
                // left and right arguments. The result replaces only the displayed text; the
                // captured title stays whole.
                titleView.setText(ellipsize(titleView, title, 2, titleView.getWidth()));
            }
        };
        titleView.addOnLayoutChangeListener(listener);
        titleView.setTag(R.id.cell_book_title, listener);
    }

    /**
     * Returns the text, with characters swapped, if it already fits in maxLines. Otherwise it cuts
     * a centred block out of the middle, drops space-separated pieces from both sides until the
     * result fits, and joins head, ellipsis, a space and tail.
     */
    public static CharSequence ellipsize(final TextView textView, final CharSequence text, final int maxLines, final int textViewWidth)
    {
        String tempText = text.toString();
        // Spaces become no-break spaces so the layout cannot wrap at them. Hyphens become en
        // dashes and tildes become U+2053. Only the tilde is turned back on return, so callers get
        // no-break spaces and en dashes in the result.
        tempText = tempText.replace(" ", "\u00A0");
        tempText = tempText.replace("-", "\u2013");
        tempText = tempText.replace("~", "\u2053");

        final CharSequence text2 = tempText;
        if ( fitsInLines(textView, text2, maxLines, textViewWidth) )
        {
            return text2.toString().replace("\u2053", "~");
        }
        else
        {
            // endIndex is the offset where the last allowed line ends in the layout of the whole
            // text, which is how much of it would fit without cutting.
            final int endIndex = buildLayout(textView, text2, textViewWidth).getLineEnd(resolveMaxLines(textView, maxLines, textViewWidth) - 1);
            // The cut size is the count of overflowing characters, at least the ellipsis length,
            // plus one when endIndex is odd. Example: 50 characters with endIndex 41 give 9 + 1 =
            // 10.
            final int ellipsisCount = (text2.length() - endIndex < ellipsis.length() ? ellipsis.length() : text2.length() - endIndex) + endIndex % 2;
            final int mid = text2.length() / 2;
            // The cut is centred with one extra character on each side. With length 50 and a cut
            // size of 10, mid is 25, start is 25 - 5 - 1 = 19 and end is 25 + 5 + 1 = 31, so
            // characters 19 to 30 are dropped. Both bounds are clamped to the text.
            int start = mid - ellipsisCount / 2 - 1;
            if (start <= 0) start = 0;
            int end = mid + ellipsisCount / 2 + 1;
            if (end > text2.length()) end = text2.length();
            String start_str = TextUtils.substring(text2,0,start).trim();
            String end_str = TextUtils.substring(text2,end,text2.length()).trim();
            // Each pass drops the part after the last ' ' of the head and the part before the
            // first ' ' of the tail. The loop ends when the joined text fits or when either side
            // has no ' ' left, so the result can still be longer than maxLines.
            while ( !fitsInLines(textView, start_str + ellipsis + end_str, maxLines, textViewWidth) )
            {
                final int start_space_index = start_str.lastIndexOf(' ');
                final int end_space_index = end_str.indexOf(' ');
                if (start_space_index == -1 || end_space_index == -1) break;
                start_str = start_str.substring(0,start_space_index).trim();
                end_str = end_str.substring(end_space_index).trim();
            }
            SpannableStringBuilder stringBuilder1 = new SpannableStringBuilder(start_str);
            SpannableStringBuilder stringBuilder2 = new SpannableStringBuilder(end_str);
            if(text2 instanceof Spanned)
            {
                Spanned spanned = (Spanned) text2;
                TextUtils.copySpansFrom(spanned, 0, start_str.length(),(Class<?>) null, stringBuilder1, 0);
                TextUtils.copySpansFrom(spanned, text2.length() - end_str.length(), text2.length(),(Class<?>) null, stringBuilder2, 0);
            }
            // A regular space follows the ellipsis, while head and tail keep their no-break
            // spaces.
            CharSequence combinedText = TextUtils.concat(stringBuilder1, ellipsis, " ", stringBuilder2);
            return combinedText.toString().replace("\u2053", "~");
        }
    }

    /**
     * Builds a fresh layout for each candidate and compares its line count with the resolved
     * limit. When maxLines is Integer.MAX_VALUE, resolveMaxLines builds a second layout, so each
     * pass of the loop in ellipsize costs two layouts.
     */
    private static boolean fitsInLines(final TextView textView, final CharSequence text, final int maxLines, final int textViewWidth)
    {
        Layout layout = buildLayout(textView, text, textViewWidth);
        final int linesCount = layout.getLineCount();
        return linesCount <= resolveMaxLines(textView, maxLines, textViewWidth);
    }

    // Returns the stored device identifier, creating and storing one if none exists yet
    static String getIdentifier(Context context, WifiManager wifiManager) {
        // Every return path below closes the helper. Columns are read by position from SELECT *,
        // so the table's column order matters.
        SQLiteOpenHelper bhelper = new ClubStandBookHelper(context);
        SQLiteDatabase db = bhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM identifier", null);
        // An empty table gets one row with both keys empty and is queried again, so the code below
        // has a row to read. If the insert fails, a fixed fallback string is returned and nothing
        // is stored.
        if(cursor.getCount() == 0)
        {
            ContentValues values = new ContentValues();
            values.put("random_key", "");
            values.put("mac_key", "");
            long rowid = db.insert("identifier", null, values);
            cursor.close();
            if(rowid >= 0) cursor = db.rawQuery("SELECT * FROM identifier", null);
            else
            {
                db.close();
                bhelper.close();
                return "cc0810100123456789abinit4C02301605110592";
            }
        }

        // Reads column 1 of the first row into attmac and column 2 into macid.
        cursor.moveToNext();
        String attmac = cursor.getString(1);
        String macid = cursor.getString(2);
        cursor.close();

        // A stored MAC key containing this literal is discarded, so a new identifier is derived
        // below.
        if(macid != null && macid.length() > 0 && macid.contains("020000000000")) macid = "";

        // A stored MAC-based value takes priority over a stored random one. The order of these two
        // checks sets that priority.
        if(!"".equalsIgnoreCase(macid))
        {
            db.close();
            bhelper.close();
            return macid;
        }

        if(!"".equalsIgnoreCase(attmac))
        {
            db.close();
            bhelper.close();
            return attmac;
        }

        // Nothing usable is stored, so a value is derived by the same rules as buildIdentifier and
        // then written to the row.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();

        // The MAC is unusable when it is null, empty or one of the two listed literals. In that
        // case ANDROID_ID is used instead.
        if(macAddress == null || macAddress.equalsIgnoreCase("0") || macAddress.equalsIgnoreCase("02:00:00:00:00:00") || macAddress.isEmpty())
        {
            String android_id;
            try
            {
                android_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                // ANDROID_ID is wrapped in a fixed prefix and suffix. The one listed value, and
                // any exception from Settings.Secure, instead give "cc09" plus a random UUID,
                // which is new on each derivation.
                if(!"9774d56d682e549c".equals(android_id)) android_id = "cc081011" + android_id + "m10592";
                else android_id = "cc09" + UUID.randomUUID().toString();
            }
            catch(Exception ex)
            {
                android_id = "cc09" + UUID.randomUUID().toString();
            }

            ContentValues values = new ContentValues();
            values.put("random_key", android_id);
            values.put("mac_key", "");

            try
            {
                // Only the row with _id=1 is updated. If the row has another id, nothing changes
                // and no exception is thrown, but the new value is still returned. An exception
                // returns a fixed fallback with nothing stored.
                db.update("identifier", values, "_id=1", null);
            }
            catch(Exception e)
            {
                bhelper.close();
                return "cc0810100123456789abrk4F4C02301605110592";
            }
            db.close();
            bhelper.close();
            return android_id;
        }
        else
        {
            ContentValues values = new ContentValues();
            values.put("random_key", "");
            // Colons are stripped from the MAC, and the hex digits are wrapped in a fixed prefix
            // and suffix. For example, aa:bb:cc:dd:ee:ff becomes "cc081010aabbccddeeff" followed
            // by the suffix. The same string is stored and returned.
            values.put("mac_key", "cc081010" + macAddress.replaceAll(":","") + "784f4c02301605110592");

            try
            {
                db.update("identifier", values, "_id=1", null);
            }
            catch(Exception e)
            {
                db.close();
                bhelper.close();
                return "cc0810100123456789abmk4F4C02301605110592";
            }
            db.close();
            bhelper.close();

            return "cc081010" + macAddress.replaceAll(":","") + "784f4c02301605110592";
        }
    }

    /**
     * Uses the same derivation rules as getIdentifier but reads and writes no database. On a
     * device without a usable MAC, and with the listed ANDROID_ID or an exception, each call
     * returns a different random UUID.
     */
    public static String buildIdentifier(Context context, WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();
        String uuid;

        if(macAddress == null || macAddress.equalsIgnoreCase("0") || macAddress.equalsIgnoreCase("02:00:00:00:00:00") || macAddress.isEmpty()) {
            String android_id;
            try {
                android_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                if (!"9774d56d682e549c".equals(android_id)) {
                    uuid = "cc081011" + android_id + "m10592";
                } else {
                    uuid = "cc09" + UUID.randomUUID().toString();
                }
            } catch (Exception ex) {
                uuid = "cc09" + UUID.randomUUID().toString();
            }
            return uuid;
        } else {
            uuid = "cc081010" + macAddress.replaceAll(":", "") + "784f4c02301605110592";
            return uuid;
        }
    }

    /**
     * Avoids repeating the manufacturer when the model already starts with it. Manufacturer "Acme"
     * with model "Acme X1" gives "Acme X1", and with model "X1" it also gives "Acme X1". The check
     * is case-sensitive, so "acme X1" gets the prefix added.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * A null context or record is ignored. Otherwise a new LastReadDb is created on each call to
     * store series id, book guid and volume.
     */
    public static void saveRecord(Context context, BookRecord record)
    {
        if(context == null) return;
        if(record == null) return;

        LastReadDb lrDb = new LastReadDb( context );
        lrDb.saveLastRead(record.seriesId, record.bookGuid, record.volume);
    }

    /**
     * The kind decides which keys are written. "book", in any case, stores only lastbook, and
     * every other kind stores lastepisode and lastepisodevol. Keys from earlier calls stay in
     * place, and apply() writes asynchronously. A null which throws at the comparison.
     */
    public static void saveLastViewed(Activity activity, String which, String title, int volume)
    {
        SharedPreferences preferences = activity.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastwhich", which);
        if(which.equalsIgnoreCase("book")) editor.putString("lastbook", title);
        else
        {
            editor.putString("lastepisode", title);
            editor.putInt("lastepisodevol", volume);
        }
        editor.apply();
    }

    /**
     * "comic" gives a visible, disabled option with the episode title and level -1. "serial" gives
     * an enabled, hidden option whose level is the stored volume, or -1 if none is stored.
     * Anything else, including nothing saved, gives a disabled, hidden option labelled with the
     * last book and leaves level at the Option default.
     */
    public static BookstandManager.Option getLastViewed(Activity activity)
    {
        BookstandManager.Option option = new BookstandManager.Option();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);
        String which = sharedPreferences.getString("lastwhich", "");
        if(which.equalsIgnoreCase("comic"))
        {
            option.enabled = false;
            option.visible = true;
            option.label = sharedPreferences.getString("lastepisode", "");
            option.level = -1;
        }
        else if(which.equalsIgnoreCase("serial"))
        {
            option.enabled = true;
            option.visible = false;
            option.label = sharedPreferences.getString("lastepisode", "");
            option.level = sharedPreferences.getInt("lastepisodevol", -1);
        }
        else
        {
            option.enabled = false;
            option.visible = false;
            option.label = sharedPreferences.getString("lastbook", "");
        }

        return option;
    }

    /**
     * Starts the task on the shared thread pool and returns at once. The result reaches no caller
     * and is written only to the serial_default_tab_my preference.
     */
    public static void updateIdentifier(Context context, String key) {
        new IdentifierTask(context, key).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks SerialApi for the serial count off the main thread and sets the default tab flag to
     * true only when the count is above zero.
     */
    private static class IdentifierTask extends AsyncTask<Void, Void, String> {

        private final Context context;
        private final String appKey;
        private final String key;
        IdentifierTask(Context context, String key) {
            this.context = context;
            this.key = key;
            // The version name is read on the calling thread when the task is constructed, not in
            // the background.
            this.appKey = ApplicationClass.getVersionName();
        }

        @Override
        protected String doInBackground(Void... params) {
            SerialApi api = new SerialApi();
            int serialCount = api.getSerialCount(context, key, appKey);
            // Written from the worker thread, so isSerialDefaultTabMy can return the old value
            // until this finishes.
            AppUtils.setSerialDefaultTabMy(context, serialCount > 0);
            return null;
        }
    }

    /**
     * True only for "Y" or "y". Null, empty and any other text give false.
     */
    public static boolean isYes(String value) {
        if(value == null) return false;
        if(value.length() < 1) return false;
        if(value.equalsIgnoreCase("Y")) return true;
        return false;
    }

    /**
     * False when the context is null or the flag has never been stored.
     */
    public static boolean hasAppPermission(Context context) {
        if (context == null) return false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("app_permission", false);
    }

    public static void setAppPermission(Context context, boolean value) {
        if(context == null) return;
        SharedPreferences preferences = context.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("app_permission", value);
        editor.apply();
    }

    public static boolean isSerialDefaultTabMy(Context context) {
        if(context == null) return false;
        // Defaults to false until IdentifierTask or a caller stores a value.
        return context.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE).getBoolean("serial_default_tab_my", false);
    }

    public static void setSerialDefaultTabMy(Context context, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("serial_default_tab_my", value);
        editor.apply();
    }

    public static boolean isSerialSortDown(Context context) {
        if(context == null) return false;
        // Defaults to true when nothing is stored, but a null context returns false.
        return context.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE).getBoolean("serial_sort_down", true);
    }

    public static void setSerialSortDown(Context context, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("serial_sort_down", value);
        editor.apply();
    }

    /**
     * Opens the store page directly when the user is already adult-certified or the record's adult
     * flag is not "Y". Otherwise it starts the certification screen with the product id and
     * request code 108, so the outcome comes back to the activity's onActivityResult.
     */
    private static void purchaseOrCertify(Activity activity, Context context, BookRecord record)
    {
        if(activity == null || context == null || record == null) return;
        boolean adultCert = BookstandManager.isAdultCertified(context);
        boolean needCert = record.adult.equalsIgnoreCase("Y");
        if( adultCert || !needCert ) BookstandManager.openStoreDetail(activity, record.productId);
        else
        {
            Intent intent = new Intent(context, appClubAdultCertification.class);
            intent.putExtra("product_id", record.productId);
            activity.startActivityForResult(intent, 108);
        }
    }

    /**
     * The OK text is on the negative button, which calls purchaseOrCertify. The Cancel text is on
     * the positive button, whose empty handler only lets the dialog close. Because of
     * setCancelable(false), back and outside taps do not close it.
     */
    public static void showConfirmDialog(Activity activity, Context context, BookRecord record)
    {
        if(activity == null || context == null || record == null) return;

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_custom_title3, null);
        TextView title = dialogView.findViewById(R.id.bookname_textView);
        title.setText(record.title);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCustomTitle(dialogView);
        builder.setCancelable(false)
                .setNegativeButton(context.getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                purchaseOrCertify(activity, context, record);
                            }
                        })
                .setPositiveButton(context.getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                            }
                        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Formats with %d and then inserts commas. For example, 1234567 becomes "1234567" and then
     * "1,234,567".
     */
    public static String formatThousands(int value) {
        String integerValue = String.format(Locale.KOREA, "%d", value);
        return addThousandsSeparators(integerValue);
    }

    /**
     * Walks from the right in steps of three and puts a comma before each group while at least one
     * character stays in front of it. Example: for "1234567", i = 4 gives "1234,567", i = 1 gives
     * "1,234,567", and i = -2 stops. Each comma goes to the right of the next i, so the remaining
     * indexes do not shift. Inputs of three or fewer characters come back unchanged.
     */
    public static String addThousandsSeparators(String input) {
        int i = input.length() - 3;
        String output = input;
        while (i >= 0 && i - 1 >= 0) {
            output = String.format(Locale.KOREA, "%s,%s", output.substring(0, i), output.substring(i));
            i -= 3;
        }
        return output;
    }

    /**
     * Strips commas before parsing, so "1,234" gives 1234. Empty text, other text or a value
     * outside int range prints the stack trace and yields 0. A null input throws.
     */
    public static int parseCount(String viewCount) {
        String removedSeparators = viewCount.replace(",","");
        int count = 0;
        try {
            count = Integer.parseInt(removedSeparators);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Infers the device's natural orientation from the current rotation and size, then maps the
     * rotation to an ActivityInfo constant. Example: rotation 90 with width greater than height
     * means natural portrait and gives LANDSCAPE. Rotation 90 with height greater than width means
     * natural landscape and gives PORTRAIT.
     */
    public static int getScreenOrientation(Activity activity)
    {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        int orientation;

        // if the device's natural orientation is portrait:
        if ( ( (rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ) ||
                ( (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) )
        {
            switch(rotation)
            {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                // Reached only for a rotation value outside the four Surface constants.
                default:
                    Log.d("com.example.reader", "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else
        {
            switch(rotation)
            {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.d("com.example.reader", "Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * Writes to the same "romancebookdata" file as the typed setters above. A null context or name
     * writes nothing.
     */
    static void putIntPref(Context context, String name, int value) {
        if (context != null && name != null) {
            SharedPreferences preferences = context.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(name, value);
            editor.apply();
        }
    }

    public static void putStringPref(Context context, String name, String value) {
        if (context != null && name != null) {
            SharedPreferences preferences = context.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(name, value);
            editor.apply();
        }
    }

    static void putLongPref(Context context, String name, long value) {
        if (context != null && name != null) {
            SharedPreferences preferences = context.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(name, value);
            editor.apply();
        }
    }

    /**
     * Tries four patterns in order, each with Locale.KOREA and the Asia/Seoul zone: minutes,
     * minutes with an am/pm marker, and then the same two with seconds. The first pattern that
     * parses wins. Null, empty or unmatched text returns null, and each failure is only
     * debug-logged.
     */
    public static Date parseDateTime(String dateStr) {
        if (dateStr == null) {
            return null;
        }
        if (dateStr.isEmpty()) {
            return null;
        }

        Date date = null;

        SimpleDateFormat transFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA);
        transFormat1.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

        try {
            date = transFormat1.parse(dateStr);
        } catch (ParseException e) {
            logDebug("DeOp", "String to time Err(1) = " + e.toString());
        }

        // Each later pattern runs only while date is still null.
        if (date == null) {
            SimpleDateFormat transFormat2 = new SimpleDateFormat("yyyy-MM-dd aa HH:mm", Locale.KOREA);
            transFormat2.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

            try {
                date = transFormat2.parse(dateStr);
            } catch (ParseException e) {
                logDebug("DeOp", "String to time Err(2) = " + e.toString());
            }
        }

        // To support seconds format
        if (date == null) {
            SimpleDateFormat transFormat3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
            transFormat3.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

            try {
                date = transFormat3.parse(dateStr);
            } catch (ParseException e) {
                logDebug("DeOp", "String to time Err(3) = " + e.toString());
            }
        }

        if (date == null) {
            SimpleDateFormat transFormat4 = new SimpleDateFormat("yyyy-MM-dd aa HH:mm:ss", Locale.KOREA);
            transFormat4.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

            try {
                date = transFormat4.parse(dateStr);
            } catch (ParseException e) {
                logDebug("DeOp", "String to time Err(4) = " + e.toString());
            }
        }

        return date;
    }

    /**
     * Uses the device's default time zone, unlike parseDateTime, which fixes Asia/Seoul.
     */
    static String formatNow(final String format) {
        SimpleDateFormat transFormat1 = new SimpleDateFormat(format, Locale.KOREA);
        return transFormat1.format(new Date(System.currentTimeMillis()));
    }

    static String formatDate(Date date, final String format) {
        SimpleDateFormat transFormat1 = new SimpleDateFormat(format, Locale.KOREA);
        return transFormat1.format(date);
    }

    /**
     * Returns "" when the package lookup fails.
     */
    public static String getAppPackageName(Context context) {
        String packageName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = pInfo.packageName;
        } catch(PackageManager.NameNotFoundException ex) {
        }
        return packageName;
    }

    /**
     * Adds days to the parsed time and checks that the result is strictly after now. Both sides
     * are formatted and parsed again with the same pattern, which drops seconds and milliseconds,
     * so the comparison works to the minute. Example: a start three days ago with days 7 gives
     * true, while with days 3 the end equals now to the minute and gives false. A ParseException
     * gives false.
     */
    public static boolean isWithinDays(String dateStr, int days) {
        SimpleDateFormat transFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA);
        Date nowDate = new Date(System.currentTimeMillis());
        String nowDateStr = transFormat1.format(nowDate);
        try {
            Calendar calendar = Calendar.getInstance();
            Date date = transFormat1.parse(dateStr);
            calendar.setTime(date);
            calendar.add(Calendar.DATE, days);
            date = calendar.getTime();
            String endDateStr = transFormat1.format(date);
            nowDate = transFormat1.parse(nowDateStr);
            Date endDate = transFormat1.parse(endDateStr);
            return endDate.after(nowDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Moves the parsed date forward one calendar year and checks that it is strictly after
     * nowDateStr. Any exception, including one from a null string, gives false.
     */
    public static boolean isWithinOneYear(String dateStr, String nowDateStr) {
        try {
            SimpleDateFormat transFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA);
            Date date = transFormat1.parse(dateStr);
            int year = date.getYear();
            year++;
            date.setYear(year);
            Date nowDate = transFormat1.parse(nowDateStr);
            return date.after(nowDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when BookstandManager reports debug mode off.
     */
    public static boolean isNotFlagged() {
        return !BookstandManager.isDebugMode();
    }

    /**
     * Returns -1 for a null context and -2 when no WifiManager is available. Callers must tell
     * these from a real RSSI, which is also a negative value.
     */
    public static int getWifiRssi(Context context) {
        if (context == null) return -1;

        Context appContext = context.getApplicationContext();
        WifiManager manager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        if (manager == null) return -2;

        WifiInfo wifiInfo = manager.getConnectionInfo();
        return wifiInfo.getRssi();
    }

    /**
     * Makes the same minute-precision comparison as isWithinDays, with the offset in hours.
     */
    public static boolean isWithinHours(String dateStr, int hours) {
        SimpleDateFormat transFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA);
        Date nowDate = new Date(System.currentTimeMillis());
        String nowDateStr = transFormat1.format(nowDate);
        try {
            Calendar calendar = Calendar.getInstance();
            Date date = transFormat1.parse(dateStr);
            calendar.setTime(date);
            calendar.add(Calendar.HOUR, hours);
            date = calendar.getTime();
            String endDateStr = transFormat1.format(date);
            nowDate = transFormat1.parse(nowDateStr);
            Date endDate = transFormat1.parse(endDateStr);
            return endDate.after(nowDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True once the current time is strictly later than dueDate plus the given hours and minutes,
     * compared to the millisecond. A null dueDate gives false. Example: a due time of 10:00 with 1
     * hour 30 minutes counts as past from just after 11:30.
     */
    static boolean isPastHoursMinutes(Date dueDate, int hours, int minutes) {
        if (dueDate == null) {
            return false;
        }

        boolean isPast = false;
        Date now = new Date(System.currentTimeMillis());

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dueDate);
        calendar.add(Calendar.HOUR, hours);
        calendar.add(Calendar.MINUTE, minutes);

        isPast = now.after(calendar.getTime());

        return isPast;
    }

    /**
     * Parses expiryDate to the minute in the default zone and compares it with now. A null record
     * or an expiry that cannot be parsed counts as not expired, and an end equal to now is not yet
     * expired.
     */
    public static boolean isExpired(BookRecord record) {
        boolean isExpired = false;

        SimpleDateFormat transFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA);
        long now = System.currentTimeMillis();

        try {
            Date endDate = transFormat1.parse(record.expiryDate);
            Date dNow = new Date(now);
            if (dNow.after(endDate)) {
                isExpired = true;
            }
        } catch (Exception e) {
        }

        return isExpired;
    }

    /**
     * A null or empty path gives false without touching the file system.
     */
    public static boolean fileExists(String filePath) {
        if (isNullOrEmpty(filePath)) return false;
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Does nothing for an empty path or a missing file. The result of the delete is only logged,
     * and only when debuggable is set.
     */
    public static void deleteFile(String filePath) {
        if (isNullOrEmpty(filePath)) return;

        File file = new File(filePath);
        if (!file.exists()) return;

        boolean result = file.delete();
        String resultStr = "Fail";
        if (result) resultStr = "Success";
        AppUtils.logDebug("DeOp", "File Delete (" + resultStr  + ") : " + filePath);
    }

    /**
     * Unlike String.equalsIgnoreCase, two empty strings do not match here, and null never matches.
     */
    static boolean equalsIgnoreCaseNonEmpty(String a, String b) {
        if (a == null || b == null) return false;
        if (a.length() < 1 || b.length() < 1) return false;
        return a.equalsIgnoreCase(b);
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() < 1;
    }

    /**
     * Only the first call with a non-null context asks PackageManager, and its answer is cached in
     * the statics; a failed lookup caches false. A null context before that returns false without
     * caching anything.
     */
    public static boolean isDebuggable(Context context) {
        if (debugChecked) return debuggable;

        if (context == null) return false;

        boolean result = false;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(),0);
            if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) result = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        debugChecked = true;
        debuggable = result;
        return result;
    }

    /**
     * Refreshes debuggable on every call but never sets debugChecked, so a later isDebuggable
     * still does its own lookup once. A failed lookup keeps the previous value.
     */
    public static void checkDebuggable(Context context) {
        if (context == null) return;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),0);
            debuggable = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public static boolean isPositive(int value) {
        return value > 0;
    }

    // Called at login and logout with the id now in use. The login prefs already hold it and
    // BookstandManager.getUserId reads them, so nothing else is kept here.
    public static void applyUserId(Context context, String userId) {
        logDebug("AppUtils", "user id: " + userId);
    }

    /**
     * Null messages are dropped as well.
     */
    public static void logDebug(final String tag, final String s) {
        if (debuggable && s != null) {
            Log.d(tag, s);
        }
    }

    public static void logError(final String tag, final String s) {
        if (!debuggable) return;
        Log.e(tag, s);
    }

    /**
     * Returns null for a null context or name but "" for a missing key, so callers can get two
     * different empty results.
     */
    public static String getStringPref(Context context, String name) {
        if (context == null || name == null) return null;
        SharedPreferences preferences = context.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);
        return preferences.getString(name, "");
    }

    /**
     * A missing key, a null context or a null name all read as 0, so a stored 0 cannot be told
     * apart from nothing stored.
     */
    static int getIntPref(Context context, String name) {
        if (context != null && name != null) {
            SharedPreferences preferences = context.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);
            return preferences.getInt(name, 0);
        }
        return 0;
    }

    /**
     * Returns 0L in the same cases as getIntPref returns 0.
     */
    static long getLongPref(Context context, String name) {
        if (context == null || name == null) return 0L;
        SharedPreferences preferences = context.getSharedPreferences("romancebookdata", Context.MODE_PRIVATE);
        return preferences.getLong(name, 0L);
    }

    public static int toInt(boolean value) {
        return value ? 1 : 0;
    }
}
