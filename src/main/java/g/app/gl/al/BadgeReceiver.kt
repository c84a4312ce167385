package g.app.gl.al

import android.content.Intent
import app.gl.dialog.AccountPrefs

/** Stores the count of a BADGE_COUNT_UPDATE broadcast for its package. */
class BadgeReceiver {
    fun handleIntent(intent: Intent) {
        val packageName = intent.getStringExtra("badge_count_package_name") ?: return
        AccountPrefs.setUnreadCount(packageName, intent.getIntExtra("badge_count", 0))
    }
}
