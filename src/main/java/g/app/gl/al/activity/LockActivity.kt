/*
 * Shows the app's own pattern or PIN lock as a system overlay and, behind it, a list of launcher
 * apps the user can mark as locked. onStart reads the stored password tables, then checks usage
 * access and then overlay permission. Each missing item raises a prompt through
 * showPermissionPrompt, whose answer goes to handlePermissionResult and, through a settings
 * screen, back to onActivityResult. Once both are granted, showLockScreen builds the list and
 * attaches the lock view; onUnlock removes it. The list shares appList, sectionLetters and
 * sectionPositions with the side letter index and the scroll highlighting. The lockedapps table
 * and lockedPackages are kept in step on each row tap, while the locked table's no column holds
 * the on/off switch state, which failure paths set to 0.
 */
package g.app.gl.al.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import app.icons.AppDatabase
import app.icons.CursorUtils
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.ForgotPasswordDialog
import app.gl.dialog.LayoutDefaults
import app.gl.dialog.MultiListDialog
import app.gl.dialog.R
import app.gl.dialog.ThemeManager
import app.gl.dialog.YesNoDialog
import g.app.gl.locker.Passwordservice
import app.lock.LockListener
import app.lock.PatternLockLayout
import app.lock.PinLockView

/**
 * Acts as the touch listener of every side-index letter and as the LockListener that the pattern
 * and PIN views report unlock and forgot-password events to.
 */
class LockActivity : AppCompatActivity() , View.OnTouchListener , LockListener {
    /**
     * Set when a lock view is shown and used by removeLockView; while it is still null,
     * removeLockView's catch absorbs the failure.
     */
    private var windowManager: WindowManager? = null
    /**
     * Root of the overlay attached to windowManager; a new one is inflated on each show, so
     * removeLockView only detaches the latest.
     */
    private var passwordLayout: LinearLayout? = null
    private var listView: ListView? = null
    private var appList: MutableList<AppDetail>? = null
    private var itemTextView: TextView? = null

    /**
     * Set by showLockScreen; afterwards onStart re-attaches the lock instead of rerunning the
     * password and permission checks, and onStop detaches it.
     */
    private var lockShown = false
    /**
     * Set when a permission prompt is raised; while true, onStart skips checkUsageAccess so that
     * returning from settings leaves onActivityResult to continue the chain.
     */
    private var permissionPending = false
    /**
     * Letter to index of the first row with that letter. It is a LinkedHashMap, so key order is
     * insertion order, which after sorting is alphabetical; buildSideIndex relies on that order.
     */
    private var sectionPositions: HashMap<String, Int>? = null
    private var sideIndex: LinearLayout? = null
    /**
     * Keys of sectionPositions in order; entry i is the text of child i of sideIndex.
     */
    private var sectionKeys: MutableList<String>? = null
    /**
     * One letter per row, at the same index as appList, read by the scroll listener.
     */
    private var sectionLetters: MutableList<String>? = null
    private var fastIndexBubble: TextView? = null
    /**
     * The one running bubble fade, if any; the fade-out listener clears it.
     */
    private var bubbleAnimator: ObjectAnimator? = null

    private var usePattern = false
    private var lockSwitch: Switch? = null
    private var forgotPasswordDialog: ForgotPasswordDialog? = null
    /**
     * Letter views in the same order as sectionKeys, searched by onTouch and moveToSection.
     */
    private var sideIndexViews: MutableList<TextView>? = null
    /**
     * Reused by isTouchInView so that each move event allocates nothing.
     */
    private val drawingRect = android.graphics.Rect()
    private val locationBuf = IntArray(2)
    /**
     * Index of the letter where the current drag began; moveToSection scans outward from it.
     */
    private var touchedSection = 0
    private var dialog: android.app.AlertDialog? = null
    private var highlightColor = Color.BLACK
    /**
     * The starting value is replaced in loadAppList by highlightColor with alpha 100.
     */
    private var normalTextColor = 0x704B4B4B
    private var choiceDialog: MultiListDialog? = null
    private var confirmDialog: YesNoDialog? = null
    /**
     * One holder per row built by getView, so updateLockIcon can reach rows that are already on
     * screen.
     */
    private val lockIcons = java.util.ArrayList<LockItemHolder>()
    /**
     * In-memory copy of the lockedapps table, filled by loadLockedPackages and kept in step by the
     * row click listener.
     */
    private var lockedPackages: MutableList<String>? = null
    /**
     * Given to whichever lock view is built, so resetPasswordView can find it inside
     * passwordLayout.
     */
    private val passwordViewId = R.id.PASSWORD_VIEW_ID
    /**
     * Second column of passwordhide, read in onStart and passed to the lock view to check input
     * against.
     */
    private var password = ""

