/*
 * Fetches two book lists in the background and reports them to a listener. loadData reads the user
 * id, device id and app version name, keeps the user id as the cache path, and starts a task on
 * the shared thread pool. The task calls onLoadStarted on the UI thread and then makes two
 * fetchBuyList calls, passing false and then true. It hands both results to onLoadFinished. A
 * listener that has already been collected receives neither callback.
 */
package com.belritra.appclub.stand;

import android.content.Context;
import android.os.AsyncTask;

import app.model.BookEntry;
import app.store.StoreApi;
import app.store.BookstandManager;

import com.belritra.appclub.ApplicationClass;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class StandDataLoader {
    /**
     * Handed to each task, which holds it only weakly so a destroyed screen is not kept alive.
     */
    private LoadListener adapter = null;
    private String cachePath = null;

    interface LoadListener {
        void onLoadStarted();
        void onLoadFinished(ArrayList<BookEntry> items, ArrayList<BookEntry> seriesitems);
    }

    StandDataLoader(LoadListener objAdapter) {
        adapter = objAdapter;
    }


    /**
     * Returns without starting a task when context is null; otherwise each call starts its own
     * task, and each finished task calls onLoadFinished.
     */
    void loadData(Context context) {
        String basePath;
        String token;
        String appkey;

        if(context == null)
            return;

        basePath = BookstandManager.getUserId(context);
        token = BookstandManager.getDeviceId(context);
        appkey = ApplicationClass.getVersionName();


        cachePath = basePath;
        DataLoadTask downloadTask = new DataLoadTask(basePath, token, appkey);
        downloadTask.listener = new WeakReference<>(adapter);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Null until loadData has run with a non-null context.
     */
    String getCachePath() {
        return cachePath;
    }

    //thread class
    private static class DataLoadTask extends AsyncTask<Void, Void, String> {

        String basePath = null;
        String token = null;
        String appkey = null;
        WeakReference<LoadListener> listener = null;
        private ArrayList<BookEntry> items = new ArrayList<>();
        private ArrayList<BookEntry> seriesitems = new ArrayList<>();

        DataLoadTask(String basePath_, String token_, String appkey_) {
            super();

            basePath = basePath_;
            token = token_;
            appkey = appkey_;
        }


        @Override
        protected String doInBackground(Void... params) {
            // Both fetches run one after the other on the worker thread; the results travel in the
            // fields, and the returned string is null.
            items = StoreApi.fetchBuyList(basePath, token, appkey, false);
            seriesitems = StoreApi.fetchBuyList(basePath, token, appkey, true);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPreExecute();
            // The reference is checked again on the UI thread because the listener may have been
            // collected while the fetches ran.
            LoadListener adapter = listener == null ? null : listener.get();
            if(adapter != null) {
                adapter.onLoadFinished(items, seriesitems);
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadListener adapter = listener == null ? null : listener.get();
            if(adapter != null) {
                adapter.onLoadStarted();
            }
        }
    }
}
