/*
 * Shared fixtures for the launcher tests. install makes an app visible both to the package manager
 * and to LauncherApps, and storeItem writes a placement row into drag_drop_table for the home
 * screen to show. touch, drag and center send pointer events at screen positions.
 * RecordingLauncherApps replaces Robolectric's LauncherApps shadow in tests that list it in
 * @Config; it keeps every started activity and shortcut in lists shared by all instances, which
 * tests read or clear themselves.
 */
package g.app.gl.al

import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Process
import app.icons.AppDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Installs launchable apps on Robolectric's device and stores home rows, for the tests. */
object TestApps {
    /**
     * This is a getter rather than a stored value, so each call reads the application Robolectric
     * created for the currently running test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Each app gets exactly one exported activity. The label is set on both the application and
     * the activity, and metaData, when given, is attached to the activity.
     */
    fun install(packageName: String, className: String, label: String, metaData: android.os.Bundle? = null) {
        val app = ApplicationInfo()
        app.packageName = packageName
        app.nonLocalizedLabel = label
        val activity = ActivityInfo()
        activity.packageName = packageName
        activity.name = className
        activity.nonLocalizedLabel = label
        activity.applicationInfo = app
        activity.exported = true
        activity.metaData = metaData
        val info = PackageInfo()
        info.packageName = packageName
        info.applicationInfo = app
        info.activities = arrayOf(activity)
        // Installing the PackageInfo lets the package manager resolve the package and its
        // activity.
        shadowOf(context.packageManager).installPackage(info)
        // LauncherActivityInfo has no public constructor, so the hidden one taking a
        // LauncherActivityInfoInternal is opened by reflection. The result is added for the
        // current user so that LauncherApps lists the activity as launchable.
        val constructor = LauncherActivityInfo::class.java.getDeclaredConstructor(Context::class.java, LauncherActivityInfoInternal::class.java)
        constructor.isAccessible = true
        val launcherInfo = constructor.newInstance(context, LauncherActivityInfoInternal(activity, null, Process.myUserHandle()))
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), launcherInfo)
    }

    fun component(packageName: String, className: String) = ComponentName(packageName, className)

    /** Sends a touch at the screen point through the activity. */
    fun touch(activity: android.app.Activity, action: Int, x: Float, y: Float) {
        // Down time and event time are both the current uptime, and the final 0 is the meta state,
        // so no modifier keys are held.
        val now = android.os.SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /** Long-presses the view through the activity and releases at the screen point target gives then. */
    fun drag(activity: android.app.Activity, view: android.view.View, target: () -> Pair<Float, Float>) {
        // The press starts at the view's visible centre. The long click is performed directly
        // rather than by waiting out the long-press timeout, and idling then runs whatever the
        // long click posted.
        val (sx, sy) = center(view)
        touch(activity, android.view.MotionEvent.ACTION_DOWN, sx, sy)
        view.performLongClick()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        // target is evaluated only after the long click has been processed, so it can locate views
        // that appear as a result.
        val (x, y) = target()
        touch(activity, android.view.MotionEvent.ACTION_MOVE, x, y)
        touch(activity, android.view.MotionEvent.ACTION_UP, x, y)
    }

    /** The centre of the view on screen. */
    fun center(view: android.view.View): Pair<Float, Float> {
        val rect = android.graphics.Rect()
        view.getGlobalVisibleRect(rect)
        return Pair(rect.exactCenterX(), rect.exactCenterY())
    }

    /** Stores a home row: page, cell, package, class. */
    fun storeItem(page: Int, x: Int, y: Int, packageName: String, className: String, label: String? = null): Long {
        val values = android.content.ContentValues()
        values.put("pageid", page); values.put("x", x); values.put("y", y); values.put("spanx", 1); values.put("spany", 1)
        values.put("pname", packageName); values.put("cname", className); values.put("label", label)
        return AppDatabase.database.insert("drag_drop_table", null, values)
    }
}

/** Records the activities and shortcuts that LauncherApps starts, which Robolectric's LauncherApps drops. */
@org.robolectric.annotation.Implements(LauncherApps::class)
class RecordingLauncherApps : org.robolectric.shadows.ShadowLauncherApps() {
    /**
     * Because the signature matches the platform method, Robolectric routes
     * LauncherApps.startMainActivity here; the component is recorded and nothing is launched.
     */
    @org.robolectric.annotation.Implementation
    fun startMainActivity(component: ComponentName, user: android.os.UserHandle, sourceBounds: android.graphics.Rect?, opts: android.os.Bundle?) {
        started.add(component)
    }

    /** Records "package/id" of each started shortcut (Robolectric's startShortcut throws). */
    @org.robolectric.annotation.Implementation
    override fun startShortcut(packageName: String, shortcutId: String, sourceBounds: android.graphics.Rect?, startActivityOptions: android.os.Bundle?, user: android.os.UserHandle) {
        shortcuts.add("$packageName/$shortcutId")
    }

    /**
     * These lists are static, so they outlive each shadow instance and each test. A test must
     * clear them first or read only the last entry.
     */
    companion object {
        val started = ArrayList<ComponentName>()
        val shortcuts = ArrayList<String>()
    }
}
