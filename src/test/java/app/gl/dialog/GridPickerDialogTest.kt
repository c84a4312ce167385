/*
 * Drives the grid picker in dock mode through its column stepper and checks the values handed to
 * ResultListener.
 */
package app.gl.dialog

import android.app.Activity
import android.widget.Button
import g.app.gl.al.numberpicker.HorizontalNumberPicker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GridPickerDialogTest {
    @Test
    fun theDockPickerReportsTheChosenColumnsWithinItsRangeAndKeepsNoRows() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var result = ""
        GridPickerDialog(activity, "dock", 0, 8, object : GridPickerDialog.ResultListener {
            override fun onSelected(oldcol: Int, oldrow: Int, cols: Int, rows: Int, type: String?) {
                result = "$oldcol $oldrow $cols $rows $type"
            }
        })
        val dialog = ShadowDialog.getLatestDialog()
        val columns = dialog.findViewById<HorizontalNumberPicker>(R.id.nocolumns)
        columns.getChildAt(2).performClick() // past the dock's 8 columns: stays 8
        // Each press on the first child lowers the column count by one, from 8 to 7 to 6.
        columns.getChildAt(0).performClick()
        columns.getChildAt(0).performClick()
        dialog.findViewById<Button>(R.id.grid_picker_ok).performClick()
        // The result only arrives after the main looper runs what the OK click queued.
        ShadowLooper.idleMainLooper()
        // This reads as old columns 8, old rows 0, new columns 6, rows 0, then the type; the dock
        // keeps no rows.
        assertEquals("8 0 6 0 dock", result)
    }
}
