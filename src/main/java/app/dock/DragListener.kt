package app.dock

import android.view.View

/** What the home pages and the dock report of their items: taps and long presses. */
interface DragListener {
    fun onItemClick(item: ItemInfo)
    fun onItemLongClick(view: View, hided: Boolean)
    fun onWidgetClick(item: ItemInfo)
}
