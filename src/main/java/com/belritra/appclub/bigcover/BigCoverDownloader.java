package com.belritra.appclub.bigcover;

import android.os.AsyncTask;

import app.store.SerialApi;

import java.io.File;

/**
 * 표지이미지 큰표지이미지를 가져오는 부류이다.
 */
class BigCoverDownloader {

    /**
     * Listener of this downloader; it gets callbacks for the tasks this downloader started.
     */
    private final DownloadListener listener;

    BigCoverDownloader(DownloadListener dl) {
        this.listener = dl;
    }

    /**
     * 표지이미지의 가져오기를 시작한다.
     * 가져오기는 비동기적으로 진행되며 이 메쏘드는 곧바로 되돌아온다.
     * @param sImageUrl String
     * @param sLocalPath String
     * @return boolean
     */
    boolean startDownload( String sImageUrl, String sLocalPath) {

        if( sImageUrl != null && sImageUrl.length() >= 1 &&
            sLocalPath != null && sLocalPath.length() >= 1) {

            // 비동적으로 가져오기 시작
            new BigCoverDownloader.DownloadTask().execute(sImageUrl, sLocalPath);

            return true;
        }

        return false;
    }

    /**
     * 비동기적으로 표지이미지를 가져오는 작업
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if( BigCoverDownloader.this.listener != null)
                BigCoverDownloader.this.listener.onDownloadStart();
        }

        @Override
        protected String doInBackground(String... arrayParams) {
            // Parameter order is URL then local path, matching the execute call in startDownload.
            String sImageUrl = arrayParams[0];
            String sLocalPath = arrayParams[1];
            if (sImageUrl == null || sImageUrl.length() < 1) return null;
            if (sLocalPath == null || sLocalPath.length() < 1) return null;
            // An existing file is never overwritten. The task returns null and the listener
            // receives null.
            if ((new File(sLocalPath)).exists()) return null;

            SerialApi api = new SerialApi();
            // The local path is returned only when downloadFile reports success.
            if (api.downloadFile(sLocalPath, sImageUrl)) {
                return sLocalPath;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute( result);
            if( BigCoverDownloader.this.listener != null)
                BigCoverDownloader.this.listener.onDownloaded( result);
        }
    }

    interface DownloadListener {

        void onDownloadStart();
        void onDownloaded(String path);
    }
}
