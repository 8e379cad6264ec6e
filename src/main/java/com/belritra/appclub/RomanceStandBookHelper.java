/*
 * Opens the older romance bookstand database at schema version 16, naming its file in lower or
 * upper case according to BookstandManager.useLowerCaseDbName. onCreate builds the book table
 * without the columns that ClubStandBookHelper adds in its later versions, plus identifier,
 * boughtBook and purchasedBook. onUpgrade walks the versions after oldVersion: at 13 it adds four
 * book columns, but only when the lower-case name is in use, and at 16 it opens ClubStandBook.db
 * through ClubStandBookHelper and hands both databases to BookTableMerger for the book table. The
 * context kept by the constructor is what migrateBooks uses to open that other database.
 */
package com.belritra.appclub;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.store.BookTableMerger;
import app.store.BookstandManager;

public class RomanceStandBookHelper extends SQLiteOpenHelper {
	
	Context context;

    RomanceStandBookHelper(Context context) {
        // The file name comes from a static method because nothing can be computed on the instance
        // before super runs.
        super(context, defaultDbName(), null, 16);

        this.context = context;
    }

    private static String defaultDbName() {
        return BookstandManager.useLowerCaseDbName() ? "romanceStandBook.db" : "RomanceStandBook.db";
    }
    
    private void addV13Columns(SQLiteDatabase db) {
    	if (db == null) return;
    	
        // Each column is added and then filled, so existing rows hold an empty string or 0 instead
        // of NULL.
        db.execSQL("ALTER TABLE book add nextproductid TEXT;");
        db.execSQL("UPDATE book set nextproductid='';");
        db.execSQL("ALTER TABLE book add productname TEXT;");
        db.execSQL("UPDATE book set productname='';");
        db.execSQL("ALTER TABLE book add seriesname TEXT;");
        db.execSQL("UPDATE book set seriesname='';");
        db.execSQL("ALTER TABLE book add volume INT;");
    	db.execSQL("UPDATE book set volume=0;");
    }
    
    // 기존 book 테이블 데이터를 ClubStandBook DB 로 옮긴다.
    private void migrateBooks(SQLiteDatabase db) {
    	// Opening ClubStandBookHelper for writing runs its own onCreate or onUpgrade first, so the
    	// target book table already has its version-21 columns before BookTableMerger receives
    	// ClubStandBook first and this database second.
    	ClubStandBookHelper dbHelper = new ClubStandBookHelper(context);
    	SQLiteDatabase otherDb = dbHelper.getWritableDatabase();
    	
    	new BookTableMerger(otherDb, db, "book");
    	
    	// Only the other database is closed; db belongs to this helper's open call and stays open.
    	otherDb.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE book("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "bookguid TEXT, "
                    + "title TEXT, "
                    + "author TEXT, "
                    + "publisher TEXT, "
                    + "adult  TEXT ,"
                    + "free  TEXT , "
                    + "downdate TEXT, "
                    + "preview  TEXT , "
                    + "downurl  TEXT , "
                    + "readrate  INT, "
                    + "productid TEXT, "
                    + "nextbooknum TEXT, "
                    + "purchased TEXT, "
                    + "direction TEXT, "
                    + "expirydate TEXT"
                    + ", nextproductid TEXT"
                    + ", productname TEXT"
                    + ", seriesname TEXT"
                    + ", volume INT );");
            db.execSQL("CREATE TABLE identifier(" 
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "random_key TEXT, "
                    + "mac_key TEXT);");
            db.execSQL("CREATE TABLE boughtBook(" 
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "productid TEXT, "
                    + "title TEXT, "
                    + "timestamp TEXT);");
            db.execSQL("CREATE TABLE purchasedBook(" 
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "productid TEXT, "
                    + "title TEXT);");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	try {
    		boolean lowerCase = BookstandManager.useLowerCaseDbName();
    		
    		// One try covers the whole loop, so a failure at step 13 also skips the migration at
    		// 16. Going from 12 to 16 runs both steps in order; going from 13 to 16 runs only the
    		// migration.
    		for (int i = oldVersion+1;i <= newVersion;i++) {
    			switch (i) {
    			case 13 :
    				if (lowerCase)
    					addV13Columns(db);
    				break;
    				
    			case 16 :
    				migrateBooks(db);
    				break;
    			}
    		}
    	} catch (Exception e) {
			Log.e("com.example.bookstand", "SQLite DB onUpgrade error [" + e.getLocalizedMessage() + "]");
			e.printStackTrace();
		}
    }

}
