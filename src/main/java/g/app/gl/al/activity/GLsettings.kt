package g.app.gl.al.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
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
 * for a result, which is saved as the gesture's binding like an app or action binding.
 */
class GLsettings : AppCompatActivity() {

    interface WidgetHandler {
        fun onWidgetPicked(item: ShortcutItem, which: String, pref: Swipe_pref)
    }

    private var pendingPref: Swipe_pref? = null
    private var pendingKey: String? = null
    private var pendingPackage: String? = null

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
    }

    companion object {
        private const val REQUEST_SHORTCUT = 112

        @JvmField
        var instance: GLsettings? = null
    }
}
