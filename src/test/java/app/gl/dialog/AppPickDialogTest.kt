/*
 * Checks the app picker's alphabetical side index and its bubble. The test fills the process-wide
 * AppSettings with four entries, opens the dialog, reads the letters of the index strip, then
 * touches one letter twice.
 */
package app.gl.dialog

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppPickDialogTest {
    @Test
    fun theSideIndexHasOneLetterPerFirstAppearanceAndItsBubbleShowsOnEveryTouch() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The dialog reads these globals, so they must be set before it is built.
        AppSettings.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // Apple and axe share one A entry, so the index ignores case. The entry whose className is
        // folderKey shows as Fo, not W.
        AppSettings.appList = listOf("Apple", "axe", "Bee", "Work").map { name ->
            AppDetail().apply { label = name; packageName = name; className = if (name == "Work") AppSettings.folderKey else "c" }
        }.toMutableList()
        val listener = object : AppPickDialog.OnAppPickedListener {
            override fun onAppPicked(dialog: AppPickDialog, label: String?, packageName: String?, action: String?, which: String) {}
        }
        AppPickDialog(activity, listener, "gesture", true).show()
        val dialog = ShadowDialog.getLatestDialog()
        val index = dialog.findViewById<LinearLayout>(R.id.side_index)
        assertEquals(listOf("A", "B", "Fo"), (0 until index.childCount).map { (index.getChildAt(it) as android.widget.TextView).text.toString() })
        // Index 1 is the B letter, and the touch at (1,1) lands inside it.
        val letter = index.getChildAt(1)
        val bubble = dialog.findViewById<View>(R.id.fast_index_bubble)
        fun touch(action: Int) = letter.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1f, 1f, 0))
        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
        // Touched again while the bubble still fades out.
        touch(MotionEvent.ACTION_DOWN)
        assertEquals(View.VISIBLE, bubble.visibility)
    }
}
