/*
 * Lists the activities a picker can offer for creating shortcuts. From API 26, getShortcutItems
 * walks every user handle in AppSettings and asks LauncherApps for each user's shortcut config
 * activities. Below 26, it queries the activities that handle CREATE_SHORTCUT.
 * getShortcutActivities and getProfileShortcuts return AppDetail entries instead, one per package
 * name. addIfAbsent removes duplicates with a linear scan that keeps the first entry seen.
 */
package app.gl.dialog;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ShortcutLister {
    public static final ShortcutLister INSTANCE = new ShortcutLister();

    private ShortcutLister() {
        /* no-op */
    }

    /**
     * Example: adding com.a to [com.a, com.b] changes nothing, while adding com.c appends it.
     * Objects.equals also treats two null package names as equal, and each call scans the whole
     * list.
     */
    private final void addIfAbsent(List list, AppDetail detail) {
        String packageName = detail.getPackageName();
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            Object element = iterator.next();
            AppDetail existing = (AppDetail) element;
            if (Objects.equals(existing.getPackageName(), packageName)) {
                return;
            }
        }

        list.add(detail);
    }

    /**
     * Every item comes back disabled with a 1 by 1 span; the list is empty when nothing qualifies.
     */
    public final List<ShortcutItem> getShortcutItems(PackageManager manager) {
        ArrayList list = new ArrayList();
        if (Build.VERSION.SDK_INT >= 26) {
            // Each entry maps a Long key to a UserHandle. The key goes into the component name and
            // chooses the filter below.
            Set entries = AppSettings.INSTANCE.getUserHandles().entrySet();

            for (Object entry : entries) {
                Map.Entry userEntry = (Map.Entry) entry;
                Iterable activities = (Iterable) AppSettings.INSTANCE.getLauncherApps().getShortcutConfigActivityList((String) null, (UserHandle) userEntry.getValue());
                Iterator iterator = activities.iterator();

                while (iterator.hasNext()) {
                    Object element = iterator.next();
                    LauncherActivityInfo activity = (LauncherActivityInfo) element;

                    // Shortcut config activities of other profiles are only taken from apps targeting API 26+
                    if (userEntry.getKey() == null || activity.getApplicationInfo().targetSdkVersion >= 26) {
                        ShortcutItem item = new ShortcutItem();
                        item.setLabel(activity.getLabel().toString());
                        AppSettings appSettings = AppSettings.INSTANCE;
                        String packageName = activity.getComponentName().getPackageName();
                        // The package part is AppSettings.withUserPrefix of the real package and
                        // this entry's key; the class name is kept as is.
                        item.setComponentName(new ComponentName(appSettings.withUserPrefix(
                                packageName,
                                (Long) userEntry.getKey()),
                                activity.getComponentName().getClassName()));
                        item.setActivityInfo(activity);

                        // Any exception leaves the icon null. The fallback below then uses the
                        // default activity icon, badged for this entry's user.
                        try {
                            item.setIcon(activity.getBadgedIcon(0));
                        } catch (Exception ignored) {
                        }

                        if (item.getIcon() == null) {
                            item.setIcon(manager.getUserBadgedIcon(manager.getDefaultActivityIcon(), (UserHandle) userEntry.getValue()));
                        }

                        item.setEnabled(false);
                        item.setSpanX(1);
                        item.setSpanY(1);
                        list.add(item);
                    }
                }
            }
        } else {
            // Below API 26 there is no per-user lookup, and component names use the plain package.
            List resolveInfoList = manager.queryIntentActivities(new Intent("android.intent.action.CREATE_SHORTCUT"), 0);
            Iterator iterator = resolveInfoList.iterator();

            while (iterator.hasNext()) {
                Object element = iterator.next();
                ResolveInfo resolveInfo = (ResolveInfo) element;
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                ShortcutItem item = new ShortcutItem();
                item.setLabel(activityInfo.loadLabel(manager).toString());
                item.setComponentName(new ComponentName(activityInfo.packageName, activityInfo.name));

                try {
                    // If this throws or returns null, loadIcon supplies the icon instead.
                    item.setIcon(manager.getDrawable(activityInfo.packageName, activityInfo.getIconResource(), (ApplicationInfo) null));
                } catch (Exception ignored) {
                }

                if (item.getIcon() == null) {
                    item.setIcon(activityInfo.loadIcon(manager));
                }

                item.setEnabled(false);
                item.setSpanX(1);
                item.setSpanY(1);
                list.add(item);
            }
        }

        return (List) list;
    }

    /**
     * Runs the CREATE_SHORTCUT query on every API level. It keeps one AppDetail per package, in
     * query order, holding only the package name.
     */
    public final List getShortcutActivities(PackageManager manager) {
        ArrayList list = new ArrayList();
        Iterable resolveInfoList = manager.queryIntentActivities(new Intent("android.intent.action.CREATE_SHORTCUT"), 0);
        Iterator iterator = resolveInfoList.iterator();

        while (iterator.hasNext()) {
            Object element = iterator.next();
            ResolveInfo resolveInfo = (ResolveInfo) element;

            AppDetail detail = new AppDetail();
            detail.setPackageName(resolveInfo.activityInfo.packageName);
            this.addIfAbsent((List) list, detail);
        }

        return (List) list;
    }

    /**
     * Returns an empty list below API 26. Each package name passes through withUserPrefix with
     * userId before duplicates are removed, and userId is also stored on the AppDetail.
     */
    public final List getProfileShortcuts(UserHandle user, long userId) {
        ArrayList list = new ArrayList();
        if (Build.VERSION.SDK_INT >= 26) {
            Iterable activities = (Iterable) AppSettings.INSTANCE.getLauncherApps().getShortcutConfigActivityList((String) null, user);
            Iterator iterator = activities.iterator();

            while (iterator.hasNext()) {
                Object element = iterator.next();
                LauncherActivityInfo activity = (LauncherActivityInfo) element;
                if (activity.getApplicationInfo().targetSdkVersion >= 26) {
                    AppDetail detail = new AppDetail();
                    AppSettings appSettings = AppSettings.INSTANCE;
                    String packageName = activity.getComponentName().getPackageName();
                    detail.setPackageName(appSettings.withUserPrefix(packageName, userId));
                    detail.setUserId(userId);
                    this.addIfAbsent((List) list, detail);
                }
            }
        }

        return (List) list;
    }
}
