/*
 * Tests Passwordservice, which watches the app in front and covers locked apps with an overlay
 * lock view until PIN 1234 is entered. setUp leaves that PIN, the locker on, owner set to 0 and
 * the finger option off. start() records locked packages before creating the service. toFront()
 * fakes a foreground event through the shadow UsageStatsManager and lets the service poll. lock()
 * finds the lock view among the overlay windows. Time moves only when the main looper is idled, so
 * the idle lengths decide which delayed steps have run.
 */
package g.app.gl.locker

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import app.gl.dialog.R
import app.icons.AppDatabase
import g.app.gl.al.activity.locker.FakeLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PasswordserviceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        val db = AppDatabase.database
        // Empties the PIN and locked-app tables, so only the rows inserted here and in start()
        // exist.
        for (t in arrayOf("password", "lockedapps")) db.execSQL("DELETE FROM $t")
        db.execSQL("INSERT INTO password VALUES(0,'1234')")
        db.execSQL("UPDATE locked SET no=1")
        // With owner at 0 the service keeps running; the stop test sets it to 1.
        db.execSQL("UPDATE owner SET no=0")
        db.execSQL("UPDATE augutils SET value='false' WHERE name='finger'")
    }

    /** The package (and activity) comes to the front; then the service polls. */
    private fun toFront(pkg: String, cls: String = "$pkg.Main", poll: Boolean = true) {
        // Uses the real clock, so the usage stat and event fall in a window measured from the
        // current time.
        val now = System.currentTimeMillis()
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        // Adds both a daily usage stat and a MOVE_TO_FOREGROUND event naming the activity class,
        // which defaults to the package followed by ".Main".
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
            .setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build())
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(cls)
            .setTimeStamp(now).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build())
        // 300 ms of looper time lets a polling pass see the event; poll=false only records it.
        if (poll) idle(300)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The lock view in the overlay window, or null when no lock is up. */
    private fun lock(service: Passwordservice): View? =
        (shadowOf(service.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
            .firstNotNullOfOrNull { it.findViewById<View>(R.id.PASSWORD_VIEW_ID) }

    private fun tap(lock: View, pin: String) {
        val keys = intArrayOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9)
        for (c in pin) lock.findViewById<View>(keys[c - '0']).performClick()
        idle(250)
    }

    private fun start(vararg locked: String): Passwordservice {
        // The package name is bound as an argument, not pasted into the SQL.
        for (pkg in locked) AppDatabase.database.execSQL("INSERT INTO lockedapps VALUES(?)", arrayOf(pkg))
        return Robolectric.buildService(Passwordservice::class.java).create().get()
    }

    @Test
    fun aLockedAppInFrontIsCoveredUntilItsPinIsEnteredAndAgainAfterScreenOff() {
        // Installed with icon id 0, the app's lock still shows an icon.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.bank"; applicationInfo = ApplicationInfo() })
        val service = start("com.bank")
        // The service is expected to run in the foreground with notification id 1337.
        assertEquals(1337, shadowOf(service).lastForegroundNotificationId)
        toFront("com.bank")
        val lock = lock(service)!!
        assertNotNull(lock.findViewById<ImageView>(R.id.hopenImageView).drawable)
        // The wrong PIN 9999 leaves the lock in place.
        tap(lock, "9999")
        assertNotNull(lock(service))
        tap(lock, "1234")
        // 600 ms lets the lock's fade finish, so the overlay is gone before it is checked.
        idle(600)
        assertNull(lock(service))
        // Screen-off locks again: 10 ms after the broadcast, the lock for the app still in front
        // is back.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle(10)
        assertNotNull(lock(service))
    }

    @Test
    fun anAppThatIsNotLockedShowsNothing() {
        val service = start("com.bank")
        toFront("com.mail")
        assertNull(lock(service))
    }

    @Test
    fun theServiceStopsItselfWhenTheOwnerTableSaysSo() {
        AppDatabase.database.execSQL("UPDATE owner SET no=1")
        assertTrue(shadowOf(start()).isStoppedBySelf)
    }

    @Test
    fun theFadingLockOfAnUnlockedAppLeavesTheLockOfTheNextLockedApp() {
        val service = start("com.shop", "com.game")
        toFront("com.shop")
        val lock = lock(service)!!
        // com.game is recorded as in front without a poll, so the correct PIN for com.shop arrives
        // while the next locked app is already current.
        toFront("com.game", poll = false)
        tap(lock, "1234")
        idle(600)
        // After the fade, a lock is still up, covering com.game.
        assertNotNull(lock(service))
    }

    @Test
    fun onApi28TheFakeLockComingToTheFrontDoesNotUnlock() {
        // Forces SDK_INT to 28 for this test; the finally block sets it back to 35, so later tests
        // in the same JVM do not see 28.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            // With the finger option on, the locked app's turn in front starts the FakeLock
            // activity.
            AppDatabase.database.execSQL("UPDATE augutils SET value='true' WHERE name='finger'")
            val service = start("com.chat")
            toFront("com.chat")
            val fakeLock = shadowOf(app).nextStartedActivity
            assertEquals(FakeLock::class.java.name, fakeLock.component!!.className)
            // FakeLock coming to the front, in the app's own package, must not count as the locked
            // app leaving; the overlay lock stays.
            toFront(app.packageName, FakeLock::class.java.name)
            idle(600)
            assertNotNull(lock(service))
            // The right PIN on FakeLock takes both locks away.
            val screen = Robolectric.buildActivity(FakeLock::class.java, fakeLock).setup().get()
            tap(screen.findViewById(R.id.PASSWORD_VIEW_ID), "1234")
            idle(600)
            assertNull(lock(service))
            assertTrue(screen.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
