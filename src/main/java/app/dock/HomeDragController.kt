package app.dock

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import app.gl.dialog.R
import g.app.gl.al.activity.HomeActivity

/**
 * Keeps the items of every home page and of the dock, places them when a page's grid changes, and
 * drags an item: it follows the finger above the home screen and, on release, moves to the free
 * cell under it, on the shown page or the dock. A cell that an item's span covers refuses the drop;
 * held at the left or right edge, the item turns the page.
 */
class HomeDragController(private val home: HomeActivity) {
    private val items = HashMap<String, MutableList<ItemInfo>>()
    val pages = HashMap<Int, HomeGridLayout>()
    var draggedItem: ItemInfo? = null
        private set
    private var active = false
    private var floating: View? = null
    private var startX = 0f
    private var startY = 0f
    private var moved = false
    private var offsetX = 0f
    private var offsetY = 0f
    /** -1 or 1 while the dragged item is held at the left or right edge of the screen, else 0. */
    private var edge = 0
    private val turnPage = object : Runnable {
        override fun run() {
            val next = home.pager.currentItem + edge
            if (edge == 0 || next !in home.pages.indices) return
            home.pager.currentItem = next
            home.pager.postDelayed(this, PAGE_TURN_DELAY)
        }
    }

    /** The widget whose span the next drag sets, after "resize". */
    var resizing: ItemInfo? = null

    private fun itemsOf(isDock: Boolean, id: Int): MutableList<ItemInfo> = items.getOrPut((if (isDock) "d" else "h") + id) { ArrayList() }

    fun addItem(item: ItemInfo, isDock: Boolean, id: Int) {
        itemsOf(isDock, id).add(item)
    }

    fun removeItem(item: ItemInfo, isDock: Boolean, id: Int) {
        itemsOf(isDock, id).remove(item)
    }

    fun resetItems(isDock: Boolean, id: Int) {
        itemsOf(isDock, id).clear()
    }

    fun setDraggedItem(item: ItemInfo) {
        draggedItem = item
    }

    fun isActive(): Boolean = active

    /** Places the page's items at their cells with the page's current cell size. */
    fun layoutPage(id: Int) {
        val page = pages[id] ?: return
        for (item in itemsOf(false, id)) {
            item.targetCellX = item.cellX
            item.targetCellY = item.cellY
            page.placeItem(item, false, false)
        }
    }

    /** Lifts the item: its icon follows the finger from (rawX, rawY); its view is hidden meanwhile. */
    fun startDrag(item: ItemInfo, rawX: Float, rawY: Float) {
        draggedItem = item
        active = true
        moved = false
        startX = rawX
        startY = rawY
        val copy = ImageView(home)
        copy.setImageDrawable(item.icon)
        val size = home.resources.displayMetrics.density * 48
        offsetX = size / 2
        offsetY = size / 2
        home.findViewById<RelativeLayout>(R.id.drag_layer).addView(copy, RelativeLayout.LayoutParams(size.toInt(), size.toInt()))
        floating = copy
        follow(rawX, rawY)
        item.view?.visibility = View.INVISIBLE
    }

    private fun follow(rawX: Float, rawY: Float) {
        val layer = Rect()
        home.findViewById<View>(R.id.drag_layer).getGlobalVisibleRect(layer)
        floating?.translationX = rawX - offsetX - layer.left
        floating?.translationY = rawY - offsetY - layer.top
    }

    /** Touches while a drag runs: the icon follows, and release drops it. */
    fun onTouch(ev: MotionEvent) {
        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                follow(ev.rawX, ev.rawY)
                if (!moved && Math.hypot((ev.rawX - startX).toDouble(), (ev.rawY - startY).toDouble()) > HomeActivity.scaleDp(8)) {
                    moved = true
                    home.onDragMoved()
                }
                val zone = HomeActivity.scaleDp(24)
                val at = if (ev.rawX < zone) -1 else if (ev.rawX > home.resources.displayMetrics.widthPixels - zone) 1 else 0
                if (at != edge) {
                    edge = at
                    home.pager.removeCallbacks(turnPage)
                    if (edge != 0) home.pager.postDelayed(turnPage, PAGE_TURN_DELAY)
                }
            }
            MotionEvent.ACTION_UP -> drop(ev.rawX, ev.rawY)
            MotionEvent.ACTION_CANCEL -> endDrag()
        }
    }

    /**
     * Drops the dragged item at the screen point: on an option, or into a free cell; the options
     * close. An item released where it was lifted stays, and its options stay open.
     */
    fun drop(rawX: Float, rawY: Float) {
        val item = draggedItem ?: return
        if (moved && !home.onOptionDrop(item, rawX.toInt(), rawY.toInt())) moveTo(item, rawX, rawY)
        endDrag()
        if (moved) home.optionDialog.dismiss()
    }

    private fun endDrag() {
        active = false
        edge = 0
        home.pager.removeCallbacks(turnPage)
        floating?.let { (it.parent as? ViewGroup)?.removeView(it) }
        floating = null
        draggedItem?.view?.visibility = View.VISIBLE
    }

    private fun cellAt(target: View, cellWidth: Int, cellHeight: Int, rawX: Float, rawY: Float): Pair<Int, Int> {
        val rect = Rect()
        target.getGlobalVisibleRect(rect)
        return Pair(((rawX - rect.left) / cellWidth).toInt(), ((rawY - rect.top) / cellHeight).toInt())
    }

    private fun moveTo(item: ItemInfo, rawX: Float, rawY: Float) {
        val dockRect = Rect()
        home.dock.getGlobalVisibleRect(dockRect)
        val toDock = dockRect.contains(rawX.toInt(), rawY.toInt())
        val prefs = app.gl.dialog.AppSettings.sharedPrefs
        val (cellX, cellY) = if (toDock) {
            val cell = cellAt(home.dock, prefs.getInt("DOCKTXTWIDTH", 70), 1, rawX, rawY)
            Pair(cell.first.coerceIn(0, prefs.getInt("DOCKITEMSNO", 5) - 1), 0)
        } else {
            val page = home.pages[home.pager.currentItem]
            val cell = cellAt(page, prefs.getInt("HOMETXTWIDTH", 70), prefs.getInt("HOMEIMGHEIGHT", 50) + prefs.getInt("HOMETXTHEIGHT", 20), rawX, rawY)
            Pair(cell.first.coerceIn(0, prefs.getInt("HOMECOLUMNNO", 4) - 1), cell.second.coerceIn(0, prefs.getInt("HOMEROWNO", 5) - 1))
        }
        val pageId = if (toDock) HomeActivity.DOCK_PAGE else home.pager.currentItem
        if (resizing === item) {
            resizing = null
            if (pageId == item.pageId) home.resizeWidget(item, cellX - item.cellX + 1, cellY - item.cellY + 1)
            return
        }
        val occupant = itemsOf(toDock, pageId).firstOrNull {
            it !== item && cellX - it.cellX in 0 until maxOf(it.spanX, 1) && cellY - it.cellY in 0 until maxOf(it.spanY, 1)
        }
        if (occupant != null) return
        home.moveItem(item, pageId, cellX, cellY)
    }

    companion object {
        /** How long the dragged item is held at an edge before the page turns. */
        private const val PAGE_TURN_DELAY = 600L
    }
}
