/*
 * Keeps purchase receipts in receipt_table. The constructor creates the table, getReceipts loads
 * every row into ReceiptRecord objects, and deleteReceipt finds rows through that full list and
 * deletes them by row id. Each method opens and closes its own connection.
 */
package app.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belritra.appclub.ClubStandBookHelper;

import java.util.ArrayList;

public class ReceiptDb {
    /**
     * In-memory copy of one row; its fields hold 0 or empty strings until readReceipt fills them.
     */
    public static class ReceiptRecord {
        public long rowId = 0;
        public String userId = "";
        public String productId = "";
        public String receipt = "";

        ReceiptRecord() {

        }
    }

    public ReceiptDb(Context _context) {
        ClubStandBookHelper helper = new ClubStandBookHelper(_context);
        SQLiteDatabase db = helper.getWritableDatabase();

        db.execSQL("CREATE TABLE IF NOT EXISTS receipt_table(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "user_id TEXT , " +
                "product_id TEXT , " +
                "receipt TEXT );");

        db.close();
    } // constructor

    private ReceiptRecord readReceipt(Cursor _c) {
        ReceiptRecord result = null;

        if(_c == null) {
            return null;
        }

        result = new ReceiptRecord();

        // The integer _id is widened to the long rowId, which deleteReceipt later uses to target
        // the row.
        result.rowId = _c.getInt(_c.getColumnIndex("_id"));
        result.userId = _c.getString(_c.getColumnIndex("user_id"));
        result.productId = _c.getString(_c.getColumnIndex("product_id"));
        result.receipt = _c.getString(_c.getColumnIndex("receipt"));

        return result;
    }

    /**
     * Deletes every row whose receipt equals the argument, ignoring case, and opens a connection
     * for each match. It returns false on every path, whether or not rows were deleted.
     */
    public boolean deleteReceipt(Context _context, String _receipt) {
        ArrayList<ReceiptRecord> allRecords = getReceipts(_context);
        if(allRecords == null || allRecords.size() < 1) {
            return false;
        }

        int itemCount = allRecords.size();
        for(int loop = 0; loop < itemCount; loop++) {
            ReceiptRecord record = allRecords.get(loop);
            if(record.receipt.compareToIgnoreCase(_receipt) == 0) {
                ClubStandBookHelper helper = new ClubStandBookHelper(_context);
                SQLiteDatabase db = helper.getReadableDatabase();
                db.delete("receipt_table", "_id='" + record.rowId + "'", null);
                db.close();
            }
        }

        return false;
    } // deleteReceipt

    /**
     * Returns every user's receipts in table order, and an empty list rather than null when the
     * table holds none.
     */
    public ArrayList<ReceiptRecord> getReceipts(Context _context) {
        ArrayList<ReceiptRecord> list = new ArrayList<>();

        ClubStandBookHelper helper = new ClubStandBookHelper(_context);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM receipt_table;", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                ReceiptRecord newReceipt = readReceipt(cursor);
                if(newReceipt != null) {
                    list.add(newReceipt);
                }
            } // while
        }

        cursor.close();
        db.close();

        return list;
    }
}
