/*
 * Drives the clear-data screen end to end. The test seeds the database and shared preferences,
 * enters a PIN on the keypad, ticks the "other" checkbox, presses clear and confirms the yes/no
 * dialog. It then checks three things: the home items table is empty, the stored PIN row and four
 * chosen preferences survive, and the activity is finishing.
 */
package g.app.gl.al.activity

import android.view.View
import android.widget.CheckBox
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.icons.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ClearDataTest {
    /**
     * A getter, so each use reads the current AppDatabase.database rather than one captured when
     * the test object was built.
     */
    private val db get() = AppDatabase.database

    @Test
    fun clearingOtherSettingsEmptiesTheHomeItemsAndKeepsTheKeptPrefs() {
        db.execSQL("DELETE FROM passwordhide")
        // The stored PIN is 1234, which the keypad presses below enter.
        db.execSQL("INSERT INTO passwordhide VALUES(0,'1234')")
        db.execSQL("INSERT INTO drag_drop_table(pageid,pname,cname) VALUES(0,'com.bank','com.bank.Main')")
        // clear() first drops preferences left by other tests, so only these five keys exist
        // before the clear. commit() writes them synchronously, so the activity started next sees
        // them.
        AppSettings.sharedPrefs.edit().clear().putBoolean("STARTHELPERCOMPLETED", true).putLong("INSTALLTIMEMLS", 5L)
            .putBoolean("ISPRO", true).putBoolean("PASSWORDINITIALIZED", true).putInt("HOMEROWNO", 6).commit()

        val activity = Robolectric.buildActivity(ClearData::class.java).setup().get()
        // Pressing buttons 1 to 4 in order types 1234, matching the row inserted into
        // passwordhide.
        val keys = intArrayOf(R.id.button1, R.id.button2, R.id.button3, R.id.button4)
        for (key in keys) activity.findViewById<View>(key).performClick()
        activity.findViewById<CheckBox>(R.id.other_cbox).isChecked = true
        activity.findViewById<View>(R.id.clear_data_btn).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.yes_no_alert_ok).performClick()

        db.rawQuery("SELECT * FROM drag_drop_table", null).use { assertEquals(0, it.count) }
        db.rawQuery("SELECT * FROM passwordhide", null).use { assertEquals(1, it.count) }
        val prefs = AppSettings.sharedPrefs
        // HOMEROWNO is the only seeded key expected to go; the four asserted after it must keep
        // their values.
        assertFalse(prefs.contains("HOMEROWNO"))
        assertTrue(prefs.getBoolean("STARTHELPERCOMPLETED", false))
        assertEquals(5L, prefs.getLong("INSTALLTIMEMLS", 0))
        assertTrue(prefs.getBoolean("ISPRO", false))
        assertTrue(prefs.getBoolean("PASSWORDINITIALIZED", false))
        assertTrue(activity.isFinishing)
    }
}