    /**
     * Adapts appList to rows. It reads the activity's list directly, so appList must be filled
     * before the adapter is created.
     */
    private inner class AppListAdapter(context: android.content.Context) :
            android.widget.ArrayAdapter<AppDetail>(context, R.layout.list_itemlock, appList!!) {
        private var iconView: ImageView? = null
        override fun getView(i: Int,
                             view: View?,
                             viewGroup: ViewGroup): View {
            // Each position has its own view type, so a recycled view handed back here was built
            // for this same position and can be returned as is.
            if (view != null) return view
            val row =
                    layoutInflater.inflate(R.layout.list_itemlock, null, false)
            val check =
                    row.findViewById<ImageView>(R.id.list_itemlockCheckBox)
            // Tints the lock mark with the theme colour; rows of unlocked apps show whatever the
            // layout sets by default.
            check.setColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP)
            val holder = LockItemHolder()
            holder.packageName = getItem(i).packageName
            holder.iconView = check
            // Records the row so a later tap can swap its icon without rebuilding the list.
            lockIcons.add(holder)
            if (isAppLocked(getItem(i).packageName)) check.setImageResource(R.drawable.ic_lock_black_24dp)
            // If the icon cannot be set, the bundled Android icon is used instead.
            try {
                iconView =
                        row.findViewById<ImageView>(R.id.list_itemlockImageView)
                iconView!!.setImageDrawable(getItem(i).icon)
            } catch (e: Exception) {
                iconView!!.setImageResource(R.drawable.android_icon)
            }
            // If the label cannot be set, a generic app string is shown instead.
            try {
                itemTextView =
                        row.findViewById<TextView>(R.id.list_itemlockTextView)
                itemTextView!!.text = getItem(i).label
                itemTextView!!.setTextColor(highlightColor)
            } catch (exception: Exception) {
                itemTextView!!.setText(R.string.app)
            }
            return row
        }

        /**
         * Paired with getItemViewType returning the position, this gives every row its own type,
         * so rows are never reused for other positions.
         */
        override fun getViewTypeCount(): Int {
            return count
        }

        override fun getItemViewType(i: Int): Int {
            return i
        }

        override fun getItem(i: Int): AppDetail {
            return appList!![i]
        }

