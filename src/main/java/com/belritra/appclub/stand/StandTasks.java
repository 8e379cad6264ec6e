/*
 * Runs the bookshelf's background work on AsyncTasks: it reads and groups locally stored books
 * from SQLite, deletes them, downloads book files with progress reports, and makes store, detail,
 * search and paging requests through StoreApi and SerialApi. Each static entry point checks its
 * arguments, usually stores the caller's listener in a static field, and starts one task. Values
 * it needs from the Context (version string, device ID, user ID) are read before the task starts.
 * Every task calls the listener's start method in onPreExecute, works in doInBackground, and
 * delivers in onPostExecute by reading the static field at that moment, so a newer call redirects
 * results of tasks still running. The volatile downloading flag is shared: download tasks set and
 * clear it, and the local load reads it before deleting cached files.
 */
package com.belritra.appclub.stand;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.bms.romanceg.R;
import com.belritra.appclub.AppConfig;
import com.belritra.appclub.ClubStandBookHelper;

import app.model.BookDownInfo;
import app.model.BookInfo;
import app.model.BookInfo2;
import app.model.BookItem;
import app.model.Item;
import app.model.Limits;
import app.model.NextBookInfo;
import app.model.StoreDetailHeader;
import app.store.AppUtils;
import app.store.BookFileCache;
import app.store.BookRecord;
import app.store.BookstandManager;
import app.store.LastReadDb;
import app.store.SerialApi;
import app.store.StoreApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Package-private holder of static entry points; each kind of listener lives in one static field,
 * so only the most recently registered listener of each kind receives callbacks.
 */
class StandTasks {
    public interface LocalBooksListener {
        void onStart();

        /**
         * Receives the rows in query order, the userId given to loadBooks unchanged, and the
         * grouped list built by BookGrouper.
         */
        void onLoaded(ArrayList<BookRecord> books, String userId, ArrayList<BookRecord> ordered);
    }
    /**
     * Reads every row of the book table on a background thread, optionally sorted, then groups the
     * rows by last-read data before handing both lists to the listener.
     */
    private static class LocalBooksTask extends AsyncTask<Void, Void, ArrayList<BookRecord>> {
        ClubStandBookHelper dbHelper;
        int sorting;
        String userId;
        LastReadDb lastDb;
        ArrayList<BookRecord> ordered;
        /**
         * The database helper and LastReadDb are created on the calling thread, and reload runs
         * there synchronously, so grouping uses last-read data as of this call.
         */
        LocalBooksTask(Context context, int sorting, String userId) {
            dbHelper = new ClubStandBookHelper(context);
            this.sorting = sorting;
            this.userId = userId;
            lastDb = new LastReadDb(context);

            lastDb.reload();
        }

        @Override
        protected ArrayList<BookRecord> doInBackground(Void... arg0) {
            ArrayList<BookRecord> books = new ArrayList<>();
            // Opened once per task and closed after the cursor, so nothing stays open past
            // doInBackground.
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Each book is joined with the book that names it as its next one
            String sql = "SELECT Book.*, beforeBookNum.bookguid AS beforeBookNum FROM book " +
                    "LEFT OUTER JOIN book beforeBookNum ON beforeBookNum.nextbooknum = book.bookguid ";

            // Sorting 1 puts the newest download first with ties broken by _id, 2 sorts by title,
            // 3 by author then title; any other value adds no ORDER BY and rows come back in
            // SQLite's order.
            if (sorting == 1) {
                sql += "ORDER BY downdate DESC, _id DESC";
            } else if (sorting == 2) {
                sql += "ORDER BY title";
            } else if (sorting == 3) {
                sql += "ORDER BY author, title ";
            }
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                BookRecord b = AppConfig.bookFromCursor(cursor);
                // Normalizes -1 to 0, so no returned record carries -1 as its sort order.
                if (b.sortOrder == -1) {
                    b.sortOrder = 0;
                }
                // While a DownloadTask is running (flag set in its onPreExecute, cleared in its
                // onPostExecute) no cached file is deleted here.
                if (!downloading) {
                    // Any row with an empty downDate has its cached file deleted. downDate must
                    // not be null here.
                    if (b.downDate.equalsIgnoreCase("")) {
                        BookFileCache.deleteBook(b.bookGuid);
                    }
                }
                books.add(b);
            }
            cursor.close();
            db.close();

