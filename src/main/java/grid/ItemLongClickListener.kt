/*
 * Mirrors the click adapter for long presses. The listener's Boolean goes back to the AdapterView,
 * where true marks the long press as handled so that no click follows.
 */
package grid

import android.view.View
import android.widget.AdapterView
import app.gl.dialog.AppDetail

/** Reports a long press on a grid of AppDetail items to its listener. */
class ItemLongClickListener(private val listener: OnAppLongClickListener) : AdapterView.OnItemLongClickListener {
    interface OnAppLongClickListener {
        fun onItemLongClick(app: AppDetail, view: View, from: String): Boolean
    }

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean =
        listener.onItemLongClick(parent.getItemAtPosition(position) as AppDetail, view, "grid")
}
