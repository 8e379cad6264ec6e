package app.store;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AppRestarter {
    public static <T> void restartApp(Activity paramActivity, Class<T> paramClass) {
        PackageManager manager = paramActivity.getPackageManager();
        String packageName = paramActivity.getPackageName();
        Intent intent = manager.getLaunchIntentForPackage(packageName);
        // 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP, which removes activities above the launch
        // activity in the task.
        intent.addFlags(67108864);
        paramActivity.finish();
        paramActivity.startActivity(intent);
    }
}
