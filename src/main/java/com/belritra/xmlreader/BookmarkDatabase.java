/*
 * Opens the SQLite file xmlBookmark.db at schema version 5 with one bookmark table (bookguid,
 * para, chpos, summary); an upgrade from an older version drops the table and recreates it, so
 * saved bookmarks are lost.
 */
package com.belritra.xmlreader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookmarkDatabase extends SQLiteOpenHelper {
	
	public BookmarkDatabase(Context context) {
		super(context, "xmlBookmark.db", null, 5);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE bookmark(_id INTEGER PRIMARY KEY AUTOINCREMENT, bookguid TEXT, para INT, chpos INT, summary TEXT );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS bookmark");
		onCreate(db);
	}
}
