/*
 * Keeps a static handle to the running service. It is set when the system connects the service and
 * cleared on unbind, so callers test it for null before asking for a global action.
 */
package app.gl.dialog

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/**
 * The launcher's accessibility service. AppPickDialog asks the user to turn it on for
 * "g.app.gl.al.LOCK_ACCESSIBILTY"; while it is connected, [instance] can run global actions
 * (lock screen, notifications, quick settings, recent apps) for the launcher. It reads no events.
 */
class ExpandNotificationAccessibilityService : AccessibilityService() {
    override fun onServiceConnected() {
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    /**
     * Both handlers stay empty because all the work goes through instance, not through events.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    companion object {
        /**
         * Null whenever the service is not connected.
         */
        var instance: ExpandNotificationAccessibilityService? = null
    }
}
