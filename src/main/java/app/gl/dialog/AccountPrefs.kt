package app.gl.dialog

import android.view.View
import android.widget.TextView

/**
 * Unread counts of packages, folders and mail accounts (the badge on their icons), kept in the
 * shared prefs as UNREAD_<id>, and the mail accounts picked in AccountChooser: the '%'-joined
 * list ACCOUNTS and a tick ACCOUNT_<name> per account.
 */
object AccountPrefs {
    /** The mail app whose badge counts the chosen accounts. */
    const val MAIL_PACKAGE = "com.google.android.gm"

    fun unreadCount(id: String): Int = AppSettings.sharedPrefs.getInt("UNREAD_$id", 0)

    fun setUnreadCount(id: String, count: Int) {
        AppSettings.sharedPrefs.edit().putInt("UNREAD_$id", count).apply()
    }

    /**
     * The count shown on an app or folder icon. Once a count of a chosen account has arrived, the
     * mail app shows the sum of their counts; until then its own.
     */
    fun accountFor(id: String): Int {
        val accounts = getAccounts()
        if (id != MAIL_PACKAGE || accounts.none { AppSettings.sharedPrefs.contains("UNREAD_$it") }) return unreadCount(id)
        return accounts.sumOf { unreadCount(it) }
    }

    fun remove(id: String) {
        AppSettings.sharedPrefs.edit().remove("UNREAD_$id").apply()
    }

    /** Whether the mail account is ticked in the account chooser. */
    fun isSelected(name: String): Boolean = AppSettings.sharedPrefs.getBoolean("ACCOUNT_$name", false)

    fun setSelected(name: String, selected: Boolean) {
        AppSettings.sharedPrefs.edit().putBoolean("ACCOUNT_$name", selected).apply()
    }

    /** Stores the chosen accounts, '%'-joined; null clears them. */
    fun setAccounts(accounts: String?) {
        AppSettings.sharedPrefs.edit().putString("ACCOUNTS", accounts).apply()
    }

    fun getAccounts(): List<String> =
        AppSettings.sharedPrefs.getString("ACCOUNTS", null)?.split('%').orEmpty()

    /**
     * Shows the count of id (a package or folder id) on an app cell (list_item), hidden when 0 or
     * when the per-app switch UNREADCOUNT_<id> is off.
     */
    fun showCount(cell: View, id: String?) {
        val countView = cell.findViewById<TextView>(R.id.item_app_count) ?: return
        val count = if (id == null || !AppSettings.sharedPrefs.getBoolean("UNREADCOUNT_$id", true)) 0 else accountFor(id)
        countView.text = count.toString()
        countView.visibility = if (count > 0) View.VISIBLE else View.GONE
    }
}
