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

import kotlin.jvm.internal.Intrinsics;

public final class PackageQueries {

    /**
     * Activity class name and its dynamic icon set: the meta-data value, the id of an array of
     * day icons in the calendar's package; getDynamicCalendarApps only creates one when it is
     * above zero.
     */
    public static final class DynamicIconInfo {

        private final String name;

        private final int iconCount;

        public DynamicIconInfo(String cName, int iconCount) {
            Intrinsics.checkNotNullParameter(cName, "cName");
            this.name = cName;
            this.iconCount = iconCount;
        }

        public final String getName() {
            return this.name;
        }

        public final int getIconCount() {
            return this.iconCount;
        }
    }

    public static final PackageQueries instance = new PackageQueries();

    private PackageQueries() { }

    // Collects calendar launcher activities that declare a dynamic icon set in their meta-data.
    public final Map getDynamicCalendarApps(PackageManager packageManager, String targetPackage, UserHandle userHandle) {
        Intrinsics.checkNotNullParameter(packageManager, "manager");
        Intrinsics.checkNotNullParameter(userHandle, "user");
        // Keyed by package name, so when one package has several qualifying activities, the last
        // one replaces the earlier info. The key keeps its first position in the iteration order.
        Map linkedHashMap = new LinkedHashMap();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.APP_CALENDAR");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.putExtra("android.intent.extra.USER", userHandle);
        // A null targetPackage clears the package restriction, so calendar launcher activities
        // from every package are queried.
        intent.setPackage(targetPackage);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list != null && !list.isEmpty()) {
            for (ResolveInfo next : list) {
                try {
                    ActivityInfo activityInfo = next.activityInfo;
                    // The query ran with flags 0, which leaves meta-data out, so each activity is
                    // looked up again with GET_META_DATA (128).
                    ActivityInfo activityInfo2 = packageManager.getActivityInfo(new ComponentName(activityInfo.packageName, activityInfo.name), 128);
                    Intrinsics.checkNotNullExpressionValue(activityInfo2, "manager.getActivityInfo(…ageManager.GET_META_DATA)");
                    BaseBundle bundle = activityInfo2.metaData;
                    if (bundle != null) {
                        // getInt yields 0 for a missing key, so an activity without the first key
                        // falls through to the second key.
                        int iconCount = bundle.getInt("com.google.android.calendar.dynamic_icons");
                        if (iconCount < 1) {
                            iconCount = bundle.getInt("com.teslacoilsw.launcher.calendarIconArray");
                        }
                        // A zero or negative value from both keys means no dynamic icon set, and
                        // the activity is skipped.
                        if (iconCount > 0) {
                            String packageName = next.activityInfo.packageName;
                            Intrinsics.checkNotNullExpressionValue(packageName, "ri.activityInfo.packageName");
                            String name = next.activityInfo.name;
                            Intrinsics.checkNotNullExpressionValue(name, "ri.activityInfo.name");
                            linkedHashMap.put(packageName, new DynamicIconInfo(name, iconCount));
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.INSTANCE.log(e);
                }
            }
        }
        return linkedHashMap;
    }

    /**
     * Returns 0 when the package is not found or the lookup throws. Flag 8192 also matches
     * uninstalled packages that kept their data.
     */
    public final long getLastUpdateTime(PackageManager packageManager, String pName) {
        Intrinsics.checkNotNullParameter(packageManager, "<this>");
        Intrinsics.checkNotNullParameter(pName, "pName");
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                PackageInfo packageInfo = packageManager.getPackageInfo(pName, 8192);
                return packageInfo == null ? 0 : packageInfo.lastUpdateTime;
            }
            PackageInfo packageInfo2 = packageManager.getPackageInfo(pName, 8192);
            return packageInfo2 == null ? 0 : packageInfo2.lastUpdateTime;
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log(e);
            return 0;
        }
    }

    /**
     * Looks the package up through the package manager of the app-wide context rather than a
     * caller's context.
     */
    public final long getLastUpdated(String packageName) {
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        PackageManager packageManager = AppSettings.INSTANCE.getAugRepo().getAUGLContext().getPackageManager();
        Intrinsics.checkNotNullExpressionValue(packageManager, "Static.AUG_L_REPO.getAUGLContext().packageManager");
        return getLastUpdateTime(packageManager, packageName);
    }

    public final boolean hasLauncherActivity(Context context, String formattedPackageName) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(formattedPackageName, "formattedPackageName");
        // The key carries both the package and the user whose launcher activities are checked.
        PackageUser parseComponentKey = AppSettings.INSTANCE.parseComponentKey(formattedPackageName);
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.putExtra("android.intent.extra.USER", parseComponentKey.getUserHandle());
        intent.setPackage(parseComponentKey.getPackageName());
        // Flag 512 also matches disabled components, so a disabled launcher activity still counts.
        List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(intent, 512);
        Intrinsics.checkNotNullExpressionValue(queryIntentActivities, "if (VERSION.SDK_INT >= V…LED_COMPONENTS)\n        }");
        for (ResolveInfo resolveInfo : queryIntentActivities) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (Intrinsics.areEqual(parseComponentKey.getPackageName(), packageName)) {
                return true;
            }
        }
        return false;
    }
}
