/*
 * Runs the store screen's network requests on background AsyncTasks and reports the outcomes
 * through one StoreCallback. Each package-level method first checks its inputs and returns
 * silently if a required value is null or empty. It then builds a parameter object, adding the
 * device id, user id and version string from resources, and executes the matching task. Every task
 * announces its start in onPreExecute and delivers its result in onPostExecute; both run on the
 * main thread. The callback is a static field, so it is shared by all instances and all tasks.
 * BookDetailTask can start a BookListTask from its onPostExecute, which chains a detail request
 * into a paged list load.
 */
package com.belritra.appclub.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.AuthorBook;
import app.model.BookDownInfo;
import app.model.Config;
import app.model.Flags;
import app.model.Limits;
import app.model.StoreDetailHeader;
import app.store.AppUtils;
import app.store.BookstandManager;
import app.store.CoverManager;
import app.store.SerialApi;
import app.store.StoreApi;

import com.bms.romanceg.R;

import java.util.ArrayList;

class StoreTasks {
    /**
     * Because this field is static, constructing any StoreTasks replaces the receiver for all
     * tasks, including tasks still running. Their results go to the newest callback; while it is
     * null, results are dropped.
     */
    private static StoreCallback callback;

    /**
     * The constructor's only job is to install the shared callback.
     */
    StoreTasks(StoreTasks.StoreCallback storeCallback) {
        callback = storeCallback;
    }

    /**
     * Needs a non-null context and non-empty seriesId and authorId. productId and title may be
     * empty; OtherBooksTask uses them only to exclude entries when they are set.
     */
    void loadOtherBooks(Context context, String seriesId, String authorId, int authorNumDisplay, String productId, String title, ViewGroup container, View.OnClickListener onClickListener) {
        if (context == null) {
            return;
        }
        if ((seriesId == null) || (seriesId.length() < 1)) {
            return;
        }
        if ((authorId == null) || (authorId.length() < 1)) {
            return;
        }
        OtherBooksTask otherBooksTask = new OtherBooksTask(context);

        OtherBooksParams params = new OtherBooksParams(seriesId, authorId, authorNumDisplay, productId, title, context.getString(R.string.Version), null, onClickListener);
        otherBooksTask.execute(params);
    }

    /**
     * Sends a single item to NotifyTask with showDialog true. An empty productId, bookNum or title
     * cancels the call, and nothing is reported.
     */
    void addItem(String productId, String bookNum, String title) {
        if ((productId == null) || (productId.length() < 1)) {
            return;
        }
        if ((bookNum == null) || (bookNum.length() < 1)) {
            return;
        }
        if ((title == null) || (title.length() < 1)) {
            return;
        }
        ArrayList<ItemData> itemDataList = new ArrayList<>();
        ItemData item = new ItemData();
        item.productId = productId;
        item.bookNum = bookNum;
        item.title = title;
        itemDataList.add(item);
        NotifyTask task = new NotifyTask(true, itemDataList);
        AsyncTask<Void, String, Boolean> asyncTask = task.execute();
    }

    /**
     * Each row is read as {productId, bookNum, title} and must have at least three non-empty
     * entries. Other rows are dropped silently. Example: two rows where the second has an empty
     * title produce a one-item list. If every row is invalid, the task still runs, but its
     * background step returns at once because the list is empty.
     */
    void registerItems(ArrayList<String[]> list) {
        if (list == null) {
            return;
        }
        if (list.size() < 1) {
            return;
        }
        ArrayList<ItemData> validDataList = new ArrayList<ItemData>();
        for (int i = 0; i < list.size(); i++) {
            ItemData item = new ItemData();
            item.productId = "";
            item.bookNum = "";
            item.title = "";
            String[] data = list.get(i);
            if ((data.length >= 3) && (data[0] != null) && (data[0].length() >= 1) && (data[1] != null) && (data[1].length() >= 1) && (data[2] != null) && (data[2].length() >= 1)) {
                item.productId = data[0];
                item.bookNum = data[1];
                item.title = data[2];
                validDataList.add(item);
            }
        }
        NotifyTask task = new NotifyTask(false, validDataList);
        AsyncTask<Void, String, Boolean> asyncTask = task.execute();
    }

