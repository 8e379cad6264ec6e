/*
 * Checks how book records reach the `book` table through BookstandManager.saveDownloadedBooks,
 * RomanceStandBookHelper's move from the legacy database, and the shelf database upgrade. Every
 * check reads the result back with AppConfig.getBook by book number, so it sees what was actually
 * stored and not the objects that were passed in.
 */
package com.belritra.appclub;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.model.BookDownInfo;
import app.model.StoreDetailHeader;
import app.store.BookRecord;
import app.store.BookstandManager;

/** Rules the book records hold on their way into the `book` table. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Builds one download entry for book B1 and changes only the constructor's preview argument
     * and the URL. In the first test, 3 is stored as a preview ("Y") and 2 as a purchased full
     * book.
     */
    private static BookDownInfo down(int preview, String url) {
        BookDownInfo info = new BookDownInfo(preview);
        info.productId = "P1";
        info.bookNum = "B1";
        info.title = "제목 1권";
        info.bookUrl = url;
        info.expireDate = "2099-01-01 00:00";
        info.seriesName = "시리즈";
        info.seriesId = "S1";
        info.vol = 1;
        return info;
    }

    /** A downloaded preview is stored as such, and buying the full book replaces that row. */
    @Test
    public void fullBookReplacesStoredPreview() {
        Context app = RuntimeEnvironment.getApplication();
        StoreDetailHeader header = new StoreDetailHeader();
        header.author = "작가";
        header.publisher = "출판사";
        header.adult = false;
        header.volumes = 5;
        ArrayList<BookDownInfo> list = new ArrayList<>();
        list.add(down(3, "http://books.example/book/B1p"));
        // Author, publisher and total volume count come from the header, not from the entry.
        BookstandManager.saveDownloadedBooks(app, list, header);

        BookRecord preview = new AppConfig(app).getBook("B1");
        assertEquals("Y", preview.preview);
        assertEquals("http://books.example/book/B1p", preview.downUrl);
        // A row just saved has an empty download date until the book is downloaded.
        assertEquals("", preview.downDate);
        assertEquals("2099-01-01 00:00", preview.expiryDate);
        assertEquals("작가", preview.author);
        assertEquals(5, preview.totalBookCount);
        assertEquals("S1", preview.seriesId);

        // Same book number B1, so the second save replaces the preview row rather than adding one
        // beside it.
        list.set(0, down(2, "http://books.example/book/B1"));
        BookstandManager.saveDownloadedBooks(app, list, header);
        BookRecord full = new AppConfig(app).getBook("B1");
        assertEquals("N", full.preview);
        assertEquals("Y", full.purchased);
        assertEquals("http://books.example/book/B1", full.downUrl);
    }

    /** At start the legacy database's books move into ClubStandBook.db, with the columns both share. */
    @Test
    public void legacyBooksMoveIntoTheShelfDatabase() {
        Context app = RuntimeEnvironment.getApplication();
        // The legacy file is created at the app's database path and marked version 15, the schema
        // the test's CREATE TABLE mirrors.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("romanceStandBook.db"), null);
        old.execSQL("CREATE TABLE book(_id INTEGER PRIMARY KEY AUTOINCREMENT, bookguid TEXT, title TEXT, author TEXT, "
                + "publisher TEXT, adult TEXT, free TEXT, downdate TEXT, preview TEXT, downurl TEXT, readrate INT, "
                + "productid TEXT, nextbooknum TEXT, purchased TEXT, direction TEXT, expirydate TEXT)");
        // Only some columns are filled. The move must carry these over and leave the rest to
        // defaults.
        old.execSQL("INSERT INTO book(bookguid, title, downdate, readrate, productid, nextbooknum) "
                + "VALUES ('G1', '옛 책', '2020-01-01 10:00:00', 40, 'P9', 'G2')");
        old.setVersion(15);
        old.close();

        RomanceStandBookHelper helper = new RomanceStandBookHelper(app);
        // Opening the database is what runs the move. Constructing the helper alone does nothing.
        helper.getReadableDatabase();
        helper.close();

        BookRecord book = new AppConfig(app).getBook("G1");
        assertEquals("옛 책", book.title);
        assertEquals(40, book.readRate);
        assertEquals("P9", book.productId);
        assertEquals("G2", book.nextBookNum);
    }

    /** Upgrading an older shelf database backfills the new book kind and keeps each row's volume range. */
    @Test
    public void shelfUpgradeKeepsTheStoredVolumeRange() {
        Context app = RuntimeEnvironment.getApplication();
        // Removed so that openOrCreateDatabase below builds a version 19 file from scratch rather
        // than opening the current schema.
        app.deleteDatabase("ClubStandBook.db");                  // the one the app's start created
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ClubStandBook.db"), null);
        old.execSQL("CREATE TABLE book(_id INTEGER PRIMARY KEY AUTOINCREMENT, bookguid TEXT, title TEXT, author TEXT, "
                + "publisher TEXT, adult TEXT, free TEXT, downdate TEXT, preview TEXT, downurl TEXT, readrate INT, "
                + "productid TEXT, nextbooknum TEXT, purchased TEXT, direction TEXT, expirydate TEXT, nextproductid TEXT, "
                + "productname TEXT, seriesname TEXT, volume INT, svol INT, evol INT, concluded TEXT, seriesid TEXT, coverimg_url TEXT)");
        // The upgrade also expects the notice table, so it is created with a bare schema.
        old.execSQL("CREATE TABLE interest_notice_table(_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        old.execSQL("INSERT INTO book(bookguid, title, svol, evol) VALUES ('G1', '옛 책', 1, 7)");
        old.setVersion(19);
        old.close();

        // Reading through AppConfig opens and upgrades the file. evol 7 must survive, and the new
        // bookKind column reads -1 after the backfill.
        BookRecord book = new AppConfig(app).getBook("G1");
        assertEquals(7, book.evol);
        assertEquals(-1, book.bookKind);
    }
}
