/*
 * Holds launcher-wide state in one object: app lists, counters, the preference handle, the
 * LauncherApps service and a map from user ids to UserHandles. Broadcast receivers and a
 * LauncherApps callback pass screen, badge, user and package events to whichever AppListStore is
 * set in launcherCallbacks, and they log or drop any exceptions. Apps from other profiles are
 * keyed as "#<userId>$<packageName>"; helpers build and split these keys, and they launch apps or
 * open details through LauncherApps with the handle looked up in userHandles.
 * initPrefsAndLauncherApps must run before any method that reads sharedPrefs or launcherApps,
 * because both are lateinit and throw until assigned.
 */
package app.gl.dialog

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.UserHandle
import android.os.UserManager
import android.widget.ImageView

import androidx.preference.PreferenceManager

import app.dock.ItemInfo
import app.icons.AppDatabase
import g.app.gl.al.BadgeReceiver
import g.app.gl.al.IntentHandler
import g.app.gl.al.activity.AppDrawer

import grid.GridClickAdapter
import grid.ItemLongClickListener

object AppSettings {
    var dataListener: GridClickAdapter.OnAppClickListener? = null
    var appList: MutableList<AppDetail>? = null
    var collectedApps: MutableList<AppDetail> = ArrayList()
    var hiddenApps: MutableList<AppDetail> = ArrayList()
    /**
     * The private setter only stops callers outside AppSettings from replacing the list; they can
     * still add to or remove from it.
     */
    var pendingApps: MutableList<AppDetail> = ArrayList()
        private set
    var settingsMap: Map<*, *>? = null
    var folderItems: MutableList<AppDetail>? = null
    var widgetItems: MutableList<ItemInfo>? = null
    var layoutState: Int = 0
    var pinnedItems: MutableList<AppDetail>? = null
    var recentItems: MutableList<String>? = null
    var shortcutList: MutableList<*>? = null
    var isLoaded: Boolean = false
    var hasQuietUser: Boolean = false
    var columns: Int = 1
    var gridRows: Int = 15
    var maxLabelLength: Int = 0
    /**
     * Like pendingApps, maxFolders and maxRows can be read anywhere but reassigned only inside
     * this object.
     */
    var maxFolders: Int = 10
        private set
    var maxRows: Int = 10
        private set
    var searchResults: MutableList<*>? = null
    var pageIndex: Int = 0
    var currentPosition: Int = 0
    var prefsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var augRepo: AppStats
    /**
     * Every receiver and the package callback call this through a safe call, so events that arrive
     * while it is null are dropped silently.
     */
    var launcherCallbacks: AppListStore? = null

    val packageName: String = "g.app.gl.al"
    val folderKey: String = "g.glauncher.folder"
    val phoneTag: String = "g.gl.contactsearch"

    val defaultTag: String = "None"

    val exclamationTag: String = "!"

    val shortcutPrefix: String = "+"
    val bangShTag: String = "!sh!"
    val bangShTagDouble: String = "!sh!!"
    private val doubleBang: String = "!!"
    val plusTag: String = "++"
    val chromeTag: String = "+++"
    val overlayTag: String = "[!]"
    val folderTag: String = "DRAWER"
    val homeTag: String = "HOME"
    val userTag: String = "second"
    val separatorTag: String = "+"

    val defaultColumns: Int = 68

    // Format of a user-qualified key: "#<userId>$<packageName>"
    private val userKeyFormat: String = "#%s\$%s"

