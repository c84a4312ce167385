/*
 * Checks both forms of MultiListDialog. The single-choice list reports the tapped position with
 * its which tag and then closes. The multi-select restore list is built from an empty array.
 */
package app.gl.dialog

import android.app.Activity
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MultiListDialogTest {
    @Test
    fun aTappedRowIsReportedWithItsWhich() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var chosen = -1
        var key = ""
        val listener = object : MultiListDialog.ItemListener {
            override fun onItemSelected(dialog: MultiListDialog, position: Int, which: String) { chosen = position; key = which }
            override fun onClosed(dialog: MultiListDialog) {}
        }
        MultiListDialog(activity, listener, arrayOf("a", "b", "c"), intArrayOf(R.drawable.tick, R.drawable.tick, R.drawable.tick), "menu").show()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.multiple_list_dialog_listview)
        // Lets the ListView lay out its rows; before that, getChildAt(1) has no view to click.
        ShadowLooper.idleMainLooper()
        // Row 1 is "b", and its position and id are both 1.
        list.performItemClick(list.getChildAt(1), 1, 1)
        assertEquals(1, chosen)
        assertEquals("menu", key)
        // Picking a row also dismisses the dialog.
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aRestorePickerWithNoItemsOpensEmpty() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MultiListDialog(activity, arrayOf(), false, object : MultiListDialog.MultiSelectListener {
            override fun onMultiSelected(dialog: MultiListDialog, ids: List<Int>, which: String) {}
        }).show()
        // An empty item array still builds the dialog; its adapter simply has no rows.
        assertEquals(0, ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.multiple_list_dialog_listview).adapter.count)
    }
}
