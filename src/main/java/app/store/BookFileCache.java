/*
 * Resolves where a book file for a product ID lives on disk. It checks two candidates in a fixed
 * order: a book folder under the app's internal files directory, then an Android/data/<package>
 * folder under a storage root chosen by API level and mount state. getBookPath and deleteBook both
 * walk the same two candidates, and init supplies the package name used by the second one.
 */
package app.store;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.belritra.appclub.ApplicationClass;

import java.io.File;

public class BookFileCache {
    private static String packageName;

    public static void deleteBook(String productID) {
        if(AppUtils.isNullOrEmpty(productID)) {
            return;
        }

        // A book may sit in either location, so both candidate paths are deleted.
        String path = getInternalBookPath(productID);
        AppUtils.deleteFile(path);
        path = findBookPath(productID, false);
        AppUtils.deleteFile(path);
    }

    public static String getBookPath(String productID) {
        if(AppUtils.isNullOrEmpty(productID)) {
            return null;
        }

        String path = null;

        // The internal book folder is tried first, e.g. <filesDir>/book/A1 for ID A1. The second
        // candidate's existence is checked here again because findBookPath can return a path with
        // no file behind it.
        path = getInternalBookPath(productID);
        if (AppUtils.fileExists(path)) {
            return path;
        }

        path = findBookPath(productID, false);
        if (AppUtils.fileExists(path)) {
            return path;
        }

        return null;
    }

    public static String getInternalBookPath(String productID) {
        if(AppUtils.isNullOrEmpty(productID)) {
            return null;
        }

        // Each call creates <filesDir>/book as a side effect, so even a plain lookup leaves the
        // folder in place. mkdirs returns false when the folder already exists, so an N in the log
        // is normal.
        Context context = ApplicationClass.getAppContext();
        String dirPath = context.getFilesDir().getAbsolutePath()+"/book";
        boolean isMkDirs = new File(dirPath).mkdirs();
        AppUtils.logDebug("Test", "isMkDirs = "+dirPath+" / "+(isMkDirs?"Y":"N"));

        return dirPath+"/"+productID;
    }

    private static String findBookPath(String productID, boolean isComic) {
        if(AppUtils.isNullOrEmpty(productID)) {
            return null;
        }

        String rootPath = null;

        // On API 29 and later, or when external storage is not mounted, the root is the internal
        // files directory; otherwise it is the external storage root.
        if (Build.VERSION.SDK_INT >= 29 || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootPath = ApplicationClass.getAppContext().getFilesDir().getAbsolutePath();
        } else {
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        String dirName = "/Android/data/"+packageName;
        String bookName = isComic ? "/comicbook" : "";
        String bookPath = rootPath + dirName + bookName + "/" + productID;

        if (AppUtils.fileExists(bookPath)) {
            return bookPath;
        } else {
            // If the storage-root file is absent, the fallback sits directly under the files
            // directory, not the book subfolder, and is returned without an existence check. The
            // comic variant also creates its comicbook folder first.
            if (isComic) {
                File file = new File(ApplicationClass.getAppContext().getFilesDir().getAbsolutePath() + "/comicbook");
                boolean isMkDirs = file.mkdirs();
                AppUtils.logDebug("DD", "mkdirs : "+(isMkDirs?"Y":"N"));
                bookName = "/comicbook";
            } else {
                bookName = "";
            }

            bookPath = ApplicationClass.getAppContext().getFilesDir().getAbsolutePath() + bookName + "/" + productID;
            return bookPath;
        }
    }

    /**
     * Caches the package name that forms the Android/data/<package> segment; a null context leaves
     * any earlier value unchanged.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }

        packageName = AppUtils.getAppPackageName(context);
    }
}
