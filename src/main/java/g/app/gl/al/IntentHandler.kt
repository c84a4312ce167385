package g.app.gl.al

import android.content.Intent
import app.gl.dialog.AccountPrefs

/** Stores or clears the count of the launcher's own NOTIFICATION_COUNT(_REMOVED) broadcasts. */
class IntentHandler {
    fun handle(intent: Intent) {
        val packageName = intent.getStringExtra("packageName") ?: return
        if (intent.action == "g.app.gl.al.NOTIFICATION_COUNT_REMOVED") AccountPrefs.remove(packageName)
        else AccountPrefs.setUnreadCount(packageName, intent.getIntExtra("count", 0))
    }
}
