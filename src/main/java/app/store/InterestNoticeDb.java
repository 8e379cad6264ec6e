/*
 * Stores interest notices per user in SQLite and prunes them by age. Each method opens its own
 * connection through ClubStandBookHelper and closes it before returning. Notices live in
 * interest_notice_table, one row per product and user, while interest_notice_user_table keeps one
 * write date per user. saveNotice and saveUserWriteDate upsert by updating first and inserting
 * only when no row changed, and getNotices deletes notices older than 90 days while it reads.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.AlertList;
import com.belritra.appclub.ClubStandBookHelper;

import java.util.ArrayList;
import java.util.Date;

public class InterestNoticeDb {
    /**
     * Creates both tables if they are absent, so building an instance is what makes the other
     * methods' tables exist.
     */
    public InterestNoticeDb(Context _context) {
        ClubStandBookHelper helper = new ClubStandBookHelper(_context);
        SQLiteDatabase db = helper.getWritableDatabase();

        db.execSQL("CREATE TABLE IF NOT EXISTS interest_notice_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "user_id TEXT , " +
                "product_id TEXT , " +
                "title TEXT , " +
                "author TEXT , " +
                "author_id TEXT , " +
                "cover_url TEXT , " +
                "is_concluded INT , " +
                "is_series INT , " +
                "class INT , " +
                "sVolume INT , " +
                "eVolume INT , " +
                "is_event INT , " +
                "is_adult INT , " +
                "write_date TEXT , " +
                "status INT , " +
                "seriesID TEXT );");

        db.execSQL("CREATE TABLE IF NOT EXISTS interest_notice_user_table(" +
                "user_id TEXT , " +
                "write_date TEXT );");

        db.close();
    }

    /**
     * A notice counts as expired once 2160 hours (24 × 90) and 0 minutes have passed since its
     * write_date, as judged by AppUtils.isPastHoursMinutes on the parsed date.
     */
    private boolean isExpired(String _writeDate) {
        boolean result = false;

        Date date = AppUtils.parseDateTime(_writeDate);

        boolean isPastHours = AppUtils.isPastHoursMinutes(date, 24 * 90, 0);
        result = isPastHours;

        return result;
    }

    /**
     * Removes every row for this product and user pair; a null for any argument skips the delete.
     */
    private void deleteNotice(Context _context, String _productId, String _userId) {
        if(_context == null) {
            return;
        }
        if(_productId == null) {
            return;
        }
        if(_userId == null) {
            return;
        }

        ClubStandBookHelper helper = new ClubStandBookHelper(_context);
        SQLiteDatabase db = helper.getWritableDatabase();

        db.delete("interest_notice_table", "product_id=? and user_id=?", new String[] { _productId, _userId });
        db.close();
    }

    /**
     * Reads the row at the cursor's current position, so the caller must have moved the cursor
     * onto a row first.
     */
    private AlertList.AlertItem readNotice(Cursor _c) {
        AlertList.AlertItem item = null;

        if(_c == null) {
            return null;
        }

        item = new AlertList.AlertItem();

        _c.getInt(_c.getColumnIndex("_id"));
        item.userId = _c.getString(_c.getColumnIndex("user_id"));
        item.productId = _c.getString(_c.getColumnIndex("product_id"));
        item.title = _c.getString(_c.getColumnIndex("title"));
        item.author = _c.getString(_c.getColumnIndex("author"));
        item.authorId = _c.getString(_c.getColumnIndex("author_id"));
        item.coverUrl = _c.getString(_c.getColumnIndex("cover_url"));
        // Integer flag columns read back as true for any positive value, which matches the 1 or 0
        // that saveNotice writes from booleans.
        item.concluded = _c.getInt(_c.getColumnIndex("is_concluded")) > 0;
        item.series = _c.getInt(_c.getColumnIndex("is_series")) > 0;
        item.classType = _c.getInt(_c.getColumnIndex("class"));
        // The reason bits are not stored: a row holds one product, so its class gives its bit.
        item.flags = 1 << item.classType;
        item.startVolume = _c.getInt(_c.getColumnIndex("sVolume"));
        item.endVolume = _c.getInt(_c.getColumnIndex("eVolume"));
        item.event = _c.getInt(_c.getColumnIndex("is_event")) > 0;
        item.adult = _c.getInt(_c.getColumnIndex("is_adult")) > 0;
        item.stamp = _c.getString(_c.getColumnIndex("write_date"));
        item.type = _c.getInt(_c.getColumnIndex("status"));
        item.seriesId = _c.getString(_c.getColumnIndex("seriesID"));

        return item;
    }

    private AlertList.UserNotice readUserNotice(Cursor _c) {
        AlertList.UserNotice item = null;

        if(_c == null) {
            return null;
        }

        item = new AlertList.UserNotice();
        item.userId = _c.getString(_c.getColumnIndex("user_id"));
        item.writeDate = _c.getString(_c.getColumnIndex("write_date"));

        return item;
    }

    /**
     * Returns null for a null or empty user id, and otherwise a list that may be empty. The query
     * reads every user's rows, so other users' expired notices are deleted here too.
     */
    public AlertList getNotices(Context _context, String _userId) {
        AlertList result = null;

        if(_userId == null) {
            return null;
        }
        if(_userId.isEmpty()) {
            return null;
        }

        result = new AlertList();
        result.items = new ArrayList<>();

        ClubStandBookHelper helper = new ClubStandBookHelper(_context);
        SQLiteDatabase db = helper.getReadableDatabase();

        boolean isExpired = false;

        Cursor cursor = db.rawQuery("SELECT * FROM interest_notice_table;", null);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                AlertList.AlertItem newItem = readNotice(cursor);
                if(newItem == null) {
                    continue;
                }

                isExpired = isExpired(newItem.stamp);
                if(isExpired) {
                    deleteNotice(_context, newItem.productId, newItem.userId);
                    continue;
                }

                // Rows with status 104 stay in the table but are left out of the result.
                if(_userId.equalsIgnoreCase(newItem.userId) && newItem.type != 104) {
                    // Inserting at index 0 reverses cursor order, so the row read last comes
                    // first.
                    result.items.add(0, newItem);
                }
            }
        }

        cursor.close();
        db.close();

        return result;
    } // getNotices

    /**
     * Returns the write date of the first row whose user id matches case-insensitively. It returns
     * null when none matches or when the id is null or empty.
     */
    String getUserWriteDate(Context _context, String _userId) {
        String result = null;

        if(_userId == null) {
            return null;
        }
        if(_userId.isEmpty()) {
            return null;
        }

        ClubStandBookHelper helper = new ClubStandBookHelper(_context);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM interest_notice_user_table;", null);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                AlertList.UserNotice newItem = readUserNotice(cursor);
                if(newItem == null) {
                    continue;
                }

                if(_userId.equalsIgnoreCase(newItem.userId)) {
                    result = newItem.writeDate;
                    break;
                }
            }
        }

        cursor.close();
        db.close();

        return result;
    } // getUserWriteDate

    /**
     * Upserts one notice keyed on product id and user id; a null context or notice does nothing.
     * The user id passed in is written, not the notice's own userId.
     */
    public void saveNotice(Context _context, AlertList.AlertItem _newNotice, String _userId) {
        if(_context == null) {
            return;
        }
        if(_newNotice == null) {
            return;
        }

        ClubStandBookHelper helper = new ClubStandBookHelper(_context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues row = new ContentValues();
        row.put("user_id", _userId);
        row.put("product_id", _newNotice.productId);
        row.put("title", _newNotice.title);
        row.put("author", _newNotice.author);
        row.put("author_id", _newNotice.authorId);
        row.put("cover_url", _newNotice.coverUrl);
        // Boolean values are stored as 1 or 0 in these INT columns.
        row.put("is_concluded", _newNotice.concluded);
        row.put("is_series", _newNotice.series);
        row.put("class", _newNotice.classType);
        row.put("sVolume", _newNotice.startVolume);
        row.put("eVolume", _newNotice.endVolume);
        row.put("is_event", _newNotice.event);
        row.put("is_adult", _newNotice.adult);
        row.put("write_date", _newNotice.stamp);
        row.put("status", _newNotice.type);
        row.put("seriesID", _newNotice.seriesId);

        // The update runs first and replaces every matching row. A new row is inserted only when
        // it touches none, which keeps one row per pair as long as all writes go through here.
        int updatedRows = db.update("interest_notice_table", row, "product_id = ? and user_id = ?", new String[] { String.valueOf(_newNotice.productId), String.valueOf(_userId) });
        if(updatedRows < 1) {
            db.insert("interest_notice_table", null, row);
        }

        db.close();
    } // saveNotice

    /**
     * Keeps one write date per user with the same update-then-insert order; any null argument
     * skips the write.
     */
    void saveUserWriteDate(Context _context, String _userId, String _writeDate) {
        if(_context == null) {
            return;
        }
        if(_userId == null) {
            return;
        }
        if(_writeDate == null) {
            return;
        }

        ClubStandBookHelper helper = new ClubStandBookHelper(_context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues row = new ContentValues();
        row.put("user_id", _userId);
        row.put("write_date", _writeDate);

        int updatedRows = db.update("interest_notice_user_table", row, "user_id = ?", new String[] { _userId });
        if(updatedRows < 1) {
            db.insert("interest_notice_user_table", null, row);
        }

        db.close();
    } // saveUserWriteDate
}
