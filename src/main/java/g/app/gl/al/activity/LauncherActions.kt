/*
 * Carries out what the home screen's inputs are bound to. runSwipe turns a swipe key into a
 * package and class, read from prefs and the swipe table, and hands them to run, which picks the
 * kind of target from the class string. runGesture matches a drawn gesture against the saved
 * gesture library and passes the winning name to runGestureKey. That method parses the name into a
 * binding, a device event or a label search. The instance keeps the last swipe and its time to
 * detect repeats, and its own copies of the torch, status bar and menu bar states, which the
 * toggles flip rather than read back from the device.
 */
package g.app.gl.al.activity

import android.accessibilityservice.AccessibilityService
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.Settings
import android.view.View
import android.view.WindowInsets
import android.widget.Toast
import app.gl.dialog.AdminReceiver
import app.gl.dialog.AppSettings
import app.gl.dialog.ErrorLogger
import app.gl.dialog.ExpandNotificationAccessibilityService
import app.gl.dialog.R
import app.gl.dialog.UpgradeDialog
import app.icons.AppDatabase
import app.icons.SwipeGestures
import java.io.File

/**
 * Runs what the home screen's swipes, double tap and drawn gestures are bound to: an app or
 * folder, a launcher action ("g.app.gl.al.…" as AppPickDialog offers them), a shortcut, a device
 * event, or a search of the app list.
 */
class LauncherActions(private val home: HomeActivity) {
    /**
     * The last swipe key and its time define the 1.5 s repeat window. Every call to runSwipe
     * updates them, even when the key is unbound.
     */
    private var lastSwipe: String? = null
    private var lastSwipeTime = 0L
    /**
     * The torch state is remembered here, not read from the camera, so the first "toggle" after
     * start always turns the torch on.
     */
    private var torchOn = false
    /**
     * Both bars are assumed visible at start, so the first toggle of either one hides it.
     */
    private var statusBarShown = true
    private var menuBarShown = true

    /**
     * Runs the binding of a swipe key (table swipe and prefs key, key + "cna"); the same swipe
     * again within 1.5 s runs the key's second binding (key + AppSettings.userTag) when it has
     * one. Returns false for an unbound key. Without ISPRO a two-finger (key ending "2") or second
     * binding opens the upgrade dialog instead, as Swipe_pref does where they are chosen.
     */
    fun runSwipe(key: String): Boolean {
        // Uptime is monotonic, so wall-clock changes cannot open or close the repeat window.
        val now = SystemClock.uptimeMillis()
        // Example: "up" at 1000 ms and again at 2200 ms gives 1200 < 1500, so the second is a
        // repeat; at 2600 ms it would not be.
        val repeated = key == lastSwipe && now - lastSwipeTime < 1500
        // These are updated before the bound check. A third swipe within 1.5 s of the second
        // therefore also counts as a repeat.
        lastSwipe = key
        lastSwipeTime = now
        val second = key + AppSettings.userTag
        // Without a second binding a quick repeat falls back to the first, which then runs again.
        val binding = if (repeated && isBound(second)) second else key
        if (!isBound(binding)) return false
        // This runs after the bound check, so an unbound key still returns false instead of
        // showing the dialog. It returns true so the caller treats the swipe as handled.
        if ((binding == second || binding.endsWith("2")) && !isPro()) {
            UpgradeDialog(home)
            return true
        }
        // isBound has already shown that this pref holds something other than defaultTag.
        val cna = AppSettings.sharedPrefs.getString(binding + "cna", AppSettings.defaultTag)!!
        // The swipe table gives the package for the binding. With no row the swipe counts as
        // unbound. The cursor is closed by use.
        val pname = AppDatabase.swipeDb().rawQuery("SELECT pname FROM swipe WHERE type=?", arrayOf(binding)).use {
            if (it.moveToNext()) it.getString(0) else null
        } ?: return false
        // While AppSettings.isLoaded is false and HIDEDOPENSWIPE is off, a binding whose package
        // and class match a hidden app is refused with false.
        if (!AppSettings.isLoaded && !AppSettings.sharedPrefs.getBoolean("HIDEDOPENSWIPE", false) &&
            AppSettings.hiddenApps.any { it.packageName == pname && it.className == cna }) return false
        run(pname, cna)
        return true
    }

    private fun isPro(): Boolean = AppSettings.sharedPrefs.getBoolean("ISPRO", false)

    /**
     * A key is bound when its "cna" pref holds anything other than defaultTag, which is also the
     * fallback when the pref is missing.
     */
    private fun isBound(key: String): Boolean =
        AppSettings.sharedPrefs.getString(key + "cna", AppSettings.defaultTag) != AppSettings.defaultTag

