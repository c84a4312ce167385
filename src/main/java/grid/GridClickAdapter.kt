/*
 * Turns an AdapterView item click into an OnAppClickListener call with the tapped AppDetail, its
 * view and the source tag "grid". The adapter's items must be AppDetail, or the cast throws.
 */
package grid

import android.view.View
import android.widget.AdapterView
import app.gl.dialog.AppDetail

/** Reports a tap on a grid of AppDetail items to its listener. */
class GridClickAdapter(private val listener: OnAppClickListener) : AdapterView.OnItemClickListener {
    interface OnAppClickListener {
        fun onItemClick(app: AppDetail, view: View, from: String)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        listener.onItemClick(parent.getItemAtPosition(position) as AppDetail, view, "grid")
    }
}
