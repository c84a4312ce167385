/*
 * Accepts a pin request carried in a shortcut-config result and copies the pinned shortcut into an
 * ItemInfo, wrapped in Resolved for the caller. The request is accepted before anything is
 * written, so a refused pin leaves info unchanged.
 */
package shortcut

import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Process
import android.os.UserManager
import androidx.annotation.RequiresApi
import app.dock.ItemInfo
import app.gl.dialog.AppSettings

/**
 * Reads the shortcut that a shortcut-config activity returns on API 26+ (a LauncherApps pin
 * request in the result), pins it and fills [ItemInfo] as PinShortcutRequestReceiver does.
 */
@RequiresApi(26)
class ShortcutResolver(private val context: Context) {

    /** The pinned shortcut, or null when the result holds no shortcut pin request or pinning fails. */
    fun resolve(info: ItemInfo, data: Intent): Resolved? {
        val launcherApps = context.getSystemService(LauncherApps::class.java)
        // getPinItemRequest gives null when the intent carries no pin request.
        val request = launcherApps.getPinItemRequest(data) ?: return null
        val shortcut = request.shortcutInfo ?: return null
        if (!request.accept()) return null
        // The serial number stays null for the own user, as in the user-qualified keys.
        val serial = if (shortcut.userHandle == Process.myUserHandle()) null
            else context.getSystemService(UserManager::class.java).getSerialNumberForUser(shortcut.userHandle)
        // Density 0 asks for the default density; the icon is badged when the shortcut belongs to
        // a profile.
        info.icon = launcherApps.getShortcutBadgedIconDrawable(shortcut, 0)
        info.shortcutId = shortcut.id
        info.label = shortcut.shortLabel?.toString()
        info.itemType = 1
        info.userType = 1
        // For a profile with serial 10, packageName becomes "#10$" plus the package; for the own
        // user it stays the bare package.
        info.packageName = AppSettings.withUserPrefix(shortcut.`package`, serial)
        info.component = AppSettings.plusTag + shortcut.id
        return Resolved(info)
    }

    class Resolved(val info: ItemInfo) {
        /** The shortcut's label, the name part of a binding. */
        fun componentKey(): String? = info.label

        /** The shortcut id, which follows the shortcut id prefix (AppSettings.plusTag). */
        fun extra(): String? = info.shortcutId
    }
}