    /**
     * The mode value travels in RequestParams; BookInfoTask turns it into a boolean (false only
     * for 2) for fetchBookDown.
     */
    void fetchBookInfo(Context context, String productId, int mode) {
        if (context == null) {
            return;
        }
        if ((productId == null) || (productId.length() < 1)) {
            return;
        }
        BookInfoTask task = new BookInfoTask();
        RequestParams[] params = new RequestParams[1];
        params[0] = new RequestParams(productId, BookstandManager.getDeviceId(context), context.getResources().getString(R.string.Version), BookstandManager.getUserId(context), false, false, mode);
        AsyncTask<RequestParams, Void, BookDownInfo> asyncTask = task.execute(params);
    }

    /**
     * The offset argument is stored as ReviewParams.mode. ReviewTask hands it back as the
     * reviewVer argument of onReviewsLoaded, so the caller can match a result to the request that
     * produced it.
     */
    void fetchReviews(Context context, String productId, String seriesId, boolean isAdult, int reviewCounts, int offset) {
        if (context == null) {
            return;
        }
        if ((productId == null) || (productId.length() < 1)) {
            return;
        }
        if ((seriesId == null) || (seriesId.length() < 1)) {
            return;
        }
        ReviewTask task = new ReviewTask();
        ReviewParams[] params = new ReviewParams[1];
        params[0] = new ReviewParams(productId, seriesId, context.getString(R.string.Version), isAdult, reviewCounts, offset);
        AsyncTask<ReviewParams, Void, ArrayList<Config>> asyncTask = task.execute(params);
    }

    void checkVersion(Context context, String appId, String appVersion) {
        if (context == null) {
            return;
        }
        if ((appId == null) || (appId.length() < 1)) {
            return;
        }
        if ((appVersion == null) || (appVersion.length() < 1)) {
            return;
        }
        // The adult certification state is read here, on the calling thread, before the task
        // starts. The task may replace it after fetching the header.
        boolean adultCertified = BookstandManager.isAdultCertified(context);
        VersionCheckTask task = new VersionCheckTask(adultCertified);
        // VersionCheckTask needs exactly this order: app id, app version, then the version string.
        String[] params = new String[3];
        params[0] = appId;
        params[1] = appVersion;
        params[2] = context.getString(R.string.Version);
        AsyncTask<String, Void, StoreDetailHeader> asyncTask = task.execute(params);
    }

    /**
     * userKey is stored as PurchaseRequest.productId. The user id from BookstandManager becomes
     * PurchaseRequest.userKey, and isAdult drives both the request and the callback flag.
     */
    void purchaseBook(Context context, boolean isAdult, String userKey, boolean isPurchased) {
        if (context == null) {
            return;
        }
        if ((userKey == null) || (userKey.length() < 1)) {
            return;
        }
        PurchaseTask task = new PurchaseTask(isAdult);
        PurchaseRequest[] params = new PurchaseRequest[1];
        String seedId = BookstandManager.getUserId(context),
                appVer = context.getString(R.string.Version),
                deviceId = BookstandManager.getDeviceId(context);

        params[0] = new PurchaseRequest(isAdult, userKey, isPurchased, seedId, appVer, deviceId);
        AsyncTask<PurchaseRequest, Void, Flags> asyncTask = task.execute(params);
    }

    void fetchSeriesInfo(Context context, String userKey, boolean isAdult, boolean isFree) {
        if (context == null) {
            return;
        }
        if ((userKey == null) || (userKey.length() < 1)) {
            return;
        }
        SeriesInfoTask task = new SeriesInfoTask();
        RequestParams[] params = new RequestParams[1];
        // userKey goes into the productId slot of RequestParams. Because the six-argument
        // constructor is used, mode is 1.
        params[0] = new RequestParams(userKey, BookstandManager.getDeviceId(context), context.getResources().getString(R.string.Version), BookstandManager.getUserId(context), isAdult, isFree);
        AsyncTask<RequestParams, Void, BookDownInfo> asyncTask = task.execute(params);
    }

    /**
     * The result arrives through onPurchaseResult. When Limits.max is 101, a paged book list load
     * follows automatically.
     */
    void fetchBookDetail(Context context, String productId, boolean isAdult, boolean isFree) {
        if (context == null) {
            return;
        }
        if ((productId == null) || (productId.length() < 1)) {
            return;
        }
        BookDetailTask task = new BookDetailTask();
        RequestParams[] params = new RequestParams[1];
        params[0] = new RequestParams(productId, BookstandManager.getDeviceId(context), context.getResources().getString(R.string.Version), BookstandManager.getUserId(context), isAdult, isFree);
        AsyncTask<RequestParams, Void, Limits> asyncTask = task.execute(params);
    }

