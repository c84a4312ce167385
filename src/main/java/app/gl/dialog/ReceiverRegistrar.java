/*
 * Attaches to the application, and later detaches, the broadcast receivers and package callback
 * held by AppSettings. register adds the screen-on, badge-count and managed-profile receivers,
 * then the LauncherApps package callback. It does nothing while the static flag says it already
 * ran. unregister removes the same four and clears the flag.
 */
package app.gl.dialog;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public final class ReceiverRegistrar {
    public static final ReceiverRegistrar INSTANCE = new ReceiverRegistrar();
    /**
     * Set only after all registrations return. If one throws, it stays false. unregister clears
     * it, so register works again after unregister.
     */
    private static boolean registered;

    private ReceiverRegistrar() {
        /* no-op */
    }

    private final void registerProfileReceiver(Application context) {
        IntentFilter profileFilter = new IntentFilter();
        profileFilter.addAction("android.intent.action.MANAGED_PROFILE_ADDED");
        profileFilter.addAction("android.intent.action.MANAGED_PROFILE_REMOVED");
        // The availability and unlock actions are added only from API 24; below that, the filter
        // has just the added and removed actions.
        if (Build.VERSION.SDK_INT >= 24) {
            profileFilter.addAction("android.intent.action.MANAGED_PROFILE_AVAILABLE");
            profileFilter.addAction("android.intent.action.MANAGED_PROFILE_UNAVAILABLE");
            profileFilter.addAction("android.intent.action.MANAGED_PROFILE_UNLOCKED");
        }
        AppSettings appSettings = AppSettings.INSTANCE;
        context.registerReceiver(appSettings.getUserReceiver(), profileFilter);
    }

    private final void registerScreenReceiver(Application context) {
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction("android.intent.action.SCREEN_ON");
        context.registerReceiver(AppSettings.INSTANCE.getReceiverScreenOn(), screenFilter);
    }

    private final void registerBadgeReceiver(Application context) {
        IntentFilter badgeFilter = new IntentFilter();
        badgeFilter.addAction("g.app.gl.al.NOTIFICATION_COUNT");
        badgeFilter.addAction("g.app.gl.al.NOTIFICATION_COUNT_REMOVED");
        badgeFilter.addAction("android.intent.action.BADGE_COUNT_UPDATE");
        context.registerReceiver(AppSettings.INSTANCE.getBadgeReceiver(), badgeFilter);
    }

    /**
     * If a registration throws, the flag stays false and earlier registrations remain, so a retry
     * calls registerReceiver for them again.
     */
    public final void register(Application context) {
        if (!registered) {
            registerScreenReceiver(context);
            registerBadgeReceiver(context);
            registerProfileReceiver(context);
            AppSettings.INSTANCE.getLauncherApps().registerCallback(AppSettings.INSTANCE.getPackageCallback());
            registered = true;
        }
    }

    public final void unregister(Context context) {
        try {
            AppSettings appSettings = AppSettings.INSTANCE;
            // The first step that throws skips the rest. The exception is discarded, and finally
            // still clears the flag.
            context.unregisterReceiver(appSettings.getReceiverScreenOn());
            context.unregisterReceiver(appSettings.getBadgeReceiver());
            context.unregisterReceiver(appSettings.getUserReceiver());
            appSettings.getLauncherApps().unregisterCallback(appSettings.getPackageCallback());
        } catch (Exception ignored) {
        } finally {
            registered = false;
        }
    }
}
