/*
 * Runs the store's network work on AsyncTask's thread pool: a device change login, an account and
 * age check, fetching and parsing one page of the book list, and cover image downloads. Results
 * come back on the main thread through one static StoreCallback that every task reads, so the most
 * recently constructed StoreLoader receives them all until disableCallbacks is called. A static
 * loading flag lets only one list fetch run at a time. Callers start work with checkStore,
 * fetchBookList, downloadCovers or the static loginDevice, and loginDevice sends no callback at
 * all.
 */
package com.belritra.appclub.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;

import app.model.Account;
import app.model.Progress;
import app.store.AppUtils;
import app.store.BookRecord;
import app.store.BookstandManager;
import app.store.CoverManager;
import app.store.HttpPoster;
import app.store.SerialApi;
import app.store.StoreApi;

import com.belritra.appclub.ApplicationClass;

import java.io.File;
import java.util.ArrayList;

public class StoreLoader
{
    /**
     * Set in BookListFetchTask's constructor, on the calling thread before the task is queued, and
     * cleared in its onPostExecute; being static, it is shared by all StoreLoader instances.
     */
    private static boolean loading = false;

    /**
     * Static, so each new StoreLoader replaces the receiver both for tasks already running and for
     * later ones.
     */
    private static StoreCallback listener;
    /**
     * Checked together with a non-null listener before every callback; constructing a new
     * StoreLoader turns it back on after disableCallbacks.
     */
    private static boolean callbacksEnabled;


    public interface StoreCallback
    {
        void onCheckStart();
        void onCheckDone(Account account, boolean isAdult);
        void onListStart(boolean isFetchAll);
        void onListLoaded(ArrayList<BookRecord> books, int nextPageNumber, String err);
        void onCoverProgress();
    }

    public StoreLoader(StoreCallback cb)
    {
        listener = cb;
        callbacksEnabled = true;
    }