    @SuppressWarnings("WeakerAccess")
    public interface StoreCallback {
        void onBookInfoLoaded(BookDownInfo bookDownInfo);

        void onBookListLoading();

        void onBookListLoaded(ArrayList<BookDownInfo> list);

        void onOtherBooksLoading();

        void onOtherBooksLoaded(StoreTasks.OtherBooksResult otherBooksResult);

        void onPurchaseStarted(boolean isAdult);

        void onPurchaseDone(boolean isAdult, Flags flags);

        void onReviewLoading();

        void onReviewsLoaded(ArrayList<Config> list, int reviewVer);

        void onSeriesLoaded(BookDownInfo bookDownInfo);

        void onTaskStarted();

        void onVersionChecked(StoreDetailHeader storeDetailHeader, boolean isAdult);

        void onPurchaseResult(Limits limits, boolean b);

        void onRegisterResult(boolean showDialog, String url);
    }

    /**
     * onPostExecute receives only the result, so the request is kept in a field for the callback
     * and for the chained list request.
     */
    private static class BookDetailTask extends AsyncTask<RequestParams, Void, Limits> {
        private RequestParams params = null;

        @Override
        protected Limits doInBackground(RequestParams... paramsList) {
            if (paramsList == null) {
                return null;
            }
            if (paramsList.length < 1) {
                return null;
            }
            this.params = paramsList[0];
            return new StoreApi().fetchSetdown(paramsList[0].productId, paramsList[0].deviceId, paramsList[0].versionName, paramsList[0].userKey, paramsList[0].isAdult, paramsList[0].isFree);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null) {
                callback.onTaskStarted();
            }
        }