            // Grouping runs on the background thread; its result is kept in a field for
            // onPostExecute while the method itself returns the plain query-order list.
            ordered = BookGrouper.groupBooks(books, lastDb);

            return books;
        }

        @Override
        protected void onPostExecute(ArrayList<BookRecord> books) {
            super.onPreExecute();
            // Reads the static field at delivery time, so if loadBooks was called again before
            // this task finished, this result also goes to the newer listener.
            if (bookListener != null) {
                bookListener.onLoaded(books, userId, ordered);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (bookListener != null) {
                bookListener.onStart();
            }
        }
    }

    /**
     * Deletes each book through AppConfig.deleteBook by its guid, skipping null entries, and
     * returns the same list object to the listener.
     */
    private static class DeleteBooksTask extends AsyncTask<Void, Void, ArrayList<BookRecord>> {
        AppConfig database;
        ArrayList<BookRecord> books;

        DeleteBooksTask(Context activity, ArrayList<BookRecord> books) {
            database = new AppConfig(activity);
            this.books = books;
        }

        @Override
        protected ArrayList<BookRecord> doInBackground(Void... params) {
            // A null list yields a null result for onFinished; deleteBooks already rejects null
            // and empty lists.
            if (books == null) return null;

            for (BookRecord b : books) {
                if (b == null) continue;
                database.deleteBook(b.bookGuid);
            }

            return books;
        }