    /** Runs a binding: a launcher action, a drawer folder, a pinned or intent shortcut, or an app. */
    fun run(pname: String, cna: String) {
        try {
            // The order of the branches matters. A launcher action needs both the prefix and the
            // launcher's own package; otherwise such a string falls through to the later branches.
            when {
                cna.startsWith("g.app.gl.al.") && pname == AppSettings.packageName -> runLauncherAction(cna)
                cna == AppSettings.folderKey -> home.folderView.open(pname, AppSettings.isAnimationOn(), HomeActivity.isFolderId(pname))
                cna.startsWith(AppSettings.plusTag) -> startShortcut(pname, cna.removePrefix(AppSettings.plusTag))
                cna.contains("#Intent;") -> home.startActivity(Intent.parseUri(cna, 0))
                else -> AppSettings.launchApp(pname, cna)
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
            Toast.makeText(home, R.string.sorry_cant_launch_app, Toast.LENGTH_SHORT).show()
        }
    }

    private fun startShortcut(pname: String, id: String) {
        // The user handle comes from the user id held in pname.
        val user = AppSettings.getUserHandleFor(AppSettings.getUserIdFor(pname))
        // LauncherApps.startShortcut takes the package first, so the second part of the split
        // pname is used as the package name.
        AppSettings.launcherApps.startShortcut(AppSettings.splitUserKey(pname)[1]!!, id, null, null, user)
    }

    /** Runs a launcher action string; without ISPRO a pro action opens the upgrade dialog, as AppPickDialog does. */
    fun runLauncherAction(action: String) {
        // The pro gate compares the action without its prefix and runs before any dispatch.
        if (action.removePrefix("g.app.gl.al.") in PRO_ACTIONS && !isPro()) {
            UpgradeDialog(home)
            return
        }
        // The instance is read once. global treats null by opening the accessibility settings.
        val service = ExpandNotificationAccessibilityService.instance
        // An action string that matches no branch does nothing.
        when (action.removePrefix("g.app.gl.al.")) {
            "HomeActivity.AllApps" -> home.openDrawer()
            "SettingsActivity" -> home.startActivity(Intent(home, SettingsActivity::class.java))
            "Hidden" -> home.startActivity(Intent(home, Hidden::class.java))
            "GestureHomeList" -> home.startActivity(Intent(home, CreateNewGesture::class.java))
            "CONTACT" -> home.startActivity(Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI))
            "CHNGEUSER", SwipeGestures.instance.changeUser -> home.showUserChooser()
            "OPTIONS" -> home.showHomeMenu()
            "TOGGLEMENUBAR" -> {
                // The remembered state is flipped first and then applied to the window.
                menuBarShown = !menuBarShown
                showBars(false, menuBarShown)
            }
            "TOGGLESTATUSBAR" -> {
                statusBarShown = !statusBarShown
                showBars(true, statusBarShown)
            }
            "TOGGLEDOCK" -> {
                // DOCK defaults to true. The flipped value is stored before applyDockVisibility is
                // called.
                AppSettings.sharedPrefs.edit().putBoolean("DOCK", !AppSettings.sharedPrefs.getBoolean("DOCK", true)).apply()
                home.applyDockVisibility()
            }
            "SWIPEPAGETOLEFT" -> home.pager.currentItem = home.pager.currentItem - 1
            "SWIPEPAGETORIGHT" -> home.pager.currentItem = home.pager.currentItem + 1
            "LOCK" -> {
                val dpm = home.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                // lockNow is used only while the app's AdminReceiver is an active device admin;
                // otherwise a toast explains why nothing happened.
                if (dpm.isAdminActive(ComponentName(home, AdminReceiver::class.java))) dpm.lockNow()
                else Toast.makeText(home, R.string.not_registered_as_admin_detail, Toast.LENGTH_SHORT).show()
            }
            "LOCK_ACCESSIBILTY" -> global(service, AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)
            "EXPANDNOTIFICATION" -> global(service, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS)
            "RECENTAPPS" -> global(service, AccessibilityService.GLOBAL_ACTION_RECENTS)
            "EXPANDQUICKSETTINGS" -> global(service, AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS)
        }
    }

    /** Shows or hides the status bar, or the navigation ("menu") bar. */
    @Suppress("DEPRECATION")
    private fun showBars(status: Boolean, show: Boolean) {
        // From API 30 the window's insets controller is used; below it, the deprecated
        // systemUiVisibility flags are, hence the suppression.
        if (Build.VERSION.SDK_INT >= 30) {
            val types = if (status) WindowInsets.Type.statusBars() else WindowInsets.Type.navigationBars()
            // Without a controller the call returns and nothing changes.
            val controller = home.window.insetsController ?: return
            if (show) controller.show(types) else controller.hide(types)
        } else {
            val flag = if (status) View.SYSTEM_UI_FLAG_FULLSCREEN else View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            val decor = home.window.decorView
            // Showing clears the flag and hiding sets it. Both use bit operations, so all other
            // visibility flags are kept.
            decor.systemUiVisibility = if (show) decor.systemUiVisibility and flag.inv() else decor.systemUiVisibility or flag
        }
    }

    /** A global action through the accessibility service; without it, its settings open. */
    private fun global(service: ExpandNotificationAccessibilityService?, action: Int) {
        // Global actions need the running service. Without it the user is sent to the
        // accessibility settings, and the action is not performed.
        if (service == null) home.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        else service.performGlobalAction(action)
    }

