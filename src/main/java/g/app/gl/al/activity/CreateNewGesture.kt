/*
 * Records a stroke drawn on the overlay, lets the user attach an action to it, and saves it into
 * the gesture library file "geshome" with an encoded action string as its name. A stroke reaches
 * onGesturePerformed, is checked for length and the 100-gesture cap, and is held in the gesture
 * field while showActionDialog offers five kinds of action. onItemSelected sends each choice to a
 * picker or input dialog, and each of these builds a marker-prefixed key and calls storeGesture,
 * which reports the result on the info banner. The shortcut path is split across an activity
 * result: widgetPackage is set before the config activity starts and is read again in
 * onActivityResult.
 */
package g.app.gl.al.activity

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GestureLibrary
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.gl.dialog.AppPickDialog
import app.gl.dialog.HomeGestureOverlay
import app.gl.dialog.InfoBanner
import app.gl.dialog.InputDialog
import app.gl.dialog.AppSettings as LauncherState
import app.gl.dialog.MultiListDialog
import app.gl.dialog.R
import app.gl.dialog.ShortcutItem
import app.gl.dialog.ThemeManager
import app.gl.dialog.UpgradeDialog
import app.gl.dialog.WidgetPickerDialog

import app.dock.ItemInfo

import shortcut.ShortcutResolver

/**
 * Acts as the listener for strokes from the overlay, for the top-level action list and for app
 * picks made in "gesture" mode.
 */
