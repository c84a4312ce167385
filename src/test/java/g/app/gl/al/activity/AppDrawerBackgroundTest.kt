/*
 * Exercises AppDrawerBackground's colour pickers. setUp clears the shared preferences and installs
 * a RecordingCallbacks as the launcher callback. Each test then opens a picker dialog through one
 * of the activity's click handlers, moves sliders and confirms. Results are read back from the
 * DRAWERCLR and APPSCOLR preference keys, and the recorded calls show that leaving the activity
 * asks the launcher to save exactly once.
 */
package g.app.gl.al.activity

import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.widget.SeekBar
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppDrawerBackgroundTest {
    private val launcher = RecordingCallbacks()

    @Before
    fun setUp() {
        // commit rather than apply, so the clear is written synchronously before any activity
        // reads the preferences.
        AppSettings.sharedPrefs.edit().clear().commit()
        AppSettings.launcherCallbacks = launcher
    }

    /** Moves one slider of the open colour picker and presses OK. */
    private fun pick(bar: Int, progress: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Setting progress in code fires the slider's change listener, so the dialog updates as it
        // would after a drag.
        dialog.findViewById<SeekBar>(bar).progress = progress
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aDarkDrawerTurnsNearBlackLabelsWhite() {
        // Labels start at rgb(10, 10, 10). Moving the value slider to 16 gives a drawer of rgb(16,
        // 16, 16), and the near-black labels on that dark drawer are expected to switch to white.
        AppSettings.sharedPrefs.edit().putInt("APPSCOLR", Color.rgb(10, 10, 10)).commit()
        val controller = Robolectric.buildActivity(AppDrawerBackground::class.java).setup()
        controller.get().gridbackground(View(controller.get()))
        pick(R.id.color_picker_val, 16)

        assertEquals(Color.rgb(16, 16, 16), AppSettings.sharedPrefs.getInt("DRAWERCLR", 0))
        assertEquals(Color.WHITE, AppSettings.sharedPrefs.getInt("APPSCOLR", 0))
        controller.pause().stop().destroy()
        assertEquals(listOf("save"), launcher.calls)
    }

    @Test
    fun aHueMovedOnWhiteKeepsItsPlace() {
        val controller = Robolectric.buildActivity(AppDrawerBackground::class.java).setup()
        controller.get().gridbackground(View(controller.get()))
        // Hue is set to 200 without confirming. Moving saturation to 255 afterwards must keep that
        // hue, so at full value the saved colour is HSV(200, 1, 1).
        ShadowDialog.getLatestDialog().findViewById<SeekBar>(R.id.color_picker_hue).progress = 200
        pick(R.id.color_picker_sat, 255)
        assertEquals(Color.HSVToColor(floatArrayOf(200f, 1f, 1f)), AppSettings.sharedPrefs.getInt("DRAWERCLR", 0))
    }

    @Test
    fun aNewHeaderColourAloneIsSavedOnLeaving() {
        val controller = Robolectric.buildActivity(AppDrawerBackground::class.java).setup()
        controller.get().optionClr(View(controller.get()))
        pick(R.id.color_picker_val, 255)

        assertEquals(Color.WHITE, AppSettings.sharedPrefs.getInt("APPSCOLR", 0))
        controller.pause().stop().destroy()
        assertEquals(listOf("save"), launcher.calls)
    }
}
