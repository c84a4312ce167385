/*
 * Checks the app locker: the overlay password screen, the list of lockable apps, the switch that
 * starts the locker service, and the security-question path to the password settings. setUp
 * empties the password, locked-app and security-answer tables and stores a hidden-apps password of
 * 1234 and a lock password of 4321. It resets the locked flag to 0, clears preferences, grants
 * usage access and overlay permission, and installs a launchable Bank app. overlayLock finds the
 * lock view among the windows added through the window manager, and tap enters a PIN on any lock
 * view's number keys.
 */
package g.app.gl.al.activity

import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.icons.AppDatabase
import g.app.gl.al.TestApps
import g.app.gl.locker.Passwordservice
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockActivityTest {
    private val db get() = AppDatabase.database

    @Before
    fun setUp() {
        // Emptied first, so rows from an earlier test cannot satisfy or block this one.
        for (t in arrayOf("passwordhide", "password", "lockedapps", "forgot", "forgotans")) db.execSQL("DELETE FROM $t")
        db.execSQL("INSERT INTO passwordhide VALUES(0,'1234')")
        db.execSQL("INSERT INTO password VALUES(0,'4321')")
        db.execSQL("UPDATE locked SET no=0")
        AppSettings.sharedPrefs.edit().clear().commit()
        val app = RuntimeEnvironment.getApplication()
        // Usage access and overlay permission are both granted, so the activity can show its
        // overlay lock.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        val bank = ApplicationInfo().apply { packageName = "com.bank" }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.bank"; applicationInfo = bank })
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "com.bank"; name = "com.bank.Main"; nonLocalizedLabel = "Bank"; applicationInfo = bank }
            })
    }

    /** The lock view in the overlay window, or null when no lock is up. */
    private fun overlayLock(activity: LockActivity): View? =
        (shadowOf(activity.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
            .firstNotNullOfOrNull { it.findViewById<View>(R.id.PASSWORD_VIEW_ID) }

    private fun tap(root: View, pin: String) {
        val keys = intArrayOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9)
        // c - '0' turns a digit into its key index: '4' gives index 4, R.id.button4. A non-digit
        // would fall outside the array.
        for (c in pin) root.findViewById<View>(keys[c - '0']).performClick()
        // Advances the main looper 250 ms, so work posted after the last key runs before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }

    @Test
    fun behindTheHiddenPasswordATappedAppIsLockedAndTheSwitchStartsTheLocker() {
        val activity = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        // 4321 is the lock password, and entering it must leave the overlay up.
        tap(overlayLock(activity)!!, "4321")
        assertNotNull(overlayLock(activity))
        // Only the hidden-apps password 1234 takes the overlay down.
        tap(overlayLock(activity)!!, "1234")
        assertNull(overlayLock(activity))

        val list = activity.findViewById<ListView>(R.id.locklist)
        // Row 0 is Bank, the only app in setUp. Clicking it stores its package in lockedapps.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        db.rawQuery("SELECT name FROM lockedapps", null).use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("com.bank", it.getString(0))
        }
        // Turning the switch on sets locked.no to 1 and starts Passwordservice.
        activity.findViewById<Switch>(R.id.lockswitch).isChecked = true
        db.rawQuery("SELECT no FROM locked", null).use { it.moveToFirst(); assertEquals(1, it.getInt(0)) }
        assertEquals(Passwordservice::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
    }

    @Test
    fun aDrawerFolderAppStaysInTheListAfterHiddenAppsAreUnlocked() {
        TestApps.install("com.example.mail", "com.example.mail.Main", "Mail")
        // Mail sits in drawer folder 1, "Work".
        db.execSQL("INSERT INTO folder VALUES(1,'Work')")
        db.execSQL("INSERT INTO folderapps VALUES(1,'com.example.mail','com.example.mail.Main',0)")
        AppSettings.sharedPrefs.edit().putBoolean("STARTHELPERCOMPLETED", true).commit()
        // Clearing the flag lets the check below show that opening the hidden apps sets it again.
        AppSettings.isLoaded = false
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Opens the home menu, clicks a row and returns the screen it started. Row 2 starts
        // LockActivity and row 3 starts Hidden.
        fun fromMenu(row: Int): Intent {
            home.runLauncherAction("g.app.gl.al.OPTIONS")
            val menu = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.multiple_list_dialog_listview)
            shadowOf(Looper.getMainLooper()).idle()
            menu.performItemClick(menu.getChildAt(row), row, row.toLong())
            return shadowOf(home).nextStartedActivity
        }
        val hidden = Robolectric.buildActivity(Hidden::class.java, fromMenu(3)).setup().get()
        // The hidden apps screen unlocks with 1234, and afterwards isLoaded must be true.
        tap(hidden.findViewById(R.id.PASSWORD_VIEW_ID), "1234")
        assertTrue(AppSettings.isLoaded)
        val activity = Robolectric.buildActivity(LockActivity::class.java, fromMenu(2)).setup().get()
        tap(overlayLock(activity)!!, "1234")
        val list = activity.findViewById<ListView>(R.id.locklist)
        // The lock list must hold exactly the folder's Mail app after the hidden apps were
        // unlocked.
        assertEquals(listOf("com.example.mail"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as AppDetail).packageName })
    }

    @Test
    fun theRightSecurityAnswerOpensThePasswordSettingsAndAWrongOneDoesNot() {
        val activity = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        // With no answer stored, not even an empty answer passes.
        overlayLock(activity)!!.findViewById<View>(R.id.forgotpin).performClick()
        // With no stored answer, OK starts nothing.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.forgot_ok).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.forgot_cancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        db.execSQL("INSERT INTO forgotans VALUES('Blue')")
        overlayLock(activity)!!.findViewById<View>(R.id.forgotpin).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Lowercase "blue" against the stored "Blue" keeps the dialog open, so the case must
        // match.
        dialog.findViewById<EditText>(R.id.forgot_ans).setText("blue")
        dialog.findViewById<View>(R.id.forgot_ok).performClick()
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
        // Spaces around the answer are ignored, so " Blue " matches.
        dialog.findViewById<EditText>(R.id.forgot_ans).setText(" Blue ")
        dialog.findViewById<View>(R.id.forgot_ok).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PasswordActivity::class.java.name, started.component!!.className)
        // PasswordActivity is opened with forgotted set to "opened", and the lock screen finishes.
        assertEquals("opened", started.getStringExtra("forgotted"))
        assertTrue(activity.isFinishing)
        // Building the started intent shows the password settings actually load.
        val settings = Robolectric.buildActivity(PasswordActivity::class.java, started).setup().get()
        assertNotNull(settings.findViewById(R.id.password_host))
    }
}