        @Override
        protected void onPostExecute(Limits limits) {
            super.onPostExecute(limits);
            if (callback != null) {
                // The callback runs before any chained task starts. It receives the isFree flag of
                // the original request alongside the limits.
                callback.onPurchaseResult(limits, this.params.isFree);
            }
            // 101 asks for the whole list of books to be loaded
            if ((limits != null) && (limits.max == 101)) {
                // The list request copies the detail request's fields. Using the six-argument
                // constructor resets mode to 1.
                BookListTask task = new BookListTask();
                RequestParams[] params = new RequestParams[1];
                params[0] = new RequestParams(this.params.productId, this.params.deviceId, this.params.versionName, this.params.userKey, this.params.isAdult, this.params.isFree);
                AsyncTask<RequestParams, Void, ArrayList<BookDownInfo>> asyncTask = task.execute(params);
            }
        }
    }

    private static class BookInfoTask extends AsyncTask<RequestParams, Void, BookDownInfo> {

        @Override
        protected BookDownInfo doInBackground(RequestParams... paramsList) {
            if (paramsList == null) {
                return null;
            }
            if (paramsList.length < 1) {
                return null;
            }
            RequestParams params = paramsList[0];
            // Mode 2 sends false to fetchBookDown; every other mode, including the default 1,
            // sends true.
            BookDownInfo downInfo = StoreApi.fetchBookDown(params.productId, params.mode != 2, params.deviceId, params.versionName, params.userKey);
            return downInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (StoreTasks.callback != null) {
                StoreTasks.callback.onTaskStarted();
            }
        }

        @Override
        protected void onPostExecute(BookDownInfo info) {
            super.onPostExecute(info);
            if (StoreTasks.callback != null) {
                StoreTasks.callback.onBookInfoLoaded(info);
            }
        }
    }

    private static class BookListTask extends AsyncTask<RequestParams, Void, ArrayList<BookDownInfo>> {

        @Override
        protected ArrayList<BookDownInfo> doInBackground(RequestParams... paramsList) {
            if ((paramsList == null) || (paramsList.length < 1)) {
                return null;
            }
            RequestParams params = paramsList[0];
            ArrayList<BookDownInfo> bookDownInfoArray = new ArrayList<>();
            int page = 0;
            // load pages of 30 until a short page arrives
            while (true) {
                // Example: with 65 books, pages 0, 1 and 2 return 30, 30 and 5 entries, and the
                // loop stops after the third page. A null page also stops the loop, keeping the
                // pages already collected.
                ArrayList<BookDownInfo> downInfoArray = StoreApi.fetchSetdownList(params.productId, params.deviceId, params.versionName, params.userKey, page++, 30);
                if (downInfoArray == null) {
                    break;
                }
                bookDownInfoArray.addAll(downInfoArray);
                if (downInfoArray.size() < 30) {
                    break;
                }
            }
            // link each volume to the book number of the following volume
            for (BookDownInfo bookInfo : bookDownInfoArray) {
                if (bookInfo == null) {
                    continue;
                }
                // This is a nested scan over the whole list; the first entry whose vol is exactly
                // one higher wins. Example: volumes 1, 2 and 3 link 1 to 2's bookNum and 2 to 3's,
                // while 3 keeps its existing nextBookNum. Null entries are skipped on both sides.
                for (BookDownInfo nextBookInfo : bookDownInfoArray) {
                    if (nextBookInfo == null) {
                        continue;
                    }
                    if (bookInfo.vol + 1 != nextBookInfo.vol) {
                        continue;
                    }
                    bookInfo.nextBookNum = nextBookInfo.bookNum;
                    break;
                }
            }
            return bookDownInfoArray;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (StoreTasks.callback != null) {
                StoreTasks.callback.onBookListLoading();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<BookDownInfo> result) {
            super.onPostExecute(result);
            if (StoreTasks.callback != null) {
                StoreTasks.callback.onBookListLoaded(result);
            }
        }
    }

    /**
     * layouts holds the cells to show; bookInfos holds {productId, coverUrl, coverPath} for each
     * shown book whose cover file is not on disk.
     */
    static class OtherBooksResult {
        ArrayList<LinearLayout> layouts = new ArrayList<>();
        ArrayList<String[]> bookInfos = new ArrayList<>();
    }

    private static class OtherBooksTask extends AsyncTask<OtherBooksParams, Void, OtherBooksResult> {

        /**
         * Read once at construction on the calling thread. It decides whether adult books show
         * their real cover in bindBookCell.
         */
        private boolean adultAllowed;
        Context context;

        OtherBooksTask(Context context) {
            this.context = context;
            this.adultAllowed = BookstandManager.isAdultCertified(context);
        }

        @Override
        protected OtherBooksResult doInBackground(OtherBooksParams... paramsList) {
            if (paramsList == null) {
                return null;
            }
            if (paramsList.length < 1) {
                return null;
            }
            OtherBooksParams params = paramsList[0];
            try {
                // Waits 500 ms before the request. An interrupt only ends the wait early; the task
                // then continues.
                Thread.sleep(500L);
            } catch (InterruptedException ignored) {
            }
            // A null list from the API makes the task deliver null to onOtherBooksLoaded instead
            // of an empty result.
            ArrayList<AuthorBook> authorBooks = new StoreApi().fetchAuthorBooks(params.seriesId, params.authorId, params.authorNumDisplay, params.versionName);
            if (authorBooks == null) {
                return null;
            }
            OtherBooksResult result = new OtherBooksResult();

            for (AuthorBook book : authorBooks) {
                if (book == null) {
                    continue;
                }
                // When a product id is given, entries with no product id or with that id (ignoring
                // case) are left out.
                if (!AppUtils.isNullOrEmpty(params.productId)) {
                    if ((AppUtils.isNullOrEmpty(book.productId)) || (book.productId.equalsIgnoreCase(params.productId))) {
                        continue;
                    }
                }
                // An entry is also left out when its seriesId matches the given title, ignoring
                // case.
                if (!AppUtils.isNullOrEmpty(book.seriesId) && (!AppUtils.isNullOrEmpty(params.title)) && (book.seriesId.equalsIgnoreCase(params.title))) {
                    continue;
                }
                // skip a series entry when another entry of the same series has a lower volume
                boolean outDated = false;
                // Example: entries of one series with svolume 1 and 3 keep only the svolume 1
                // entry. Entries with equal volumes are all kept, because the comparison is
                // strict, and the entry never excludes itself. Non-series entries and entries with
                // a null seriesId are never removed here.
                if (book.series && (book.seriesId != null)) {
                    for (AuthorBook other : authorBooks) {
                        if (other == null) {
                            continue;
                        }
                        if (!other.series) {
                            continue;
                        }
                        if ((other.seriesId == null) || !book.seriesId.equalsIgnoreCase(other.seriesId))
                            continue;

                        if (book.svolume > other.svolume) {
                            outDated = true;
                            break;
                        }
                    }
                }

                if (outDated) {
                    continue;
                }
                String coverPath = CoverManager.getCoverPath(book.productId);
                // A non-null cover path with no file behind it queues the book for a cover
                // download. The cell is still built, and bindBookCell shows the default cover for
                // it.
                if ((coverPath != null) && (!AppUtils.fileExists(coverPath))) {
                    String[] data = new String[3];
                    data[0] = book.productId;
                    data[1] = book.coverUrl;
                    data[2] = CoverManager.getCoverPath(data[0]);
                    result.bookInfos.add(data);
                }
                LayoutInflater inflater = LayoutInflater.from(this.context);
                // Inflating with a null root leaves the cell without a parent, so the callback can
                // add it to any container.
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.appclubotherbookinfo, null);
                if (layout != null) {
                    LinearLayout newLayout = StoreTasks.OtherBooksTask.this.bindBookCell(layout, book, params.onClickListener);
                    if (newLayout != null) {
                        result.layouts.add(newLayout);
                    }
                }

            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (StoreTasks.callback != null) {
                StoreTasks.callback.onOtherBooksLoading();
            }
        }

        @Override
        protected void onPostExecute(OtherBooksResult result) {
            super.onPostExecute(result);
            if (StoreTasks.callback != null) {
                StoreTasks.callback.onOtherBooksLoaded(result);
            }
        }

        /**
         * Returns null only for a null layout or book, which leaves that book out of
         * result.layouts. The productId tag set first is overwritten by the AuthorBook at the end,
         * so the click listener reads the book object from the tag.
         */
        private LinearLayout bindBookCell(LinearLayout layout, AuthorBook book, View.OnClickListener onClickListener) {
            if (layout == null) {
                return null;
            }
            if (book == null) {
                return null;
            }
            String seriesId = book.productId;
            layout.setTag(seriesId);
            String title = "";

            TextView textView = layout.findViewById(R.id.txt_strTitle);
            // Series entries show seriesTitle and others show title; a null becomes an empty
            // label.
            if (book.series) {
                title = book.seriesTitle;
            } else {
                title = book.title;
            }

            if (title == null) {
                title = "";
            }

            if (textView != null) {
                textView.setText(title);
            }
            // The price label is hidden for every cell.
            textView = layout.findViewById(R.id.txt_ItemPrice);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }

            ImageView imageView = layout.findViewById(R.id.img_ItemCoverImg);
            if (imageView != null) {
                String path = CoverManager.getCoverPath(book.productId);
                // Alpha is reset first because the adult branch lowers it. Order of checks: the
                // adult placeholder at 0.3 alpha when the user is not certified, then the cover
                // file on disk, then the default cover.
                imageView.setAlpha(1.0F);
                if ((!this.adultAllowed) && (book.adult)) {
                    int drawable = R.drawable.adult_cover;
                    imageView.setImageResource(drawable);
                    imageView.setAlpha(0.3F);
                } else if (AppUtils.fileExists(path)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    imageView.setImageBitmap(bitmap);
                } else {
                    int drawable = R.drawable.bookcover;
                    imageView.setImageResource(drawable);
                }
            }

            textView = layout.findViewById(R.id.cell_txtEvent);
            if (textView != null) {
                // The event label is shown only for books whose event flag is set.
                textView.setVisibility(book.event ? View.VISIBLE : View.GONE);
            }

            layout.setTag(book);
            layout.setOnClickListener(onClickListener);
            return layout;
        }
    }

    private static class OtherBooksParams {
        String productId;
        String title;
        View.OnClickListener onClickListener;
        private String seriesId;
        private int authorNumDisplay;
        private String authorId;
        private String versionName;

        /**
         * The container argument is not stored; the fields carry only the request values and the
         * listener used when building cells.
         */
        OtherBooksParams(String seriesId, String authorId, int authorNumDisplay, String productId, String title, String versionName, LinearLayout container, View.OnClickListener onClickListener) {
            this.productId = productId;
            this.title = title;
            this.authorNumDisplay = authorNumDisplay;
            this.seriesId = seriesId;
            this.authorId = authorId;
            this.versionName = versionName;
            this.onClickListener = onClickListener;
        }
    }

    /**
     * Fields default to empty strings. registerItems adds only items whose three fields are all
     * non-empty.
     */
    private static class ItemData {
        String productId = "";
        String bookNum = "";
        String title = "";
    }

    /**
     * Downloads each item through SerialApi in list order. Every successful download publishes its
     * productId, which onProgressUpdate forwards to onRegisterResult with the showDialog flag. The
     * caller therefore gets one callback per successful item, and failed items are not reported.
     */
    private static class NotifyTask extends AsyncTask<Void, String, Boolean> {
        ArrayList<ItemData> dataList;
        boolean showDialog;

        NotifyTask(boolean showDialog, ArrayList<ItemData> dataList) {
            this.showDialog = showDialog;
            this.dataList = dataList;
        }

        @Override
        protected Boolean doInBackground(Void... paramsList) {
            if (this.dataList == null) {
                return false;
            }
            if (this.dataList.size() < 1) {
                return false;
            }
            SerialApi downloader = new SerialApi();
            for (ItemData data : this.dataList) {
                if (downloader.downloadFile(data.title, data.bookNum)) {
                    // 다운로드 성공
                    publishProgress(data.productId);
                }
            }
            // The background step returns false after the loop whatever the downloads did, and
            // onPostExecute calls the callback only when the result is true.
            return false;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            if (progress.length < 1) {
                return;
            }
            if (StoreTasks.callback != null)
                StoreTasks.callback.onRegisterResult(this.showDialog, progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result && StoreTasks.callback != null)
                callback.onRegisterResult(this.showDialog, null);
        }
    }

    /**
     * The constructor stores its arguments under other names: isAdult in forceRefresh, userKey in
     * productId, isPurchased in useGift, and seedId in userKey. doInBackground passes these fields
     * to setInterest.
     */
    private static class PurchaseRequest {
        boolean forceRefresh;
        String productId;
        boolean useGift;
        String userKey;
        String versionName;
        String deviceId;

        PurchaseRequest(boolean isAdult, String userKey,  boolean isPurchased, String seedId, String appVer, String deviceId) {
            this.forceRefresh = isAdult;    //is adult
            this.productId = userKey;
            this.useGift = isPurchased;
            this.userKey = seedId;
            this.versionName = appVer;
            this.deviceId = deviceId;
        }
    }

    private static class PurchaseTask extends AsyncTask<PurchaseRequest, Void, Flags> {
        /**
         * Holds the isAdult value from purchaseBook and echoes it to both onPurchaseStarted and
         * onPurchaseDone. This lets the receiver pair the two calls.
         */
        private final boolean requestFlag;

        PurchaseTask(boolean requestFlag) {
            this.requestFlag = requestFlag;
        }


        @Override
        protected Flags doInBackground(PurchaseRequest... paramsList) {
            if ((paramsList != null) && (paramsList.length >= 1)) {
                PurchaseRequest params = paramsList[0];
                return new StoreApi().setInterest(params.productId, params.forceRefresh, params.useGift, params.userKey, params.versionName, params.deviceId);
            }
            // A null or empty parameter array still reaches onPurchaseDone, with null flags.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (StoreTasks.callback != null) {
                StoreTasks.callback.onPurchaseStarted(this.requestFlag);
            }
        }

        @Override
        protected void onPostExecute(Flags flags) {
            super.onPostExecute(flags);
            if (StoreTasks.callback != null) {
                StoreTasks.callback.onPurchaseDone(this.requestFlag, flags);
            }
        }
    }

    /**
     * mode carries the offset given to fetchReviews and is passed to fetchStoreDetailList as its
     * last argument.
     */
    static class ReviewParams {
        String productId;
        String seriesId;
        String versionName;
        boolean isAdult;
        int count;
        int mode;

        ReviewParams(String productId, String seriesId, String versionName, boolean isAdult, int count, int mode) {
            this.productId = productId;
            this.seriesId = seriesId;
            this.versionName = versionName;
            this.isAdult = isAdult;
            this.count = count;
            this.mode = mode;
        }
    }

    /**
     * The six-argument constructor fixes mode at 1; only fetchBookInfo uses the seven-argument
     * form to pass a chosen mode.
     */
    private static class RequestParams {
        String productId;
        int mode;
        String deviceId;
        String versionName;
        String userKey;
        boolean isAdult;
        boolean isFree;

        RequestParams(String productId, String deviceId, String versionName, String userKey, boolean isAdult, boolean isFree, int mode) {
            this.productId = productId;
            this.deviceId = deviceId;
            this.versionName = versionName;
            this.userKey = userKey;
            this.isAdult = isAdult;
            this.isFree = isFree;
            this.mode = mode;
        }

        RequestParams(String productId, String deviceId, String versionName, String userKey, boolean isAdult, boolean isFree) {
            this.productId = productId;
            this.deviceId = deviceId;
            this.versionName = versionName;
            this.userKey = userKey;
            this.isAdult = isAdult;
            this.isFree = isFree;
            this.mode = 1;
        }
    }

    private static class ReviewTask extends AsyncTask<ReviewParams, Void, ArrayList<Config>> {
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes fields written in the
         * background step visible in onPostExecute.
         */
        private int mode;

        @Override
        protected ArrayList<Config> doInBackground(ReviewParams... paramsList) {
            if ((paramsList == null) || (paramsList.length < 1)) {
                return null;
            }
            ReviewParams params = paramsList[0];
            // Stored before the request, so onReviewsLoaded receives the requested mode even when
            // the fetch returns null.
            mode = params.mode;
            return new StoreApi().fetchStoreDetailList(params.productId, params.seriesId, params.versionName, params.isAdult, params.count, params.mode);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (StoreTasks.callback != null) {
                StoreTasks.callback.onReviewLoading();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Config> result) {
            super.onPostExecute(result);
            if (StoreTasks.callback != null) {
                StoreTasks.callback.onReviewsLoaded(result, this.mode);
            }
        }
    }

    private static class SeriesInfoTask extends AsyncTask<RequestParams, Void, BookDownInfo> {

        @Override
        protected BookDownInfo doInBackground(RequestParams... paramsList) {
            if (paramsList == null) {
                return null;
            }
            if (paramsList.length < 1) {
                return null;
            }
            RequestParams params = paramsList[0];
            // The productId slot here holds the userKey given to fetchSeriesInfo.
            return new StoreApi().fetchDown(params.productId, params.deviceId, params.versionName, params.userKey, params.isAdult, params.isFree);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (StoreTasks.callback != null) {
                StoreTasks.callback.onTaskStarted();
            }
        }

        @Override
        protected void onPostExecute(BookDownInfo result) {
            super.onPostExecute(result);
            if (StoreTasks.callback != null) {
                StoreTasks.callback.onSeriesLoaded(result);
            }
        }
    }

    private static class VersionCheckTask extends AsyncTask<String, Void, StoreDetailHeader> {
        /**
         * Starts as the adult certification state from checkVersion and is what onVersionChecked
         * receives as isAdult.
         */
        boolean isSeries;

        VersionCheckTask(boolean isSeries) {
            this.isSeries = isSeries;
        }

        @Override
        protected StoreDetailHeader doInBackground(String... paramsList) {
            // Fewer than three parameters, or a null array, delivers null to onVersionChecked with
            // the unchanged flag.
            if ((paramsList == null) || (paramsList.length < 3)) {
                return null;
            }
            StoreDetailHeader detail = StoreApi.fetchStoreDetailHeader(paramsList[0], paramsList[1], paramsList[2]);
            // The adult check runs only for an adult header when the user is not already
            // certified. It uses the app version and version string, and its answer replaces the
            // flag. A non-adult or null header leaves the flag as it was passed in.
            if ((detail != null) && (detail.adult)) {
                if (!isSeries) {
                    isSeries = StoreApi.checkAdult(paramsList[1], paramsList[2]);
                }
            }
            return detail;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (StoreTasks.callback != null) {
                StoreTasks.callback.onTaskStarted();
            }
        }

        @Override
        protected void onPostExecute(StoreDetailHeader result) {
            super.onPostExecute(result);
            if (StoreTasks.callback != null) {
                StoreTasks.callback.onVersionChecked(result, this.isSeries);
            }
        }
    }
}