        override fun getCount(): Int {
            return appList!!.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    private fun hideActionBar() {
        val actionBar: ActionBar? = supportActionBar
        actionBar?.hide()
    }
    /**
     * Fades the bubble in from alpha 0 to 1 over 100 ms each time a letter is pressed.
     */
    private fun showFastIndexBubble() {
        if (fastIndexBubble == null) return
        // Stops a running fade so two animators never drive alpha at once. A cancelled fade-out
        // hides the bubble, so it is shown after the cancel.
        if (bubbleAnimator != null) bubbleAnimator!!.cancel()
        fastIndexBubble!!.visibility = View.VISIBLE
        bubbleAnimator =
                ObjectAnimator.ofFloat(
                        fastIndexBubble,
                        "alpha",
                        0f,
                        1f
                ).setDuration(100)
        bubbleAnimator!!.start()
    }

    /**
     * Fades the bubble out over FADE_DURATION (200 ms). Cancelling the previous animator first
     * lets any earlier fade-out listener set the field to null before the new animator is stored.
     */
    private fun hideFastIndexBubble() {
        if (fastIndexBubble == null) return
        if (bubbleAnimator != null) bubbleAnimator!!.cancel()
        bubbleAnimator =
                ObjectAnimator.ofFloat(
                        fastIndexBubble,
                        "alpha",
                        1f,
                        0f
                ).setDuration(FADE_DURATION.toLong())
        // Both the end and the cancel paths hide the bubble and drop the reference, so a later
        // show always starts a fresh animator.
        bubbleAnimator!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                fastIndexBubble!!.visibility = View.INVISIBLE
                bubbleAnimator = null
            }

            override fun onAnimationCancel(animation: Animator) {
                super.onAnimationCancel(animation)
                fastIndexBubble!!.visibility = View.INVISIBLE
                bubbleAnimator = null
            }
        })
        bubbleAnimator!!.start()
    }

    /**
     * Lists two help topics in a MultiListDialog, replacing any open one; choice 0 opens the
     * notification help and any other choice opens the security help.
     */
    private fun showHelpDialog() {
        val options = arrayOf(
                getString(R.string.how_to_remove_notification),
                getString(R.string.why_locker_doesnt_work)
        )
        var d = choiceDialog
        if (d != null) d.dismiss()
        d = MultiListDialog(
                this, object : MultiListDialog.ItemListener {
            override fun onItemSelected(dialog: MultiListDialog, whichone: Int, options: String) {
                if (whichone == 0) showHideNotificationDialog() else showSecurityHelpDialog()
            }
            override fun onClosed(dialog: MultiListDialog) {}
        }, options, 0, "locker"
        )
        choiceDialog = d
        d.show()
    }

    /**
     * Reuses the yes/no layout as a one-button notice with the cancel button hidden.
     */
    private fun showSecurityHelpDialog() {
        val v = layoutInflater.inflate(R.layout.yes_no_alert_dialog, null, false)
        v.setBackgroundColor(Color.WHITE)
        v.findViewById<TextView>(R.id.yes_no_alert_msg).setTextColor(Color.BLACK)
        v.findViewById<TextView>(R.id.yes_no_alert_msg).setText(R.string.help_security_manager)
        v.findViewById<TextView>(R.id.yes_no_alert_title).setText(R.string.why_locker_doesnt_work)
        v.findViewById<TextView>(R.id.yes_no_alert_title).setTextColor(Color.BLACK)
        v.findViewById<Button>(R.id.yes_no_alert_ok).setTextColor(Color.BLACK)
        v.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.got_it)
        v.findViewById<View>(R.id.yes_no_alert_cancel).visibility = View.INVISIBLE
        // The click reads the dialog field when clicked, so it closes whichever dialog the field
        // holds at that moment, which is the one created below.
        v.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener(
                View.OnClickListener { dialog!!.cancel() })
        // Only one AlertDialog is kept in the field, so any older one is closed before it is
        // replaced.
        if (dialog != null) dialog!!.cancel()
        val builder =
            android.app.AlertDialog.Builder(
                    this,
                    android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
            )
        dialog = builder.setView(v).create()
        dialog!!.show()
    }

    /**
     * The dialog cannot be cancelled, so the user must answer; the answer is forwarded with the
     * type tag to handlePermissionResult.
     */
    private fun showPermissionDialog(
            title: String,
            option: String,
            type: String,
    ) {
        if (confirmDialog != null) confirmDialog!!.dismiss()
        confirmDialog =
                YesNoDialog(this, object : YesNoDialog.DialogListener {
                    override fun onResult(dialog: YesNoDialog, yes: Boolean, whichone: String) {
                        handlePermissionResult(yes ,type)
                    }
                }, title, option, type)
        confirmDialog!!.setCancelable(false)
        confirmDialog!!.show()
    }
    /**
     * Offers to open this app's details screen in system settings, where the user can act on its
     * notification.
     */
    private fun showHideNotificationDialog() {
        val v: View =
                layoutInflater.inflate(R.layout.yes_no_alert_dialog, null, false)
        v.setBackgroundColor(Color.WHITE)
        v.findViewById<TextView>(R.id.yes_no_alert_msg).setTextColor(
                Color.BLACK
        )
        v.findViewById<TextView>(R.id.yes_no_alert_msg).setText(R.string.hide_lock_status)
        v.findViewById<TextView>(R.id.yes_no_alert_title).setText(R.string.hide_notification)
        v.findViewById<TextView>(R.id.yes_no_alert_title).setTextColor(
                Color.BLACK
        )
        v.findViewById<Button>(R.id.yes_no_alert_ok).setTextColor(
                Color.BLACK
        )
        v.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.remove)
        v.findViewById<Button>(R.id.yes_no_alert_cancel).setTextColor(
                Color.BLACK
        )
        v.findViewById<Button>(R.id.yes_no_alert_cancel).setText(R.string.alert_dia_name_cancel)
        v.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val uri: android.net.Uri = android.net.Uri.parse("package:" + packageName)
                startActivity(
                        android.content.Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                uri
                        )
                )
                dialog!!.cancel()
            }
        })
        v.findViewById<View>(R.id.yes_no_alert_cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog!!.cancel()
            }
        })
        if (dialog != null) dialog!!.cancel()
        val builder =
            android.app.AlertDialog.Builder(
                    this,
                    android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
            )
        dialog = builder.setView(v).create()
        dialog!!.show()
    }

    /**
     * Maps a message back to an action tag by comparing it with five resource strings. For
     * example, the set_both_passwords text gives the button text set_passwords and the tag
     * "set_passwords". Any other text returns without showing anything.
     */
    fun showPermissionPrompt(msg: String) {
        val allowOverlay = getString(R.string.allow_permission_draw_overlay)
        val allowUsage = getString(R.string.allow_permission_usage_access)
        val noOverlay = getString(R.string.without_draw_overlay_locker_not_work)
        val noUsage = getString(R.string.without_usage_access_locker_not_work)
        val setPasswords = getString(R.string.set_both_passwords)
        val option: String
        val type = if (msg == noOverlay) {
            option = getString(R.string.no_permission)
            "no_draw_overlay"
        } else if (msg == noUsage) {
            option = getString(R.string.no_permission)
            "no_usage_stats"
        } else if (msg == setPasswords) {
            option = getString(R.string.set_passwords)
            "set_passwords"
        } else if (msg == allowOverlay) {
            option = getString(R.string.allow_the_permissions)
            "allow_draw_overlay"
        } else if (msg == allowUsage) {
            option = getString(R.string.allow_the_permissions)
            "allow_usage_stats"
        } else {
            return
        }
        showPermissionDialog(msg, option, type)
    }

    /**
     * The view argument is not read. From Android M onward only the notification help is shown; on
     * older versions the two-topic menu is shown.
     */
    fun helpinLock(view: View) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            showHideNotificationDialog()
        } else {
            showHelpDialog()
        }
    }

    /**
     * Builds appList, sorts it by label, derives the letter sections, then wires the adapter, side
     * index and scroll highlighting. Must run after loadLockedPackages, because rows ask
     * isAppLocked.
     */
    fun loadAppList() {
        appList = java.util.ArrayList<AppDetail>()
        sectionLetters = java.util.ArrayList<String>()
        sectionPositions = java.util.LinkedHashMap<String, Int>()
        // When launcher data is loaded, its lists are reused. Folder entries and the folder item
        // itself are left out, and folderItems are added in their place.
        if (AppSettings.launcherCallbacks != null) {
            appList!!.addAll(
                    AppSettings.folderItems!!
            )
            for (item in AppSettings.appList!!) {
                if (item.className != AppSettings.folderKey && item.folder == null) {
                    appList!!.add(item)
                }
            }
        } else {
            // Without launcher data, apps are read from the package manager.
            loadLauncherApps()
        }
        // Case-insensitive sort; every item needs a non-null label here and in the letter loop
        // below.
        appList!!.sortWith(
                Comparator { obj1, obj2 -> obj1.label!!.compareTo(obj2.label!!, true) }
        )
        listView = findViewById<View>(R.id.locklist) as ListView
        fastIndexBubble = findViewById<View>(R.id.fast_index_bubble) as TextView
        // With no apps, the adapter is cleared and the side index and scroll listener are not
        // built.
        if (appList!!.size < 1) {
            listView!!.adapter = null
            return
        }
        // For sorted labels "alpha", "Apple", "Box", sectionLetters becomes A, A, B and
        // sectionPositions becomes A→0, B→2, since only the first row of a letter is stored.
        for (r in appList!!.indices) {
            var alpha =
                    appList!![r].label!!.substring(0, 1)
            alpha = alpha.uppercase(java.util.Locale.ROOT)
            sectionLetters!!.add(alpha)
            if (sectionPositions!![alpha] == null) sectionPositions!![alpha] =
                    r
        }
        // Unselected letters use the highlight colour at alpha 100 of 255, so they read as a
        // dimmer shade of the same hue.
        highlightColor =
                ThemeManager.highlightColor(AppSettings.sharedPrefs.getInt("THEME", 0))
        normalTextColor = android.graphics.Color.argb(
                100,
                android.graphics.Color.red(highlightColor),
                android.graphics.Color.green(highlightColor),
                android.graphics.Color.blue(highlightColor)
        )
        // Order matters: the side index needs sectionPositions, and the scroll listener needs the
        // side index children and sectionKeys.
        listView!!.adapter = AppListAdapter(this)
        buildSideIndex()
        setupScrollListener()
        listView!!.smoothScrollToPosition(0)
    }
    /**
     * On yes, opens the settings screen that matches the tag, or PasswordActivity for
     * set_passwords. On no, the no_* tags and set_passwords close the activity, while a declined
     * allow_* prompt is followed by the stronger no_* warning for the same permission.
     */
    private fun handlePermissionResult(yes: Boolean, type: String) {
        if (yes) {
            lateinit var intent: android.content.Intent
            val requestCode: Int
            if (type == "no_usage_stats" || type == "allow_usage_stats") {
                intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                requestCode = USAGE_REQUEST_CODE
            } else if (type == "no_draw_overlay" || type == "allow_draw_overlay") {
                intent = android.content.Intent(
                        android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        android.net.Uri.parse("package:" + packageName)
                )
                requestCode = OVERLAY_REQUEST_CODE
            } else if (type == "set_passwords") {
                val setPasswordIntent =
                        android.content.Intent(applicationContext, PasswordActivity::class.java)
                // Replaces this activity's own intent and then starts it, so the PasswordActivity
                // intent is the one launched.
                setIntent(setPasswordIntent)
                startActivity(this.intent)
                return
            } else {
                return
            }
            // Started for a result so onActivityResult can continue the permission chain.
            startActivityForResult(intent, requestCode)
        } else {
            if (type == "no_usage_stats" || type == "set_passwords" || type == "no_draw_overlay") {
                onBackPressed()
            } else if (type == "allow_draw_overlay") {
                showPermissionDialog(
                        getString(R.string.without_draw_overlay_locker_not_work),
                        getString(R.string.no_permission),
                        "no_draw_overlay"
                )
            } else if (type == "allow_usage_stats") {
                showPermissionDialog(
                        getString(R.string.without_usage_access_locker_not_work),
                        getString(R.string.no_permission),
                        "no_usage_stats"
                )
            }
        }
    }

    /**
     * The overlay result either shows the lock or turns the locker off and closes. The usage
     * result either prompts again or moves on to the overlay check, the same order
     * checkUsageAccess follows.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == OVERLAY_REQUEST_CODE) {
            if (android.provider.Settings.canDrawOverlays(applicationContext)) {
                showLockScreen()
            } else {
                // no=0 stores the switch as off, the same statement the switch runs when
                // unchecked.
                AppDatabase.lockerDb().execSQL("UPDATE locked SET no=0")
                finish()
            }
        } else if (requestCode == USAGE_REQUEST_CODE) {
            if (!hasUsageStatsPermission(this)) {
                showMessageRes(R.string.without_usage_access_locker_not_work)
            } else {
                checkOverlayPermission()
            }
        }
    }

    override fun onBackPressed() {
        if (confirmDialog != null) confirmDialog!!.dismiss()
        finish()
    }
    /**
     * The theme is set before super.onCreate so it applies to the window; the plain layout stays
     * until setupViews swaps in lockmain.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
         AppSettings.initPrefsAndLauncherApps(this)
         setTheme(ThemeManager.currentTheme())
         super.onCreate(savedInstanceState)
        AppDatabase.open(this)
        setContentView(R.layout.plain)
        //hiding action bar
        hideActionBar()
    }

    /**
     * The overlay is detached before the database is closed.
     */
    override fun onDestroy() {
        removeLockView()
        AppDatabase.close()
        super.onDestroy()
    }

    /**
     * After the lock has been shown once, each return rebuilds the lock overlay. Otherwise both
     * password tables must have rows before the permission chain starts; if either is empty, the
     * user is prompted to set passwords and the locker switch is stored as off.
     */
    override fun onStart() {
        super.onStart()
        if (lockShown) {
            removeLockView()
            if (usePattern) showPatternLock() else showPinLock()
        } else {
            var c =
                AppDatabase.passwordDb().rawQuery(
                        "SELECT * FROM passwordhide",
                        null
                )
            if (CursorUtils.isEmpty(c)) {
                password = ""
                showMessageRes(R.string.set_both_passwords)
                AppDatabase.lockerDb().execSQL("UPDATE locked SET no=0")
            } else {
                if (c!!.moveToNext()) {
                    // Column 0 selects pattern (non-zero) or PIN; column 1 holds the secret passed
                    // to the lock view.
                    usePattern = c.getInt(0) != 0
                    password = c.getString(1)
                }
                c.close()
                c = AppDatabase.passwordDb().rawQuery("SELECT * FROM password", null)
                if (c!!.count <= 0) {
                    password = ""
                    showMessageRes(R.string.set_both_passwords)
                    AppDatabase.lockerDb().execSQL("UPDATE locked SET no=0")
                    c.close()
                } else {
                    if (!permissionPending) checkUsageAccess()
                }
            }
            c.close()
        }
    }
    /**
     * The overlay is detached whenever the activity is hidden. If the switch is on, the service is
     * stopped and started again; exceptions here are ignored.
     */
    override fun onStop() {
        if (lockShown) removeLockView()

        val switch = lockSwitch
        try {
            if (switch != null) {
                if (switch!!.isChecked) restartPasswordService()
            }
        } catch (e: Exception) {
        }
        super.onStop()
    }

    /**
     * DOWN records the letter, shows it in the bubble and scrolls to its first row. MOVE finds the
     * letter under the finger. UP and CANCEL fade the bubble. Returning true for every action
     * keeps the gesture on the pressed letter view, so its MOVE events keep arriving here.
     */
    override fun onTouch(v: View?, e: MotionEvent?): Boolean {
        if (e == null) return false
        return when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                touchedSection = sideIndexViews!!.indexOf(v)
                val str = (v as TextView).text.toString()
                fastIndexBubble?.text = str
                showFastIndexBubble()
                listView!!.smoothScrollToPositionFromTop(sectionPositions!![str]!!, 0, 0)
                true
            }
            MotionEvent.ACTION_MOVE -> {
                // Move events stay with the pressed view, so a negative y means the finger is
                // above that letter's top; rawY is in screen coordinates, which isTouchInView
                // compares against.
                moveToSection(e.y < 0, e.rawY.toInt())
                true
            }
            MotionEvent.ACTION_UP -> {
                hideFastIndexBubble()
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                hideFastIndexBubble()
                true
            }
            else -> true
        }
    }
    override fun onForgotPassword() {
        showForgotPasswordDialog()
    }

    /**
     * Removes the overlay and the touch blocker, leaving the app list usable.
     */
    override fun onUnlock() {
        removeLockView()
        hideBlockTouch()
    }

    private inner class LockItemHolder(
            var packageName: String? = null,
            var iconView: ImageView? = null
    )

    /**
     * Goes through showPermissionPrompt, so only the five known messages produce a dialog.
     */
    private fun showMessageRes(resId: Int) {
        showPermissionPrompt(getString(resId))
    }

    /**
     * Scans from the pressed letter towards the top or the bottom and stops at the first letter
     * whose screen span contains the finger. For example, starting at index 3 with upward true, it
     * checks 3, 2, 1, 0. With no match, the bubble and the list stay as they are.
     */
    private fun moveToSection(upward: Boolean, top: Int) {
        val range =
                if (upward) touchedSection downTo 0 else touchedSection until sideIndexViews!!.size
        var index: String? = null
        for (i in range) {
            val view = sideIndexViews!![i]
            if (isTouchInView(view, top)) {
                index = view.text.toString()
                break
            }
        }
        if (index == null) return
        fastIndexBubble?.text = index
        listView!!.smoothScrollToPositionFromTop(sectionPositions!![index]!!, 0, 0)
    }

    /**
     * Updates every holder with this package, since several rows can share one package; unlocked
     * rows get their image cleared.
     */
    private fun updateLockIcon(packageName: String?, locked: Boolean) {
        for (holder in lockIcons) {
            if (holder.packageName == packageName) {
                val check = holder.iconView
                if (locked) check!!.setImageResource(R.drawable.ic_lock_black_24dp) else check!!.setImageDrawable(
                        null
                )
            }
        }
    }

    /**
     * From Android M on, a missing overlay permission marks a prompt as pending and asks for it;
     * otherwise the lock is shown right away.
     */
    private fun checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(
                        applicationContext
                )
        ) {
            permissionPending = true
            showMessageRes(R.string.allow_permission_draw_overlay)
        } else {
            showLockScreen()
        }
    }

    /**
     * First step of the chain. From Lollipop MR1 on, missing usage access turns the locker off,
     * stops the service and prompts; with access granted it moves on to the overlay check. On
     * older versions it goes straight to the lock.
     */
    private fun checkUsageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!hasUsageStatsPermission(this)) {
                permissionPending = true
                showMessageRes(R.string.allow_permission_usage_access)
                AppDatabase.lockerDb().execSQL("UPDATE locked SET no=0")
                stopService(Intent(this, Passwordservice::class.java))
            } else {
                checkOverlayPermission()
            }
        } else {
            showLockScreen()
        }
    }

    /**
     * The safe-call skips this when the current layout has no block_touch view.
     */
    private fun showBlockTouch() {
        val blockView = findViewById<View>(R.id.block_touch)
        blockView?.visibility = View.VISIBLE
    }

    /**
     * Builds one letter view per section key. The height is the screen height minus 70 dp, split
     * evenly and capped at 25 dp. For example, 1920 px at density 3 gives (1920 − 210) / 26 = 65
     * px, under the 75 px cap.
     */
    private fun buildSideIndex() {
        sideIndex = findViewById<View>(R.id.side_index) as LinearLayout
        val metrics = DisplayMetrics()
        getWindowManager().defaultDisplay.getMetrics(metrics)
        val sideIndexHeight = metrics.heightPixels - dpToPx(70)
        sideIndex!!.removeAllViews()
        sectionKeys = null
        sectionKeys = java.util.ArrayList<String>(sectionPositions!!.keys)
        sideIndexViews = null
        sideIndexViews = java.util.ArrayList<TextView>()
        // With no sections, the index stays empty and sideIndexViews is an empty list.
        if (sectionKeys!!.isEmpty()) return
        var textViewHeight = sideIndexHeight / sectionKeys!!.size
        val maxHeight = dpToPx(25)
        if (textViewHeight > maxHeight) textViewHeight = maxHeight
        for (title in sectionKeys!!) {
            val textView = layoutInflater.inflate(R.layout.side_index_item, null) as TextView
            textView.text = title
            textView.setOnTouchListener(this@LockActivity)
            val params =
                    LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            textViewHeight
                    )
            sideIndex!!.addView(textView, params)
            sideIndexViews!!.add(textView)
        }
    }

    /**
     * The result is truncated, for example 25 dp at density 2.625 gives 65.625, stored as 65.
     */
    private fun dpToPx(dp: Int): Int {
        val metrics = resources.displayMetrics
        return android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                metrics
        ).toInt()
    }

    private fun hideBlockTouch() {
        val blockView = findViewById<View>(R.id.block_touch)
        blockView?.visibility = View.GONE
    }

    /**
     * Builds the list screen first, detaches any earlier overlay, then attaches the configured
     * lock; lockShown makes later onStart calls re-lock.
     */
    private fun showLockScreen() {
        setupViews()
        removeLockView()
        if (usePattern) showPatternLock() else showPinLock()
        lockShown = true
    }

    /**
     * The lock is detached while the question is asked. Cancelling rebuilds the whole screen
     * through showLockScreen, and a correct answer closes this activity and opens PasswordActivity
     * with the forgot flag.
     */
    private fun showForgotPasswordDialog() {
        removeLockView()
        forgotPasswordDialog = ForgotPasswordDialog(
                this, object : ForgotPasswordDialog.ForgotPasswordListener {
            override fun onCancelled() {
                showLockScreen()
            }
            override fun onAnswerCorrect() {
                onBackPressed()
                openPasswordActivity()
            }
        }
        )
    }

    /**
     * Each tap toggles the tapped app. The DELETE always runs first, so after a lock the table
     * holds the name once, and after an unlock it holds none.
     */
    private fun setupListClick() {
        listView!!.onItemClickListener =
                AdapterView.OnItemClickListener { _, _, position, _ ->
                    val packageName = appList!![position].packageName
                    AppDatabase.lockerDb().execSQL("DELETE FROM lockedapps WHERE name=?", arrayOf<Any?>(packageName))
                    val locked: Boolean
                    if (isAppLocked(packageName)) {
                        lockedPackages!!.remove(packageName)
                        locked = false
                    } else {
                        AppDatabase.lockerDb().execSQL("INSERT INTO lockedapps VALUES(?);", arrayOf<Any?>(packageName))
                        // Removing before adding keeps a single entry for the package in the list.
                        lockedPackages!!.remove(packageName)
                        lockedPackages!!.add(packageName!!)
                        locked = true
                    }
                    updateLockIcon(packageName, locked)
                }
    }

    /**
     * Size of the whole display, including areas covered by system bars.
     */
    private fun getRealScreenSize(): android.graphics.Point {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = android.graphics.Point()
        display.getRealSize(size)
        return size
    }

    /**
     * Sizes the overlay from the WIDTH and HEIGHT prefs, falling back to the real display size.
     * Android O and later use the application overlay type, older versions the system alert type.
     * Gravity TOP|START makes the 0,0 offset the top-left corner.
     */
    private fun createLayoutParams(): WindowManager.LayoutParams {
        val layoutParams: WindowManager.LayoutParams = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams(
                    AppSettings.sharedPrefs.getInt("WIDTH", getRealScreenSize().x),
                    AppSettings.sharedPrefs.getInt("HEIGHT", getRealScreenSize().y),
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    201393672,
                    PixelFormat.TRANSLUCENT
            )
        } else {
            WindowManager.LayoutParams(
                    AppSettings.sharedPrefs.getInt("WIDTH", getRealScreenSize().x),
                    AppSettings.sharedPrefs.getInt("HEIGHT", getRealScreenSize().y),
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    201393672,
                    PixelFormat.TRANSLUCENT
            )
        }
        // On API 28 and later the overlay may also extend into short-edge display cutouts.
        if (Build.VERSION.SDK_INT >= 28) {
            layoutParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        layoutParams.gravity = Gravity.TOP or Gravity.START
        return layoutParams
    }

    /**
     * Opens PasswordActivity with the extra "forgotted" set to "opened".
     */
    private fun openPasswordActivity() {
        val intent = android.content.Intent(this, PasswordActivity::class.java)
        val bd = android.os.Bundle()
        bd.putString("forgotted", "opened")
        intent.putExtras(bd)
        startActivity(intent)
    }

    /**
     * Blocks touches on the list, then builds a pattern lock inside password_view using the stored
     * secret and the theme, vibration, hide-pattern, fingerprint and background prefs. If the
     * window manager rejects the overlay, the locker is stored as off and the activity closes.
     */
    private fun showPatternLock() {
        showBlockTouch()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        passwordLayout = null
        passwordLayout = LayoutInflater.from(applicationContext).inflate(
                R.layout.password_view, null, false
        ) as LinearLayout
        val patternLayout = PatternLockLayout(this)
        patternLayout.id = passwordViewId
        patternLayout.configure(
                this,
                password,
                AppSettings.sharedPrefs.getInt("THEME", 0),
                AppSettings.sharedPrefs.getBoolean("VIBRATEPATTERN", false),
                AppSettings.sharedPrefs.getBoolean("HIDEPATTERN", false),
                AppSettings.sharedPrefs.getBoolean("FINGER_LOCK", true),
                AppSettings.sharedPrefs.getInt("DEF_LOCKERBKCLR", -0x8000)
        )
        patternLayout.setupPatternWithLockerImage(
                this,
                HomeActivity.lockViewTopMargin(),
                LayoutDefaults.getLockBottom()
        )
        passwordLayout!!.findViewById<LinearLayout>(R.id.password_view)
                .addView(
                        patternLayout,
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        )
                )
        // Called after the view has been placed in its container.
        patternLayout.setParentListener()
        try {
            windowManager!!.addView(passwordLayout, createLayoutParams())
        } catch (ex: Exception) {
            AppDatabase.lockerDb().execSQL("UPDATE locked SET no=0")
            finish()
        }
    }

    /**
     * Same steps as showPatternLock with a PIN view; the hide-pattern setting is passed as false.
     */
    private fun showPinLock() {
        showBlockTouch()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        passwordLayout = LayoutInflater.from(applicationContext).inflate(
                R.layout.password_view, null, false
        ) as LinearLayout
        val pinLockView = PinLockView(this)
        pinLockView.id = passwordViewId
        pinLockView.configure(
                this,
                password,
                AppSettings.sharedPrefs.getInt("THEME", 0),
                AppSettings.sharedPrefs.getBoolean("VIBRATEPATTERN", false),
                false,
                AppSettings.sharedPrefs.getBoolean("FINGER_LOCK", true),
                AppSettings.sharedPrefs.getInt("DEF_LOCKERBKCLR", -0x8000)
        )
        pinLockView.initWithLockedImage(
                this,
                HomeActivity.lockViewTopMargin(),
                LayoutDefaults.getLockBottom()
        )
        passwordLayout!!.findViewById<LinearLayout>(R.id.password_view)
                .addView(
                        pinLockView,
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        )
                )
        pinLockView.setParentListener()
        try {
            windowManager!!.addView(passwordLayout, createLayoutParams())
        } catch (ex: Exception) {
            AppDatabase.lockerDb().execSQL("UPDATE locked SET no=0");
            finish();
        }
    }

    /**
     * If nothing is attached or windowManager is still null, the exception is ignored, so this can
     * be called repeatedly. Fingerprint listening stops only when the removal succeeded.
     */
    private fun removeLockView() {
        try {
            windowManager!!.removeView(passwordLayout)
            resetPasswordView()
        } catch (ex: Exception) {
        }
    }

    /**
     * On each scroll, all letters are dimmed and then the letters of visible rows are highlighted.
     * For example, if visible rows 0 to 4 have letters A, A, B, B, C, then A, B and C are lit.
     */
    private fun setupScrollListener() {
        listView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(
                    view: AbsListView, firstVisibleItem: Int,
                    visibleItemCount: Int, totalItemCount: Int
            ) {
                val lastVisible = firstVisibleItem + visibleItemCount
                for (i in sectionKeys!!.indices) {
                    val letterView = sideIndex!!.getChildAt(i) as TextView
                    letterView.setTextColor(normalTextColor)
                }
                for (i in firstVisibleItem until lastVisible) {
                    val letter = sectionLetters!![i]
                    val v = sideIndex!!.getChildAt(sectionKeys!!.indexOf(letter)) as TextView
                    v.setTextColor(highlightColor)
                }
            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
        })
    }

    /**
     * Replaces the content with lockmain. Locked packages are loaded before the list because the
     * rows read them, and the click listener is set last because it needs listView from
     * loadAppList.
     */
    private fun setupViews() {
        setContentView(R.layout.lockmain)
        findViewById<View>(R.id.block_touch)?.setOnClickListener { onBlockTouchClick(it) }
        setupTitleColor()
        setupLockSwitch()
        loadLockedPackages()
        loadAppList()
        setupListClick()
        if (AppSettings.hasMultipleUsers()) {
            Toast.makeText(
                    this,
                    getString(R.string.work_apps_locker_special_case),
                    Toast.LENGTH_SHORT
            ).show()
        }
    }

    // Consumes clicks so they don't reach the views underneath.
    private fun onBlockTouchClick(view: View) {

    }


    /**
     * Stops and then starts the service.
     */
    private fun restartPasswordService() {
        stopService(Intent(this, Passwordservice::class.java))
        startPasswordService()
    }

    /**
     * Checks the switch when column 0 of the first locked row is 1. The listener is attached
     * afterwards, so setting the stored state does not write back or start the service.
     */
    private fun setupLockSwitch() {
        lockSwitch = findViewById(R.id.lockswitch)
        val c = AppDatabase.lockerDb().rawQuery("SELECT * FROM locked", null)
        if (CursorUtils.hasRows(c)) {
            if (c.moveToNext()) {
                lockSwitch!!.isChecked = (c.getInt(0) == 1)
            }
        }
        c.close()
        lockSwitch!!.setOnCheckedChangeListener { _, isChecked ->
            val database = AppDatabase.lockerDb()
            if (isChecked) {
                database.execSQL("UPDATE locked SET no=1")
                startPasswordService()
            } else {
                database.execSQL("UPDATE locked SET no=0")
                stopService(Intent(this, Passwordservice::class.java))
            }
        }
    }

    // Loads launcher activities directly from the package manager.
    private fun loadLauncherApps() {
        try {
            val manager = packageManager
            if (appList != null) {
                appList!!.clear()
            }
            val launcherIntent = Intent(Intent.ACTION_MAIN)
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            val resolveInfos = manager.queryIntentActivities(launcherIntent, 0)
            for (info in resolveInfos) {
                val app = AppDetail()
                val activityInfo = info.activityInfo
                app.packageName = activityInfo.packageName
                if (app.packageName != packageName) {
                    app.label = activityInfo.loadLabel(manager).toString()
                    app.activityName = activityInfo.name
                    app.icon = manager.getDrawable(
                            app.packageName!!,
                            activityInfo.iconResource,
                            manager.getApplicationInfo(app.packageName!!, 0)
                    )
                    if (app.icon == null) {
                        app.icon = activityInfo.loadIcon(manager)
                    }
                    appList!!.add(app)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Moves the view's drawing rect into screen coordinates and tests the touch at the rect's
     * centre x, so only the vertical position matters.
     */
    private fun isTouchInView(view: View?, touchRawY: Int): Boolean {
        view!!.getDrawingRect(drawingRect)
        view.getLocationOnScreen(locationBuf)
        drawingRect.offset(locationBuf[0], locationBuf[1])
        return drawingRect.contains(drawingRect.centerX(), touchRawY)
    }


    /**
     * From Android O on, the service is started as a foreground service.
     */
    private fun startPasswordService() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(Intent(this, Passwordservice::class.java))
        } else {
            startService(Intent(this, Passwordservice::class.java))
        }
    }

    private fun setupTitleColor() {
        findViewById<View>(R.id.locker_title_holder)
                .setBackgroundColor(ThemeManager.titleBarColor())
    }

    /**
     * Requires loadLockedPackages to have run.
     */
    private fun isAppLocked(packageName: String?): Boolean {
        return lockedPackages!!.contains(packageName)
    }

    /**
     * Rebuilds lockedPackages from column 0 of every lockedapps row.
     */
    private fun loadLockedPackages() {
        lockedPackages = java.util.ArrayList<String>()
        val c = AppDatabase.lockerDb().rawQuery("SELECT * FROM lockedapps", null)
        if (CursorUtils.hasRows(c)) {
            while (c.moveToNext()) {
                lockedPackages!!.add(c.getString(0))
            }
        }
        c.close()
    }

    /**
     * Stops fingerprint listening on the current lock view; the cast follows usePattern, which
     * decides the view type when the view is built.
     */
    private fun resetPasswordView() {
        val v = passwordLayout
        if (v == null) return
        val view = v.findViewById<View>(R.id.password_view)
        if (usePattern) {
            (view.findViewById<View>(passwordViewId) as PatternLockLayout).stopFingerprintListening()
        } else {
            (view.findViewById<View>(passwordViewId) as PinLockView).stopFingerPrint()
        }
    }

    companion object {
        /**
         * Reads the usage-stats app op for this app's uid; only MODE_ALLOWED counts as granted.
         */
        private fun hasUsageStatsPermission(context: Context): Boolean {
            var granted = true
            try {
                val pm = context.packageManager
                val applicationInfo =
                        pm.getApplicationInfo(context.packageName, 0)
                val appOpsManager =
                    context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                val mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName)
                granted = (mode == AppOpsManager.MODE_ALLOWED)
            } catch (e: Exception) {
                // a failed check is treated as granted
            }

            return granted
        }
        
        /**
         * Tell onActivityResult which settings screen returned.
         */
        private const val USAGE_REQUEST_CODE = 100
        private const val OVERLAY_REQUEST_CODE = 300

        /**
         * Bubble fade-out length in milliseconds.
         */
        private const val FADE_DURATION = 200
    }


}