    /**
     * The LinkedHashMap keeps insertion order, which removeUserProfile relies on when it writes
     * the stored list. A null key is possible, because updateUserQuiet stores whatever appUser it
     * is given.
     */
    val userHandles: MutableMap<Long?, UserHandle> = LinkedHashMap()
    lateinit var sharedPrefs: SharedPreferences
    lateinit var launcherApps: LauncherApps
    /**
     * Only ACTION_SCREEN_ON is forwarded; intents with a null action or any other action are
     * ignored.
     */
    val receiverScreenOn: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == null) return
            if (intent.action == Intent.ACTION_SCREEN_ON) {
                launcherCallbacks?.onScreenOn()
            }
        }
    }

    val defaultSpan: Int = 4
    /**
     * Any non-null action other than the badge-count update goes to IntentHandler, so every extra
     * action this receiver is registered for ends up there.
     */
    var badgeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == null) return
            if (intent.action == "android.intent.action.BADGE_COUNT_UPDATE") {
                BadgeReceiver().handleIntent(intent)
            } else {
                IntentHandler().handle(intent)
            }
        }
    }

    /**
     * Every intent is forwarded, including one with a null action, and exceptions are swallowed.
     */
    var userReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                launcherCallbacks?.onUserEvent(intent)
            } catch (e: Exception) {
                // Failures while handling user broadcasts are ignored
            }
        }
    }
    var receiverMode: Int = 1
    /**
     * Translates each LauncherApps callback into onPackageEvent or onPackagesEvent with the
     * matching Intent action constant; a removal is reported as ACTION_PACKAGE_FULLY_REMOVED.
     */
    var packageCallback: LauncherApps.Callback = object : LauncherApps.Callback() {
        override fun onPackagesUnavailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
            try {
                launcherCallbacks?.onPackagesEvent(packageNames, user, replacing, Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)
            } catch (ex: Exception) {
                ErrorLogger.log(ex)
            }
        }

        override fun onPackageChanged(packageName: String, user: UserHandle) {
            try {
                launcherCallbacks?.onPackageEvent(packageName, user, Intent.ACTION_PACKAGE_CHANGED)
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }

        // Suspension changes are ignored, as is unsuspension below.
        override fun onPackagesSuspended(packageNames: Array<String>?, user: UserHandle?) {}
        override fun onPackageAdded(packageName: String, user: UserHandle) {
            try {
                launcherCallbacks?.onPackageEvent(packageName, user, Intent.ACTION_PACKAGE_ADDED)
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }

        override fun onPackagesAvailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
            try {
                launcherCallbacks?.onPackagesEvent(packageNames, user, replacing, Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
            } catch (ex: Exception) {
                ErrorLogger.log(ex)
            }
        }

        override fun onPackagesUnsuspended(packageNames: Array<String>?, user: UserHandle?) {}

        override fun onPackageRemoved(packageName: String, user: UserHandle) {
            try {
                launcherCallbacks?.onPackageEvent(packageName, user, Intent.ACTION_PACKAGE_FULLY_REMOVED)
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
    }

    var iconBitmap: Bitmap? = null

    var shortcutPackageMatcher: ItemLongClickListener.OnAppLongClickListener? = null

    var searchQuery: String? = null

    /** The home screen's app drawer while the launcher runs. */
    var appDrawer: AppDrawer? = null

    /**
     * Returns a string, not a Boolean: "true" only when free space is strictly greater than bytes,
     * so 1000 free against a request of 1000 gives "false". Any exception yields "notmounted".
     */
    fun checkFreeSpace(context: Context, bytes: Int): String {
        return try {
            if (context.filesDir.freeSpace > bytes) "true" else "false"
        } catch (e: Exception) {
            "notmounted"
        }
    }

    fun initPrefsAndLauncherApps(context: Context) {
        // sharedPrefs and launcherApps are assigned together, so checking sharedPrefs alone makes
        // repeat calls no-ops.
        if (this::sharedPrefs.isInitialized) return
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    }

    fun isPackageEnabled(packageName: String, user: UserHandle): Boolean = launcherApps.isPackageEnabled(packageName, user)

    /**
     * On API 26 and above, a missing package surfaces as NameNotFoundException from
     * getApplicationInfo. Below that, an empty activity list gives false.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    internal fun isAppInstalled(packageName: String, user: UserHandle): Boolean {
        return if (Build.VERSION.SDK_INT >= 26) {
            launcherApps.getApplicationInfo(packageName, 0, user) != null
        } else {
            launcherApps.getActivityList(packageName, user).isNotEmpty()
        }
    }

    fun startMainActivity(componentName: ComponentName, userId: Long?) {
        // A null or unregistered userId starts the activity in the current process's user.
        launcherApps.startMainActivity(componentName, getUserHandleFor(userId), null, null)
    }

    /**
     * When the preference was never written, animation counts as on.
     */
    fun isAnimationOn(): Boolean = sharedPrefs.getBoolean("ANIMATION", true)

    private fun applyGrayscale(imageView: ImageView) {
        // The drawable is copied through its constant state and set back before the filter is
        // applied. If the drawable or its constantState is null, the view is left without an
        // image.
        val drawable = imageView.drawable?.mutate()?.constantState?.newDrawable()
        imageView.setImageDrawable(drawable)

        // Each RGB channel becomes a third of R+G+B, and alpha is scaled to 70%. For example, (90,
        // 30, 0, 255) becomes about (39.6, 39.6, 39.6, 178.5).
        val grayScaleMatrix = floatArrayOf(
            0.33f, 0.33f, 0.33f, 0f, 0f,
            0.33f, 0.33f, 0.33f, 0f, 0f,
            0.33f, 0.33f, 0.33f, 0f, 0f,
            0f, 0f, 0f, 0.70f, 0f
        )

        imageView.colorFilter = ColorMatrixColorFilter(grayScaleMatrix)
    }

    /**
     * For user 5 this gives "#5$".
     */
    internal fun userKeyPrefix(userId: Long): String = "#" + userId + "\$"

    fun withUserPrefix(packageName: String, userId: Long?): String {
        // For example, ("com.x", 5) gives "#5$com.x", while a null user returns the plain name
        // unchanged.
        return if (userId != null) String.format(userKeyFormat, userId, packageName) else packageName
    }

    /**
     * Builds an SQL LIKE fragment that matches every key of one user; for 5 it is LIKE '#5$%'.
     */
    internal fun userLikeClause(userId: Long): String = "LIKE '" + userKeyPrefix(userId) + "%'"

    /**
     * The count includes a null-key entry if one was stored.
     */
    fun hasMultipleUsers(): Boolean = userHandles.size > 1

    /**
     * A plain package name gives null. A prefix that is not numeric throws NumberFormatException.
     */
    fun getUserIdFor(packageName: String): Long? {
        val id = splitUserKey(packageName)[0]
        return id?.toLong()
    }

    fun getUserHandleFor(userId: Long?): UserHandle =
        userHandles[userId] ?: android.os.Process.myUserHandle()

    /**
     * "#5$com.x" gives ["5", "com.x"], and "com.x" gives [null, "com.x"]. The string must be
     * non-empty, and a key starting with '#' must contain '$', or substring throws.
     */
    fun splitUserKey(packageName: String): MutableList<String?> {
        if (packageName[0] == '#') {
            val sep = packageName.indexOf('$')
            return mutableListOf(packageName.substring(1, sep), packageName.substring(sep + 1))
        }
        return mutableListOf(null, packageName)
    }

    /**
     * Returns false below Android N and whenever the query throws SecurityException.
     */
    internal fun isQuietModeEnabled(userManager: UserManager, userHandle: UserHandle): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                userManager.isQuietModeEnabled(userHandle)
            } else {
                false
            }
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * Returns true below Android N and false when the query throws SecurityException.
     */
    internal fun isUserUnlocked(userManager: UserManager, userHandle: UserHandle): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                userManager.isUserUnlocked(userHandle)
            } else {
                true
            }
        } catch (e: SecurityException) {
            false
        }
    }

    fun launchAppForUser(packageName: String, className: String, userId: Long?) {
        startMainActivity(ComponentName(packageName, className), userId)
    }

    /**
     * As an extension declared inside the object, this is callable only where AppSettings members
     * are in scope. "#10$com.x" gives PackageUser("com.x", 10), while a '#' with no '$' keeps the
     * whole string and a null user.
     */
    fun String.parseComponentKey(): PackageUser {
        if (this[0] == '#') {
            val sep = indexOf('$')
            if (sep != -1) {
                return PackageUser(substring(sep + 1), substring(1, sep).toLong())
            }
        }
        return PackageUser(this, null)
    }

    /**
     * A null view or an app that isn't disabled leaves the icon untouched.
     */
    fun applyGrayscaleIfDisabled(imageView: ImageView?, app: AccountItem) {
        if (imageView == null) return
        if (app.isDisabled()) applyGrayscale(imageView)
    }

    fun applyGrayscaleIfHidden(imageView: ImageView?, app: ItemInfo) {
        if (imageView == null) return
        if (app.isHidden()) applyGrayscale(imageView)
    }

    /**
     * Rewrites USER_PROFILES as the comma-separated ids that remain, in insertion order: with keys
     * 0, 10 and 11, removing 10 stores "0,11". A null key would be written as "null". apply()
     * saves asynchronously.
     */
    fun removeUserProfile(userId: Long) {
        userHandles.remove(userId)
        var encoded = ""
        for (key in userHandles.keys) {
            if (encoded.isNotEmpty()) {
                encoded = "$encoded,"
            }
            encoded = "$encoded$key"
        }
        sharedPrefs.edit().putString("USER_PROFILES", encoded).apply()
    }

    /**
     * Parses keys the same way parseComponentKey does: "#10$com.x" with class C launches com.x/C
     * for user 10. A key without '$', or any plain name, launches in the current user.
     */
    fun launchApp(packageName: String, className: String) {
        if (packageName[0] == '#') {
            val sep = packageName.indexOf('$')
            if (sep != -1) {
                launchAppForUser(packageName.substring(sep + 1), className, packageName.substring(1, sep).toLong())
                return
            }
        }
        startMainActivity(ComponentName(packageName, className), null)
    }

    /**
     * The !! operators throw NullPointerException when the package or class name is null.
     */
    fun openAppDetails(app: AccountItem) {
        openAppDetailsForUser(app.packageName!!, app.className!!, app.userId)
    }

    fun openDragItemDetails(dragItemInfo: ItemInfo) {
        openAppDetailsForUser(dragItemInfo.packageName!!, dragItemInfo.component!!, dragItemInfo.userId)
    }

    /**
     * Opens the system details screen for the component, in the user resolved by getUserHandleFor.
     */
    fun openAppDetailsForUser(packageName: String, className: String, appUser: Long?) {
        launcherApps.startAppDetailsActivity(ComponentName(packageName, className), getUserHandleFor(appUser), null, null)
    }

    fun updateUserQuiet(appUser: Long?, userHandle: UserHandle, userManager: UserManager) {
        if (appUser != null) {
            // Only a non-null user updates the flag. A profile whose unlock state cannot be read
            // counts as quiet, because isUserUnlocked returns false on SecurityException. Another
            // registered profile that is quiet keeps the flag set.
            fun quiet(handle: UserHandle) = isQuietModeEnabled(userManager, handle) || !isUserUnlocked(userManager, handle)
            hasQuietUser = quiet(userHandle) || userHandles.any { (user, handle) -> user != null && user != appUser && quiet(handle) }
        }
        // The handle is stored only after the check, so the loop above sees just the earlier
        // entries. A repeated appUser is skipped by user != appUser and then overwritten here.
        userHandles.put(appUser, userHandle)
    }

    /**
     * A mutable holder for an icon, its label and a flag, with no behaviour of its own.
     */
    internal class IconHolder {
        var drawable: Drawable? = null
        var label: String? = null
        var isFlagged: Boolean = false
    }

    /** Whether the drawer lists hidden apps too; it doesn't: HomeActivity.loadApps leaves them out of appList. */
    fun showsHiddenApps(): Boolean = false

    /** Greys an app's icon while its package is disabled. */
    fun decorateIcon(imageView: ImageView?, app: AppDetail) {
        // Enablement is checked for the app's own user, and a null userId falls back to the
        // current user. The !! operator throws when realPackageName is null.
        if (imageView != null && !isPackageEnabled(app.realPackageName!!, getUserHandleFor(app.userId))) applyGrayscale(imageView)
    }
}
