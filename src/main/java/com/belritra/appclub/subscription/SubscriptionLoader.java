/*
 * Runs two background checks against StoreApi and reports them through SubscriptionListener
 * callbacks on the main thread. The fetch validates the device id and then runs the adult check;
 * the serial verification runs the adult check for the stored user id. The listener is a static
 * field, so both tasks report to the listener passed to the most recently built loader. Each
 * public method returns false without starting work when the context is null. Otherwise it returns
 * true once its task is queued on the thread-pool executor, so several tasks can run at once.
 */
package com.belritra.appclub.subscription;

import android.content.Context;
import android.os.AsyncTask;

import app.model.Account;
import app.store.BookstandManager;
import app.store.StoreApi;

import com.belritra.appclub.ApplicationClass;

public class SubscriptionLoader {
    private static SubscriptionListener listener;

    public SubscriptionLoader(SubscriptionListener listener) {
        this.listener = listener;
    }

    public interface SubscriptionListener {
        void onFetchStarted();
        void onFetchFinished(Account subscription, boolean subscribed);
        void onVerifyStarted();
        void onVerifyFinished(boolean result, String serial);
    }

    public boolean fetchSubscription(Context context) {
        if (context == null)
            return false;

        // THREAD_POOL_EXECUTOR runs this task alongside other AsyncTasks rather than queuing it
        // behind them on the serial default.
        new SubscriptionFetchTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    private static class SubscriptionFetchTask extends AsyncTask<Void, Void, Void> {

        private final String token;
        private Account subscription = null;
        private boolean subscribed = false;

        SubscriptionFetchTask(Context context) {
            // The device id is read on the calling thread at construction, then passed as both the
            // first and the third argument to validateId.
            token = BookstandManager.getDeviceId(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            subscription = StoreApi.validateId(token, ApplicationClass.getVersionName(), token);

            // When validation returns null, the adult check is skipped and the listener receives
            // (null, false).
            if (subscription == null)
                return null;

            subscribed = StoreApi.checkAdult(token, ApplicationClass.getVersionName());

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // With no listener set, the results are dropped.
            if (listener != null)
                listener.onFetchFinished(subscription, subscribed);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the main thread before doInBackground, so onFetchStarted always
            // arrives before onFetchFinished.
            if (listener != null)
                listener.onFetchStarted();
        }
    }

    public boolean verifySerial(Context context, String adultSerial) {
        if (context == null)
            return false;

        new SerialCheckTask(context, adultSerial).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    private static class SerialCheckTask extends AsyncTask<Void, Void, Boolean> {

        private final String deviceId;
        private final String serial;

        SerialCheckTask(Context context, String serial) {
            this.serial = serial;
            // The id sent to StoreApi comes from BookstandManager.getUserId. The serial is not
            // sent; it is handed back unchanged to onVerifyFinished with the result.
            deviceId = BookstandManager.getUserId(context);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The verification result is simply the adult check for the stored user id.
            return StoreApi.checkAdult(deviceId, ApplicationClass.getVersionName());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (listener != null)
                listener.onVerifyFinished(result, serial);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (listener != null)
                listener.onVerifyStarted();
        }
    }
}
