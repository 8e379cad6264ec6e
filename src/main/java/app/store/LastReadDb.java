/*
 * Remembers the last-read volume per series in tableLastRead and mirrors it in an in-memory list.
 * The constructor creates the table and loads it through reload. getVolume reads only the list,
 * while saveLastRead changes the list and the table together. The two stay in step as long as all
 * writes go through this instance.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belritra.appclub.ClubStandBookHelper;

import java.util.ArrayList;
import java.util.Locale;

public class LastReadDb {
    /**
     * A cached row. Only seriesName and volume are filled from the table, and bookGuid is set only
     * when saveLastRead updates an entry that already exists.
     */
    public class LastReadEntry {
        String seriesName;
        String bookGuid;
        int volume;
    }
    private Context context;
    private ArrayList<LastReadEntry> entries;

    public LastReadDb(Context _context) {
        this.context = _context;

        this.entries = new ArrayList<>();

        ClubStandBookHelper helper = new ClubStandBookHelper(_context);
        SQLiteDatabase db = helper.getReadableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS tableLastRead(_id INTEGER PRIMARY KEY AUTOINCREMENT, seiesname TEXT , book_guid TEXT , vol INTEGER );");
        db.close();

        reload();
    }

    /**
     * Searches the cache case-insensitively and returns null when nothing matches.
     */
    private LastReadEntry findEntry(String _series) {
        for(LastReadEntry one : this.entries) {
            if(one.seriesName.equalsIgnoreCase(_series)) {
                return one;
            }
        }

        return null;
    }

    private void insertLastRead(String _series, String _guid, int _vol) {
        ClubStandBookHelper helper = new ClubStandBookHelper(this.context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("seiesname", _series);
        values.put("book_guid", _guid);
        values.put("vol", _vol);
        db.insert("tableLastRead", null, values);
        db.close();
    }

    /**
     * The WHERE clause is seiesname=?, and SQLite's default text comparison is case-sensitive, so
     * the name passed must match the stored spelling exactly.
     */
    private void updateLastRead(String _series, String _guid, int _vol) {
        ClubStandBookHelper helper = new ClubStandBookHelper(this.context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("book_guid", _guid);
        values.put("vol", _vol);
        String condition = String.format(Locale.KOREA, "%s=?", "seiesname");
        String[] args = new String[] { _series };
        db.update("tableLastRead", values, condition, args);
        db.close();
    }

    /**
     * Answers from the cache only, returning -1 for a series never saved or loaded.
     */
    public int getVolume(String _series) {
        int result = -1;

        for(LastReadEntry one : this.entries) {
            if(one.seriesName.equalsIgnoreCase(_series)) {
                return one.volume;
            }
        }

        return result;
    }

    /**
     * Empties the cache and refills it from every row of the table, so changes written by other
     * instances show up only after this call.
     */
    public void reload() {
        int vol = 0;
        String series = null;

        if(this.entries == null) {
            this.entries = new ArrayList<>();
        }
        while(this.entries.size() > 0) {
            this.entries.remove(0);
        }

        ClubStandBookHelper helper = new ClubStandBookHelper(this.context);
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM tableLastRead", null);
        while (cursor.moveToNext()) {
            series = cursor.getString(cursor.getColumnIndex("seiesname"));
            cursor.getString(cursor.getColumnIndex("book_guid"));
            vol = cursor.getInt(cursor.getColumnIndex("vol"));

            LastReadEntry newEntry = new LastReadEntry();
            newEntry.seriesName = series;
            newEntry.volume = vol;

            this.entries.add(newEntry);
        } // while
        cursor.close();
        db.close();
    } // reload

    public void saveLastRead(String _series, String _guid, int _vol) {
        // A null or empty series or guid is ignored and changes neither the cache nor the table.
        if(_series == null || _series.isEmpty()) {
            return;
        }
        if(_guid == null || _guid.isEmpty()) {
            return;
        }

        LastReadEntry entry = findEntry(_series);
        if(entry != null) {
            entry.bookGuid = _guid;
            entry.volume = _vol;

            // Passes the cached spelling rather than _series. findEntry matches case-insensitively
            // but the SQL update does not, so saving "foo" over a stored "Foo" must update with
            // "Foo" to reach the row.
            updateLastRead(entry.seriesName, _guid, _vol);
        }
        else {
            entry = new LastReadEntry();
            entry.seriesName = _series;
            entry.volume = _vol;

            this.entries.add(entry);

            insertLastRead(_series, _guid, _vol);
        }
    } // saveLastRead
}
