/*
 * Relaunches the app from its launch activity: it looks up the package's launch intent, clears
 * activities stacked above that activity, finishes the current one and starts the intent.
 */
package app.store;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AppRestarter {
    public static <T> void restartApp(Activity paramActivity, Class<T> paramClass) {
        PackageManager manager = paramActivity.getPackageManager();
        String packageName = paramActivity.getPackageName();
        Intent intent = manager.getLaunchIntentForPackage(packageName);
        // Removes activities above the launch activity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        paramActivity.finish();
        paramActivity.startActivity(intent);
    }
}
