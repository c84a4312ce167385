/*
 * Shows one row of dock items for a single page, reading that page's rows from drag_drop_table and
 * building a view for each: an app icon, a folder, a shortcut intent or an app widget. Each view
 * is placed by absolute pixel margins, cell index times cell size, and is registered with
 * HomeDragController under pageId. setup must run first, after the page id has been stored in tag,
 * because it records the controller and listener, reads the sizes from shared preferences and then
 * loads the items. refresh repeats the sizing, clears every view and reloads. Touches, clicks and
 * long-clicks are passed to the DragListener and the drag controller, and moveItem slides views by
 * animating their margins.
 */
package app.dock

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.SizeF
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.TextView
import app.gl.dialog.AUGApplication
import app.gl.dialog.AppLauncher
import app.gl.dialog.AppSettings as LauncherState
import app.gl.dialog.R
import app.gl.dialog.ThemeManager
import app.gl.dialog.WidgetHostView
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.drag.WidgetHost
import app.icons.AppDatabase
import app.icons.CursorUtils
import app.appinfo.AppInfoProvider
import app.views.AbsoluteLayout

/**
 * Items are positioned only through AbsoluteLayout margins; tag starts at -1 and must be replaced
 * with the page id as an Int before setup.
 */
@SuppressLint("ViewConstructor")
class PageLayout(private val mContext: Context) : AbsoluteLayout(mContext) {
    /**
     * Set in setup and dereferenced with !! everywhere, so adding, removing or clearing items
     * before setup throws.
     */
    private var dragController: HomeDragController? = null
    private var listener: DragListener? = null
    private var touchAnimation: Animation? = null
    private var dragAnimation: Animation? = null
    /**
     * Filled lazily while items load and set back to null at the end of loadItems.
     */
    private var packageManager: PackageManager? = null

