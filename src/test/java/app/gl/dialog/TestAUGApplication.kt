/*
 * Everything is set before super.onCreate(), since the application's own start-up reads these
 * fields. Clearing userHandles keeps profiles from an earlier test out of counts such as
 * AppSettingsTest's three handles.
 */
package app.gl.dialog

import android.content.Context
import android.content.pm.LauncherApps
import androidx.preference.PreferenceManager

/**
 * Robolectric runs this in place of AUGApplication: each test gets a new application, so the
 * process-wide state is pointed at it before the app starts.
 */
class TestAUGApplication : AUGApplication() {
    override fun onCreate() {
        AppSettings.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        AppSettings.launcherApps = getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        AppSettings.launcherCallbacks = null
        AppSettings.userHandles.clear()
        ReceiverRegistrar.INSTANCE.unregister(this)
        super.onCreate()
    }
}
