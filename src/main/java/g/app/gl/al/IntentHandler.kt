package g.app.gl.al

import android.content.Intent
import app.gl.dialog.AccountPrefs
import app.gl.dialog.AppSettings
import g.app.gl.al.activity.HomeActivity

/**
 * Stores or clears the count of the launcher's own NOTIFICATION_COUNT(_REMOVED) broadcasts
 * (extras packageName, count), and shows it on the launcher's icons. The id may also be a mail
 * account's name: the mail app's icon shows the sum of the chosen accounts' counts.
 */
class IntentHandler {
    fun handle(intent: Intent) {
        val packageName = intent.getStringExtra("packageName") ?: return
        if (intent.action == "g.app.gl.al.NOTIFICATION_COUNT_REMOVED") AccountPrefs.remove(packageName)
        else AccountPrefs.setUnreadCount(packageName, intent.getIntExtra("count", 0))
        (AppSettings.launcherCallbacks as? HomeActivity)?.refreshBadges()
    }
}
