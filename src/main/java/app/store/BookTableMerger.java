package app.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;

/**
 * Copies every row of one table from an old database into the same table of a new one. Only the
 * columns both tables have are copied; _id is left to the target. The copy runs in the constructor.
 */
public class BookTableMerger {

    public BookTableMerger(SQLiteDatabase target, SQLiteDatabase source, String table) {
        HashSet<String> columns = new HashSet<>();
        Cursor info = target.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (info.moveToNext()) {
            columns.add(info.getString(info.getColumnIndex("name")));
        }
        info.close();
        columns.remove("_id");

        Cursor rows = source.query(table, null, null, null, null, null, null);
        target.beginTransaction();
        try {
            while (rows.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(rows, values);
                values.keySet().retainAll(columns);
                target.insert(table, null, values);
            }
            target.setTransactionSuccessful();
        } finally {
            target.endTransaction();
            rows.close();
        }
    }
}
