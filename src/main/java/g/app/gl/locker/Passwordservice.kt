/*
 * Runs as a sticky foreground service that checks every 250 ms which app is in front and covers
 * locked apps with a PIN or pattern overlay window. onCreate reads the locked and owner tables,
 * then initLocker loads settings, the locked package list and the window layout from the database.
 * initLocker then builds the lock view, installs the static locker callbacks, picks a
 * PackageSource for the API level and starts polling. Each poll compares the detected package with
 * the previous one. Entering a locked package calls releaseLock, which adds the overlay, starts
 * the FakeLock or ForFinger activities, or both, while moving to an unlocked package hides the
 * overlay. If the overlay cannot be added, a notification is posted and the locker is switched off
 * in the database.
 */
package g.app.gl.locker

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.database.Cursor
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.core.app.NotificationCompat
import androidx.fragment.app.FragmentActivity

import lockscreen.LockCallbacks

import app.lock.LockListener
import app.lock.PatternLockLayout
import app.lock.PinLockView

import app.gl.dialog.R
import g.app.gl.al.activity.LockActivity
import g.app.gl.al.activity.PasswordActivity
import g.app.gl.al.activity.locker.FakeLock
import g.app.gl.al.activity.locker.ForFinger
import app.gl.dialog.ErrorLogger

import app.icons.AppDatabase
import app.icons.PackageUtils

import java.util.TreeMap

/**
 * Passes itself as the LockListener argument to configure on the pin and pattern views, which is
 * where onUnlock and onForgotPassword belong.
 */
class Passwordservice : Service(), LockListener {

