package g.app.gl.al

import android.content.Intent
import app.gl.dialog.AccountPrefs
import app.gl.dialog.AppSettings
import g.app.gl.al.activity.HomeActivity

/**
 * Stores the count of a BADGE_COUNT_UPDATE broadcast (extras badge_count_package_name,
 * badge_count) for its package, and shows it on the launcher's icons of that package.
 */
class BadgeReceiver {
    fun handleIntent(intent: Intent) {
        val packageName = intent.getStringExtra("badge_count_package_name") ?: return
        AccountPrefs.setUnreadCount(packageName, intent.getIntExtra("badge_count", 0))
        (AppSettings.launcherCallbacks as? HomeActivity)?.refreshBadges()
    }
}
