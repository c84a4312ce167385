/*
 * Hosts a settings screen whose preferences are inflated from an XML resource, wired to click
 * actions, and shown or hidden according to stored flags and whether this package is the preferred
 * home app. The activity applies the current theme, puts the fragment into android.R.id.content,
 * and keeps a receiver registered from onCreate to onDestroy that recreates the activity on a
 * theme-changed broadcast. The fragment finds its preferences once in onCreatePreferences, keeps
 * references to the entries it toggles, and re-adds or removes them on every onResume. Click
 * handlers route to private helpers that restart the process, clear a cache, open the store page
 * or switch the home app.
 */
package g.app.gl.al.activity

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import data.ItemDataHelper
import app.gl.dialog.AppSettings
import app.gl.dialog.OpenSourceDialog
import app.gl.dialog.R
import app.gl.dialog.ThemeManager

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate and unregistered in onDestroy, so onDestroy relies on onCreate having
     * finished.
     */
    private lateinit var themeReceiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so every view created afterwards picks it up.
        setTheme(ThemeManager.currentTheme())
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, SettingsFragment())
            .commit()

        themeReceiver = ThemeChangeReceiver()
        val themeIntentFilter = IntentFilter()
        themeIntentFilter.addAction("g.app.gl.al.THEME_CHANGED")
        // Stays registered for the whole activity lifetime; the matching unregisterReceiver is in
        // onDestroy.
        registerReceiver(themeReceiver, themeIntentFilter)
        ThemeManager.applyTo(this)
    }

    override fun onDestroy() {
        unregisterReceiver(themeReceiver)
        super.onDestroy()
    }

    /**
     * The Up arrow just finishes this activity; any other item falls through to the superclass.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Inner so it can call the enclosing activity's recreate(), which rebuilds it with the theme
     * that ThemeManager now reports.
     */
    inner class ThemeChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "g.app.gl.al.THEME_CHANGED") {
                recreate()
            }
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        /**
         * Holds the "PrefScreen" entry found in onCreatePreferences; every later use dereferences
         * it with !!.
         */
        private var preferenceScreen: PreferenceScreen? = null
        /**
         * These entries are looked up once and then detached and reattached as the same instances.
         */
        private var notDefaultPref: Preference? = null
        private var auglProPref: Preference? = null
        private var thankProPref: Preference? = null

        /**
         * Asks PackageManager for preferred activities matching MAIN with HOME and DEFAULT,
         * limited to this package, so any returned component means the user chose this app as the
         * default home.
         */
        private fun isDefaultLauncher(): Boolean {
            val homeFilter = IntentFilter(Intent.ACTION_MAIN)
            homeFilter.addCategory(Intent.CATEGORY_HOME)
            homeFilter.addCategory(Intent.CATEGORY_DEFAULT)

            val intentFilters = ArrayList<IntentFilter>()
            intentFilters.add(homeFilter)

            val myPackageName = requireActivity().packageName

            val activities = ArrayList<ComponentName>()

            val packageManager = requireActivity().packageManager
            packageManager.getPreferredActivities(intentFilters, activities, requireActivity().packageName)

            return activities.any { myPackageName == it.packageName }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Must run first: every findPreference below depends on this hierarchy, and the !!
            // calls throw if a key is missing from the XML.
            setPreferencesFromResource(R.xml.gl_header_preference, null)

            val rateMePref: Preference = findPreference("RATEME")!!
            rateMePref.setOnPreferenceClickListener { onRateClicked(this, it) }

            val restartPref: Preference = findPreference("RESTART")!!
            restartPref.setOnPreferenceClickListener { onRestartClicked(this, it) }

            val removeCachePref: Preference = findPreference("REMOVE_CACHE")!!
            removeCachePref.setOnPreferenceClickListener { onClearCacheClicked(this, it) }
            // The listener returns true so the click counts as handled.
            findPreference<Preference>("OPENSOURCE")!!.setOnPreferenceClickListener { OpenSourceDialog(requireActivity()); true }

            preferenceScreen = findPreference("PrefScreen")

            // The hidden settings entry is removed only when HIDEDHIDEMENU is true and
            // AppSettings.isLoaded is false.
            if (AppSettings.sharedPrefs.getBoolean("HIDEDHIDEMENU", false)) {
                if (!AppSettings.isLoaded) {
                    val headerPrefAdditional = findPreference<PreferenceCategory>("header_preference_additional")!!
                    val hiddenSettingsMenu: Preference = findPreference("hidden_settings_menu")!!
                    headerPrefAdditional.removePreference(hiddenSettingsMenu)
                }
            }

            notDefaultPref = findPreference("Notdefault")

            auglProPref = findPreference("AUGLPROPREF")

            thankProPref = findPreference("ThankPro")

            // Both entries start detached; onResume attaches whichever the current state calls
            // for.
            preferenceScreen!!.removePreference(notDefaultPref!!)
            preferenceScreen!!.removePreference(thankProPref!!)

            // The listener stays on the detached instance, so it still works once onResume adds it
            // back.
            notDefaultPref!!.setOnPreferenceClickListener { onHomeSettingsClicked(this, it) }
            setHasOptionsMenu(true)
        }

        /**
         * Opens the system home settings; if that fails, it falls back to starting a plain HOME
         * intent in a new task.
         */
        private fun onHomeSettingsClicked(settingsFragment: SettingsFragment, preference: Preference): Boolean {
            settingsFragment.hideLauncherAndGoHome()
            val homeIntent: Intent
            try {
                settingsFragment.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
            } catch (e: Exception) {
                homeIntent = Intent(Intent.ACTION_MAIN)
                homeIntent.addCategory(Intent.CATEGORY_HOME)
                homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                settingsFragment.startActivity(homeIntent)
            }
            return false
        }

        override fun onResume() {
            super.onResume()
            // Any exception ends the block silently, so steps after a failing one are skipped for
            // this resume.
            try {
                // The two pro preferences are always handled as a pair: ISPRO decides which one
                // goes to addPreference and which to removePreference.
                if (AppSettings.sharedPrefs.getBoolean("ISPRO", false)) {
                    this.preferenceScreen!!.addPreference(thankProPref!!)
                    preferenceScreen!!.removePreference(auglProPref!!)
                } else {
                    preferenceScreen!!.addPreference(auglProPref!!)
                    preferenceScreen!!.removePreference(thankProPref!!)
                }

                // For example, once the user has picked this app as home, the "Notdefault" prompt
                // disappears; otherwise it is shown again.
                if (isDefaultLauncher()) {
                    preferenceScreen!!.removePreference(notDefaultPref!!)
                } else
                    preferenceScreen!!.addPreference(notDefaultPref!!)

            } catch (_: Exception) {
            }
        }

        /**
         * These handlers return false, so the preference's own default click handling still runs
         * after the helper.
         */
        private fun onRateClicked(settingsFragment: SettingsFragment, preference: Preference): Boolean {
            settingsFragment.openMarketPage()
            return false
        }

        private fun onRestartClicked(settingsFragment: SettingsFragment, preference: Preference): Boolean {
            settingsFragment.restartApp()
            return false
        }

        private fun onClearCacheClicked(settingsFragment: SettingsFragment, preference: Preference): Boolean {
            settingsFragment.clearCache()
            return false
        }

        /**
         * The cache is cleared first because restartApp ends the process and nothing after it
         * runs.
         */
        private fun clearCache() {
            ItemDataHelper.clearCache()
            restartApp()
        }

        /**
         * Enables FakeLauncherActivity, starts the HOME intent, then returns that component to its
         * manifest default state; DONT_KILL_APP keeps this process alive across both changes.
         */
        private fun hideLauncherAndGoHome() {
            val packageManager = requireActivity().packageManager
            val componentName = ComponentName(requireActivity(), FakeLauncherActivity::class.java)
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)

            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            requireActivity().startActivity(startMain)

            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP)
        }

        private fun restartApp() {
            val packageManager = requireActivity().packageManager
            // getLaunchIntentForPackage can return null, in which case the !! below throws.
            val intent = packageManager.getLaunchIntentForPackage(requireActivity().packageName)
            val componentName = intent!!.component
            // makeRestartActivityTask clears the task down to the launch activity, and System.exit
            // then ends the current process so the app starts fresh.
            val mainIntent = Intent.makeRestartActivityTask(componentName)
            requireActivity().startActivity(mainIntent)
            System.exit(0)
        }

        private fun openMarketPage() {
            // Tries the market: scheme first; the web URL in the catch is used only when no app
            // handles it, and that second start has no catch of its own.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${requireActivity().packageName}"))
            // NO_HISTORY drops the store page from the back stack once the user leaves it;
            // NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)

            try {
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=${requireActivity().packageName}")))
            }

        }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                android.R.id.home -> {
                    // Up here starts a new SettingsActivity instead of finishing the current one.
                    val intent = Intent(activity, SettingsActivity::class.java)
                    startActivity(intent)
                    return true
                }
            }
            return super.onOptionsItemSelected(item)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // The list padding is cleared when a view with android.R.id.list exists; the safe call
            // skips it when the layout has none.
            val view = super.onCreateView(inflater, container, savedInstanceState)!!
            val listView = view.findViewById<View>(android.R.id.list)
            listView?.setPadding(0, 0, 0, 0)
            return view
        }
    }
}
