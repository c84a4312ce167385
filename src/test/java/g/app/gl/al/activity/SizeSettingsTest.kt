/*
 * Checks SizeSettings opened with TYPE=home. Setting rows and columns in its grid dialog should
 * store HOMEROWNO and HOMECOLUMNNO and update the grid text. Tearing the screen down should then
 * report exactly one commitHome(true). RecordingCallbacks stands in for the launcher, so the
 * launcher calls can be compared as plain strings.
 */
package g.app.gl.al.activity

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import g.app.gl.al.numberpicker.HorizontalNumberPicker
import g.app.gl.al.numberpicker.NumberPicker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SizeSettingsTest {
    @Test
    fun newHomeRowsAndColumnsAreStoredAndTheHomeIsRelaidOnLeaving() {
        // Prefs are cleared so the stored row and column numbers can only come from this dialog.
        AppSettings.sharedPrefs.edit().clear().commit()
        AppSettings.appList = ArrayList()
        val launcher = RecordingCallbacks()
        AppSettings.launcherCallbacks = launcher
        val intent = Intent(RuntimeEnvironment.getApplication(), SizeSettings::class.java).putExtra("TYPE", "home")
        val controller = Robolectric.buildActivity(SizeSettings::class.java, intent).setup()
        val screen = controller.get()
        screen.findViewById<TextView>(R.id.grid_txt).performClick()

        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<NumberPicker>(R.id.norows).value = 7
        val columns = dialog.findViewById<HorizontalNumberPicker>(R.id.nocolumns)
        (columns.getChildAt(2)).performClick()
        dialog.findViewById<Button>(R.id.grid_picker_ok).performClick()
        // Idling runs any work posted by the OK button before the prefs and text are checked.
        ShadowLooper.idleMainLooper()

        assertEquals(7, AppSettings.sharedPrefs.getInt("HOMEROWNO", 0))
        assertEquals(5, AppSettings.sharedPrefs.getInt("HOMECOLUMNNO", 0))
        assertEquals("7 rows, 5 columns", screen.findViewById<TextView>(R.id.grid_txt).text.toString())
        // commitHome is expected once, only after pause, stop and destroy, with true because the
        // grid changed.
        controller.pause().stop().destroy()
        assertEquals(listOf("commitHome true"), launcher.calls)
    }
}
