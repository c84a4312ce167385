package app.gl.dialog

/**
 * Unread counts of packages and folders (the badge on their icons), kept in the shared prefs as
 * UNREAD_<id>.
 */
object AccountPrefs {
    fun unreadCount(id: String): Int = AppSettings.sharedPrefs.getInt("UNREAD_$id", 0)

    fun setUnreadCount(id: String, count: Int) {
        AppSettings.sharedPrefs.edit().putInt("UNREAD_$id", count).apply()
    }

    /** The count shown on an app or folder icon. */
    fun accountFor(id: String): Int = unreadCount(id)

    fun remove(id: String) {
        AppSettings.sharedPrefs.edit().remove("UNREAD_$id").apply()
    }

    /** Whether the mail account is ticked in the account chooser. */
    fun isSelected(name: String): Boolean = AppSettings.sharedPrefs.getBoolean("ACCOUNT_$name", false)

    fun setSelected(name: String, selected: Boolean) {
        AppSettings.sharedPrefs.edit().putBoolean("ACCOUNT_$name", selected).apply()
    }
}
