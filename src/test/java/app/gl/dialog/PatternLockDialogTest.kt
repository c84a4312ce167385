/*
 * Tests the PIN and pattern entry dialog: a first entry, then the same entry again to confirm,
 * with onPinConfirmed called only on a match. The pattern test drives MaterialLockView with
 * synthetic touches, and the PIN test clicks the digit buttons.
 */
package app.gl.dialog

import android.app.Activity
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import g.app.gl.al.pattern.MaterialLockView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PatternLockDialogTest {
    /** Draws through the given cells (0-8, reading order) with one finger. */
    private fun draw(grid: MaterialLockView, vararg cells: Int) {
        val t = SystemClock.uptimeMillis()
        cells.forEachIndexed { i, c ->
            val x = (c % 3 + 0.5f) * grid.width / 3
            // Each touch lands on a dot centre. For example, cell 5 is column 2, row 1, which is
            // (250,150) in a 300x300 grid.
            val y = (c / 3 + 0.5f) * grid.height / 3
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, 0))
        }
        // Where the finger lifts does not matter, because UP only ends the path and reports it.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    @Test
    fun aPatternOfFewerThanFourDotsIsRefusedAndFourDrawnTwiceAreConfirmed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var confirmed: String? = null
        // true brings up the pattern grid; the other test passes false and gets the digit keys.
        PatternLockDialog().show(activity, object : PatternLockDialog.PinConfirmListener {
            override fun onPinConfirmed(pass: String) { confirmed = pass }
        }, true, Color.BLACK, 0, 0)
        val dialog = ShadowDialog.getLatestDialog()
        val grid = dialog.findViewById<MaterialLockView>(R.id.pattern)
        val message = dialog.findViewById<TextView>(R.id.msgpass)
        // Without a layout the grid is 0x0 and hit() finds no dot, so every drawing would come out
        // empty.
        grid.layout(0, 0, 300, 300)

        draw(grid, 0, 1, 2)
        assertEquals(activity.getString(R.string.pattern_have_4_dig), message.text.toString())
        // The refused three-dot try did not count as an entry, so this four-dot path is taken as
        // the first one.
        draw(grid, 0, 1, 2, 5)
        assertEquals(activity.getString(R.string.confirm_pattern), message.text.toString())
        assertNull(confirmed)
        // 0 to 2 passes 1, so the second drawing joins the same four dots.
        draw(grid, 0, 2, 5)
        assertEquals("1236", confirmed)
    }

    @Test
    fun showingTheSameDialogAgainAsksForTheFirstPinAfresh() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var confirmed: String? = null
        val listener = object : PatternLockDialog.PinConfirmListener {
            override fun onPinConfirmed(pass: String) { confirmed = pass }
        }
        val keys = intArrayOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9)
        // Each digit character indexes keys, so '5' clicks R.id.button5. The button is looked up
        // in the latest dialog each time.
        fun type(pin: String) = pin.forEach { ShadowDialog.getLatestDialog().findViewById<Button>(keys[it - '0']).performClick() }
        val pinDialog = PatternLockDialog()
        pinDialog.show(activity, listener, false, Color.BLACK, 0, 0)
        type("1234")
        pinDialog.dismiss()

        pinDialog.show(activity, listener, false, Color.BLACK, 0, 0)
        type("5678")
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.msgpass)
        // If the 1234 from the first show had survived dismiss(), 5678 would be checked against it
        // instead of starting a new entry.
        assertEquals(activity.getString(R.string.confirm_pin), message.text.toString())
        type("5678")
        assertEquals("5678", confirmed)
    }
}