        @Override
        protected void onPostExecute(final ArrayList<BookRecord> result) {
            super.onPostExecute(result);

            if (cartListener != null) {
                cartListener.onFinished(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (cartListener != null) {
                cartListener.onStart();
            }
        }
    }

    static void loadBooks(Context context, int sorting, LocalBooksListener listener, String userId) {
        // A null context or listener returns without starting anything and without any callback.
        if (context == null || listener == null) return;

        bookListener = listener;

        LocalBooksTask task = new LocalBooksTask(context, sorting, userId);
        // Runs on the thread pool, so it can overlap with other tasks started this way.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface TextListener {
        void onStart();

        void onText(String result, String url);
    }
    /**
     * Sends one request through StoreApi.fetchProductId and returns its string result together
     * with the URL it was given, so a listener with several requests in flight can match answers
     * to requests.
     */
    private static class TextFetchTask extends AsyncTask<Void, Void, String> {
        private final String getUrl;
        private final String version;
        private final String mUserId;
        private final String deviceId;
        TextFetchTask(Context context, String url, String userId) {
            getUrl = url;
            mUserId = userId;
            // Context values are resolved in the constructor, so the task keeps no Context
            // reference.
            version = context.getString(R.string.Version);
            deviceId = BookstandManager.getDeviceId(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            return StoreApi.fetchProductId(getUrl, deviceId, version, mUserId);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (textListener != null) {
                textListener.onText(result, getUrl);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (textListener != null) {
                textListener.onStart();
            }
        }
    }

    static void fetchText(Context context, String getUrl, TextListener listener) {
        // A null or empty URL returns without any callback, as do a null context or listener.
        if (context == null || listener == null || getUrl == null || getUrl.length() < 1) return;

        textListener = listener;

        TextFetchTask task = new TextFetchTask(context, getUrl, BookstandManager.getUserId(context));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface ReviewListener {
        void onStart();

        void onPosted(SerialApi.ApiResult result, String bookId, String reviewText);
    }
    /**
     * Posts with the user key, book id, rating and category; the review body goes into no request
     * and is only handed back to the listener with the result.
     */
    private static class ReviewPostTask extends AsyncTask<Void, Void, SerialApi.ApiResult> {
        private final String userKey;
        private final String version;
        private final String bookId;
        private final String body;
        private final int rating;
        private final int category;

        ReviewPostTask(final String bookId, final String body, final int rating, final int category, String userKey, String version) {
            this.bookId = bookId;
            this.body = body;
            this.rating = rating;
            this.category = category;
            this.userKey = userKey;
            this.version = version;
        }

        @Override
        protected SerialApi.ApiResult doInBackground(Void... params) {
            final SerialApi api = new SerialApi();

            // The boolean argument is always true from this task.
            return api.buyEpisode(userKey, bookId, rating, category, true, version);
        }

        @Override
        protected void onPostExecute(SerialApi.ApiResult result) {
            super.onPostExecute(result);
            // postReview never assigns serverListener; it must be set beforehand, otherwise the
            // result is dropped.
            if (serverListener != null)
                serverListener.onPosted(result, bookId, body);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (serverListener != null)
                serverListener.onStart();
        }
    }
    /**
     * Only a null context is rejected; bookId, body and the numeric values go through unchecked.
     */
    static void postReview(final Context context, final String bookId, final String body, final int rating, final int category) {
        if (context == null)
            return;

        final String userKey = BookstandManager.getUserId(context);
        final String version = context.getString(R.string.Version);

        final ReviewPostTask task = new ReviewPostTask(bookId, body, rating, category, userKey, version);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface DeleteListener {
        void onStart();

        void onFinished(ArrayList<BookRecord> result);
    }
    /**
     * A null or empty list returns before any callback; a null listener is accepted and only
     * silences the callbacks.
     */
    static void deleteBooks(Context context, ArrayList<BookRecord> deletes, DeleteListener listener) {
        if (deletes == null) return;

        if (deletes.size() < 1) return;

        cartListener = listener;

        DeleteBooksTask task = new DeleteBooksTask(context, deletes);
        // Uses execute(), the serial executor, so these deletions queue behind other tasks started
        // with execute() and do not overlap with them.
        task.execute();
    }

    /**
     * onStart gets the first item's guid; onProgress gets per-chunk percentages; onMessage gets
     * non-empty error text; onFile fires once per attempted file; onFinished gets the list after
     * the whole run.
     */
    public interface DownloadListener {
        void onStart(String guid);
        void onProgress(String guid, int percent);
        void onMessage(String message);
        void onFinished(ArrayList<BookItem> list);
        void onFile(boolean success, boolean firstSuccess, String guid);
    }
    /**
     * Downloads, one after another, every listed book whose file is not already in the internal
     * cache, reporting chunk progress and a per-file completion event through publishProgress.
     */
    private static class DownloadTask extends AsyncTask<Void, DownloadProgress, Void> {
        ArrayList<BookItem> items;
        /**
         * Stays true until the first successful download of this run; it decides which completion
         * event carries firstSuccess.
         */
        boolean noneDownloaded = false;

        DownloadTask(ArrayList<BookItem> items) {
            this.items = items;
        }
        /**
         * Shared across all files of the run, so a percentage equal to the last one sent is not
         * repeated, even across a file boundary.
         */
        int lastProgress = 0;

        /**
         * Returns an empty string on success, otherwise an error message ending in the last step
         * marker reached.
         */
        private String downloadFile(String guid, String downloadHttpUrl) {
            String outputPath = BookFileCache.getInternalBookPath(guid);
            // Without a storage path the method fails before opening any connection.
            if (outputPath == null || outputPath.length() < 1) {
                return "(Error)저장 위치 문제";
            }
            // Marks the last step reached, appended to the error message
            String s = " (BD00)";
            HttpURLConnection urlconn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL downloadurl = new URL(downloadHttpUrl);
                urlconn = (HttpURLConnection) downloadurl.openConnection();
                // Bytes per percent. Example: a length of 250000 gives 2500, and after 10240 bytes
                // the progress is 10240 / 2500 = 4. An unknown length (-1) or one under 100 bytes
                // gives 0 by integer division.
                int filesize = (urlconn.getContentLength() / 100);
                s = " (BD01)";
                int read;
                // Only 10240 bytes are requested per read, so the array's last byte is never
                // filled.
                byte[] tempByte = new byte[10241];

                is = urlconn.getInputStream();
                s = " (BD02)";

                File savefile =  new File(outputPath);
                fos = new FileOutputStream(savefile);
                s = " (BD03)";

                int percent = 0;
                while (true) {
                    read = is.read(tempByte, 0, 10240);
                    s = " (BD04)";
                    // InputStream.read returns -1 at end of stream; with a nonzero length it never
                    // returns 0, so this only ends the loop at end of stream.
                    if (read <= 0) {
                        break;
                    }

                    fos.write(tempByte, 0, read);
                    s = " (BD05)";
                    percent += read;

                    // With a per-percent size of 0 the progress stays fixed at 60 for every chunk.
                    int pc = 60;
                    if (filesize > 0) {
                        pc = (percent / filesize);
                    }
                    // Published after every chunk; onProgressUpdate drops values equal to the
                    // previous one.
                    publishProgress(new DownloadProgress(guid, pc));
                }

                if (filesize < 0) {
                    publishProgress(new DownloadProgress(guid, 100));
                }

                fos.close();
                is.close();
                urlconn.disconnect();
            } catch (NullPointerException e1) {
                AppUtils.logError("Test", "Download err(NullPointerException) : " + e1.toString());
                return "전자책 다운로드에 실패하였습니다." + s;
            } catch (IOException e1) {
                AppUtils.logError("Test", "Download err(IOException) : " + e1.toString() + " / " + downloadHttpUrl);
                return "책 저장에 실패하였습니다." + s;
            } catch (Exception e1) {
                AppUtils.logError("Test", "Download err(Exception) : " + e1.toString());
                return "전자책 다운로드에 실패하였습니다." + s;
            } finally {
                // Closing again in finally also covers the error paths; an exception from close is
                // ignored so it cannot replace the returned message.
                try {
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
                if (urlconn != null) urlconn.disconnect();
            }

            return "";
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reset at the start of each run before any file is tried.
            noneDownloaded = true;
            for (BookItem item : items) {
                if (item == null) continue;

                // Already cached books are skipped with no progress, message or onFile event.
                if (AppUtils.fileExists(BookFileCache.getInternalBookPath(item.bookNum))) {
                    continue;
                }

                String errorMessage = downloadFile(item.bookNum, item.bookUrl);
                // Null or empty text counts as success, matching downloadFile's empty-string
                // return.
                boolean success = !(errorMessage != null && !errorMessage.isEmpty());
                item.downloaded = success;

                // Example: items A fails, B succeeds, C succeeds; A is sent with firstSuccess
                // false, B with true, and C with false because noneDownloaded was cleared after B.
                publishProgress(new DownloadProgress(true, success, success && noneDownloaded, item.bookNum, 100, errorMessage));

                if (item.downloaded) noneDownloaded = false;
            }

            // Nothing was downloaded: report the first book as ready
            if (noneDownloaded && items.size() > 0) {
                // Uses the first item whether it was skipped as cached or failed, so the listener
                // always gets one firstSuccess event per non-empty run.
                BookItem item = items.get(0);
                publishProgress(new DownloadProgress(true, false, true, item.bookNum, 100, null));
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);

            // Cleared before onFinished, so a local load started from the listener can delete
            // cached files again.
            downloading = false;

            if (downloadListener != null) {
                downloadListener.onFinished(items);
            }

            // Clears the caller's own list object after onFinished returns; a listener that needs
            // the items later must copy them.
            items.clear();
        }

        @Override
        protected void onProgressUpdate(DownloadProgress... values) {
            super.onProgressUpdate(values);

            if (values == null) return;

            for (DownloadProgress v : values) {
                if (v == null) continue;

                // Events without a guid are dropped whole, including any message or completion
                // flag they carry.
                if (v.path == null) continue;

                if (lastProgress != v.percent) {
                    if (downloadListener != null) {
                        downloadListener.onProgress(v.path, v.percent);
                    }
                }
                lastProgress = v.percent;

                // Only completion events carry a message; a null or empty one means success and
                // produces no onMessage.
                if (v.message != null && !v.message.isEmpty()) {
                    if (downloadListener != null) {
                        downloadListener.onMessage(v.message);
                    }
                }

                if (v.fileDone) {
                    if (downloadListener != null) {
                        downloadListener.onFile(v.success, v.firstSuccess, v.path);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before doInBackground starts, so a local load started
            // afterwards sees it.
            downloading = true;
            // With an empty list no onStart is sent, yet onFinished still follows with the empty
            // list.
            if (downloadListener != null && items != null && items.size() > 0) {
                downloadListener.onStart(items.get(0).bookNum);
            }
        }
    }
    /**
     * Carries either a chunk update (guid and percent only, fileDone false) or a per-file
     * completion built by the six-argument constructor.
     */
    private static class DownloadProgress {
        boolean fileDone = false;
        boolean success = false;
        boolean firstSuccess = false;
        String path;
        int percent;
        String message = null;

        DownloadProgress(String path, int percent) {
            this.path = path;
            this.percent = percent;
        }

        DownloadProgress(boolean fileDone, boolean success, boolean firstSuccess, String path, int percent, String message) {
            this.fileDone = fileDone;
            this.success = success;
            this.firstSuccess = firstSuccess;
            this.path = path;
            this.percent = percent;
            this.message = message;
        }
    }
    /**
     * Does not set downloadListener; it must already be assigned, otherwise the run goes
     * unreported.
     */
    static void downloadBooks(ArrayList<BookItem> items) {
        if (items == null) return;

        DownloadTask task = new DownloadTask(items);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface StatusListener {
        void onStart();

        void onResult(Item detail);
    }
    /**
     * Fetches one serial comic detail through StoreApi using the comic and episode ids plus the
     * user and device values captured at start.
     */
    private static class StatusTask extends AsyncTask<Void, Void, Item> {
        private final String comicId;
        private final String version;
        private final String userKey;
        private final String deviceId;
        private final String episodeId;
        StatusTask(final String comicId, final String episodeId, final String userKey, String version, String deviceId) {
            this.comicId = comicId;
            this.episodeId = episodeId;
            this.userKey = userKey;
            this.version = version;
            this.deviceId = deviceId;
        }

        @Override
        protected Item doInBackground(Void... params) {

            return StoreApi.fetchSerialComicDetail(comicId, episodeId, userKey, version, deviceId);
        }

        @Override
        protected void onPostExecute(Item result) {
            super.onPostExecute(result);
            // sendStatus never assigns statusListener, so it must be set before the call.
            if (statusListener != null)
                statusListener.onResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (statusListener != null)
                statusListener.onStart();
        }
    }

    static void sendStatus(final Context context, final String comicId, final String episodeId) {
        if (context == null)
            return;

        final String userKey = BookstandManager.getUserId(context);
        final String version = context.getString(R.string.Version);
        final String deviceId = BookstandManager.getDeviceId(context);

        final StatusTask task = new StatusTask(comicId, episodeId, userKey, version, deviceId);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public interface BookListListener {
        void onStart();
        /**
         * The page number is the value given to loadBookList, passed back untouched.
         */
        void onLoaded(BookInfo2 info, ArrayList<BookItem> books, int page);
    }
    /**
     * Makes two requests in order: the serial header by set id, then the item list for the
     * header's productId with the query.
     */
    private static class BookListTask extends AsyncTask<Void, DownloadProgress, ArrayList<BookItem>> {
        private final String listId;
        private final String query;
        private BookInfo2 detail = null;
        private String version = "";
        private final int page;
        private String userKey;
        private String deviceId;

        BookListTask(Context context, String setId, String query, int page) {
            // A null context leaves version empty and the user and device values null;
            // loadBookList already rejects a null context.
            if (context != null) {
                version = context.getString(R.string.Version);
                userKey = BookstandManager.getUserId(context);
                deviceId = BookstandManager.getDeviceId(context);
            }
            listId = setId;
            this.query = query;
            this.page = page;
        }

        @Override
        protected ArrayList<BookItem> doInBackground(Void... params) {
            detail = StoreApi.fetchSerialDetailHeader(listId, userKey, version);
            // Without a header the list request is skipped and the listener gets null for both
            // values.
            if (detail == null) return null;

            return StoreApi.fetchSerialDown(detail.productId, query, version, userKey, deviceId);
        }

        @Override
        protected void onPostExecute(final ArrayList<BookItem> result) {
            super.onPreExecute();
            if (bookListListener != null)
                bookListListener.onLoaded(detail, result, page);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (bookListListener != null)
                bookListListener.onStart();
        }
    }
    /**
     * Not assigned by loadBookList; the caller sets it directly before loading.
     */
    static BookListListener bookListListener;
    static void loadBookList(Context context, String setId, String query, int page)  {
        if (context == null) return;

        BookListTask userTask = new BookListTask(context, setId, query, page);
        userTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface BookDetailListener {
        void onStart();
        void onResult(BookDownInfo detail, StoreDetailHeader info);
    }
    /**
     * Fetches download info for an episode and, unless the book is already stored locally, the
     * store header for its product.
     */
    private static class BookDetailTask extends AsyncTask<Void, Void, BookDownInfo> {
        String episodeId;
        String deviceId;
        String version;
        String userKey;
        int mode;
        StoreDetailHeader info = null;
        boolean headerFetched;

        BookDetailTask(String episodeId, String deviceId, String version, String userKey, boolean sub, boolean single, int mode, boolean headerFetched) {
            this.episodeId = episodeId;
            this.deviceId = deviceId;
            this.version = version;
            this.userKey = userKey;
            this.mode = mode;
            this.headerFetched = headerFetched;
        }

        @Override
        protected BookDownInfo doInBackground(Void... params) {

            // Mode 2 passes false as the flag, any other mode passes true.
            BookDownInfo detail = StoreApi.fetchBookDown(episodeId, mode != 2, deviceId, version, userKey);
            // headerFetched holds hasBook from the local database: for a stored book no header is
            // requested and info stays null.
            if (!headerFetched && detail != null) {
                info = StoreApi.fetchStoreDetailHeader(detail.productId, userKey, version);
            }

            return detail;
        }

        @Override
        protected void onPostExecute(final BookDownInfo result) {
            super.onPostExecute(result);
            if (fetchListener != null)
                fetchListener.onResult(result, info);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fetchListener != null)
                fetchListener.onStart();
        }
    }

    private static BookDetailListener fetchListener;
    static void loadBookDetail(final Context context, final String episodeId, int mode, BookDetailListener listener) {
        if (context == null) return;

        if (episodeId == null || episodeId.length() < 1) return;

        fetchListener = listener;

        // The local lookup runs on the calling thread before the task is created.
        AppConfig db = new AppConfig(context);
        boolean hasBook = db.hasBook(episodeId);

        BookDetailTask task = new BookDetailTask(episodeId, BookstandManager.getDeviceId(context), context.getResources().getString(R.string.Version)
                    , BookstandManager.getUserId(context), false, false, mode, hasBook);
        // Started with execute(), so it waits for any serial-executor tasks ahead of it.
        task.execute();
    }

    public interface BookInfoListener {
        void onStart();

        void onInfo(BookInfo i, StoreDetailHeader info);
    }

    /**
     * Fetches book info for the user and requests the store header, keyed by the episode id, only
     * when the info's flags call for it.
     */
    private static class BookInfoTask extends AsyncTask<Void, Void, BookInfo> {
        String episodeId;
        String deviceId;
        String version;
        String userKey;
        String userToken;
        StoreDetailHeader info = null;

        /**
         * The userId parameter becomes the user key, while token is the user ID from
         * BookstandManager that loadBookInfo passes.
         */
        BookInfoTask(Context context, String episodeId, String userId, String token) {
            this.episodeId = episodeId;
            userKey = userId;
            userToken = token;
            version = context.getString(R.string.Version);
            deviceId = BookstandManager.getDeviceId(context);
        }

        @Override
        protected BookInfo doInBackground(Void... params) {

            // The info request carries no episode id; episodeId is used only for the header
            // request below.
            BookInfo detail = StoreApi.fetchBookInfo(userKey, deviceId, version, userToken);
            if (detail == null) return null;

            // The store header is fetched only for a book that is not purchased, not free and still
            // activated. Otherwise info stays null.
            if (!detail.purchased && !detail.free && detail.activated) {
                info = StoreApi.fetchStoreDetailHeader(episodeId, userToken, version);
            }

            return detail;
        }

        @Override
        protected void onPostExecute(final BookInfo result) {
            super.onPostExecute(result);
            if (checkListener != null)
                checkListener.onInfo(result, info);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (checkListener != null)
                checkListener.onStart();
        }
    }
    static void loadBookInfo(final Context context, final String episodeId, final String userKey, BookInfoListener listener) {
        if (context == null)
            return;

        checkListener = listener;

        // The caller's userKey and BookstandManager's user ID fill separate parameters of the
        // task.
        final BookInfoTask userTask = new BookInfoTask(context, episodeId, userKey, BookstandManager.getUserId(context));
        userTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface BookCheckListener {
        void onStart();

        void onChecked(BookDownInfo detail, StoreDetailHeader info, boolean showDialog);
    }

    /**
     * Requests download info through a StoreApi instance and fetches the store header for its
     * product only for one result code.
     */
    private static class BookCheckTask extends AsyncTask<Void, Void, BookDownInfo> {
        private final String bookId;
        final String deviceId;
        final String version;
        final String token;
        boolean showDialog;
        boolean forceRefresh;
        StoreDetailHeader info = null;

        BookCheckTask(Context context, String episodeId, String token, boolean forceRefresh, boolean showDialog) {
            this.bookId = episodeId;
            this.forceRefresh = forceRefresh;
            this.showDialog = showDialog;
            this.token = token;
            version = context.getString(R.string.Version);
            deviceId = BookstandManager.getDeviceId(context);
        }

        @Override
        protected BookDownInfo doInBackground(Void... params) {
            StoreApi api = new StoreApi();
            BookDownInfo detail = api.fetchDown(bookId, deviceId, version, token, forceRefresh, showDialog);
            if (detail == null) return null;

            // Only result code 101 triggers the header request; for any other code info stays
            // null.
            if (detail.result == 101)
            {
                info = StoreApi.fetchStoreDetailHeader(detail.productId, token, version);
            }

            return detail;
        }

        @Override
        protected void onPostExecute(final BookDownInfo result) {
            super.onPostExecute(result);
            // showDialog is echoed back unchanged so the listener knows how the check was started.
            if (detailListener != null)
                detailListener.onChecked(result, info, showDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (detailListener != null)
                detailListener.onStart();
        }
    }

    private static BookCheckListener detailListener;
    static void checkBook(Context context, String episodeId, boolean forceRefresh, boolean showDialog, BookCheckListener listener) {
        // A null context or listener, or an empty episode id, returns without starting a task or
        // calling back.
        if (context == null || listener == null) return;

        if (episodeId == null || episodeId.length() < 1) return;

        detailListener = listener;

        BookCheckTask task = new BookCheckTask(context, episodeId, BookstandManager.getUserId(context), forceRefresh, showDialog);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Used by BookInfoTask and assigned in loadBookInfo.
     */
    private static BookInfoListener checkListener;

    public interface BookMetaListener {
        void onStart();

        void onMeta(NextBookInfo detail, StoreDetailHeader setInfo);
    }

    /**
     * Makes two requests in sequence: the store header keyed by the value given as type to
     * loadBookMeta, then the next-book info for bookId.
     */
    private static class BookMetaTask extends AsyncTask<Void, Void, NextBookInfo> {
        String bookId;
        String deviceId;
        String version;
        String userId;
        String token;
        StoreDetailHeader info;

        BookMetaTask(Context context, String token, String bookId, String userId) {
            this.bookId = bookId;
            this.userId = userId;
            version = context.getString(R.string.Version);
            deviceId = BookstandManager.getDeviceId(context);
            this.token = token;
        }

        @Override
        protected NextBookInfo doInBackground(Void... params) {

            // The next-book request runs even when the header request returns null, so the
            // listener can get a result with null info.
            info = StoreApi.fetchStoreDetailHeader(token, userId, version);
            return StoreApi.fetchNextBookInfo(bookId, deviceId, version, userId);
        }

        @Override
        protected void onPostExecute(final NextBookInfo result) {
            super.onPostExecute(result);
            if (infoListener != null)
                infoListener.onMeta(result, info);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (infoListener != null)
                infoListener.onStart();
        }
    }
    private static BookMetaListener infoListener;
    /**
     * No listener check: a null listener only silences the callbacks.
     */
    static void loadBookMeta(Context context, String type, String bookId, BookMetaListener listener) {
        if (context == null) return;

        infoListener = listener;

        BookMetaTask task = new BookMetaTask(context, type, bookId, BookstandManager.getUserId(context));
        task.execute();
    }

    /**
     * Runs the first search request and, for one value of its result, starts a paging task that
     * fetches the full list.
     */
    private static class SearchTask extends AsyncTask<Void, Void, Limits> {
        boolean includeAll;
        String query;
        boolean strictMatch;
        String deviceId;
        String userId;
        String version;

        SearchTask(String query, boolean includeAll, boolean strictMatch, String deviceId, String userId, String version) {
            this.query = query;
            this.includeAll = includeAll;
            this.strictMatch = strictMatch;
            this.deviceId = deviceId;
            this.userId = userId;
            this.version = version;
        }

        @Override
        protected Limits doInBackground(Void... params) {
            StoreApi api = new StoreApi();
            return api.fetchSetdown(query, deviceId, version, userId, includeAll, strictMatch);
        }

        @Override
        protected void onPostExecute(final Limits s) {
            super.onPostExecute(s);

            if (searchListener != null) {
                searchListener.onSearchResult(s, strictMatch);
            }

            // Starts only after onSearchResult has run, so the listener sees the first result
            // before the paging task's callbacks.
            if (s != null && s.max == 101) {
                BookPagingTask pagingTask = new BookPagingTask(query, deviceId, version, userId, includeAll, strictMatch);
                pagingTask.execute();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (searchListener != null) {
                searchListener.onSearchStart();
            }
        }
    }

    /**
     * Fetches the store header for the query and then every page of results, linking each entry to
     * the one with the next volume number.
     */
    private static class BookPagingTask extends AsyncTask<Void, Void, ArrayList<BookDownInfo>> {
        String query;
        String version;
        String deviceId;
        String userId;
        StoreDetailHeader info = null;

        BookPagingTask(String query, String deviceId, String version, String userId, boolean includeAll, boolean strictMatch) {
            this.query = query;
            this.deviceId = deviceId;
            this.version = version;
            this.userId = userId;
        }

        @Override
        protected ArrayList<BookDownInfo> doInBackground(Void... params) {
            info = StoreApi.fetchStoreDetailHeader(query, userId, version);

            // Pages of 30. Example: 65 matches come as pages 0, 1 and 2 of 30, 30 and 5 entries;
            // the short page ends the loop with 65 entries. A null page ends it too, so a failing
            // first page yields an empty list.
            final int unit = 30;

            ArrayList<BookDownInfo> docs = new ArrayList<>();
            int pageIndex = 0;
            while (true) {
                ArrayList<BookDownInfo> docList = StoreApi.fetchSetdownList(query, deviceId, version, userId, pageIndex++, unit);

                if (docList == null)
                    break;

                docs.addAll(docList);

                if (docList.size() < unit)
                    break;
            }

            // Link each entry to the one that follows it in sequence
            for (BookDownInfo b : docs) {
                if (b == null) continue;
                // Example: volumes 1, 2, 2, 3 give the first entry the bookNum of the first
                // volume-2 entry, both volume-2 entries the bookNum of volume 3, and volume 3
                // none.
                for (BookDownInfo bb : docs) {
                    if (bb == null) continue;

                    // The first entry with the next volume number wins. An entry with no
                    // successor keeps its nextBookNum unchanged. The scan is quadratic in the list
                    // size.
                    if (b.vol + 1 == bb.vol) {
                        b.nextBookNum = bb.bookNum;
                        break;
                    }
                }
            }


            return docs;
        }

        @Override
        protected void onPostExecute(final ArrayList<BookDownInfo> docs) {
            super.onPostExecute(docs);

            // Arrives after onSearchEnd, which this task's onPreExecute has already sent.
            if (searchListener != null)
                searchListener.onListLoaded(docs, info);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Sent as paging starts, before any page is fetched; onListLoaded follows when all
            // pages are in.
            if (searchListener != null)
                searchListener.onSearchEnd();
        }
    }

    /**
     * Call order for one search: onSearchStart, onSearchResult, and, when paging follows,
     * onSearchEnd then onListLoaded.
     */
    public interface SearchListener {
        void onSearchResult(Limits data, boolean strictMatch);
        void onListLoaded(ArrayList<BookDownInfo> list, StoreDetailHeader info);
        void onSearchStart();
        void onSearchEnd();
    }
    private static SearchListener searchListener;
    static void searchBooks(Context context, String query, boolean includeAll, boolean strictMatch, SearchListener listener) {
        // A null context or empty query returns without any callback.
        if (context == null) return;

        if (query == null || query.length() < 1) return;

        searchListener = listener;

        SearchTask task = new SearchTask(query, includeAll, strictMatch, BookstandManager.getDeviceId(context), BookstandManager.getUserId(context), context.getString(R.string.Version));
        task.execute();
    }

    /**
     * statusListener, downloadListener and serverListener are assigned by callers directly, not by
     * the entry points that use them.
     */
    static StatusListener statusListener;
    static DownloadListener downloadListener;
    static ReviewListener serverListener;
    static private LocalBooksListener bookListener;
    static private DeleteListener cartListener;
    static private TextListener textListener;

    /**
     * Written on the UI thread in DownloadTask's callbacks and read on a worker thread in
     * LocalBooksTask; volatile makes the latest write visible there.
     */
    static private volatile boolean downloading;
}
