/*
 * Keeps records in the SQLite table t2 through ClubStandBookHelper. The constructor creates the
 * table if it is missing, saveItem and saveUnlessDuplicate add a row unless its name is already
 * stored, markDisplayed and markConsumed set flag columns i5 and i6 to 1, and queryItems reads
 * rows filtered on those flags. New rows start with both flags at 0, so they show up in
 * queryItemsByI5 and queryItemsByI6 until they are marked.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.Details;
import com.belritra.appclub.ClubStandBookHelper;

import java.util.ArrayList;
import java.util.Locale;

public class ReceiptStore {
    public ReceiptStore(Context paramContext) {
        ClubStandBookHelper dbHelper = new ClubStandBookHelper(paramContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Columns: _id is an autoincrement key, i1 to i4 are text, and i5 and i6 are integer flags
        // that this class writes only as 0 or 1.
        db.execSQL(String.format(Locale.US, "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER);", "t2", "_id", "i1", "i2", "i3", "i4", "i5", "i6"));
        db.close();
    }

    /**
     * Maps i1 to author_name, i2 to description, i3 to name and i4 to title; _id, i5 and i6 are
     * read but their values do not reach the Details object.
     */
    private Details readItem(Cursor paramCursor) {
        if (paramCursor == null)
            return null;
        Details item = new Details();
        paramCursor.getInt(paramCursor.getColumnIndex("_id"));
        String field1 = paramCursor.getString(paramCursor.getColumnIndex("i1"));
        String field2 = paramCursor.getString(paramCursor.getColumnIndex("i2"));
        String field3 = paramCursor.getString(paramCursor.getColumnIndex("i3"));
        String field4 = paramCursor.getString(paramCursor.getColumnIndex("i4"));
        AppUtils.isPositive(paramCursor.getInt(paramCursor.getColumnIndex("i5")));
        AppUtils.isPositive(paramCursor.getInt(paramCursor.getColumnIndex("i6")));
        item.author_name = field1;
        item.description = field2;
        item.name = field3;
        item.title = field4;
        return item;
    }

    /**
     * SQLiteDatabase.insert returns -1 on error, so this turns that into false; for update, which
     * returns a row count, any count including 0 passes.
     */
    private boolean isValidRowId(long paramLong) {
        return (paramLong >= 0L);
    }

    public boolean markConsumed(Context paramContext, String paramString) {
        ClubStandBookHelper dbHelper = new ClubStandBookHelper(paramContext);
        boolean flag = markConsumed(dbHelper, paramString);
        dbHelper.close();
        return flag;
    }

    /**
     * Sets i6 to 1 on every row whose i4 equals paramString, and closes the database while leaving
     * the helper to the caller.
     */
    public boolean markConsumed(ClubStandBookHelper paramClubStandBookHelper, String paramString) {
        if (paramClubStandBookHelper == null)
            return false;
        SQLiteDatabase db = paramClubStandBookHelper.getWritableDatabase();
        if (db == null)
            return false;
        ContentValues values = new ContentValues();
        AppUtils.toInt(true);
        values.put("i6", 1);
        long rowId = db.update("t2", values, "i4=?", new String[]{paramString});
        db.close();
        return isValidRowId(rowId);
    }

    public boolean markDisplayed(Context paramContext, String paramString) {
        ClubStandBookHelper dbHelper = new ClubStandBookHelper(paramContext);
        boolean flag = markDisplayed(dbHelper, paramString);
        dbHelper.close();
        return flag;
    }

    /**
     * Mirrors markConsumed, but matches on i3 and sets i5.
     */
    public boolean markDisplayed(ClubStandBookHelper paramClubStandBookHelper, String paramString) {
        if (paramClubStandBookHelper == null)
            return false;
        SQLiteDatabase db = paramClubStandBookHelper.getWritableDatabase();
        if (db == null)
            return false;
        ContentValues values = new ContentValues();
        AppUtils.toInt(true);
        values.put("i5", 1);
        long rowId = db.update("t2", values, "i3=?", new String[]{paramString});
        db.close();
        return isValidRowId(rowId);
    }

    public ArrayList<Details> queryItemsByI6(Context paramContext) {
        ClubStandBookHelper dbHelper = new ClubStandBookHelper(paramContext);
        ArrayList<Details> paramArrayList = queryItems(dbHelper, 1012);
        dbHelper.close();
        return paramArrayList;
    }

    public ArrayList<Details> queryItemsByI5(Context paramContext) {
        ClubStandBookHelper dbHelper = new ClubStandBookHelper(paramContext);
        ArrayList<Details> paramArrayList = queryItems(dbHelper, 1011);
        dbHelper.close();
        return paramArrayList;
    }

    // 1011: rows with i5 unset, 1012: rows with i6 unset, 1013: both unset, anything else: all rows
    public ArrayList<Details> queryItems(ClubStandBookHelper paramClubStandBookHelper, int paramInt) {
        // A null database gives null rather than an empty list, while an empty table gives an
        // empty list.
        SQLiteDatabase db = paramClubStandBookHelper.getReadableDatabase();
        if (db == null)
            return null;
        ArrayList<Details> items = new ArrayList();
        String baseQuery = String.format(Locale.US, "SELECT * FROM %s", "t2");
        if (paramInt == 1011) {
            AppUtils.toInt(false);
            // The flag is compared as the text '0', which SQLite's integer column affinity
            // converts so that rows stored as 0 match; Locale.US keeps %d in ASCII digits.
            baseQuery = baseQuery + String.format(Locale.US, " WHERE %s='%d'", "i5", 0);
        } else if (paramInt == 1012) {
            AppUtils.toInt(false);
            baseQuery = baseQuery + String.format(Locale.US, " WHERE %s='%d'", "i6", 0);
        } else if (paramInt == 1013) {
            AppUtils.toInt(false);
            AppUtils.toInt(false);
            baseQuery = baseQuery + String.format(Locale.US, " WHERE %s='%d' AND %s='%d'", "i5", 0, "i6", 0);
        }
        Cursor cursor = db.rawQuery(baseQuery, null);
        if (cursor.getCount() > 0) {
            // moveToNext starts from the position before the first row, so each row is visited
            // once.
            while (cursor.moveToNext()) {
                Details item = readItem(cursor);
                if (item != null)
                    items.add(item);
            }
        }
        // Closes the database but not the helper; saveUnlessDuplicate depends on
        // getWritableDatabase reopening it for insertItem.
        cursor.close();
        db.close();
        return items;
    }

    /**
     * A null entry gives false; otherwise paramString goes to i1, the guid to i2, the name to i3
     * and the url to i4.
     */
    public boolean saveItem(Context paramContext, String paramString, BookEntry paramBookEntry) {
        if (paramBookEntry == null)
            return false;
        return saveUnlessDuplicate(paramContext, paramString, paramBookEntry.getGuid(), paramBookEntry.getName(), paramBookEntry.getUrl());
    }

    /**
     * Code 1010 matches no filter branch in queryItems, so every row is scanned. A row counts as a
     * duplicate when its name (i3) equals paramString3 ignoring case: a stored "Book" against
     * "BOOK" gives compareToIgnoreCase 0, and true is returned with no insert. So true means
     * either already present or newly inserted.
     */
    public boolean saveUnlessDuplicate(Context paramContext, String paramString1, String paramString2, String paramString3, String paramString4) {
        boolean flag = false;
        if (paramContext == null)
            return flag;
        ClubStandBookHelper dbHelper = new ClubStandBookHelper(paramContext);
        ArrayList<Details> items = queryItems(dbHelper, 1010);
        if (items != null)
            for (Details item : items) {
                if (item == null)
                    continue;
                if (item.name != null) {
                    int i = item.name.compareToIgnoreCase(paramString3);
                    if (i != 0)
                        continue;
                    flag = true;
                    break;
                }
            }
        if (!flag) {
            flag = insertItem(dbHelper, paramString1, paramString2, paramString3, paramString4);
            dbHelper.close();
            return flag;
        } else
            return flag;
    }

    public boolean insertItem(ClubStandBookHelper paramClubStandBookHelper, String paramString1, String paramString2, String paramString3, String paramString4) {
        // paramString3 is the name that duplicates are checked on, so null or empty gives false
        // before any database is opened; the other strings are stored as "" when null or empty.
        if (paramString3 == null || paramString3.length() < 1)
            return false;
        SQLiteDatabase db = paramClubStandBookHelper.getWritableDatabase();
        if (db == null)
            return false;
        if (paramString1 == null || paramString1.length() < 1)
            paramString1 = "";
        if (paramString2 == null || paramString2.length() < 1)
            paramString2 = "";
        if (paramString4 == null || paramString4.length() < 1)
            paramString4 = "";
        ContentValues values = new ContentValues();
        values.put("i1", paramString1);
        values.put("i2", paramString2);
        values.put("i3", paramString3);
        values.put("i4", paramString4);
        // Both flags start at 0, so the new row matches filters 1011, 1012 and 1013.
        AppUtils.toInt(false);
        values.put("i5", 0);
        AppUtils.toInt(false);
        values.put("i6", 0);
        long rowId = db.insert("t2", null, values);
        db.close();
        // Logs paramString2 along with the insert result, which is -1 on failure.
        AppUtils.logDebug("RM2", String.format(Locale.US, "set receipt(%s) : result_code = %d", paramString2, rowId));
        return isValidRowId(rowId);
    }
}
