/*
 * Robolectric tests for PasswordActivity. The first test sets a hidden-app PIN through the
 * activity's dialogs, checks that it is stored, and checks that it is then the only PIN that
 * unlocks. The second toggles the owner-only box and checks whether a newly created
 * Passwordservice stops itself. Each test starts from the tables and prefs that clean() resets.
 * tap() presses digit buttons and then advances the main looper, so delayed handling finishes
 * before the assertions.
 */
package g.app.gl.al.activity

import android.os.Looper
import android.os.UserManager
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.icons.AppDatabase
import g.app.gl.locker.Passwordservice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PasswordActivityTest {
    /**
     * Digit button ids indexed by their digit, so keys[c - '0'] maps a PIN character such as '7'
     * to R.id.button7.
     */
    private val keys = intArrayOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
        R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9)

    @Before
    fun clean() {
        // Empties the PIN and recovery tables before every test, so rows left by an earlier test
        // cannot satisfy the row count and value checks.
        for (t in arrayOf("passwordhide", "password", "forgot", "forgotans")) AppDatabase.database.execSQL("DELETE FROM $t")
        // Clears every pref but sets PASSWORDINITIALIZED, so each test opens the activity with
        // that flag already true.
        AppSettings.sharedPrefs.edit().clear().putBoolean("PASSWORDINITIALIZED", true).commit()
    }

    private fun tap(root: View, pin: String) {
        // Every character must be a digit; any other character gives an index outside 0..9 and
        // throws.
        for (c in pin) root.findViewById<View>(keys[c - '0']).performClick()
        // Advances the main looper by 250 ms, so posted or delayed handling of the entered digits
        // has run before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }

    @Test
    fun aPinEnteredTwiceIsStoredAndOnlyThatPinUnlocks() {
        val settings = Robolectric.buildActivity(PasswordActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.hided_new_password).performClick()
        val choice = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.multiple_list_dialog_listview)
        // Idling lets the chooser's list lay out its rows; getChildAt(1) would return null before
        // that.
        shadowOf(Looper.getMainLooper()).idle()
        choice.performItemClick(choice.getChildAt(1), 1, 1)
        val entry = ShadowDialog.getLatestDialog().window!!.decorView
        tap(entry, "1234")
        // Entering the same PIN a second time confirms it, and only then is a single row expected
        // in passwordhide.
        tap(entry, "1234")
        AppDatabase.database.rawQuery("SELECT * FROM passwordhide", null).use {
            assertEquals(1, it.count)
            it.moveToFirst()
            // The stored row has 0 in its first column and the PIN text in its second.
            assertEquals(0, it.getInt(0))
            assertEquals("1234", it.getString(1))
        }

        // A second activity, built now that a PIN exists, shows the lock view; password_host
        // appears only after the right PIN, so the wrong 5678 leaves it absent.
        val locked = Robolectric.buildActivity(PasswordActivity::class.java).setup().get()
        val lock = locked.findViewById<View>(R.id.password_view)
        tap(lock, "5678")
        assertNull(locked.findViewById(R.id.password_host))
        tap(lock, "1234")
        assertNotNull(locked.findViewById(R.id.password_host))
    }

    @Test
    fun ownerOnlyStillLocksInTheOwnersProfileAndStopsTheLockerInAnother() {
        // Seeds PIN 1234 and sets locked.no to 1 before the activity is built.
        AppDatabase.database.execSQL("INSERT INTO password VALUES(0,'1234')")
        AppDatabase.database.execSQL("UPDATE locked SET no=1")
        val box = Robolectric.buildActivity(PasswordActivity::class.java).setup().get().findViewById<CheckBox>(R.id.for_owner_only)
        box.performClick()
        assertTrue(box.isChecked)
        // While the user is still the system user, checking owner-only leaves a newly created
        // service running.
        assertFalse(shadowOf(Robolectric.buildService(Passwordservice::class.java).create().get()).isStoppedBySelf)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UserManager::class.java)).setIsSystemUser(false)
        // With a non-system user the box is clicked off and then on again; after that, a newly
        // created service is expected to stop itself.
        box.performClick()
        box.performClick()
        assertTrue(shadowOf(Robolectric.buildService(Passwordservice::class.java).create().get()).isStoppedBySelf)
    }
}