    /**
     * Read from tag in setup; it filters the table query and keys every drag-controller call.
     */
    private var pageId = 0
    /**
     * Always 1 after loadDimensions, so loadItems skips any row whose cellY is 1 or more.
     */
    private var maxRows = 0
    private var maxColumns = 0
    private var iconSize = 0
    private var labelSize = 0
    private var labelColor = 0
    /**
     * Pixel sizes read straight from preferences; multiplied by cell indices to give margins, e.g.
     * cellX 2 with cellWidth 70 gives leftMargin 140.
     */
    private var cellWidth = 0
    private var cellHeight = 0
    /**
     * 5dp converted to pixels and truncated, e.g. 13.125 at density 2.625 becomes 13; the only
     * non-zero value toggleWidgetPadding sets.
     */
    private val edgePadding = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        5f,
        resources.displayMetrics
    ).toInt()
    /**
     * One params object shared by every icon holder on the page, so changing its size changes all
     * of them.
     */
    private var iconLayoutParams: ViewGroup.LayoutParams? = null

    init {
        // Keeps a touch that starts on one item from also reaching another child at the same time.
        setMotionEventSplittingEnabled(false)
        tag = -1
    }

    /**
     * Loads the app's info and icon, drops the database row if no icon came back, then picks the
     * stored title unless it is null or equals overlayTag, in which case the loaded label is used.
     */
    private fun addItem(item: ItemInfo, animate: Boolean) {
        AppInfoProvider.loadAppInfo(item, animate)
        // An app that is no longer installed has no icon; its row is deleted.
        if (item.icon == null) {
            ItemRemover.remove(item)
            return
        }
        var label = item.title
        if (label == null || label == LauncherState.overlayTag)
            label = item.label

        if (packageManager == null)
            packageManager = mContext.packageManager

        addIconView(item, label)
    }

    /**
     * Inflates one cell, sets its margins from cellX and cellY, sizes the icon holder to iconSize,
     * fills the icon and label, and wires the listeners; shared by app, folder and shortcut items.
     */
    private fun addIconView(item: ItemInfo, label: String?) {
        item.label = label
        val root = LayoutInflater.from(mContext).inflate(R.layout.list_item, null, false)
        val rootParams = LayoutParams(cellWidth, cellHeight)
        rootParams.topMargin = cellHeight * item.cellY
        rootParams.leftMargin = cellWidth * item.cellX
        addView(root, rootParams)

        // All icon holders on the page share one set of layout params
        val iconHolder = root.findViewById<View>(R.id.item_app_icon_count_holder)
        // Only the first holder's own params object is resized and kept; every later holder is
        // given that same object.
        if (iconLayoutParams == null) {
            iconLayoutParams = iconHolder.layoutParams
            iconLayoutParams!!.height = iconSize
            iconLayoutParams!!.width = iconSize
        }
        iconHolder.layoutParams = iconLayoutParams

        val iconView = iconHolder.findViewById<ImageView>(R.id.item_app_icon)
        iconView.setImageDrawable(item.icon)
        LauncherState.applyGrayscaleIfHidden(iconView, item)
        app.gl.dialog.AccountPrefs.showCount(root, item.packageName)

        val labelView = root.findViewById<TextView>(R.id.item_app_label)
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize.toFloat())
        labelView.setTextColor(labelColor)
        labelView.text = label

        // Listeners and removeView read the ItemInfo back from this tag.
        root.tag = item
        root.setOnTouchListener(ItemTouchListener())
        root.setOnClickListener(ItemClickListener())
        root.setOnLongClickListener(ItemLongClickListener())
        item.view = root
        dragController!!.addItem(item, true, pageId)
    }

    /**
     * Columns are read by position: 0 id, 1 page, 2 and 3 cell, 4 and 5 span, 6 package, 7
     * component, 8 title, 9 and 10 icon blobs, 11 intent URI, 12 widget id.
     */
    private fun loadItems(animate: Boolean) {
        val query = "SELECT * FROM drag_drop_table WHERE pageid=$pageId"
        val cursor = AppDatabase.database().rawQuery(query, null)
        // Cleared before inflating, and on an empty page too, so the first icon of this load or
        // the next one added rebuilds the shared params from the current iconSize.
        iconLayoutParams = null
        if (CursorUtils.isEmpty(cursor)) {
            cursor.close()
            return
        }

        while (cursor.moveToNext()) {
            val data = ItemInfo()
            data.id = cursor.getInt(0)
            data.pageId = cursor.getInt(1)
            data.cellX = cursor.getInt(2)
            data.cellY = cursor.getInt(3)
            // Origin and target start at the stored cell, so a moveItem call before any drag
            // leaves the view in place.
            data.originCellX = data.cellX
            data.originCellY = data.cellY
            data.targetCellX = data.cellX
            data.targetCellY = data.cellY
            // Items outside the current grid are not shown
            if (data.cellX >= maxColumns || data.cellY >= maxRows)
                continue

            data.spanX = cursor.getInt(4)
            data.spanY = cursor.getInt(5)
            data.packageName = cursor.getString(6)
            data.component = cursor.getString(7)
            data.title = cursor.getString(8)
            data.iconBytes = cursor.getBlob(9)
            data.fallbackIconBytes = cursor.getBlob(10)
            data.intentUri = cursor.getString(11)
            data.label = ""
            // The component decides the kind: an exact match with folderKey is a folder, then the
            // widget prefix, then the shortcut prefix, and anything else is an app; the animate
            // argument is inverted before it is passed on.
            val kind = data.component
            if (kind == LauncherState.folderKey) {
                addDockItem(data, !animate)
            } else if (data.component!!.startsWith(LauncherState.exclamationTag)) {
                // The widget id column is read only for widget rows.
                data.widgetId = cursor.getInt(12)
                // Widgets use the deferred path here, while launchItem uses addWidgetItem.
                addWidgetItemDeferred(data)
            } else if (data.component!!.startsWith(LauncherState.shortcutPrefix)) {
                addIntentItem(data)
            } else {
                addItem(data, !animate)
            }
        }
        cursor.close()
        packageManager = null
    }

    /**
     * Folder icons come from loadFolderInfo; the row is removed if no icon results.
     */
    private fun addDockItem(item: ItemInfo, animate: Boolean) {
        AppInfoProvider.loadFolderInfo(item, animate)
        if (item.icon == null) {
            ItemRemover.remove(item)
            return
        }
        addIconView(item, item.title)
    }

    /**
     * Prefers the stored icon bytes and uses the fallback bytes when they are null or empty; the
     * row is removed if no icon is produced or the intent URI cannot be parsed.
     */
    private fun addIntentItem(item: ItemInfo) {
        item.setIcon(
            if (item.iconBytes == null || item.iconBytes!!.isEmpty())
                ThemeManager.loadThemedIcon(context, item.fallbackIconBytes)
            else
                ThemeManager.loadThemedIcon(context, item.iconBytes)
        )
        if (item.icon == null) {
            ItemRemover.remove(item)
            return
        }

        try {
            item.intent = Intent.parseUri(item.intentUri, 0)
        } catch (e: Exception) {
            ItemRemover.remove(item)
            return
        }

        addIconView(item, item.title)
    }

    /**
     * Adds a widget immediately. A span that runs past the grid is clipped and saved, e.g. cellX 3
     * with spanX 4 and 5 columns becomes spanX 2.
     */
    private fun addWidgetItem(item: ItemInfo) {
        if (item.cellX + item.spanX > maxColumns) {
            item.spanX = maxColumns - item.cellX
            ItemRemover.update(item)
        }
        // A widget from a hidden package gets a placeholder instead of its real view while
        // isLoaded is false and the HIDEDSHOWWIDGET preference is off.
        if (HomeActivity.isHidden(item.packageName!!) &&
            !LauncherState.isLoaded &&
            !LauncherState.sharedPrefs.getBoolean("HIDEDSHOWWIDGET", false)
        ) {

            val root = LayoutInflater.from(mContext).inflate(R.layout.widget_hided, null, false)
            val width = item.spanX * cellWidth
            val height = item.spanY * cellHeight
            val rootParams = LayoutParams(width, height)
            rootParams.topMargin = cellHeight * item.cellY
            rootParams.leftMargin = cellWidth * item.cellX
            addView(root, rootParams)
            item.view = root
            root.tag = item
            // The placeholder's long-click tells the listener it is a hidden placeholder.
            root.setOnLongClickListener(ItemLongClickListener(true))
        } else {
            // appWidgetInfo can be null, and only in that case is the container given a click
            // listener.
            val appWidgetInfo = AUGApplication.appWidgetManager.getAppWidgetInfo(item.widgetId)
            val hostView = AUGApplication.appWidgetHost.createView(
                mContext.applicationContext, item.widgetId, appWidgetInfo
            ) as WidgetHostView
            hostView.setAppWidget(item.widgetId, appWidgetInfo)
            hostView.setPadding(0, 0, 0, 0)
            val viewWidth = item.spanX * cellWidth
            val viewHeight = item.spanY * cellHeight
            hostView.minimumHeight = viewHeight
            hostView.minimumWidth = viewWidth
            // From API 31 the size goes in as a dp SizeF list; earlier versions take truncated dp
            // ints as both min and max, e.g. 140 px at density 2 gives 70.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val widthDp = viewWidth / resources.displayMetrics.density
                val heightDp = viewHeight / resources.displayMetrics.density
                hostView.updateAppWidgetSize(Bundle(), listOf(SizeF(widthDp, heightDp)))
            } else {
                val widthDp = (viewWidth / resources.displayMetrics.density).toInt()
                val heightDp = (viewHeight / resources.displayMetrics.density).toInt()
                hostView.updateAppWidgetSize(null, widthDp, heightDp, widthDp, heightDp)
            }
            hostView.layoutParams = ViewGroup.LayoutParams(viewWidth, viewHeight)

            val widgetRoot =
                LayoutInflater.from(mContext).inflate(R.layout.widgets, null, false) as WidgetHost
            val rootParams = LayoutParams(viewWidth, viewHeight)
            rootParams.topMargin = cellHeight * item.cellY
            rootParams.leftMargin = cellWidth * item.cellX
            addView(widgetRoot, rootParams)
            widgetRoot.addView(hostView)
            // Per-widget padding is stored under "WIDGETPADDING" plus the widget id, default 0.
            val padding = LauncherState.sharedPrefs.getInt("WIDGETPADDING" + item.widgetId, 0)
            widgetRoot.setPadding(padding, padding, padding, padding)
            widgetRoot.tag = item
            if (appWidgetInfo == null)
                widgetRoot.setOnClickListener(WidgetClickListener())
            widgetRoot.setOnLongClickListener(ItemLongClickListener())
            item.view = widgetRoot
        }
        // Registration follows both the placeholder and the real-widget branch.
        dragController!!.addItem(item, true, pageId)
    }

    /**
     * Same as addWidgetItem, except that the real widget's container is built, attached and
     * registered in a runnable posted to this view, while the placeholder is registered at once.
     */
    private fun addWidgetItemDeferred(item: ItemInfo) {
        if (item.cellX + item.spanX > maxColumns) {
            item.spanX = maxColumns - item.cellX
            ItemRemover.update(item)
        }
        if (HomeActivity.isHidden(item.packageName!!) &&
            !LauncherState.isLoaded &&
            !LauncherState.sharedPrefs.getBoolean("HIDEDSHOWWIDGET", false)
        ) {

            val root = LayoutInflater.from(mContext).inflate(R.layout.widget_hided, null, false)
            val width = item.spanX * cellWidth
            val height = item.spanY * cellHeight
            val rootParams = LayoutParams(width, height)
            rootParams.topMargin = cellHeight * item.cellY
            rootParams.leftMargin = cellWidth * item.cellX
            addView(root, rootParams)
            item.view = root
            root.tag = item
            root.setOnLongClickListener(ItemLongClickListener(true))
            dragController!!.addItem(item, true, pageId)
        } else {
            val appWidgetInfo = AUGApplication.appWidgetManager.getAppWidgetInfo(item.widgetId)
            val hostView = AUGApplication.appWidgetHost.createView(
                mContext.applicationContext, item.widgetId, appWidgetInfo
            ) as WidgetHostView
            hostView.setAppWidget(item.widgetId, appWidgetInfo)
            hostView.setPadding(0, 0, 0, 0)
            val viewWidth = item.spanX * cellWidth
            val viewHeight = item.spanY * cellHeight
            hostView.minimumHeight = viewHeight
            hostView.minimumWidth = viewWidth
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val widthDp = viewWidth / resources.displayMetrics.density
                val heightDp = viewHeight / resources.displayMetrics.density
                hostView.updateAppWidgetSize(Bundle(), listOf(SizeF(widthDp, heightDp)))
            } else {
                val widthDp = (viewWidth / resources.displayMetrics.density).toInt()
                val heightDp = (viewHeight / resources.displayMetrics.density).toInt()
                hostView.updateAppWidgetSize(null, widthDp, heightDp, widthDp, heightDp)
            }
            hostView.layoutParams = ViewGroup.LayoutParams(viewWidth, viewHeight)
            // The host view is attached on the next pass of the message queue
            post {
                val widgetRoot =
                    LayoutInflater.from(mContext).inflate(R.layout.widgets, null, false) as WidgetHost
                val rootParams = LayoutParams(item.spanX * cellWidth, item.spanY * cellHeight)
                rootParams.topMargin = cellHeight * item.cellY
                rootParams.leftMargin = cellWidth * item.cellX
                addView(widgetRoot, rootParams)
                widgetRoot.addView(hostView)
                val padding =
                    LauncherState.sharedPrefs.getInt("WIDGETPADDING" + item.widgetId, 0)
                widgetRoot.setPadding(padding, padding, padding, padding)
                widgetRoot.tag = item
                // Checks the info held by the host view rather than the value fetched above.
                if (hostView.appWidgetInfo == null)
                    widgetRoot.setOnClickListener(WidgetClickListener())
                widgetRoot.setOnLongClickListener(ItemLongClickListener())
                item.view = widgetRoot
                dragController!!.addItem(item, true, pageId)
            }
        }
    }

    /**
     * Slides a view from its current margins to the target by animating the margins themselves;
     * the end listener then decides whether to play the drag animation.
     */
    private fun animateMove(
        animate: Boolean,
        root: View,
        rootParams: LayoutParams,
        startX: Int,
        startY: Int,
        endX: Int,
        endY: Int
    ) {

        // The constructor takes top before left, each as start plus delta; e.g. start 70 and end
        // 140 gives delta 70, so at interpolated time 0.5 the margin is 105.
        val animation = MoveAnimation(
            rootParams, startY, endY - startY, startX, endX - startX, root
        )
        animation.duration = 200
        animation.setAnimationListener(
            EndAnimationListener(
                animate,
                this,
                rootParams,
                endX,
                endY,
                root
            )
        )
        root.startAnimation(animation)
    }

    /**
     * Defaults apply when a preference is absent: 5 columns, icon 50, text 10, white, width 70,
     * and height 50 + 20 = 70.
     */
    private fun loadDimensions() {
        maxRows = 1
        maxColumns = LauncherState.sharedPrefs.getInt("DOCKITEMSNO", 5)
        iconSize = LauncherState.sharedPrefs.getInt("DOCKIMGHEIGHT", 50)
        labelSize = LauncherState.sharedPrefs.getInt("DOCKTXTSIZE", 10)
        labelColor = LauncherState.sharedPrefs.getInt("DOCKTXTCLR", Color.WHITE)
        cellWidth = LauncherState.sharedPrefs.getInt("DOCKTXTWIDTH", 70)
        cellHeight = iconSize + LauncherState.sharedPrefs.getInt("DOCKTXTHEIGHT", 20)
    }

    /**
     * The animations are reloaded on each load, before any item views are created.
     */
    private fun reloadItems(animate: Boolean) {
        touchAnimation = AnimationUtils.loadAnimation(mContext, R.anim.touch_anim)
        dragAnimation = AnimationUtils.loadAnimation(mContext, R.anim.draged_anim)
        loadItems(animate)
    }

    /**
     * Removes the database row, unregisters the item and removes its view; super.removeView is
     * used because this class's removeView calls deleteItem again.
     */
    fun deleteItem(item: ItemInfo) {
        ItemRemover.remove(item)
        dragController!!.removeItem(item, true, pageId)
        super.removeView(item.view)
    }

    /**
     * Like deleteItem but keeps the database row, so the item can be built again by launchItem.
     */
    fun detachItem(item: ItemInfo) {
        dragController!!.removeItem(item, true, pageId)
        super.removeView(item.view)
    }

    /**
     * Frees the widget id with the host and drops its saved padding before deleting the item.
     */
    fun deleteWidget(item: ItemInfo?) {
        if (item == null) {
            return
        }
        AUGApplication.appWidgetHost.deleteAppWidgetId(item.widgetId)
        LauncherState.sharedPrefs.edit()
            .remove("WIDGETPADDING" + item.widgetId).apply()
        deleteItem(item)
        super.removeView(item.view)
    }

    /**
     * Rebuilds the view for an existing item using the same kind checks as loadItems. Widgets are
     * added without deferral and animate is false. A folder first has its cached fallback bytes
     * and icon cleared and its icon rebuilt.
     */
    fun launchItem(item: ItemInfo) {
        if (item.component == LauncherState.folderKey) {
            item.fallbackIconBytes = null
            AppLauncher().rebuildIcon(item.packageName!!)
            item.icon = null
            addDockItem(item, false)
        } else if (item.component!!.startsWith(LauncherState.exclamationTag)) {
            addWidgetItem(item)
        } else if (item.component!!.startsWith(LauncherState.shortcutPrefix)) {
            addIntentItem(item)
        } else {
            addItem(item, false)
        }
    }

    /**
     * Also resets the drag controller's items for this page, so it needs setup to have run first.
     */
    override fun removeAllViews() {
        super.removeAllViews()
        dragController!!.resetItems(true, pageId)
    }

    /**
     * Any view removed through this method is treated as an item, and its database row is deleted;
     * its tag must be an ItemInfo.
     */
    override fun removeView(view: View) {
        deleteItem(view.tag as ItemInfo)
    }

    /**
     * Targets come from targetCellX and targetCellY. The animated path starts from the current
     * margins; the direct path first clears any running MoveAnimation, which would otherwise keep
     * rewriting the margins.
     */
    fun moveItem(item: ItemInfo, animate: Boolean, animationFlag: Boolean) {
        val endX = item.targetCellX * cellWidth
        val endY = item.targetCellY * cellHeight
        val view = item.view!!
        val params = view.layoutParams as LayoutParams
        if (animate) {
            animateMove(animationFlag, view, params, params.leftMargin, params.topMargin, endX, endY)
        } else {
            view.clearAnimation()
            params.leftMargin = endX
            params.topMargin = endY
            view.setLayoutParams(params)
        }
    }

    /**
     * Switches between 0 and edgePadding based on the current top padding and saves the choice
     * under the widget's padding key.
     */
    fun toggleWidgetPadding(item: ItemInfo) {
        val widgetRoot = item.view as WidgetHost
        val padding = if (widgetRoot.paddingTop == 0) edgePadding else 0
        widgetRoot.setPadding(padding, padding, padding, padding)
        LauncherState.sharedPrefs.edit().putInt("WIDGETPADDING" + item.widgetId, padding)
            .apply()
    }

    /**
     * The order matters: the page id comes from tag, and the sizes must be loaded before items are
     * placed.
     */
    fun setup(dragController: HomeDragController, listener: DragListener) {
        this.dragController = dragController
        this.listener = listener
        // Throws if tag does not hold an Int.
        pageId = tag as Int
        loadDimensions()
        reloadItems(false)
    }

    /**
     * Sizes are reloaded before clearing so the rebuilt views use the new preferences.
     */
    fun refresh() {
        loadDimensions()
        removeAllViews()
        reloadItems(true)
    }

    /**
     * Detaching keeps the row, so launchItem can rebuild the view from the same ItemInfo.
     */
    fun relaunchItem(item: ItemInfo) {
        detachItem(item)
        launchItem(item)
    }

    /**
     * On touch-down it marks an item as touched and plays the touch animation; it returns false so
     * click and long-click are still detected.
     */
    private inner class ItemTouchListener : OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Returning false lets click and long-click still be detected.
            if (event.action == MotionEvent.ACTION_DOWN) {
                HomeActivity.setItemTouched(true)
                v.startAnimation(touchAnimation)
            }
            return false
        }
    }

    private inner class ItemClickListener : OnClickListener {
        override fun onClick(v: View) {
            listener!!.onItemClick(v.tag as ItemInfo)
        }
    }

    /**
     * The flag is true only for hidden-widget placeholders.
     */
    private inner class ItemLongClickListener(private val hiddenPlaceholder: Boolean = false) :
        OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            // The dragged item is set before the listener is told, so the listener can already
            // find it through the controller.
            dragController!!.setDraggedItem(v.tag as ItemInfo)
            listener!!.onItemLongClick(v, hiddenPlaceholder)
            return true
        }
    }

    private inner class WidgetClickListener : OnClickListener {
        override fun onClick(v: View) {
            listener!!.onWidgetClick(v.tag as ItemInfo)
        }
    }

    /**
     * Moves the view by rewriting its layout margins each frame rather than by a drawing
     * transform, so the layout position changes along with it.
     */
    private class MoveAnimation(
        private val params: LayoutParams,
        private val startTop: Int,
        private val deltaTop: Int,
        private val startLeft: Int,
        private val deltaLeft: Int,
        private val target: View
    ) : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            params.topMargin = startTop + (deltaTop * interpolatedTime).toInt()
            params.leftMargin = startLeft + (deltaLeft * interpolatedTime).toInt()
            target.layoutParams = params
        }
    }

    /**
     * After a move, plays dragAnimation only when animate was requested, the drag controller is
     * active and the margins still equal the move's target.
     */
    private class EndAnimationListener(
        private val animate: Boolean,
        private val page: PageLayout,
        private val rootParams: LayoutParams,
        private val tx: Int,
        private val ty: Int,
        private val root: View
    ) : Animation.AnimationListener {

        override fun onAnimationEnd(animation: Animation) {
            if (animate && page.dragController!!.isActive() &&
                rootParams.leftMargin == tx && rootParams.topMargin == ty
            ) {
                root.startAnimation(page.dragAnimation)
            }
        }

        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationStart(animation: Animation) {}
    }
}