    /**
     * Static state shared by this service and other classes. locker is lateinit and is assigned
     * only in initLocker, so reading it before then throws UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var locker: LockCallbacks
        /**
         * Starts as a non-package value, so the first real package detected always counts as a
         * change.
         */
        private var previousPackage: String? = "old"
        /**
         * Holds the latest non-null result of the poll. checkPackageLock and tryStartFastLock also
         * read it, and launchFakeLock sends it as the "pname" extra.
         */
        var currentPackage: String? = ""
        private var launcherPackage: String? = ""
        /**
         * Set to true by startLock, hideLock, onUnlock and onDestroy, and cleared in releaseLock
         * before the lock path is chosen.
         */
        var isLockActive = false
    }

    private var theme = 0
    private var handler: Handler? = null

    private var pollTask: Runnable? = null
    /**
     * 250 ms gives four foreground checks per second while the service runs.
     */
    private val pollIntervalMs = 250

    private var pinView: PinLockView? = null
    private var patternView: PatternLockLayout? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    private var usageStats: UsageStatsManager? = null
    /**
     * Chosen once by initPackageSource. The poll loop dereferences it with !!, so it must be set
     * before startPolling runs.
     */
    private var packageSource: PackageSource? = null
    /**
     * fakeLockOpened and fakeLockDismissed together let consumeUnlockFlags skip one launcher
     * transition on API 26–27.
     */
    private var fakeLockOpened = false
    private var fakeLockDismissed = false

    private val isOreoOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    private val isPieOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    /**
     * True only on API 26 and 27.
     */
    private val isOreoOnly = (isOreoOrLater && !isPieOrLater)
    /**
     * Id given to the pin or pattern view so that startFingerprintListening and resetViewState can
     * find it again inside rootView.
     */
    private val passwordViewId = R.id.PASSWORD_VIEW_ID

    /**
     * Set to true when the overlay is shown and to false by hideLockView. The poll loop uses it as
     * the "overlay is up" marker when the user moves to an unlocked app.
     */
    private var showHome = false
    /**
     * Filled in initLocker from the lockedapps table. isLockedApp uses !!, so it must not be
     * called before initLocker.
     */
    private var lockedApps: MutableList<String?>? = null
    private var foregroundPackage: String? = null
    /**
     * onCreate clears this when the tables say the locker is off. isLockedApp then rejects every
     * package.
     */
    private var serviceEnabled = true
    private var patternMode = false
    private var fingerAvailable = false

    private var windowManager: WindowManager? = null
    private var rootView: LinearLayout? = null
    /**
     * Read from the second column of the password table and handed to the lock views and to
     * FakeLock as an extra.
     */
    private var password: String? = null

    /**
     * bottomMargin comes from the theme table's third column, and topMargin from the augutils
     * "statusHeight" row.
     */
    private var bottomMargin = 0
    private var topMargin = 0
    /**
     * Read from augutils "defaultLockerBk". A value of 0 counts as unset and is replaced in
     * initLocker.
     */
    private var defaultBackgroundColor = 0
    private var screenWidth = 0
    private var screenHeight = 0
    private var screenReceiver: BroadcastReceiver? = null

    private var hidePattern = false
    private var useFinger = false
    private var vibrate = false
    private var adaptive = false

    /**
     * The Runnable reschedules itself on the main handler after every run, whatever it found. It
     * only stops through removeCallbacks in onDestroy.
     */
    private fun startPolling() {
        handler = PackageUtils.mainHandler()
        pollTask = object : Runnable {
            override fun run() {
                // A null result means the source could not decide. In that case currentPackage and
                // previousPackage stay as they were.
                foregroundPackage = packageSource!!.getSourcePackage()
                if (foregroundPackage != null) {
                    currentPackage = foregroundPackage
                    // Acts only on a change of package, and the && means consumeUnlockFlags runs,
                    // and resets its flags, only then. Example: staying in locked app A for ten
                    // polls locks on the first poll; the next nine see A == A and do nothing.
                    if (currentPackage != previousPackage && consumeUnlockFlags()) {
                        if (isLockedApp(currentPackage)) {
                            previousPackage = currentPackage
                            releaseLock()
                        } else if (showHome) {
                            locker.hideLock(true)
                        }
                    }
                    // Recorded on every non-null poll, so the next change is measured against the
                    // package seen last.
                    previousPackage = currentPackage
                }
                handler!!.postDelayed(this, pollIntervalMs.toLong())
            }
        }
        // The first check runs one interval after start, not immediately.
        handler!!.postDelayed(pollTask!!, pollIntervalMs.toLong())
    }

    /**
     * The service's own package is never locked, so its FakeLock, ForFinger and PasswordActivity
     * screens cannot trigger a lock. Otherwise the result is plain membership in lockedApps.
     */
    private fun isLockedApp(pkg: String?): Boolean {
        if (!serviceEnabled) return false
        if (packageName == pkg) return false
        return lockedApps!!.contains(pkg)
    }

    /**
     * Takes the usage stats of the last 10 s and picks the entry with the greatest lastTimeUsed.
     * It then reads every event in the window down to the last one. The candidate is returned only
     * if that last event moved the same package to the foreground. Example: stats favour B and the
     * last event is B MOVE_TO_FOREGROUND, so B is returned; if the last event was a background
     * move, the result is null.
     */
    private fun findForegroundApp(): String? {
        val usageStatsManager = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
        val endTime = System.currentTimeMillis()
        // The stats query ends 1 s after now and the event query 30 s after now, so events stamped
        // just after the clock reading are still included.
        val beginTime = endTime - 10000L
        val usageStatsList =
            usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime + 1000L)
        if (usageStatsList == null || usageStatsList.isEmpty()) return null
        // TreeMap keys sort ascending, so lastKey is the most recent use. Entries with the same
        // timestamp overwrite each other, and the later one in list order wins.
        val mySortedMap = TreeMap<Long, UsageStats>()
        for (usageStats in usageStatsList) {
            mySortedMap[usageStats.lastTimeUsed] = usageStats
        }
        if (mySortedMap.isEmpty()) return null
        val lastStats = mySortedMap[mySortedMap.lastKey()]!!
        val candidate = lastStats.packageName
        try {
            val usageEvents = usageStatsManager.queryEvents(beginTime, endTime + 30000L)
            val event = UsageEvents.Event()
            if (usageEvents != null) {
                // getNextEvent refills the same Event object, so after the loop it holds only the
                // final event.
                while (usageEvents.hasNextEvent()) {
                    usageEvents.getNextEvent(event)
                }
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && candidate == event.packageName) {
                    // The own ForFinger screen counts as no answer, so showing it does not change
                    // currentPackage.
                    if (candidate == getPackageName() && event.className == ForFinger::class.java.name) return null
                    return candidate
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Same selection as findForegroundApp, used on API 26–27. When the own FakeLock activity comes
     * to the front, it marks it as opened and not yet dismissed. It returns the own package name,
     * which isLockedApp then rejects.
     */
    private fun findForegroundAppWithFake(): String? {
        val usageStatsManager = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
        val endTime = System.currentTimeMillis()
        val beginTime = endTime - 10000L
        val usageStatsList =
            usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, beginTime, endTime + 1000L)
        if (usageStatsList == null || usageStatsList.isEmpty()) return null
        val mySortedMap = TreeMap<Long, UsageStats>()
        for (usageStats in usageStatsList) {
            mySortedMap[usageStats.lastTimeUsed] = usageStats
        }
        if (mySortedMap.isEmpty()) return null
        val lastStats = mySortedMap[mySortedMap.lastKey()]!!
        val candidate = lastStats.packageName
        try {
            val usageEvents = usageStatsManager.queryEvents(beginTime, endTime + 30000L)
            val event = UsageEvents.Event()
            if (usageEvents != null) {
                while (usageEvents.hasNextEvent()) {
                    usageEvents.getNextEvent(event)
                }
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND && candidate == event.packageName) {
                    if (candidate == getPackageName()) {
                        if (event.className == ForFinger::class.java.name) return null
                        if (event.className == FakeLock::class.java.name) {
                            fakeLockOpened = true
                            fakeLockDismissed = false
                        }
                    }
                    // Unlike findForegroundApp, the own package is returned here except for
                    // ForFinger.
                    return candidate
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Used on API 28 and above. It caches the UsageStatsManager in usageStats and checks each
     * condition in turn. The own FakeLock counts as no answer, and exceptions are logged rather
     * than dropped.
     */
    private fun findForegroundAppFallback(): String? {
        if (usageStats == null) {
            usageStats = getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
        }
        val currentMillis = System.currentTimeMillis()
        val beginTime = currentMillis - 10000L
        val stats = usageStats!!.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY, beginTime, currentMillis + 10000L
        )
        if (stats == null || stats.isEmpty()) return null
        val mySortedMap = TreeMap<Long, UsageStats>()
        for (entry in stats) {
            mySortedMap[entry.lastTimeUsed] = entry
        }
        // stats is non-empty at this point, so the map has at least one key and lastKey cannot
        // throw.
        val lastStats = mySortedMap[mySortedMap.lastKey()]
        try {
            val candidate = lastStats!!.packageName
            val usageEvents = usageStats!!.queryEvents(beginTime, currentMillis + 30000L)
            val event = UsageEvents.Event()
            if (usageEvents != null) {
                while (usageEvents.hasNextEvent()) {
                    usageEvents.getNextEvent(event)
                }
                if (event.eventType != UsageEvents.Event.MOVE_TO_FOREGROUND) return null
                if (candidate != event.packageName) return null
                if (candidate == getPackageName() && event.className == FakeLock::class.java.name) return null
                return candidate
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
        return null
    }

    /**
     * Used on API 21. It reads the processState field of RunningAppProcessInfo by reflection. If
     * the field is missing, processState stays null, no process matches and the result is null.
     * Otherwise it returns the first package of the first foreground process with REASON_UNKNOWN
     * whose processState equals 2.
     */
    private fun findForegroundProcessPackage(): String? {
        var packageName: String? = null
        var field: java.lang.reflect.Field? = null
        try {
            field =
                ActivityManager.RunningAppProcessInfo::class.java.getDeclaredField("processState")
        } catch (e: Exception) {
        }
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (runningAppProcessInfo in activityManager.runningAppProcesses) {
            if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && runningAppProcessInfo.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
                var processState: Int? = null
                if (field != null) {
                    try {
                        processState = field.getInt(runningAppProcessInfo)
                    } catch (e: Exception) {
                        processState = null
                    }
                }
                if (processState != null && processState == 2) {
                    packageName = runningAppProcessInfo.pkgList[0]
                    break
                }
            }
        }
        return packageName
    }

    /**
     * Called first in onCreate, so the service is in the foreground before any database work.
     * Notification id 1337 is kept apart from the 1338 used by postNoDrawNotification.
     */
    private fun startForegroundNotice() {
        if (isOreoOrLater) {
            val channel = NotificationChannel(
                "noti.augl", getString(R.string.locker_noti_title), NotificationManager.IMPORTANCE_MIN
            )
            channel.enableLights(false)
            channel.enableVibration(false)
            channel.setSound(null, null)
            channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
            channel.setShowBadge(false)
            // Importance is lowered before createNotificationChannel, so LOW is the value
            // registered for the channel.
            channel.importance = NotificationManager.IMPORTANCE_LOW
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
        val builder = NotificationCompat.Builder(this, "noti.augl")
        builder.setSmallIcon(R.drawable.gl_icon_small_transparent)
        builder.setContentTitle(getString(R.string.locker_noti_title))
        builder.setContentText(getString(R.string.locker_noti_content))
        builder.setPriority(Notification.PRIORITY_MIN)
        builder.setVisibility(Notification.VISIBILITY_SECRET)
        builder.setSound(null)
        startForeground(1337, builder.build())
    }

    /**
     * On API 28 and above it returns true without checking hardware. API 23–27 ask
     * FingerprintManager, and older levels return false. The result gates launchFingerLock.
     */
    private fun hasFingerprint(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return true
            } else {
                val fingerprintManager =
                    applicationContext.getSystemService(FINGERPRINT_SERVICE)
                return if (fingerprintManager != null) (fingerprintManager as FingerprintManager).isHardwareDetected() else false
            }
        }
        return false
    }

    /**
     * Removes any current overlay without animation, then lets tryStartFastLock handle the lock.
     * Only when that returns false is the overlay shown through locker.showLock, which reaches
     * startLock.
     */
    private fun releaseLock() {
        locker.hideLock(false)
        isLockActive = false
        if (tryStartFastLock()) return
        locker.showLock()
    }

    /**
     * Used when the password is forgotten. It sends the user home if the overlay was up, then
     * opens PasswordActivity, which also removes the overlay.
     */
    private fun exitLock() {
        showHomeScreen()
        launchPasswordActivity()
    }

    /**
     * The request code comes from the current time cut to Int, so calls made at different moments
     * get different codes. Apps targeting API 31 or later must give a mutability flag, which
     * FLAG_IMMUTABLE provides.
     */
    private fun createLockPendingIntent(): PendingIntent {
        val intent = Intent(this, LockActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        return PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The launcher package is compared with currentPackage in tryStartFastLock and
     * consumeUnlockFlags.
     */
    private fun loadLauncherPackage() {
        val packageManager = getPackageManager()
        launcherPackage = PackageUtils.getLauncherPackage(packageManager)
    }

    /**
     * Finds the lock view through password_view and then passwordViewId. The cast relies on
     * patternMode matching the view type built in initLocker. Callers reach this through
     * onActivityReady, which swallows any exception.
     */
    private fun startFingerprintListening(activity: FragmentActivity) {
        if (patternMode) {
            val pattern =
                rootView!!.findViewById<View>(R.id.password_view).findViewById<View>(
                    passwordViewId
                ) as PatternLockLayout
            pattern.startFingerprintListening(activity)
        } else {
            val pin =
                rootView!!.findViewById<View>(R.id.password_view).findViewById<View>(
                    passwordViewId
                ) as PinLockView
            pin.startFingerPrint(activity)
        }
    }

    /**
     * Posted when the overlay cannot be added. It uses a high-importance channel, and tapping it
     * opens LockActivity and clears the notification. Id 1338 keeps it from replacing the
     * foreground notification.
     */
    private fun postNoDrawNotification() {
        val systemService = getSystemService(NOTIFICATION_SERVICE)
        if (systemService == null) return
        val notificationManager = systemService as NotificationManager
        val builder: Notification.Builder
        if (isOreoOrLater) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    "aug l", getString(R.string.locker_noti_title), NotificationManager.IMPORTANCE_HIGH
                )
            )
            builder = Notification.Builder(this, "aug l")
                .setContentTitle(getString(R.string.locker_noti_title))
                .setContentText(getString(R.string.no_draw_notification))
        } else {
            builder = Notification.Builder(this)
                .setContentTitle(getString(R.string.locker_noti_title))
                .setContentText(getString(R.string.no_draw_notification))
        }
        builder.setSmallIcon(R.drawable.no_draw_alert_noti)
        builder.setContentIntent(createLockPendingIntent())
        builder.setAutoCancel(true)
        notificationManager.notify(1338, builder.build())
    }

    /**
     * On API 26–27, after FakeLock was opened and then dismissed through onFakeLockDismissed, the
     * next change to the launcher returns false once and clears both flags. The poll then neither
     * locks nor hides for that change, though previousPackage still moves to the launcher. In
     * every other case it returns true.
     */
    private fun consumeUnlockFlags(): Boolean {
        if (isOreoOnly && fakeLockOpened && currentPackage == launcherPackage && fakeLockDismissed) {
            fakeLockOpened = false
            fakeLockDismissed = false
            return false
        }
        return true
    }

    /**
     * showHome is true only while the overlay is shown, so the home screen is opened only in that
     * case.
     */
    private fun showHomeScreen() {
        if (showHome) {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * Sends every lock setting as an extra so that FakeLock can draw the same lock for
     * currentPackage. NEW_TASK is required to start an activity from a service context, and
     * NO_HISTORY keeps it out of the back stack once it is left.
     */
    private fun launchFakeLock() {
        val intent = Intent(this, FakeLock::class.java)
        intent.putExtra("Adaptive", adaptive)
        intent.putExtra("Hipdep", hidePattern)
        intent.putExtra("theme", theme)
        intent.putExtra("password", password)
        intent.putExtra("pattern", patternMode)
        intent.putExtra("useFinger", useFinger)
        intent.putExtra("defBkClr", defaultBackgroundColor)
        intent.putExtra("vibrate", vibrate)
        intent.putExtra("pname", currentPackage)
        intent.putExtra("bottomM", bottomMargin)
        intent.putExtra("topM", topMargin)
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Does nothing when hasFingerprint returned false in initLocker.
     */
    private fun launchFingerLock() {
        if (fingerAvailable) {
            val intent = Intent(this, ForFinger::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * The "forgotted" extra marks that the request comes from the service. The overlay is removed
     * after the activity starts so it does not cover it.
     */
    private fun launchPasswordActivity() {
        val intent = Intent(this, PasswordActivity::class.java)
        val bundle = Bundle()
        bundle.putString("forgotted", "fromService")
        intent.putExtras(bundle)
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        removeLockView()
    }

    /**
     * Inflates a fresh root each time it shows the lock; the identity check in hideLockView relies
     * on this. The same patternView from initLocker is reused. The icon falls back from the
     * package's own icon to getApplicationIcon and then to the default activity icon.
     */
    private fun showPatternView() {
        // A View can have only one parent, and patternView may still sit in the previous root.
        // Without detaching it here, the addView below would throw IllegalStateException.
        if (rootView != null) rootView!!.removeAllViews()
        val inflater = LayoutInflater.from(applicationContext)
        rootView = inflater.inflate(
            R.layout.password_view, null as ViewGroup?, false
        ) as LinearLayout
        val packageManager = getPackageManager()
        var drawable: Drawable?
        try {
            val applicationInfo: ApplicationInfo? =
                packageManager.getPackageInfo(currentPackage!!, 0).applicationInfo
            drawable = packageManager.getDrawable(currentPackage!!, applicationInfo!!.icon, null)
                ?: packageManager.getApplicationIcon(currentPackage!!)
        } catch (e: Exception) {
            try {
                drawable = packageManager.getApplicationIcon(currentPackage!!)
            } catch (ignored: Exception) {
                drawable = packageManager.defaultActivityIcon
            }
        }
        patternView!!.applyIconBackground(adaptive, drawable)
        rootView!!.addView(
            patternView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        patternView!!.setParentListener()
        try {
            // If the window manager refuses the overlay, onLockError posts a notification and
            // switches the locker off.
            windowManager!!.addView(rootView, layoutParams)
        } catch (e: Exception) {
            onLockError()
        }
    }

    /**
     * Same steps as showPatternView, but for the reused pinView and its applyIcon call.
     */
    private fun showPinView() {
        if (rootView != null) rootView!!.removeAllViews()
        val inflater = LayoutInflater.from(applicationContext)
        rootView = inflater.inflate(
            R.layout.password_view, null as ViewGroup?, false
        ) as LinearLayout
        val packageManager = getPackageManager()
        var drawable: Drawable?
        try {
            val applicationInfo: ApplicationInfo? =
                packageManager.getPackageInfo(currentPackage!!, 0).applicationInfo
            drawable = packageManager.getDrawable(currentPackage!!, applicationInfo!!.icon, null)
                ?: packageManager.getApplicationIcon(currentPackage!!)
        } catch (e: Exception) {
            try {
                drawable = packageManager.getApplicationIcon(currentPackage!!)
            } catch (ignored: Exception) {
                drawable = packageManager.defaultActivityIcon
            }
        }
        pinView!!.applyIcon(adaptive, drawable)
        rootView!!.addView(
            pinView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        pinView!!.setParentListener()
        try {
            windowManager!!.addView(rootView, layoutParams)
        } catch (e: Exception) {
            onLockError()
        }
    }

    /**
     * Always clears showHome, even when nothing is attached. The animated path posts a fade at 200
     * ms and a removal at 500 ms. If the second post fails, or the posting throws, the view is
     * removed at once.
     */
    private fun hideLockView(animate: Boolean) {
        showHome = false
        if (rootView == null) return
        if (rootView!!.parent == null) return
        if (animate) {
            try {
                val postHandler = PackageUtils.mainHandler()
                // The fade starts at 200 ms and lasts 300 ms, so it ends at 500 ms, when the view
                // is removed. A lock shown meanwhile has a new root, which is left alone.
                val fading = rootView
                postHandler.postDelayed({ if (rootView === fading) fadeOutView() }, 200L)
                val postedAll = postHandler.postDelayed({ if (rootView === fading) hideLockViewDelayed() }, 500L)
                if (!postedAll) removeLockView()
                return
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
        removeLockView()
    }

    /**
     * Animates rootView's alpha to 0 over 300 ms. The alpha is not reset here, since every later
     * show inflates a new root.
     */
    private fun fadeOutView() {
        val objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
            rootView, PropertyValuesHolder
                .ofFloat("Alpha", 0f)
        )
        objectAnimator.setDuration(300L)
        objectAnimator.start()
    }

    private fun hideLockViewDelayed() {
        removeLockView()
    }

    /**
     * Acts only when the root is attached to a window. After removing it, resetViewState stops
     * fingerprint listening, and any error is logged.
     */
    private fun removeLockView() {
        try {
            if (rootView != null && rootView!!.parent != null) {
                windowManager!!.removeView(rootView)
                resetViewState()
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    // Chooses how the foreground app is detected, depending on the API level
    private fun initPackageSource() {
        val sdk = Build.VERSION.SDK_INT
        // API 21 uses process state. API 22–25 uses usage events. API 26–27 uses usage events and
        // tracks FakeLock. API 28 and above uses the fallback, which hides FakeLock.
        if (sdk == 21) {
            packageSource = object : PackageSource {
                override fun getSourcePackage(): String? {
                    return findForegroundProcessPackage()
                }
            }
            return
        }
        if (sdk < Build.VERSION_CODES.O) {
            packageSource = object : PackageSource {
                override fun getSourcePackage(): String? {
                    return findForegroundApp()
                }
            }
            return
        }
        if (sdk < Build.VERSION_CODES.P) {
            packageSource = object : PackageSource {
                override fun getSourcePackage(): String? {
                    return findForegroundAppWithFake()
                }
            }
            return
        }
        packageSource = object : PackageSource {
            override fun getSourcePackage(): String? {
                return findForegroundAppFallback()
            }
        }
    }

    /**
     * Must run once, after onCreate has checked the locked and owner tables. It loads settings,
     * builds the window parameters and lock view, and installs the callbacks. It then starts
     * polling. The screen-off receiver runs checkPackageLock, so a locked app that was open is
     * locked again before the screen comes back on.
     */
    private fun initLocker() {
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                if (intent.action == Intent.ACTION_SCREEN_OFF) {
                    checkPackageLock()
                }
            }
        }
        registerReceiver(screenReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
        })
        // A non-zero first column selects pattern mode, and the second column is the password;
        // when there are several rows, the last one wins. An empty table sets the password to
        // empty and calls disableLocker.
        var query: Cursor = AppDatabase.readDatabase().rawQuery(
            "SELECT * FROM password", null
        )
        run {
            if (query.count == 0) {
                password = ""
                disableLocker()
            } else {
                while (query.moveToNext()) {
                    patternMode = (query.getInt(0) != 0)
                    password = query.getString(1)
                }
            }
            query.close()
        }
        query = AppDatabase.readDatabase().rawQuery(
            "SELECT * FROM passwordpattern", null
        )
        // Both flags are true only when the stored column equals 1.
        run {
            while (query.moveToNext()) {
                hidePattern = (query.getInt(0) == 1)
                vibrate = (query.getInt(1) == 1)
            }
            query.close()
        }
        query = AppDatabase.readDatabase().rawQuery(
            "SELECT * FROM augutils", null
        )
        // Rows are key and value pairs. toInt throws NumberFormatException on a non-numeric value,
        // which reaches onCreate's catch, where it is logged and the service stops.
        run {
            while (query.moveToNext()) {
                if (query.getString(0) == "finger") {
                    useFinger = (query.getString(1) == "true")
                    continue
                }
                if (query.getString(0) == "statusHeight") {
                    val value = query.getString(1)
                    topMargin = value.toInt()
                    continue
                }
                if (query.getString(0) == "defaultLockerBk") {
                    val value = query.getString(1)
                    defaultBackgroundColor = value.toInt()
                }
            }
            query.close()
        }
        if (defaultBackgroundColor == 0) defaultBackgroundColor = -32768
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val point = Point()
        // getRealSize includes the system bars, so the overlay spans the full physical screen.
        windowManager!!.getDefaultDisplay().getRealSize(point)
        screenWidth = point.x
        screenHeight = point.y
        query = AppDatabase.readDatabase().rawQuery(
            "SELECT * FROM theme", null
        )
        // When there are several rows, the last theme row wins.
        while (query.moveToNext()) {
            adaptive = (query.getInt(0) == 1)
            theme = query.getInt(1)
            bottomMargin = query.getInt(2)
        }
        query.close()
        // Each locked package comes from the first column of lockedapps.
        lockedApps = ArrayList()
        query = AppDatabase.lockerDb().rawQuery(
            "SELECT * FROM lockedapps", null
        )
        if (query.count != 0) {
            while (query.moveToNext()) lockedApps!!.add(query.getString(0))
        }
        query.close()
        // The database is closed after reading. disableLocker reopens it itself.
        AppDatabase.close()
        loadLauncherPackage()
        fingerAvailable = hasFingerprint()
        // Apps targeting API 26 or later must use TYPE_APPLICATION_OVERLAY for overlays. Older
        // levels use TYPE_SYSTEM_ALERT with the same flags value.
        if (isOreoOrLater) {
            layoutParams = WindowManager.LayoutParams(
                screenWidth, screenHeight, 0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 201393672, PixelFormat.TRANSLUCENT
            )
            // On API 28 and above, SHORT_EDGES lets the overlay extend into a display cutout.
            if (isPieOrLater) {
                layoutParams!!.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        } else {
            layoutParams = WindowManager.LayoutParams(
                screenWidth, screenHeight, 0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 201393672, PixelFormat.TRANSLUCENT
            )
        }
        layoutParams!!.gravity = Gravity.TOP or Gravity.START
        layoutParams!!.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val inflater = LayoutInflater.from(applicationContext)
        rootView = inflater.inflate(
            R.layout.password_view, null as ViewGroup?, false
        ) as LinearLayout
        // Only the view matching patternMode is created. Later code uses !! on that one, so
        // patternMode must not change while the service lives.
        if (patternMode) {
            patternView = PatternLockLayout(this)
            patternView!!.id = passwordViewId
            patternView!!.configure(
                this, password!!, theme, vibrate, hidePattern, useFinger, defaultBackgroundColor
            )
            patternView!!.setupPatternNoListener(null, topMargin, bottomMargin)
        } else {
            pinView = PinLockView(this)
            pinView!!.id = passwordViewId
            pinView!!.configure(
                this, password!!, theme, vibrate, false, useFinger, defaultBackgroundColor
            )
            pinView!!.initPlain(null, topMargin, bottomMargin)
        }
        // This service uses the object, and other classes reach it through the companion. hideLock
        // also forwards the hide to FakeLock.callback when set and dismisses ForFinger, swallowing
        // errors. onFakeLockDismissed sets the flag read by consumeUnlockFlags before hiding.
        locker = object : LockCallbacks {
            override fun onActivityReady(activity: FragmentActivity, listen: Boolean) {
                if (listen) {
                    try {
                        startFingerprintListening(activity)
                    } catch (e: Exception) {
                    }
                }
            }

            override fun showLock() {
                startLock()
            }

            override fun hideLock(animate: Boolean) {
                try {
                    isLockActive = true
                    hideLockView(animate)
                    if (FakeLock.callback != null) {
                        FakeLock.callback!!.hideLock(animate)
                    }
                    ForFinger.dismiss()
                } catch (e: Exception) {
                }
            }

            override fun onFakeLockDismissed(animate: Boolean) {
                fakeLockDismissed = true
                hideLock(animate)
            }
        }
        // packageSource must exist before startPolling, because the poll dereferences it.
        initPackageSource()
        startPolling()
    }

    private fun startLock() {
        isLockActive = true
        showPinOrPatternLock()
    }

    /**
     * Uses the same lookup as startFingerprintListening and stops fingerprint listening on the
     * view that was shown.
     */
    private fun resetViewState() {
        if (patternMode) {
            val pattern =
                rootView!!.findViewById<View>(R.id.password_view).findViewById<View>(
                    passwordViewId
                ) as PatternLockLayout
            pattern.stopFingerprintListening()
        } else {
            val pin =
                rootView!!.findViewById<View>(R.id.password_view).findViewById<View>(
                    passwordViewId
                ) as PinLockView
            pin.stopFingerPrint()
        }
    }

    private fun onLockError() {
        postNoDrawNotification()
        disableLocker()
    }

    /**
     * Sets no to 0 in the locked table. onCreate stops the service unless that column is 1, so the
     * locker stays off on later starts. Errors are ignored.
     */
    private fun disableLocker() {
        try {
            AppDatabase.open(this)
            AppDatabase.lockerDb().execSQL(
                "UPDATE locked SET no=0"
            )
            AppDatabase.close()
            stopSelf()
        } catch (e: Exception) {
        }
    }

    /**
     * Does nothing until a package has been detected. Otherwise it rebuilds the lock for the
     * current locked app through releaseLock.
     */
    private fun checkPackageLock() {
        val pkg = currentPackage ?: return
        if (isLockedApp(pkg)) {
            previousPackage = currentPackage
            releaseLock()
        }
    }

    // Returns true when the lock was already handled without the overlay alone
    private fun tryStartFastLock(): Boolean {
        // On API 28 and above, the own package needs nothing. A non-launcher app without
        // fingerprint use gets only the overlay. Otherwise the overlay is shown and FakeLock is
        // started on top of it.
        if (isPieOrLater) {
            if (currentPackage == getPackageName()) return true
            if (currentPackage != launcherPackage && !useFinger) {
                locker.showLock()
                return true
            }
            showPinOrPatternLock()
            launchFakeLock()
            return true
        }
        // On API 26–27 a locked launcher gets only FakeLock. Every other case returns false, so
        // releaseLock shows the overlay.
        if (isOreoOrLater && currentPackage == launcherPackage) {
            launchFakeLock()
            return true
        }
        return false
    }

    /**
     * Below API 28, ForFinger is also started when fingerprint hardware exists.
     */
    private fun showPinOrPatternLock() {
        if (patternMode) {
            showPatternView()
        } else {
            showPinView()
        }
        showHome = true
        if (!isPieOrLater) {
            launchFingerLock()
        }
    }

    /**
     * The unlock is handled by the same hideLock path as the poll loop, with the fade.
     */
    override fun onUnlock() {
        isLockActive = true
        locker.hideLock(true)
    }

    /**
     * Returning null means the service cannot be bound, only started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * rootView is still null here, so hideLockView only clears showHome. Any locked row other than
     * 1, or any owner row equal to 1, stops the service before initLocker runs. Empty tables leave
     * serviceEnabled true. Any exception is logged and stops the service.
     */
    override fun onCreate() {
        startForegroundNotice()
        hideLockView(false)
        try {
            AppDatabase.open(this)
            var query: Cursor = AppDatabase.lockerDb().rawQuery(
                "SELECT * FROM locked", null
            )
            while (query.moveToNext()) {
                if (query.getInt(0) != 1) {
                    serviceEnabled = false
                    query.close()
                    AppDatabase.close()
                    stopSelf()
                    return
                }
                serviceEnabled = true
            }
            query.close()
            query = AppDatabase.lockerDb().rawQuery(
                "SELECT * FROM owner", null
            )
            while (query.moveToNext()) {
                if (query.getInt(0) == 1) {
                    serviceEnabled = false
                    query.close()
                    AppDatabase.close()
                    stopSelf()
                    return
                }
                serviceEnabled = true
            }
            query.close()
            initLocker()
        } catch (e: Exception) {
            ErrorLogger.log(e)
            stopSelf()
        }
    }

    /**
     * Removes the overlay without animation, then unregisters the receiver and stops the poll loop
     * within the same try.
     */
    override fun onDestroy() {
        isLockActive = true
        hideLockView(false)
        try {
            unregisterReceiver(screenReceiver)
            if (handler != null) handler!!.removeCallbacks(pollTask!!)
        } catch (e: Exception) {
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The intent itself
     * is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startID: Int): Int {
        return START_STICKY
    }

    /**
     * Opens the password-reset path through exitLock.
     */
    override fun onForgotPassword() {
        exitLock()
    }

    /**
     * A single-method interface, so the poll loop calls one function whichever detection strategy
     * initPackageSource picked.
     */
    private interface PackageSource {
        fun getSourcePackage(): String?
    }
}
