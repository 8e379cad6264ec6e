/*
 * Manages book cover image files: it records the app's cache, files and (below API 29)
 * external-files directories, downloads missing covers in the background, builds cover paths,
 * migrates older cover files and deletes them. The findCachedCover, getCoverPath and getBcoverPath
 * helpers return null until init or initDirectories has filled the static directory fields.
 * downloadCovers hands a copy of the book list to an AsyncTask that writes each cover to
 * <filesDir>/cover/<id>_cover and reports each saved one to the static listener on the main
 * thread. cleanExpired wipes the cache cover folder roughly every 30 days.
 */
package app.store;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.belritra.appclub.ApplicationClass;
import com.belritra.appclub.AppConfig;

import java.io.File;
import java.util.ArrayList;

public class CoverManager {

    /**
     * Called for a cover that has just been saved; it receives the book GUID, which is also the
     * key in the cover file names.
     */
    public interface CoverListener {
        void onCoverReady(String pathMapKey);
    }

    /**
     * Runs the downloads off the main thread, one book at a time in list order; its progress
     * values are the GUIDs of saved covers.
     */
    private static class CoverDownloadTask extends AsyncTask<Void, String, Void> {
        ArrayList<BookRecord> items;

        CoverDownloadTask(ArrayList<BookRecord> list) {
            this.items = list;
        }

