/*
 * Package and thread helpers reached through a shared instance or static methods: finding a
 * package's installer, the package that handles the system settings action and the default home
 * app, and creating Handlers bound to the current thread's Looper or the main Looper. It also
 * exposes fixed source strings and small integer type constants through getters; nothing here
 * interprets those constants.
 */
package app.icons;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public final class PackageUtils {

    /**
     * Shared instance for the instance methods; the static helpers need no instance.
     */
    public static final PackageUtils instance = new PackageUtils();

    private final static String fromHomeGestureSource = "from-home-ges";
    private final static String fromFolderSource = "from-folder";
    private final static int typeFour = 4;
    private final static int typeFive = 5;
    private final static int typeThree = 3;
    private final static int typeSix = 6;

    private PackageUtils() { }

    /**
     * Only works on a thread that has a Looper. Elsewhere the Handler constructor throws a
     * NullPointerException.
     */
    public final Handler createHandler() {
        Looper looper = Looper.myLooper();
        return new Handler(looper);
    }

    public final String getInstallerPackage(PackageManager packageManager, String pname) {
        try {
            String packageName = null;
            // Below Android R the older getInstallerPackageName is called; from R on the
            // installing package comes from getInstallSourceInfo.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                packageName = packageManager.getInstallerPackageName(pname);
            } else {
                packageName = packageManager.getInstallSourceInfo(pname).getInstallingPackageName();
            }
            // An unknown installer and any lookup failure, such as a package that is not
            // installed, both give an empty string, never null.
            return packageName == null ? "" : packageName;
        } catch (Exception e) {
            return "";
        }
    }

    public final int getTypeSix() {
        return typeSix;
    }

    public final int getTypeFour() {
        return typeFour;
    }

    public final int getTypeFive() {
        return typeFive;
    }

    public final int getTypeThree() {
        return typeThree;
    }

    public final String getSettingsPackage(PackageManager packageManager) {
        String packageName = "";
        // Only activities that accept the default category count; the first match is taken, and
        // with none the result stays "".
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(new Intent("android.settings.SETTINGS"), PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfos.size() != 0) {
            packageName = resolveInfos.get(0).activityInfo.packageName;
        }
        return packageName;
    }

    public final String getFromFolderSource() {
        return fromFolderSource;
    }

    public final String getFromHomeGestureSource() {
        return fromHomeGestureSource;
    }

    /** A Handler of the main thread, usable from any thread. */
    public static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /** The package of the default home app, or null when none is set. */
    public static String getLauncherPackage(PackageManager packageManager) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null || info.activityInfo == null ? null : info.activityInfo.packageName;
    }
}