class CreateNewGesture : AppCompatActivity(), HomeGestureOverlay.GestureListener,
    MultiListDialog.ItemListener, AppPickDialog.OnAppPickedListener {

    /**
     * Stroke waiting for an action; set by onGesturePerformed and read by every save path, and the
     * app, search and event paths set it back to null after storing.
     */
    private var gesture: Gesture? = null
    /**
     * Built in onCreate; showMessage dereferences it with !!, so no message can be shown before
     * that point.
     */
    private var messageBanner: InfoBanner? = null
    private var choiceDialog: MultiListDialog? = null
    private var inputDialog: InputDialog? = null
    /**
     * Total strokes in the library, counting every gesture under every entry name, not just the
     * number of entries.
     */
    private var gestureCount = 0

    /**
     * Starts as the inverse of the "addExistingFilesToNewStorage" pref and is cleared, with the
     * pref set to true, on the first successful save.
     */
    private var addExistingFilesPending = false
    private var gestureLibrary: GestureLibrary? = null
    private var isPro = false

    /**
     * Package of the component chosen in the widget picker, written into both shortcut key formats
     * in handleShortcutResult.
     */
    private var widgetPackage: String? = null
    /**
     * Shared by both shortcut launch routes; onActivityResult ignores results carrying any other
     * code.
     */
    private val requestCode = 112

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionBar()
        window.addFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR)
        setContentView(R.layout.addgesture)

        val root = findViewById<RelativeLayout>(R.id.gesture_host)
        val bannerView = layoutInflater.inflate(
            R.layout.info_alert_dialog, null, false) as ViewGroup
        // Created before any call that can post a message, because showMessage needs it.
        messageBanner = InfoBanner(this, root, bannerView)
        val overlay = findViewById<HomeGestureOverlay>(R.id.addgestureGestureOverlayView)
        isPro = isProUser()
        overlay.setGestureListener(this)
        overlay.setGestureColor(ThemeManager.gestureColor())
        // Fills gestureCount before any stroke can arrive, so the cap in onGesturePerformed sees
        // the stored total.
        loadGestureCount()
        applyThemeStyle()
        addExistingFilesPending = !LauncherState.sharedPrefs.getBoolean("addExistingFilesToNewStorage", false)
    }

    /**
     * The transition is overridden right after finish so the chosen animation, or none, applies to
     * this close.
     */
    override fun onBackPressed() {
        finish()
        if (LauncherState.isAnimationOn()) {
            overridePendingTransition(R.anim.from_bottom, R.anim.exit_to_top)
        } else {
            overridePendingTransition(0, 0)
        }
    }

    override fun onActivityResult(code: Int, result: Int, data: Intent?) {
        super.onActivityResult(code, result, data)
        // A result without data is dropped even when it reports RESULT_OK.
        if (data == null) { return }
        if (result == RESULT_OK && code == requestCode)
            handleShortcutResult(data)
    }

    /**
     * Indices follow the option order in showActionDialog: 0 app, 1 service, 2 shortcut, 3 search
     * key, 4 event. Choices 1 and 2 are gated here, 0 and 4 inside their helpers, and 3 is open to
     * all but its input is limited to 2 characters without pro.
     */
    override fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String) {
        when (index) {
            0 -> showOpenAppPicker()
            1 -> {
                if (isPro) { showAugServicePicker() }
                else { showUpgradeDialog() }
            }
            2 -> {
                if (isPro) { showWidgetPicker() }
                else { showUpgradeDialog() }
            }
            3 -> showSearchKeyDialog(getString(R.string.enter_search_key))
            4 -> showEventTypePicker()
        }
    }

    override fun onClosed(dialog: MultiListDialog) {}

    override fun onGesturePerformed(
        overlay: HomeGestureOverlay, gesture: Gesture?) {
        // Home reads no stroke under 48 dp (a tap), so none is offered for saving.
        if (gesture == null || gesture.length < HomeActivity.scaleDp(48)) {
            showMessage(getString(R.string.cant_load_gesture_try_again)); return
        }
        this.gesture = gesture
        // A count of 100 or more refuses the new stroke; for example, at 99 stored strokes the
        // dialog still opens and one more can be saved.
        if (gestureCount > 99) {
            showMessage(getString(R.string.you_cant_add_morethan_100_gestures))
        } else { showActionDialog() }
    }

    override fun onAppPicked(dialog: AppPickDialog, label: String?,
        pkg: String?, className: String?, which: String) {
        try {
            // Read into a local so the null check and the save use the same stroke.
            val g = gesture
            if (g == null) {
                showMessage(getString(R.string.cant_load_gesture_try_again)); return
            }
            // The key is the leading " /OnApp?!/ " marker, then label, "[!na]" and pkg, then
            // "[!cln]" and className. Example: " /OnApp?!/
            // Mail[!na]com.example[!cln]com.example.Main". A null part is written as the text
            // "null".
            val actionKey = " /OnApp?!/ " + label + "[!na]" + pkg +
                "[!cln]" + className
            storeGesture(actionKey, g)
            gesture = null
        } catch (e: Exception) {
            showMessage(getString(R.string.oops_try_again_please))
        }
    }

    /**
     * Each entry can hold several strokes, so sizes are summed: entries "a" with 1 stroke and "b"
     * with 3 give a gestureCount of 4.
     */
    private fun loadGestureCount() {
        val lib = GestureLibraries.fromFile("$filesDir/geshome")
        gestureLibrary = lib
        lib.load()
        for (key in lib.gestureEntries) {
            gestureCount += lib.getGestures(key).size
        }
    }

    /**
     * True when "ISPRO" is set or "BECOMEFREE" is not, so with neither pref stored the user counts
     * as pro.
     */
    private fun isProUser(): Boolean {
        return LauncherState.sharedPrefs.getBoolean("ISPRO", false) ||
            !LauncherState.sharedPrefs.getBoolean("BECOMEFREE", false)
    }

    /**
     * Returns a string that storeGesture compares with "true" and "false", passing 1024 * 50 =
     * 51200 to checkFreeSpace.
     */
    private val storageState: String
        get() = LauncherState.checkFreeSpace(this, 1024 * 50)

    /**
     * Falls back to 15 dp converted to pixels when no "STATUSHEIGHT" value is stored.
     */
    private val statusBarHeight: Int
        get() = LauncherState.sharedPrefs.getInt("STATUSHEIGHT", dpToPx(15))

    /**
     * On Android O and later the resolver is tried first, giving the key "/OnShortcut?!" +
     * componentKey + "[!na]" + widgetPackage + "[!cln]" + plusTag + extra. If it returns null and
     * the package maps to a user id, the shortcut is refused. Otherwise the legacy
     * EXTRA_SHORTCUT_INTENT extras are used, with the intent URI as the last part, and any
     * exception ends in the cant_select_sh message.
     */
    private fun handleShortcutResult(data: Intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val info = ItemInfo()
                val resolved = ShortcutResolver(this).resolve(info, data)
                if (resolved != null) {
                    val actionKey = "/OnShortcut?!" + resolved.componentKey() +
                        "[!na]" + widgetPackage + "[!cln]" + LauncherState.plusTag +
                        resolved.extra()
                    val g = gesture
                    if (g == null) {
                        showMessage(getString(R.string.cant_load_gesture_try_again))
                        return
                    }
                    storeGesture(actionKey, g)
                    return
                }
                if (LauncherState.getUserIdFor(widgetPackage!!) != null) {
                    showMessage(getString(R.string.cant_add_shortcut_workapp))
                    return
                }
            }
            // A result without extras throws here, and the catch below turns that into the
            // cant_select_sh message.
            val extra: Bundle = data.extras!!
            val intent: Intent? = extra[Intent.EXTRA_SHORTCUT_INTENT] as Intent?
            if (intent == null) {
                showMessage(getString(R.string.cant_select_sh)); return
            }
            val name = extra[Intent.EXTRA_SHORTCUT_NAME] as String?
            val actionKey = "/OnShortcut?!" + name + "[!na]" + widgetPackage +
                "[!cln]" + intent.toUri(0)
            val g = gesture
            if (g == null) {
                showMessage(getString(R.string.cant_load_gesture_try_again))
                return
            }
            storeGesture(actionKey, g)
        } catch (e: Exception) {
            showMessage(getString(R.string.cant_select_sh))
        }
    }

    /**
     * The file is loaded again before adding, so the save writes what is on disk plus this stroke;
     * adding under a name already present puts one more stroke under that entry. Storage state
     * "true" saves, "false" asks the user to free space, and any other value asks for internal
     * storage to be mounted.
     */
    private fun storeGesture(action: String, gesture: Gesture) {
        val spaceState = storageState
        val message: String
        if (spaceState == "true") {
            gestureLibrary = GestureLibraries.fromFile("$filesDir/geshome")
            val lib = gestureLibrary!!
            lib.load()
            lib.addGesture(action, gesture)
            // gestureCount and the pending flag change only when save reports success.
            if (lib.save()) {
                gestureCount++
                if (addExistingFilesPending) {
                    addExistingFilesPending = false
                    LauncherState.sharedPrefs.edit().putBoolean("addExistingFilesToNewStorage", true).apply()
                }
                message = getString(R.string.saved_gesture)
            } else {
                message = getString(R.string.cant_save_gesture_try_again)
            }
        } else if (spaceState == "false") {
            message = getString(R.string.free_memory_and_try_again)
        } else {
            message = getString(R.string.mount_internal_if_not_mounted)
        }
        showMessage(message)
    }

    private fun showMessage(message: String) {
        messageBanner!!.showMessage(message)
    }

    /**
     * Search keys are stored as raw gesture names, so input holding "?!", which appears in every
     * marker this class writes, or " / " is turned away.
     */
    private fun hasReservedSequence(input: String): Boolean {
        return input.contains("?!") ||
            input.contains(" / ")
    }

    private fun hideActionBar() {
        val bar = supportActionBar
        bar?.hide()
    }

    /**
     * Example: 10 dp at density 2.0 gives 20.0, truncated to 20 px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * When the parsed component has a user id, the device runs O or later and activityInfo is
     * present, the shortcut config activity is started through LauncherApps as an IntentSender.
     * Otherwise an explicit ACTION_CREATE_SHORTCUT intent goes to the picked class. Each route
     * returns on a successful launch, and all other outcomes end in a message.
     */
    private fun showWidgetPicker() {
        if (gesture == null) {
            showMessage(getString(R.string.cant_load_gesture_try_again)); return
        }
        WidgetPickerDialog(
            this, object : WidgetPickerDialog.OnWidgetPickedListener {
                override fun onPicked(item: ShortcutItem, which: String) {
                    val componentName = item.componentName!!
                    // Stored before launching so handleShortcutResult can put it in the key when
                    // the result comes back.
                    widgetPackage = componentName.packageName
                    val component = with(LauncherState) {
                        item.componentName!!.packageName!!.parseComponentKey() }
                    if (component.userId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        item.activityInfo != null) {
                        try {
                            val launcherApps = LauncherState.launcherApps
                            val intent = launcherApps.getShortcutConfigActivityIntent(
                                item.activityInfo!!)!!
                            startIntentSenderForResult(
                                intent, requestCode, null, 0, 0, 0)
                            return
                        } catch (ex: SecurityException) {
                            // A SecurityException gets its own message, while a
                            // SendIntentException falls through to the generic message at the end.
                            showMessage(getString(R.string.cant_add_shortcut_not_default)); return
                        } catch (ignored: IntentSender.SendIntentException) {}
                    } else {
                        try {
                            val intent = Intent(Intent.ACTION_CREATE_SHORTCUT)
                            intent.component = ComponentName(
                                component.packageName, item.componentName!!.className
                            )
                            startActivityForResult(intent, requestCode)
                            return
                        } catch (ignored: ActivityNotFoundException) {}
                    }
                    showMessage(getString(R.string.cant_select_sh))
                }
            }, "shortcut_seges")
    }

    /**
     * Builds the key "/OnAUG?!/" + label + "[!na]" + pkg + "[!cln]" + className; unlike the app
     * path, this one does not clear gesture afterwards, and an exception here shows no message.
     */
    private fun showAugServicePicker() {
        if (gesture == null) {
            showMessage(getString(R.string.cant_load_gesture_try_again)); return
        }
        AppPickDialog(
            this, object : AppPickDialog.OnAppPickedListener {
                override fun onAppPicked(dialog: AppPickDialog, label: String?,
                    pkg: String?, className: String?, which: String) {
                    try {
                        val actionKey = "/OnAUG?!/" +
                            label + "[!na]" + pkg + "[!cln]" + className
                        val currentGesture = gesture
                        if (currentGesture == null) {
                            showMessage(getString(R.string.cant_load_gesture_try_again)); return
                        }
                        storeGesture(actionKey, currentGesture)
                    } catch (ignored: Exception) {}
                }
            }, "run_augl_service_seges", false).show()
    }

    /**
     * The title's top padding equals the stored status bar height, keeping it below the status bar
     * while the window is laid out with FLAG_LAYOUT_NO_LIMITS.
     */
    private fun applyThemeStyle() {
        findViewById<View>(R.id.gesture_host).setBackgroundColor(ThemeManager.backgroundColor())
        findViewById<TextView>(R.id.addgesture_title).setTextColor(ThemeManager.textColor())
        val top = statusBarHeight
        val pad = dpToPx(10)
        findViewById<View>(R.id.addgesture_title).setPadding(pad, top, pad, pad)
    }

    private fun showUpgradeDialog() {
        UpgradeDialog(this)
    }

    /**
     * options and icons are parallel arrays whose order must match the indices in onItemSelected.
     * Any earlier choice dialog is dismissed first, and the 60 by 60 preview relies on gesture
     * having been set by onGesturePerformed.
     */
    private fun showActionDialog() {
        val options = arrayOf(
            getString(R.string.open_app_or_folder), getString(R.string.run_aug_service),
            getString(R.string.run_shortcut), getString(R.string.search_and_or_open),
            getString(R.string.evnt_and_or_open))
        val icons = intArrayOf(R.drawable.ic_adb_black_24dp, R.drawable.gl_icon_small_transparent,
            R.drawable.shortcut_24dp, R.drawable.ic_search_black_24dp, R.drawable.ic_widgets_black_24dp)
        choiceDialog?.dismiss()
        val preview = gesture!!.toBitmap(60, 60, 6, Color.YELLOW)
        val dialog = MultiListDialog(
            this, this, options, icons, preview, "save_ges")
        choiceDialog = dialog
        dialog.show()
    }

    private fun showOpenAppPicker() {
        if (isPro) { showAppPickerDialog() }
        else { showUpgradeDialog() }
    }

    private fun showAppPickerDialog() {
        AppPickDialog(this, this, "gesture", true).show()
    }

    /**
     * onInput returns true only after a save has been started; empty input or a reserved sequence
     * shows an error and returns false.
     */
    private fun showSearchKeyDialog(initialValue: String) {
        inputDialog?.dismiss()
        val listener = object :
            InputDialog.InputListener {
            override fun onInput(input: String): Boolean {
                if (input.isEmpty()) {
                    inputDialog!!.showError(getString(R.string.search_key_cant_be_empty))
                    return false
                } else if (!hasReservedSequence(input)) {
                    saveSearchGesture(input)
                    return true
                } else {
                    inputDialog!!.showError(getString(R.string.search_key_cant_be_used))
                    return false
                }
            }
        }
        val dialog = InputDialog(
            this,
            listener, "", getString(R.string.search_key), initialValue,
            getString(R.string.cant_be_empty))
        inputDialog = dialog
        if (!isPro) {
            // Without pro, a search key can have at most 2 characters.
            dialog.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(2)))
        }
        dialog.show()
    }

    /**
     * The search key itself becomes the gesture name, with no marker in front of it.
     */
    private fun saveSearchGesture(searchKey: String) {
        try {
            val g = gesture
            if (g == null) {
                showMessage(getString(R.string.cant_load_gesture_try_again)); return
            }
            storeGesture(searchKey, g)
            gesture = null
        } catch (e: Exception) {
            showMessage(getString(R.string.oops_try_again_please))
        }
    }

    private fun showEventTypePicker() {
        if (isPro) { showEventTypeDialog() }
        else { showUpgradeDialog() }
    }

    /**
     * Torch is offered only when the device has a camera flash, so index 4 in the listener can
     * only be reached on such devices.
     */
    private fun showEventTypeDialog() {
        val options: Array<String> = if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            arrayOf(
                getString(R.string.wifi), getString(R.string.hotspot),
                getString(R.string.data), getString(R.string.bluetooth),
                getString(R.string.torch))
        } else {
            arrayOf(
                getString(R.string.wifi), getString(R.string.hotspot),
                getString(R.string.data), getString(R.string.bluetooth))
        }
        choiceDialog?.dismiss()
        val dialog = MultiListDialog(this, object : MultiListDialog.ItemListener {
            override fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String) {
                val eventKey: String
                when (index) {
                    0 -> eventKey = "wifi"
                    1 -> eventKey = "hotspot"
                    2 -> eventKey = "data"
                    3 -> eventKey = "bluetooth"
                    4 -> eventKey = "torch"
                    else -> return
                }
                onEventChosen(eventKey)
            }
            override fun onClosed(dialog: MultiListDialog) {}
        }, options, 0, "events")
        choiceDialog = dialog
        dialog.show()
    }

    /**
     * Some events are saved at once with a fixed action: wifi on Q and later, and hotspot on O and
     * later, as toggle; torch always as toggle; data always as "on". The rest, wifi and hotspot
     * below those versions and bluetooth, get an on/off/toggle dialog, so choosing bluetooth and
     * then off stores "/EvnT?!/bluetooth/EvnTAct?!/off/Evntend!/".
     */
    private fun onEventChosen(event: String) {
        var actionKey: String
        when (event) {
            "wifi" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    showMessage(getString(R.string.wifi_event_from_q))
                    saveCurrentGesture("/EvnT?!/wifi/EvnTAct?!/toggle/Evntend!/")
                    return
                }
                actionKey = event
            }
            "torch" -> {
                saveCurrentGesture("/EvnT?!/torch/EvnTAct?!/toggle/Evntend!/")
                return
            }
            "hotspot" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    showMessage(getString(R.string.hotspot_event_from_o))
                    saveCurrentGesture("/EvnT?!/hotspot/EvnTAct?!/toggle/Evntend!/")
                    return
                }
                actionKey = event
            }
            "data" -> {
                showMessage(getString(R.string.data_event_from_l))
                saveCurrentGesture("/EvnT?!/" + event + "/EvnTAct?!/on/Evntend!/")
                return
            }
            else -> actionKey = event
        }
        val labels = arrayOf(getString(R.string.on), getString(R.string.off), getString(R.string.toggle))
        choiceDialog?.dismiss()
        // actionKey is captured by this listener, and the label order on, off, toggle must match
        // its indices 0 to 2.
        val dialog = MultiListDialog(this, object : MultiListDialog.ItemListener {
            override fun onItemSelected(dialog: MultiListDialog, index: Int, whichone: String) {
                val actionKeyFinal: String
                when (index) {
                    0 -> actionKeyFinal = "/EvnT?!/" + actionKey + "/EvnTAct?!/on/Evntend!/"
                    1 -> actionKeyFinal = "/EvnT?!/" + actionKey + "/EvnTAct?!/off/Evntend!/"
                    2 -> actionKeyFinal = "/EvnT?!/" + actionKey + "/EvnTAct?!/toggle/Evntend!/"
                    else -> return
                }
                saveCurrentGesture(actionKeyFinal)
            }
            override fun onClosed(dialog: MultiListDialog) {}
        }, labels, 0, "events_action")
        choiceDialog = dialog
        dialog.show()
    }

    /**
     * Shared by both event steps; any exception from the save shows the generic sorry message.
     */
    private fun saveCurrentGesture(action: String) {
        try {
            val g = gesture
            if (g == null) {
                showMessage(getString(R.string.cant_load_gesture_try_again)); return
            }
            storeGesture(action, g)
            gesture = null
        } catch (e: Exception) {
            showMessage(getString(R.string.sorry))
        }
    }
}