    /**
     * Recognises a drawn gesture against the gestures CreateNewGesture saved in <filesDir>/geshome
     * and runs the best one.
     */
    fun runGesture(gesture: Gesture) {
        // The library is loaded from the file on every call, so gestures saved since the last call
        // count at once.
        val library = GestureLibraries.fromFile(File(home.filesDir, "geshome"))
        // A missing file, a failed load and an empty library all lead to the same toast.
        if (!library.load() || library.gestureEntries.isEmpty()) {
            Toast.makeText(home, R.string.no_ges_detected_file_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // recognize returns predictions ordered by score, best first, so the first one is the
        // candidate.
        val best = library.recognize(gesture).firstOrNull()
        // A best score under MIN_SCORE, e.g. 1.4, is reported as not recognised instead of running
        // a weak match.
        if (best == null || best.score < MIN_SCORE) {
            Toast.makeText(home, R.string.gesture_not_recognised, Toast.LENGTH_SHORT).show()
            return
        }
        runGestureKey(best.name)
    }

    /** Runs a gesture's key in the formats CreateNewGesture saves. */
    fun runGestureKey(key: String) {
        // substringAfter and substringBefore return the whole string when the marker is missing.
        // Example: "X[!na]p[!cln]c" gives pname "p" and rest "c".
        val target = key.substringAfter("[!na]")
        val pname = target.substringBefore("[!cln]")
        val rest = target.substringAfter("[!cln]")
        when {
            // The app prefix starts with a space and must match exactly, space included.
            key.startsWith(" /OnApp?!/ ") || key.startsWith("/OnAUG?!/") -> run(pname, rest)
            key.startsWith("/OnShortcut?!") -> run(pname, rest)
            // Event keys read "/EvnT?!/", the event, "/EvnTAct?!/", the act, then "/Evntend!/".
            key.startsWith("/EvnT?!/") -> runEvent(key.substringAfter("/EvnT?!/").substringBefore("/EvnTAct?!/"),
                key.substringAfter("/EvnTAct?!/").substringBefore("/Evntend!/"))
            else -> search(key)
        }
    }

    /** Opens the one app whose label holds the search key, or shows the matching apps. */
    private fun search(key: String) {
        // Hidden apps are searched too only when HIDEDOPENGEST is on.
        val apps = AppSettings.collectedApps + if (AppSettings.sharedPrefs.getBoolean("HIDEDOPENGEST", false)) AppSettings.hiddenApps else emptyList()
        // Matching ignores case, and an app with a null label never matches.
        val matches = apps.filter { it.label?.contains(key, true) == true }
        // Exactly one match is launched. Zero or several matches, including an empty list, go to
        // showGestureResults.
        if (matches.size == 1) AppSettings.launchApp(matches[0].packageName!!, matches[0].className!!)
        else home.showGestureResults(matches)
    }

    /** wifi, hotspot, data, bluetooth or torch: on, off or toggle, as far as the platform lets an app. */
    @Suppress("DEPRECATION")
    fun runEvent(event: String, act: String) {
        // "on" and "off" give a fixed state; any other act flips the current one.
        fun state(current: Boolean): Boolean = when (act) {
            "on" -> true
            "off" -> false
            else -> !current
        }
        // Failures here are only logged, without the toast that run shows.
        try {
            when (event) {
                "wifi" -> {
                    val wifi = home.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    // From API 29 apps cannot switch Wi-Fi, so the Wi-Fi panel opens whatever the
                    // act is.
                    if (Build.VERSION.SDK_INT >= 29) home.startActivity(Intent(Settings.Panel.ACTION_WIFI))
                    else wifi.isWifiEnabled = state(wifi.isWifiEnabled)
                }
                "hotspot" -> home.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                "data" -> home.startActivity(Intent(Settings.ACTION_DATA_ROAMING_SETTINGS))
                "bluetooth" -> {
                    val adapter = (home.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                    // From API 33, or without an adapter, the Bluetooth settings open instead of
                    // switching it.
                    if (Build.VERSION.SDK_INT >= 33 || adapter == null) home.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                    else if (state(adapter.isEnabled)) adapter.enable() else adapter.disable()
                }
                "torch" -> {
                    val camera = home.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                    // The first camera that reports a flash is used. With none, the event ends
                    // silently.
                    val id = camera.cameraIdList.firstOrNull {
                        camera.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                    } ?: return
                    // The field is flipped before setTorchMode. Its state comes from this class's
                    // own record, not from the device.
                    torchOn = state(torchOn)
                    camera.setTorchMode(id, torchOn)
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    companion object {
        /** The lowest score GestureLibrary.recognize gives a gesture that counts as recognised. */
        private const val MIN_SCORE = 2.0

        /** The actions AppPickDialog offers only with ISPRO. */
        private val PRO_ACTIONS = setOf("RECENTAPPS", "EXPANDNOTIFICATION", "EXPANDQUICKSETTINGS")
    }
}
