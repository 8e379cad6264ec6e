/*
 * Maps rows of a local SQLite book table to and from BookRecord and builds the intents that reopen
 * the last viewed book. Each instance creates two database helpers, one for books and one for
 * bookmarks, and each query method opens a database, runs one statement and closes it. Last-read
 * positions live in a private SharedPreferences file keyed by the book's file path from
 * BookFileCache. getOpenIntent reads the last viewed Option and picks one of three routes from its
 * visible and enabled flags.
 */
package com.belritra.appclub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import app.store.AppUtils;
import app.store.BookFileCache;
import app.store.BookRecord;
import app.store.BookstandManager;
import app.store.CoverManager;

import com.bms.romanceg.R;
import com.belritra.xmlreader.BookmarkDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppConfig {
	public static String[]	storageDirs = {"/Tstore/bookfile", "/bookfile", "/romancecover", "/Android/data/com.bmsoft.romanceClubU"};

	private final Context context;
	private final ClubStandBookHelper bookDbHelper;
	private final BookmarkDatabase bookmarkDbHelper;

	private BookRecord lastBook = null;

	public AppConfig(Context context) {
		super();
		this.context = context;
		this.bookDbHelper = new ClubStandBookHelper(context);
        this.bookmarkDbHelper = new BookmarkDatabase(context);
	}

    /**
     * Reads each column by name, so the cursor must carry every column named here, including
     * beforeBookNum, which getBook's join supplies as an alias. All fields are filled before the
     * guid check, and a row with a null or empty bookguid yields null.
     */
    public static BookRecord bookFromCursor(Cursor c) {
		if (c == null) return null;

		BookRecord item = new BookRecord();

		item.bookGuid = c.getString(c.getColumnIndex("bookguid"));
		item.title = c.getString(c.getColumnIndex("title"));
		item.author = c.getString(c.getColumnIndex("author"));
		item.publisher = c.getString(c.getColumnIndex("publisher"));
		item.adult = c.getString(c.getColumnIndex("adult"));
		item.free = c.getString(c.getColumnIndex("free"));
		item.downDate = c.getString(c.getColumnIndex("downdate"));
		item.preview = c.getString(c.getColumnIndex("preview"));
		item.downUrl = c.getString(c.getColumnIndex("downurl"));
		item.readRate = c.getInt(c.getColumnIndex("readrate"));

		item.productId = c.getString(c.getColumnIndex("productid"));
		item.nextBookNum = c.getString(c.getColumnIndex("nextbooknum"));
		item.purchased = c.getString(c.getColumnIndex("purchased"));
		item.direction = c.getString(c.getColumnIndex("direction"));
		item.expiryDate = c.getString(c.getColumnIndex("expirydate"));
		item.nextProductId = c.getString(c.getColumnIndex("nextproductid"));
		item.productName = c.getString(c.getColumnIndex("productname"));

		item.seriesName = c.getString(c.getColumnIndex("seriesname"));
		item.volume = c.getInt(c.getColumnIndex("volume"));
		item.svol = c.getInt(c.getColumnIndex("svol"));
		item.evol = c.getInt(c.getColumnIndex("evol"));
		item.concluded = c.getString(c.getColumnIndex("concluded"));
		item.seriesId = c.getString(c.getColumnIndex("seriesid"));
		item.coverImgUrl = c.getString(c.getColumnIndex("coverimg_url"));
		item.bookKind = c.getInt(c.getColumnIndex("book_kind"));
		// newStoreDetail is stored as an integer and reads as true for any value above zero.
		item.newStoreDetail = c.getInt(c.getColumnIndex("newStoreDetail"))>0;
		item.totalBookCount = c.getInt(c.getColumnIndex("total_book_count"));
        item.beforeBookNum = c.getString(c.getColumnIndex("beforeBookNum"));
		// The shelf groups the volumes of one product; a row without a product id stands alone.
		item.groupId = item.productId != null && item.productId.length() > 0 ? item.productId : item.bookGuid;

		if(item.bookGuid == null || item.bookGuid.length() < 1) return null;

		return item;
	}

	/**
	 * Mirrors bookFromCursor for writing, with differences: newStoreDetail is always written as 1,
	 * a null seriesId becomes an empty string, and groupId and beforeBookNum are not written.
	 */
	public static ContentValues bookToValues(BookRecord item) {
		if (item == null) return null;
		
		ContentValues values = new ContentValues();
		
		values.put("bookguid", item.bookGuid);
		values.put("title", item.title);
		values.put("author", item.author);
		values.put("publisher", item.publisher);
		values.put("adult", item.adult);
		values.put("free", item.free);
		values.put("downdate", item.downDate);
		values.put("preview", item.preview);
		values.put("downurl", item.downUrl);
		values.put("readrate", item.readRate);
		
		values.put("productid", item.productId);
		values.put("nextbooknum", item.nextBookNum);
		values.put("purchased", item.purchased);
		values.put("direction", item.direction);
		values.put("expirydate", item.expiryDate);
		values.put("nextproductid", item.nextProductId);
		values.put("productname", item.productName);
		
		values.put("seriesname", item.seriesName);
		values.put("volume", item.volume);
		values.put("svol", item.svol);
		values.put("evol", item.evol);
		values.put("concluded", item.concluded);
		values.put("seriesid", item.seriesId != null ? item.seriesId : "");
		values.put("coverimg_url", item.coverImgUrl);
		values.put("book_kind", item.bookKind);
		values.put("newStoreDetail", 1);
		values.put("total_book_count", item.totalBookCount);
		return values;
	}
	
	/**
	 * With a null or empty book number, shows a non-cancelable error dialog on the activity and
	 * returns null. Otherwise returns a webReader intent carrying the number under "book_num", so
	 * callers must handle a null result.
	 */
	public Intent buildNumIntent(Activity a, String bookNum) {
		if (bookNum == null || bookNum.length() < 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(a);
			builder.setMessage("일시적인 장애로 인하여 열지 못했습니다.\n리스트 화면에서 다시 선택하시면 보실 수 있습니다.")
					.setCancelable(false)
					.setPositiveButton(a.getString(R.string.btn_ok), null);
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			Intent intent = new Intent(a, webReader.class);
			intent.putExtra("book_num", bookNum);
			return intent;
		}
		return null;
	}

	/**
	 * Follows the same pattern keyed by product: an empty productId or a volume of -1 shows the
	 * error dialog and yields null. productId must be non-null because isEmpty is called on it
	 * directly.
	 */
	public Intent buildProductIntent(Activity a, String productId, int bookNum) {
		if (productId.isEmpty() || bookNum == -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(a);
			builder.setMessage("일시적인 장애로 인하여 열지 못했습니다.\n리스트 화면에서 다시 선택하시면 보실 수 있습니다.")
					.setCancelable(false)
					.setPositiveButton(a.getString(R.string.btn_ok), null);
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			Intent intent = new Intent(a, webReader.class);
			intent.putExtra("book_productid", productId);
			intent.putExtra("book_vol", bookNum);
			return intent;
		}
		return null;
	}
	
	/**
	 * Always returns null. On success it opens the book itself through BookstandManager; otherwise
	 * it shows a toast or an expiry dialog. bookGuid must be non-null.
	 */
	private Intent buildReaderIntent(Activity a, Context context, String bookGuid) {
		String filePath;

		if (bookGuid.length() <= 0) return null;

        BookRecord b = getBook(bookGuid);
        filePath = BookFileCache.getBookPath(bookGuid);
        // A cached file with no matching database row is treated as absent.
        if (b == null) filePath = null;

        // A book row with an empty download date has its cached file deleted and is then treated
        // as absent.
        if (filePath != null && "".equalsIgnoreCase(b.downDate)) {
			BookFileCache.deleteBook(bookGuid);
			filePath = null;
		}

		// 대여만료 여부 체크
		if (filePath != null) {
			try {
				// Expiry is parsed as "yyyy-MM-dd HH:mm", and if the current time is past it a
				// confirm dialog replaces opening. A null or unparsable expiry throws, the
				// exception is swallowed, and the book opens as if it had not expired.
				DateFormat expFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA);
				long now = System.currentTimeMillis();
				Date expiry = expFormat.parse(b.expiryDate);
				if (new Date(now).after(expiry)) {
					AppUtils.showConfirmDialog(a, context, b);
					return null;
				}
			} catch (Exception ignore) {
				;
			}
			// Records the book as last viewed and keeps it in lastBook for getLastBook before
			// opening it.
			AppUtils.saveLastViewed(a, "book", bookGuid, 0);
			lastBook = b;
            BookstandManager.openBook(a, b, false);
			return null;
		}
		else {
			Toast toast = Toast.makeText(context, "마지막으로 읽은 책이 보관함에 존재하지 않습니다.", Toast.LENGTH_SHORT);
			toast.show();
		}
		return null;
	}
	
	/**
	 * Looks up the saved paragraph under the book's file path and returns 0 when nothing was
	 * saved.
	 */
	public int getLastPage(Context context, String bookGuid) {
		SharedPreferences sp = context.getSharedPreferences("xmlLastPara", Activity.MODE_PRIVATE);
		if (sp == null) return 0;

		String path = BookFileCache.getBookPath(bookGuid);
		return sp.getInt(path, 0);
	}

	/**
	 * The path is captured before the file and rows are deleted because bookmark rows are keyed by
	 * that path, not by the guid. The saved position is reset to 0 before the file is removed.
	 */
	public void deleteBook(String bookGuid) {
		String path = BookFileCache.getBookPath(bookGuid);
		saveLastPage(context, bookGuid, 0);
		BookFileCache.deleteBook(bookGuid);
		CoverManager.deleteCovers(bookGuid);
		SQLiteDatabase db = bookDbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM book WHERE bookguid = ?", new Object[]{bookGuid});
		db.close();
		db = bookmarkDbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM bookmark WHERE bookguid = ?", new Object[]{path});
		db.close();
	}
	
	/**
	 * Self-joins book to find a row whose nextbooknum points at this guid and returns that row's
	 * guid as beforeBookNum. Only the first result row is used. Returns null when no row matches
	 * or bookFromCursor rejects it.
	 */
	public BookRecord getBook(String bookGuid) {
		String book_num;
		BookRecord ret_data;
		SQLiteDatabase db;
		book_num = bookGuid;
		db = bookDbHelper.getWritableDatabase();
        // 이전권의 bookguid도 beforeBookNum으로 함께 가져온다.
        String sql ="SELECT Book.*, beforeBookNum.bookguid AS beforeBookNum " +
                     "FROM book "+
                     "LEFT OUTER JOIN book beforeBookNum "+
                     "ON beforeBookNum.nextbooknum = book.bookguid " +
                     "WHERE book.bookguid= ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(book_num)});
		if(c.moveToNext()) ret_data = bookFromCursor(c); else ret_data=null;
		c.close();
		db.close();
		return ret_data;
	}
	
	/**
	 * Returns 0 when the book has no row.
	 */
	public int getReadRate(String bookGuid) {
		SQLiteDatabase db;
		int ret_data = 0;
		String book_num = bookGuid;
		db = bookDbHelper.getWritableDatabase();
		Cursor c = db.rawQuery("select readrate from book WHERE bookguid=?", new String[]{String.valueOf(book_num)});
		if(c.moveToNext()) ret_data=c.getInt(0);
		c.close();
		db.close();
		return ret_data;
	}

	/**
	 * True when at least one row carries this guid.
	 */
	public boolean hasBook(String bookGuid){
		boolean result = false;
		String book_num = bookGuid;
		SQLiteDatabase db = bookDbHelper.getWritableDatabase();

		Cursor c = db.rawQuery("SELECT * FROM book WHERE bookguid=?", new String[]{String.valueOf(book_num)});
		if(c.getCount()>0) result = true;
		
		c.close();
		db.close();
		return result;
	}
	
	public void setReadRate(int rate, String bookGuid) {
		SQLiteDatabase db;
		String book_num = bookGuid;
		db = bookDbHelper.getWritableDatabase();
		// The rate is formatted into the SQL text as an integer with %d, while the guid stays a
		// bound parameter.
		db.execSQL(String.format(Locale.KOREA, "UPDATE book set readrate=%d WHERE bookguid=?", rate), new Object[]{book_num});
		db.close();
	}

	BookRecord getLastBook() {
		return lastBook;
	}

	/**
	 * Does nothing when BookFileCache gives no path for the guid.
	 */
	public void saveLastPage(Context context, String bookGuid, int lastPara) {
		SharedPreferences.Editor ed;
		String path = BookFileCache.getBookPath(bookGuid);
		if (path == null) return;
		SharedPreferences sp = context.getSharedPreferences("xmlLastPara", Activity.MODE_PRIVATE);
		ed = sp.edit();
		ed.putInt(path, lastPara);
		ed.apply();
	}

	/**
	 * Only updates a book that getBook finds. Setting the product id also sets newStoreDetail to
	 * 1.
	 */
	public void updateProductId(String productId, String bookGuid) {
		if (bookGuid == null || bookGuid.length() < 1) return;
		BookRecord b = getBook(bookGuid);
		if (b == null) return;

		SQLiteDatabase db = bookDbHelper.getWritableDatabase();
		String sql = "UPDATE  book set productid = ?";
		sql += ", newStoreDetail =1";
		sql += " WHERE bookguid=?";

		db.execSQL(sql, new Object[]{productId, bookGuid});
		db.close();
	}

	/**
	 * Ignores a null or empty guid or date.
	 */
	public void updateDownDate(String bookGuid, String downDate) {
		if (bookGuid == null || bookGuid.length() < 1) return;
		if (downDate == null || downDate.length() < 1) return;

		SQLiteDatabase db = bookDbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("downdate", downDate);
		db.update("book", cv, "bookguid=?", new String[]{bookGuid});
		db.close();
	}

	/**
	 * Builds partial values holding only product and series fields, with newStoreDetail forced to
	 * 1 and a null seriesId stored as empty.
	 */
	public static ContentValues productValues(String productId, String seriesId, String seriesName, String expiry, int totalCount) {
		ContentValues values = new ContentValues();
		values.put("productid", productId);
		values.put("expirydate", expiry);
		values.put("seriesname", seriesName);
		values.put("seriesid", seriesId != null ? seriesId : "");
		values.put("total_book_count", totalCount);
		values.put("newStoreDetail", 1);
		return values;
	}

	/**
	 * visible selects the book-number route; otherwise enabled selects the product route with
	 * level as the volume. Otherwise the label is used as a book guid and opened locally, and that
	 * route returns null.
	 */
	public Intent getOpenIntent(Activity a) {
		BookstandManager.Option o = AppUtils.getLastViewed(a);
		Intent intent;
		if (o.visible) intent = buildNumIntent(a, o.label);
		else if (o.enabled) intent = buildProductIntent(a, o.label, o.level);
		else intent = buildReaderIntent(a, a, o.label);
		return intent;
	}

	/**
	 * True only for the two web reader routes; the local-file route of getOpenIntent counts as
	 * false here.
	 */
	public boolean canOpenBook(Activity a) {
		BookstandManager.Option o = AppUtils.getLastViewed(a);
		// Both the book-number and the product forms open the web reader (request 123).
		return o.visible || o.enabled;
	}
}