    /**
     * Returns without starting anything if any argument is null or empty; a successful task only
     * records rqName in preferences and notifies no listener.
     */
    public static void loginDevice(Context context, String memberId, String password, String rqName) {
        if (memberId == null || memberId.length() < 1) return;
        if (password == null || password.length() < 1) return;
        if (rqName == null || rqName.length() < 1) return;

        new DeviceLoginTask(context, memberId, password, rqName).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public static void disableCallbacks()
    {
        callbacksEnabled = false;
    }


    private static class DeviceLoginTask extends AsyncTask<Void, Void, Boolean> {
        final String mMemberId;
        final String rqName;
        final String password;
        final String appKey;
        /**
         * Obtained up front from the Context so that onPostExecute can write the preference
         * without holding a Context.
         */
        SharedPreferences.Editor prefsEditor;

        DeviceLoginTask(Context context, String memberId, String _password, String rqName) {
            this.mMemberId = memberId;
            this.password = _password;
            this.rqName = rqName;

            this.appKey = ApplicationClass.getVersionName();

            SharedPreferences prefs = context.getSharedPreferences("dologin", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return StoreApi.changeDevice(mMemberId, password, rqName, appKey);
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            super.onPostExecute(ret);
            // Only a true result from StoreApi.changeDevice stores rqName under
            // changed_device_key; a false result leaves the stored value as it was.
            if (ret) {
                prefsEditor.putString("changed_device_key", rqName);
                prefsEditor.apply();
            }
        }
    }


    /**
     * Runs the account check and then the age check in the background, bracketed by onCheckStart
     * and onCheckDone on the main thread.
     */
    private static class StoreCheckTask extends AsyncTask<Void, Void, Void>
    {
        private Account result = null;
        private boolean verified = false;
        private final String appKey;
        private final String userToken;

        StoreCheckTask(Context context)
        {
            this.appKey = ApplicationClass.getVersionName();
            this.userToken = BookstandManager.getDeviceId(context);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // 계정정보 체크
            result = StoreApi.validateId(userToken, appKey, userToken);
            // When the account lookup returns null the age check is skipped, so onCheckDone
            // receives a null account and false.
            if (result == null) return null;

            // 서버 년령체크
            verified = StoreApi.checkAdult(userToken, appKey);

            return null;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            super.onPostExecute(unused);

            if (listener != null && callbacksEnabled) {
                listener.onCheckDone(result, verified);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (listener != null && callbacksEnabled) {
                listener.onCheckStart();
            }
        }
    }


    private static class CoverDownloadTask extends AsyncTask<String, String, String>
    {
        /**
         * Filled with a copy of the caller's list, so later changes to that list do not alter the
         * download loop.
         */
        private final ArrayList<Progress> books = new ArrayList<>();

        CoverDownloadTask(Context context, ArrayList<Progress> newBooks)
        {
            super();
            this.books.addAll(newBooks);
            // Runs on the calling thread, before any cover path is looked up in the background
            // loop.
            CoverManager.initDirectories(context);
        }

        @Override
        protected String doInBackground(String... strings)
        {
            // Items with no source, no bookGuid or no cover path, and items whose file already
            // exists, are skipped without a progress update; each attempted download, whether it
            // succeeds or fails, publishes one.
            for (Progress item : books) {
                if (item == null) continue;
                if (item.source == null) continue;
                if (item.source.bookGuid == null) continue;

                String coverPath = CoverManager.getCoverPath(item.source.productId);
                if (coverPath == null) continue;
                File image = new File(coverPath);
                if (image.exists()) continue;

                // A failed download is only logged, and the loop goes on with the next item.
                if (!new SerialApi().downloadFile(coverPath, item.source.coverImgUrl))
                    AppUtils.logError("cover err", item.source.coverImgUrl);
                this.publishProgress();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // One more onCoverProgress after the loop, so the listener hears from the task even
            // when every item was skipped.
            if (listener != null && callbacksEnabled) {
                listener.onCoverProgress();
            }
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            if (listener != null && callbacksEnabled) {
                listener.onCoverProgress();
            }
        }
    }


    /**
     * Posts one page request, parses the reply into BookRecord objects and returns an error
     * message to onPostExecute, or null when the page parsed without error.
     */
    private static class BookListFetchTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Stays null when the reply was empty, was OFFLINE, or the request failed before parsing;
         * if parsing throws midway, it keeps the rows added so far alongside the error.
         */
        ArrayList<BookRecord> fetchedBooks;

        private final String authorId;
        private final String listType;
        private final int sortOrder;
        private final String categoryId;
        private final String version;
        private final int page;
        private final boolean showProgress;

        BookListFetchTask(boolean showProgress, int page, String authorId, String listType,
                          int sortOrder, String categoryId, String version)
        {
            loading = true;
            this.showProgress = showProgress;
            this.page = page;
            this.authorId = authorId;
            this.listType = listType;
            this.sortOrder = sortOrder;
            this.categoryId = categoryId;
            this.version = version;
        }


        @Override
        protected String doInBackground(Void... voids)
        {
            String errorMessage = null;

            try {
                String urlEndPoint = "http://books.example/appcoin_v2/" + "list.asp";

                // Values are appended as they are given, and the page size is fixed at 30 books
                // per request.
                String data = "app=romanceg&model=android";
                data += "&author_id=" + authorId;
                data += "&listtype=" + listType;
                data += "&sort=" + sortOrder;
                data += "&count_per_page=30";
                data += "&page=" + page;
                data += "&ver=" + version;

                // The RP03 category is sent as an empty category_id with adult=Y, and every other
                // id is sent as given with adult=N; a null categoryId throws here and ends as the
                // no-response message.
                if (categoryId.equalsIgnoreCase("RP03")) { // 성인카테고리
                    data += "&category_id=";
                    data += "&adult=Y";
                } else {
                    data += "&category_id=" + categoryId;
                    data += "&adult=N";
                }

                data += "&stamp=Y";

                byte[] buffer = data.getBytes();
                byte[] bytes = HttpPoster.sendEncrypted(urlEndPoint, buffer, null);

                if (bytes.length > 0) {
                    // The reply bytes are decoded as EUC-KR before any checks.
                    String reply = new String(bytes, "euc-kr");

                    // 응답 케이스 체크 ("OFFLINE")
                    String caseOffline = "OFFLINE";
                    // A reply of OFFLINE in any letter case becomes the connection error message
                    // instead of a list.
                    if (reply.compareToIgnoreCase(caseOffline) == 0) {
                        errorMessage = "인터넷 연결에 문제가 발생했습니다.\n인터넷 연결을 확인해 주세요.";
                    } else {
                        // 리스트 파싱하기
                        String[] lines = reply.split(">");
                        // Each record ends at '>', and its leading '<' is stripped before
                        // Html.fromHtml decodes HTML entities; the decoded text is then split into
                        // key=value pairs on '@@'.
                        fetchedBooks = new ArrayList<>();

                        for (String line : lines) {
                            // xxx=ooo@@aaa=bbb...
                            // parsing html encoding
                            line = line.replace("<", "");
                            String source = Html.fromHtml(line).toString();
                            String[] options = source.split("@@");
                            BookRecord book = new BookRecord();

                            for (String option : options) {
                                String[] values = option.split("=");
                                // A pair is kept only when split gives exactly two parts, so a
                                // pair with no '=' or with a second '=' in its value is skipped;
                                // split also drops a trailing empty part, so key= with an empty
                                // value is skipped too.
                                if (values.length != 2) continue;

                                String key = values[0];
                                // Keys match by substring and the first matching branch wins, so
                                // order matters: sub_title lands in title, and a key containing
                                // both price and free lands in price. Only s_discount must match
                                // exactly, and the total count is only logged.
                                if (key.matches(".*total_count.*")) {
                                    // 총 개수
                                    String totalCount = values[1];
                                    int totalNumber = AppUtils.parseCount(totalCount);
                                    AppUtils.logDebug("TAG", "Total count = " + totalNumber);
                                }
                                else if (key.matches(".*product_id.*")) {
                                    // 도서 ID 획득
                                    book.productId = values[1];
                                }
                                else if (key.matches(".*book_num.*")) {
                                    // 도서 번호 획득
                                    book.bookGuid = values[1];
                                }
                                else if (key.matches(".*cover_url.*")) {
                                    // 커버 URL
                                    book.coverImgUrl = values[1];
                                }
                                else if (key.matches(".*title.*")) {
                                    // 제목획득
                                    book.title = values[1];
                                }
                                else if (key.matches(".*author.*")) {
                                    // 저자
                                    book.author = values[1];
                                }
                                else if (key.matches(".*publisher.*")) {
                                    // 발행사 획득
                                    book.publisher = values[1];
                                }
                                else if (key.matches(".*reg_date.*")) {
                                    // 등록 일자 획득
                                    book.regDate = values[1];
                                }
                                else if (key.matches(".*price.*")) {
                                    // 가격
                                    book.price = values[1];
                                }
                                else if (key.matches(".*free.*")) {
                                    // 무료 플래그
                                    book.free = values[1];
                                }
                                else if (key.matches(".*adult.*")) {
                                    // 성인 플래그
                                    book.adult = values[1];
                                }
                                else if (key.matches(".*series.*")) {
                                    // 시리즈 플래그
                                    book.series = values[1];
                                }
                                else if (key.matches(".*volumes.*")) {
                                    // count of volumes
                                    book.volumes = values[1];
                                    // A non-numeric volumes or sword_cnt value throws, and the
                                    // outer catch turns the whole page into the no-response
                                    // message.
                                    book.volumeCount = Integer.parseInt(values[1]);
                                }
                                else if (key.matches(".*svolume.*")) {
                                    // 볼륨 시작 인덱스
                                    String arg = values[1];
                                }
                                else if (key.matches(".*evolume.*")) {
                                    // 볼륨 끝 인덱스
                                    String arg = values[1];
                                }
                                else if (key.matches(".*concluded.*")) {
                                    // 완결 플래그
                                    book.concluded = values[1];
                                }
                                else if (key.matches(".*event.*")) {
                                    // 이벤트
                                    book.event = values[1];
                                }
                                else if (key.matches(".*comment.*")) {
                                    // 코멘트
                                    book.comment = values[1];
                                }
                                else if (key.matches(".*sword_cnt.*")) {
                                    // 칼 갯수
                                    book.swordCount = Integer.parseInt(values[1]);
                                }
                                else if (key.matches(".*sword_com.*")) {
                                    // 칼 코멘트
                                    book.swordComment = values[1];
                                }
                                else if (key.matches(".*category.*")) {
                                    // 카테고리
                                    book.category = values[1];
                                }
                                else if (key.matches("s_discount")) {
                                    // 할인율
                                    book.discount = AppUtils.parseCount(values[1]);
                                }
                            }

                            // Records whose bookGuid is empty are left out of the list.
                            if (book.bookGuid.length() > 0) {
                                fetchedBooks.add(book);
                            }
                        }
                    }
                } else {
                    // An empty reply body is reported as server maintenance.
                    errorMessage = "서비스 점검 중입니다.\n불편을 드려 죄송합니다.\n잠시 후 사용하십시오.";
                }
            } catch (Exception e) {
                // Any exception while building, sending, decoding or parsing gives the no-response
                // message.
                errorMessage = "서버가 응답하지 않습니다.\n잠시 후 다시 시도해 주세요.";
            }
            return errorMessage;
        }

        @Override
        protected void onPostExecute(String err) {
            super.onPreExecute();
            // Cleared before the callback, so the listener can start the next page fetch from
            // inside onListLoaded.
            loading = false;

            if (listener != null && callbacksEnabled) {
                // The page that was requested is passed back unchanged as nextPageNumber.
                listener.onListLoaded(fetchedBooks, page, err);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null && callbacksEnabled) {
                // showProgress carries the isFetchAll value given to fetchBookList.
                listener.onListStart(showProgress);
            }
        }
    }


    public void downloadCovers(Context context, ArrayList<Progress> items)
    {
        // Nothing is started without a Context, and items must be non-null because the task copies
        // it.
        if (context == null) return;

        CoverDownloadTask task = new CoverDownloadTask(context, items);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void fetchBookList(Context context, boolean isFetchAll, int page, String authorId,
                              String listType, int sortOrder, String categoryId)
    {
        if (context == null) return;
        // While a fetch is in flight this call does nothing and sends no callback, so the request
        // is dropped rather than queued.
        if (loading) return;

        BookListFetchTask task = new BookListFetchTask(isFetchAll, page, authorId, listType,
                sortOrder, categoryId, ApplicationClass.getVersionName());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public boolean checkStore(Context context)
    {
        if (context == null) return false;
        // Returns true once the task is queued; the outcome arrives later through onCheckDone.
        new StoreCheckTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }
}
