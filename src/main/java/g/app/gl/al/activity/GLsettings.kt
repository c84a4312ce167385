package g.app.gl.al.activity

import android.accounts.AccountManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.gl.dialog.AccountChooser
import app.gl.dialog.AccountPrefs
import app.dock.ItemInfo
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.gl.dialog.ShortcutItem
import app.gl.dialog.ThemeManager
import g.app.gl.al.preference.Swipe_pref
import shortcut.ShortcutResolver

/**
 * One settings section, chosen by the string extra "which": "look", "app_drawer", "home",
 * "folder" or "gestures" (res/xml/gl_*.xml). While it runs, [instance] is set so that a Swipe_pref
 * can bind a shortcut through [getWidgetHandler]: the picked shortcut's config activity is started
 * for a result, which is saved as the gesture's binding like an app or action binding. The
 * "MAIL_ACCOUNTS" entry picks the mail accounts whose unread counts the mail app's icon shows.
 */
class GLsettings : AppCompatActivity() {

    interface WidgetHandler {
        fun onWidgetPicked(item: ShortcutItem, which: String, pref: Swipe_pref)
    }

    private var pendingPref: Swipe_pref? = null
    private var pendingKey: String? = null
    private var pendingPackage: String? = null
    private var accountChooser: AccountChooser? = null

    private val themeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            recreate()
        }
    }

    private val widgetHandler = object : WidgetHandler {
        override fun onWidgetPicked(item: ShortcutItem, which: String, pref: Swipe_pref) {
            pendingPref = pref
            pendingKey = which
            pendingPackage = item.componentName!!.packageName
            val component = with(AppSettings) { pendingPackage!!.parseComponentKey() }
            // As in CreateNewGesture: other profiles go through LauncherApps on O and up. Any
            // other failure reaches Swipe_pref, which shows its sorry toast.
            if (component.userId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && item.activityInfo != null) {
                try {
                    val sender = AppSettings.launcherApps.getShortcutConfigActivityIntent(item.activityInfo!!)!!
                    startIntentSenderForResult(sender, REQUEST_SHORTCUT, null, 0, 0, 0)
                } catch (e: SecurityException) {
                    toast(R.string.cant_add_shortcut_not_default)
                }
                return
            }
            val intent = Intent(Intent.ACTION_CREATE_SHORTCUT)
            intent.component = ComponentName(component.packageName, item.componentName!!.className)
            startActivityForResult(intent, REQUEST_SHORTCUT)
        }
    }

    fun getWidgetHandler(): WidgetHandler? = widgetHandler

    /**
     * Lists the mail accounts to tick. With none listed (or "add account"), the system's account
     * picker opens and a picked account leads to a new fetch; nothing usable clears the accounts.
     */
    fun chooseMailAccounts() {
        accountChooser = AccountChooser(this, object : AccountChooser.AccountSelectionListener {
            override fun onSelectionMade(pickNewAccount: Boolean) {
                if (pickNewAccount && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startActivityForResult(AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null), REQUEST_ACCOUNT)
                    return
                }
                AccountPrefs.setAccounts(null)
                toast(R.string.no_mail_account_chosen)
                onAccountsReady()
            }

            // The mail app's icon on home shows the chosen accounts' count.
            override fun onAccountsReady() {
                (AppSettings.launcherCallbacks as? HomeActivity)?.refreshBadges()
            }
        })
        accountChooser!!.fetchAccounts()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(ThemeManager.currentTheme())
        super.onCreate(savedInstanceState)
        instance = this
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, SectionFragment())
            .commit()
        registerReceiver(themeReceiver, IntentFilter("g.app.gl.al.THEME_CHANGED"))
        ThemeManager.applyTo(this)
    }

    override fun onDestroy() {
        unregisterReceiver(themeReceiver)
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ACCOUNT) {
            if (resultCode == RESULT_OK) accountChooser?.fetchAccounts()
            return
        }
        val pref = pendingPref ?: return
        pendingPref = null
        if (requestCode != REQUEST_SHORTCUT || resultCode != RESULT_OK || data == null) return
        val key = pendingKey!!
        val pkg = pendingPackage!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val resolved = ShortcutResolver(this).resolve(ItemInfo(), data)
            if (resolved != null) {
                pref.saveBinding(resolved.componentKey(), pkg, AppSettings.plusTag + resolved.extra(), key)
                return
            }
            if (AppSettings.getUserIdFor(pkg) != null) {
                toast(R.string.cant_add_shortcut_workapp)
                return
            }
        }
        // A legacy shortcut: the binding runs its intent, stored in URI form.
        val shortcutIntent = data.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)
        if (shortcutIntent == null) {
            toast(R.string.cant_select_sh)
            return
        }
        pref.saveBinding(data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME), pkg, shortcutIntent.toUri(0), key)
    }

    private fun toast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }

    class SectionFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            val xml = when (requireActivity().intent.getStringExtra("which")) {
                "look" -> R.xml.gl_look
                "home" -> R.xml.gl_home
                "folder" -> R.xml.gl_folder
                "gestures" -> R.xml.gl_gestures
                else -> R.xml.gl_app_drawer
            }
            setPreferencesFromResource(xml, rootKey)
        }

        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            if (preference.key != "MAIL_ACCOUNTS") return super.onPreferenceTreeClick(preference)
            (requireActivity() as GLsettings).chooseMailAccounts()
            return true
        }
    }

    companion object {
        private const val REQUEST_SHORTCUT = 112
        private const val REQUEST_ACCOUNT = 113

        @JvmField
        var instance: GLsettings? = null
    }
}