        private boolean downloadFile(File f, String u) {
            AppUtils.logDebug("BmsCoverManager", "----Try download Dir33 : " + u);
            return new SerialApi().downloadFile(f.getPath(), u);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for (BookRecord item : this.items) {
                // Books lacking a GUID or cover URL are skipped silently, as is any book whose
                // target path cannot be built because filesDir is not yet set.
                if (item == null || AppUtils.isNullOrEmpty(item.bookGuid) || AppUtils.isNullOrEmpty(item.coverImgUrl)) {
                    continue;
                }

                String dirPath = CoverManager.findCachedCover(item.bookGuid);
                AppUtils.logDebug("BmsCoverManager", "----Try download Dir : " + dirPath);

                if (AppUtils.isNullOrEmpty(dirPath)) {
                    continue;
                }

                boolean isDownSuccess = false;

                // An existing file is never downloaded again or reported to the listener, so a
                // cover stays as it is until something deletes it.
                if (AppUtils.fileExists(dirPath)) {
                    AppUtils.logDebug("BmsCoverManager", "----Try download productID(Exist!) : " + item.bookGuid);
                    continue;
                } else {
                    AppUtils.logDebug("BmsCoverManager", "----Try download productID : " + item.bookGuid);
                    File f = new File(dirPath);
                    isDownSuccess = downloadFile(f, item.coverImgUrl);
                }

                if (isDownSuccess) {
                    AppUtils.logDebug("BmsCoverManager", "----Try download productID(Down) : " + item.bookGuid);
                    // publishProgress hands the GUID to onProgressUpdate, which runs on the main
                    // thread, so the listener is called there and not on the worker.
                    publishProgress(item.bookGuid);
                } else {
                    AppUtils.logDebug("BmsCoverManager", "Cover image download error! : " + item.bookGuid);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values != null) {
                if (values.length >= 1) {
                    String guid = values[0];
                    if (!AppUtils.isNullOrEmpty(guid)) {
                        // The listener is read once into a local, so the null check and the call
                        // see the same object; with no listener set, the notification is dropped.
                        CoverListener listener = CoverManager.listener;
                        if (listener != null) {
                            listener.onCoverReady(guid);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Single shared listener: assigning it replaces the previous one, and every running download
     * task reports to whichever listener is set when a cover finishes.
     */
    public static CoverListener listener;

    private static String packageName;
    private static String filesDir;
    private static String cacheDir;
    private static String externalDir; // API 29미만, /Android/data/패키지/files/

    private static void cleanExpired(Context context) {
        if (context == null) {
            return;
        }

        long nowInSec = System.currentTimeMillis() / 1000;
        long regDateInSec = AppUtils.getLongPref(context, "DA5")/1000;

        // Works in seconds, while DA5 is stored in milliseconds, and a stored value of 1000
        // seconds or less counts as never set. Example: with DA5 at second 1,000,000, a check at
        // 2,000,000 falls inside 1,000,000 + 2,592,000, so nothing happens. At 3,600,000 the
        // window has passed, the timestamp is reset to now and the cache covers are deleted.
        if (regDateInSec > 1000 && nowInSec < (regDateInSec + 60 * 60 * 24 * 30)) {
            return;
        }

        // stored in milliseconds, as it is read back
        AppUtils.putLongPref(context, "DA5", nowInSec * 1000);
        clearCoverFiles();
    }

    private static void clearCoverFiles() {
        // Only top-level files in <cacheDir>/cover are removed; covers under filesDir and external
        // storage are left alone. Failed deletions are ignored and exceptions are swallowed.
        File coverDir = new File(cacheDir + "/cover");
        File[] files;
        int i;

        try {
            if (coverDir.exists()) {
                files = coverDir.listFiles();
                if (files != null) {
                    for(i=0;i<files.length;i++) {
                        File f = files[i];
                        if (f.delete()){
                            AppUtils.logDebug("BmsCoverManager", "Delete Cache cover files : " + f.getName());
                        }
                    }
                }
            }
        } catch(Exception e) {
            if (AppUtils.isDebuggable(null)) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Removes a book's cover from each place this class builds cover paths: <filesDir>/cover, the
     * external-files cover folder below API 29, and Android/data/<package> under the chosen
     * storage root. The cache-folder files named by getCoverPath and getBcoverPath are not
     * touched.
     */
    public static void deleteCovers(String productID) {
        if (!AppUtils.isNullOrEmpty(filesDir)) {
            AppUtils.deleteFile(filesDir + "/cover/" + productID + "_cover");
        }

        if (Build.VERSION.SDK_INT < 29) {
            if (!AppUtils.isNullOrEmpty(externalDir)) {
                AppUtils.deleteFile(externalDir + "/cover/" + productID + "_cover");
            }
        }

        String rootPath = null;

        // Uses the same root rule as getOrCreateCoverPath, so this deletes the file that method
        // returns.
        if (Build.VERSION.SDK_INT >= 29 || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootPath = ApplicationClass.getAppContext().getFilesDir().getAbsolutePath();
        } else {
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        String dirName = "/Android/data/"+packageName;

        AppUtils.deleteFile(rootPath + dirName + "/" + productID + "_cover");
    }

    /**
     * Empty input does nothing. Directories are initialised first so findCachedCover can build
     * paths, and the list is copied so later changes by the caller do not reach the running task.
     * THREAD_POOL_EXECUTOR lets several such tasks run in parallel instead of queueing on
     * AsyncTask's serial default.
     */
    public static void downloadCovers(Context context, ArrayList<BookRecord> bookList) {
        if (context == null) {
            return;
        } else if (bookList == null) {
            return;
        } else if (bookList.size() < 1) {
            return;
        }

        initDirectories(context);
        new CoverDownloadTask(new ArrayList<>(bookList)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Both helpers only build a path under <cacheDir>/cover without checking that the file exists,
     * and they return null until cacheDir is set.
     */
    public static String getBcoverPath(String productID) {
        return AppUtils.isNullOrEmpty(cacheDir) ? null : cacheDir+"/cover/"+productID+"_bcover";
    }

    public static String getCoverPath(String productID) {
        return AppUtils.isNullOrEmpty(cacheDir) ? null : cacheDir+"/cover/"+productID+"_cover";
    }

    /**
     * Returns the downloaded cover in <filesDir>/cover when it exists. Otherwise it builds
     * <root>/Android/data/<package>/<id>_cover, creating that folder and possibly moving an older
     * cover there first, and returns that path whether or not a file is present. A null context
     * only matters on this second branch.
     */
    public static String getOrCreateCoverPath(Context context, String productID) {
        String path = null;

        if (AppUtils.isNullOrEmpty(productID)) {
            return null;
        }

        path = findCachedCover(productID);
        if (!AppUtils.isNullOrEmpty(path)) {
            if (AppUtils.fileExists(path)) {
                return path;
            }
        }

        if (context == null) {
            return null;
        }

        boolean isMkDirs;

        if (Build.VERSION.SDK_INT >= 29 || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = context.getFilesDir().getAbsolutePath();
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        String dirName = "/Android/data/"+packageName;
        isMkDirs = new File(path + dirName).mkdirs();

        AppUtils.logDebug("BmsCoverManager", "--EEE ("+(isMkDirs?"Success":"Fail")+") : " + path + dirName);

        // Migration runs before the path is returned, so a cover found in one of the
        // AppConfig.storageDirs folders is already at the returned location.
        if (BookstandManager.isCoverMigrationEnabled()) {
            moveCover(path, dirName, productID+"_cover");
        }

        return path+dirName+"/"+productID + "_cover";
    }

    /**
     * This is the path the download task writes to, so a file here means the cover has already
     * been fetched.
     */
    private static String findCachedCover(String productID) {
        if (AppUtils.isNullOrEmpty(productID)) {
            return null;
        } else if (AppUtils.isNullOrEmpty(filesDir)) {
            return null;
        }

        return filesDir+"/cover/"+productID+"_cover";
    }

    /**
     * Directories must be set before cleanExpired runs, because clearing builds its folder from
     * cacheDir.
     */
    public static void init(Context context) {
        initDirectories(context);
        cleanExpired(context);
    }

    public static void initDirectories(Context context) {
        if (context == null) {
            return;
        }

        // Each directory is filled only while empty, so the first call with a valid context fixes
        // them for the process and later calls keep those values.
        if (AppUtils.isNullOrEmpty(cacheDir))   cacheDir = context.getCacheDir().getAbsolutePath();
        if (AppUtils.isNullOrEmpty(filesDir))   filesDir = context.getFilesDir().getAbsolutePath();

        if (Build.VERSION.SDK_INT < 29) {
            if (AppUtils.isNullOrEmpty(externalDir)) {
                File f = context.getExternalFilesDir(null);
                if (f!=null)    externalDir = f.getAbsolutePath();
            }
        }

        boolean isMkdirs = true;
        String targetPath = cacheDir+"/cover";

        // mkdirs returns false when the folder already exists, so "fail" in these logs is expected
        // after the first run.
        isMkdirs = new File(targetPath).mkdirs();
        AppUtils.logDebug("Test", "mkdirs (cache) "+(isMkdirs?"Success":"fail")+" : " + targetPath);

        targetPath = filesDir+"/cover";
        isMkdirs = new File(targetPath).mkdirs();
        AppUtils.logDebug("Test", "mkdirs (internal)"+(isMkdirs?"Success":"fail")+" : " + targetPath);

        if (Build.VERSION.SDK_INT < 29) {
            targetPath = externalDir+"/cover";
            isMkdirs = new File(targetPath).mkdirs();
            AppUtils.logDebug("Test", "mkdirs (external)"+(isMkdirs?"Success":"fail")+" : " + targetPath);
        }

        packageName = AppUtils.getAppPackageName(context);
    }

    /**
     * Tries each AppConfig.storageDirs entry in order and moves only the first file found, by
     * renaming it. The last parameter holds the full file name (<id>_cover), not a bare ID. A
     * failed rename is only logged and leaves the old file in place.
     */
    private static void moveCover(String rootPath, String dirName, String productID) {
        File f;
        for(int i=0;i<AppConfig.storageDirs.length;i++) {
            f = new File(rootPath + AppConfig.storageDirs[i] + "/" + productID);
            if (f.exists()) {
                boolean success = f.renameTo(new File(rootPath+dirName+"/"+productID));
                AppUtils.logDebug("BmsCoverManager", "--EEE2 ("+(success?"Success":"Fail")+") : " + rootPath + dirName + "/" + productID);
                break;
            }
        }
    }

}
