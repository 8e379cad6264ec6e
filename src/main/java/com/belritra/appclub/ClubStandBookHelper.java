/*
 * Creates and migrates the ClubStandBook.db SQLite database at schema version 21 through
 * SQLiteOpenHelper. A fresh database gets the full book table plus the identifier, boughtBook,
 * purchasedBook and appmoneyReceipt tables in onCreate. An existing database is brought forward in
 * onUpgrade one version at a time, each step calling a private helper that adds columns to book
 * and fills the existing rows with a default. The book columns in onCreate match the sum of the
 * upgrade steps, so new and upgraded databases end with the same book layout.
 */
package com.belritra.appclub;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ClubStandBookHelper extends SQLiteOpenHelper {
	public ClubStandBookHelper(Context context) {
		// Version 21 is the last case in onUpgrade; a higher number with no matching case would
		// fall into the default branch and change nothing.
		super(context, "ClubStandBook.db", null, 21);
	}
	
	private void addVolumeColumns(SQLiteDatabase db) {
		if (db == null) return;

		// ALTER TABLE leaves existing rows NULL in a new column, so each add is followed by an
		// UPDATE that writes -1 for the volume bounds and an empty string for concluded.
		db.execSQL("ALTER TABLE book add svol INT;");
		db.execSQL("UPDATE book set svol=-1;");
		
		db.execSQL("ALTER TABLE book add evol INT;");
		db.execSQL("UPDATE book set evol=-1;");

		db.execSQL("ALTER TABLE book add concluded TEXT;");
		db.execSQL("UPDATE book set concluded='';");
	}
	
	private void addSeriesIdColumn(SQLiteDatabase db) {
		if (db == null) return;

		db.execSQL("ALTER TABLE book add seriesid TEXT;");
		db.execSQL("UPDATE book set seriesid='';");
	}
	
	
	private void addCoverImgColumn(SQLiteDatabase db) {
		if (db == null) return;

		db.execSQL("ALTER TABLE book add coverimg_url TEXT;");
		db.execSQL("UPDATE book set coverimg_url='';");
	}
	
	private void addBookKindColumn(SQLiteDatabase db) {
		if (db == null) return;

		db.execSQL("ALTER TABLE book add book_kind INT;");
		db.execSQL("UPDATE book set book_kind=-1;");
	}

	
	private void addStoreDetailColumns(SQLiteDatabase db) {
		if (db == null) return;

		db.execSQL("ALTER TABLE book add newStoreDetail INT;");
		db.execSQL("ALTER TABLE book add total_book_count INT;");
		// Both new columns start at 0 for every existing row.
		db.execSQL("UPDATE book set newStoreDetail=0, total_book_count=0;");

		// 기존 관심 알림을 전부 삭제 한다.
		db.delete("interest_notice_table", null, null);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A failure here is only printed; tables created before the failing statement stay, and
		// the later ones are not created.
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
					+ ", volume INT"
					+ ", svol INT"
					+ ", evol INT"
					+ ", concluded TEXT"
					+ ", seriesid TEXT"
					+ ", coverimg_url TEXT"
					+ ", book_kind INT"
					+ ", newStoreDetail INT"
					+ ", total_book_count INT"
					+ ");");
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
			
			db.execSQL("CREATE TABLE appmoneyReceipt("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "productid TEXT, "
					+ "receipt TEXT);");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// One step runs for each version above oldVersion up to newVersion; going from 18 to 21
		// runs i+1 = 19, 20 and 21, adding coverimg_url, then book_kind, then the store detail
		// columns. Target versions below 16 match no case and do nothing.
		for (int i = oldVersion;i < newVersion;i++) {
			try {
				switch (i+1) {
                case 16 :
                    db.execSQL("CREATE TABLE appmoneyReceipt("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "productid TEXT, "
                            + "receipt TEXT);");
                    break;
                case 17 :
                	addVolumeColumns(db);
                	break;
                case 18 :
                	addSeriesIdColumn(db);
                	break;
                case 19 :
                	addCoverImgColumn(db);
                	break;
                case 20 :
                	addBookKindColumn(db);
                	break;
                case 21 :
                	addStoreDetailColumns(db);
                	break;
                default :
                    break;
                }
			} catch (Exception e) {
				// 업그레이드 실패 시 이후 버전 단계는 진행하지 않는다.
				Log.e("com.example.bookstand", "SQLite DB onUpgrade error [" + e.getLocalizedMessage() + "]");
				e.printStackTrace();
				// Leaving the loop stops the later steps, but onUpgrade still returns normally, so
				// the helper records newVersion and the skipped steps are not retried on the next
				// open.
				break;
			}

		}
	}
}
