/*
 * Answers package-manager questions through one shared instance: which calendar launcher
 * activities in a package declare a dynamic day-icon set, when a package was last updated, and
 * whether a package-and-user key resolves to any launcher activity. The two activity queries build
 * a MAIN intent limited to one package, pass the user handle as an extra and read the ResolveInfo
 * results. The calendar and update-time queries log failures through ErrorLogger and return an
 * empty map or zero instead of throwing. getLastUpdated takes its PackageManager from the context
 * held by AppSettings and delegates to getLastUpdateTime.
 */
package app.icons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.os.UserHandle;

import app.gl.dialog.AppSettings;
import app.gl.dialog.ErrorLogger;
import app.gl.dialog.PackageUser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PackageQueries {

    /**
     * Activity class name and its dynamic icon set: the meta-data value, the id of an array of
     * day icons in the calendar's package; getDynamicCalendarApps only creates one when it is
     * above zero.
     */
    public static final class DynamicIconInfo {

        private final String name;

        private final int iconCount;

        public DynamicIconInfo(String name, int iconCount) {
            this.name = name;
            this.iconCount = iconCount;
        }

        public final String getName() {
            return this.name;
        }

        public final int getIconCount() {
            return this.iconCount;
        }
    }

    /**
     * Single shared instance; the private constructor stops any other from being made.
     */
    public static final PackageQueries instance = new PackageQueries();

    private PackageQueries() { }

    // Collects calendar launcher activities that declare a dynamic icon set in their meta-data.
    public final Map getDynamicCalendarApps(PackageManager packageManager, String targetPackage, UserHandle userHandle) {
        // Keyed by package name; a LinkedHashMap keeps the order in which activities resolved, and
        // a later activity from the same package replaces the earlier entry.
        Map calendarApps = new LinkedHashMap();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.APP_CALENDAR");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.putExtra("android.intent.extra.USER", userHandle);
        intent.setPackage(targetPackage);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list != null && !list.isEmpty()) {
            for (ResolveInfo resolveInfo : list) {
                try {
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    // ResolveInfo from queryIntentActivities carries no meta-data unless asked
                    // for, so the activity is looked up again with GET_META_DATA to read its
                    // bundle.
                    ActivityInfo metaDataInfo = packageManager.getActivityInfo(new ComponentName(activityInfo.packageName, activityInfo.name), PackageManager.GET_META_DATA);
                    BaseBundle bundle = metaDataInfo.metaData;
                    if (bundle != null) {
                        // Bundle.getInt gives 0 for a missing key, so the second key is read only
                        // when the first is absent or below 1; for example 0 from the first key
                        // and 12 from the second stores 12.
                        int iconCount = bundle.getInt("com.google.android.calendar.dynamic_icons");
                        if (iconCount < 1) {
                            iconCount = bundle.getInt("com.teslacoilsw.launcher.calendarIconArray");
                        }
                        // A zero or negative value from both keys means no dynamic icon set, and
                        // the activity is skipped.
                        if (iconCount > 0) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            String name = resolveInfo.activityInfo.name;
                            calendarApps.put(packageName, new DynamicIconInfo(name, iconCount));
                        }
                    }
                } catch (Exception e) {
                    // A failure for one activity, such as its component no longer being found, is
                    // logged and the loop moves on to the next activity.
                    ErrorLogger.INSTANCE.log(e);
                }
            }
        }
        return calendarApps;
    }

    /**
     * Returns the package's lastUpdateTime in milliseconds since the epoch, or 0 when the package
     * cannot be found or the lookup fails, so callers cannot tell a missing package from a lookup
     * error.
     */
    public final long getLastUpdateTime(PackageManager packageManager, String pName) {
        try {
            // From Android N the MATCH_UNINSTALLED_PACKAGES flag is used, and older releases use
            // GET_UNINSTALLED_PACKAGES; both let packages that were uninstalled but kept their
            // data still resolve.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PackageInfo packageInfo = packageManager.getPackageInfo(pName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
                return packageInfo == null ? 0 : packageInfo.lastUpdateTime;
            }
            PackageInfo packageInfo = packageManager.getPackageInfo(pName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return packageInfo == null ? 0 : packageInfo.lastUpdateTime;
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log(e);
            return 0;
        }
    }

    public final long getLastUpdated(String packageName) {
        PackageManager packageManager = AppSettings.INSTANCE.getAugRepo().getAUGLContext().getPackageManager();
        return getLastUpdateTime(packageManager, packageName);
    }

    /**
     * The key is split by AppSettings into a package name and a user handle, and disabled launcher
     * activities are matched as well.
     */
    public final boolean hasLauncherActivity(Context context, String formattedPackageName) {
        PackageUser packageUser = AppSettings.INSTANCE.parseComponentKey(formattedPackageName);
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.putExtra("android.intent.extra.USER", packageUser.getUserHandle());
        intent.setPackage(packageUser.getPackageName());
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DISABLED_COMPONENTS);
        for (ResolveInfo resolveInfo : activities) {
            String packageName = resolveInfo.activityInfo.packageName;
            // Returns true on the first activity whose package equals the parsed one; an empty
            // result list gives false.
            if (Objects.equals(packageUser.getPackageName(), packageName)) {
                return true;
            }
        }
        return false;
    }
}
