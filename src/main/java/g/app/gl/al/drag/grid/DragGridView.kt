/*
 * Shows a folder's items as views in a scroll view. bindFolder copies the items, numbers them from
 * 0, inflates a view for each and registers them with the drag controller. onLayout derives the
 * cell width from the width and the column count, positions each view by margins from its
 * position, and releases a latch so a worker thread blocked in awaitLayout can go on. A long press
 * hides the item and hands a copy to the controller, which later calls moveItem or placeItem and
 * showLifted. reloadPrefs must run before bindFolder for changed sizes to apply.
 */
package g.app.gl.al.drag.grid

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import app.drag.DragListener
import app.drag.FolderDragController
import app.folder.AppStats
import app.gl.dialog.AccountPrefs
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import g.app.gl.al.activity.HomeActivity
import java.util.concurrent.CountDownLatch

/**
 * The scrolling grid of a folder's items: item i sits at column i % columns and row i / columns,
 * with 2 dp gaps, in the folder sizes SizeSettings stores (FOLDER* prefs). A long press lifts an
 * item into FolderDragController, which reorders the items through moveItem and placeItem.
 */
class DragGridView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    private val content = FrameLayout(context)
    private val items = ArrayList<AppDetail>()
    private var listener: DragListener? = null
    private var controller: FolderDragController? = null
    private var topView: View? = null
    /**
     * A fresh latch is made on each bindFolder and counted down on every layout, so awaitLayout
     * waits for the first layout after binding.
     */
    private var latch = CountDownLatch(1)
    /**
     * These are the defaults until reloadPrefs reads the stored sizes.
     */
    private var columns = 4
    private var iconSize = 50
    private var cellHeight = 70
    private var cellWidth = 70
    private var textSize = 10
    private var textColor = Color.BLACK
    /**
     * The original item view, kept hidden while its copy is being dragged.
     */
    private var lifted: View? = null

    /** The item of the last drag. */
    var dragged: AppDetail? = null
        private set
    private var downX = 0f
    private var downY = 0f
    /**
     * The gap is computed once, when the view is built.
     */
    private val gap = HomeActivity.scaleDp(2)

    init {
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setTopView(view: View) {
        topView = view
    }

    fun attachController(listener: DragListener, controller: FolderDragController) {
        this.listener = listener
        this.controller = controller
        // The link goes both ways: the controller gets this grid to call back into.
        controller.gridView = this
    }

    fun reloadPrefs() {
        val prefs = AppSettings.sharedPrefs
        columns = prefs.getInt("FOLDERCLNNO", 4)
        iconSize = prefs.getInt("FOLDERIMGHEIGHT", 50)
        // Example: a 50 icon and 20 of text give a cell height of 70.
        cellHeight = iconSize + prefs.getInt("FOLDERTXTHEIGHT", 20)
        textSize = prefs.getInt("FOLDERTXTSIZE", 10)
        textColor = prefs.getInt("FOLDERTXTCLR", Color.BLACK)
    }

    fun setContainerPadding(left: Int, top: Int, right: Int, bottom: Int) {
        content.setPadding(left, top, right, bottom)
    }

    fun clearItems() {
        content.removeAllViews()
        items.clear()
        // The controller is cleared too, so its items stay in step with this list.
        controller?.clearItems()
    }

    /** Shows the folder's items, in the order of their positions. */
    fun bindFolder(apps: MutableList<AppDetail>, id: String) {
        latch = CountDownLatch(1)
        items.clear()
        items.addAll(apps)
        // Before the first layout the width is 0; onLayout passes the metrics again with the real
        // width.
        controller?.setGridMetrics(width, columns, cellHeight, cellWidth)
        for ((i, app) in items.withIndex()) {
            // Positions are renumbered 0 to n-1 in list order, replacing whatever positions the
            // items held.
            app.position = i
            content.addView(itemView(app))
            controller?.addItem(app)
        }
        requestLayout()
    }

    private fun itemView(app: AppDetail): View {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item, content, false)
        view.tag = app
        app.view = view
        bindView(view, app)
        view.setOnClickListener { listener?.onItemSelected(app) }
        // The listener returns false so that clicks and long clicks still fire; it only records
        // where the finger went down.
        view.setOnTouchListener { _, e ->
            if (e.action == MotionEvent.ACTION_DOWN) {
                downX = e.rawX
                downY = e.rawY
            }
            false
        }
        view.setOnLongClickListener { v ->
            val rect = Rect()
            // The item's on-screen visible bounds go to the controller with the down point.
            v.getGlobalVisibleRect(rect)
            startDrag(v, downX, downY, rect)
            true
        }
        return view
    }

    private fun bindView(view: View, app: AppDetail) {
        view.findViewById<ImageView>(R.id.item_app_icon).setImageDrawable(app.icon)
        AccountPrefs.showCount(view, app.packageName)
        val label = view.findViewById<TextView>(R.id.item_app_label)
        label.text = app.label
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        label.setTextColor(textColor)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Example: a width of 1080 with no padding, 4 columns and a 5 px gap gives 1080 / 4 - 5 =
        // 265. The result is kept at least 1 when the columns outnumber the pixels.
        cellWidth = ((r - l - content.paddingLeft - content.paddingRight) / columns - gap).coerceAtLeast(1)
        layoutItems()
        super.onLayout(changed, l, t, r, b)
        // The top view shows only while the grid is scrolled away from its top.
        topView?.visibility = if (scrollY > 0) View.VISIBLE else View.INVISIBLE
        controller?.setGridMetrics(width, columns, cellHeight, cellWidth)
        latch.countDown()
    }

    private fun layoutItems() {
        for (app in items) {
            val view = app.view ?: continue
            val params = view.layoutParams as FrameLayout.LayoutParams
            params.width = cellWidth
            params.height = cellHeight
            // Example: position 6 in 4 columns is column 2, row 1, so the left margin is 2 * (265
            // + 5) = 540.
            params.leftMargin = (app.position % columns) * (cellWidth + gap)
            params.topMargin = (app.position / columns) * (cellHeight + gap)
            // The icon holder is made a square of the icon size inside the cell.
            val holder = view.findViewById<View>(R.id.item_app_icon_count_holder)
            holder.layoutParams.width = iconSize
            holder.layoutParams.height = iconSize
            view.layoutParams = params
        }
    }

    /** Blocks the calling (worker) thread until the grid has been laid out. */
    fun awaitLayout() {
        // The latch is counted down in onLayout on the main thread, so calling this on that thread
        // would never return.
        latch.await()
    }

    /** Hands the folder's bounds to the drag controller, with the grid's own bounds. */
    fun beginDragExit(rect: Rect) {
        val grid = Rect()
        getGlobalVisibleRect(grid)
        controller?.setScrollZones(grid, rect)
    }

    fun scheduleReflow() {
        // The reflow is posted, so it runs on the main thread after the current work, once the new
        // positions are set.
        post {
            layoutItems()
            requestLayout()
        }
    }

    /** Lifts the item: a copy of its view follows the finger in the controller's host. */
    fun startDrag(v: View, x: Float, y: Float, rect: Rect) {
        val app = v.tag as AppDetail
        // The copy has no parent, so it gets explicit params of the original's size.
        val copy = LayoutInflater.from(context).inflate(R.layout.list_item, null, false)
        copy.layoutParams = FrameLayout.LayoutParams(v.width, v.height)
        bindView(copy, app)
        lifted = v
        dragged = app
        // The original stays invisible, leaving a gap, until showLifted.
        v.visibility = View.INVISIBLE
        // attachController must have been called first; without a controller this throws.
        controller!!.setDragItem(app)
        controller!!.startDrag(copy, x, y, rect)
        listener?.onDragViewCreated(copy)
    }

    /** Shows the lifted item in its place again. */
    fun showLifted() {
        lifted?.visibility = View.VISIBLE
        lifted = null
    }

    /** Puts the item at position and stores the new order. */
    fun placeItem(app: AppDetail, position: Int) {
        // An item not in the list gives index -1, which moveItem ignores.
        moveItem(items.indexOf(app), position)
    }

    /** Moves the item at from to to; the items between shift by one, and each stores its position. */
    fun moveItem(from: Int, to: Int) {
        if (from < 0 || from >= items.size) return
        val app = items.removeAt(from)
        // The target is clamped after the removal. Example: with 5 items, moving 1 to 3 puts it at
        // index 3, and the items from 2 and 3 shift to 1 and 2. Only items whose position changed,
        // plus the moved one, are recorded.
        items.add(to.coerceIn(0, items.size), app)
        for ((i, item) in items.withIndex()) {
            if (item.position != i || item === app) {
                item.position = i
                AppStats.record(item)
            }
        }
        scheduleReflow()
    }

    /** Orders the items by label and stores the order. */
    fun sortAndLayoutItems() {
        // Sorting ignores case, and null labels count as empty, so they come first.
        items.sortWith { a, b -> (a.label ?: "").compareTo(b.label ?: "", true) }
        for ((i, item) in items.withIndex()) {
            item.position = i
            AppStats.record(item)
        }
        scheduleReflow()
    }

    fun updateAppIcon(packageName: String, className: String, app: AppDetail) {
        val index = items.indexOfFirst { it.packageName == packageName && it.className == className }
        if (index >= 0) replace(index, app)
    }

    fun updateItemById(id: Int, app: AppDetail) {
        val index = items.indexOfFirst { it.id == id }
        if (index >= 0) replace(index, app)
    }

    private fun replace(index: Int, app: AppDetail) {
        // The replacement takes over the old item's view and position; the old item must already
        // have a view.
        val view = items[index].view!!
        app.position = items[index].position
        app.view = view
        view.tag = app
        items[index] = app
        bindView(view, app)
    }

    fun getVisibleLeft(): Int {
        val rect = Rect()
        getGlobalVisibleRect(rect)
        // The visible rect's left plus the content padding is the screen x where column 0 begins.
        return rect.left + content.paddingLeft
    }

    fun getVisibleTop(): Int {
        val rect = Rect()
        getGlobalVisibleRect(rect)
        return rect.top + content.paddingTop
    }

    fun toLocalX(x: Float): Float = x - getVisibleLeft() + scrollX

    /**
     * Example: screen y 900, visible top 300 and scrollY 200 give y 800 in the content.
     */
    fun toLocalY(y: Float): Float = y - getVisibleTop() + scrollY

    /**
     * This is 0 when all the content fits inside the view.
     */
    fun getScrollRange(): Int = (content.height - height).coerceAtLeast(0)

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        topView?.visibility = if (t > 0) View.VISIBLE else View.INVISIBLE
    }
}
