/*
 * Builds one page of a home-screen grid from the drag_drop_table rows whose pageid matches this
 * page, creating a view for each app, folder, shortcut or widget and placing it at pixel margins
 * of cellX * cellWidth and cellY * cellHeight. bind must be called first, because it supplies the
 * HomeDragController that every add, remove and layout path dereferences, and it is also what
 * triggers the first load. Each built view carries its ItemInfo as its tag and is registered with
 * the controller under containerId. Touch, click and long-click events on those views are
 * forwarded to the DragListener. During a drag, the controller moves items through placeItem,
 * which snaps or slides a view to its entry's target cell.
 */
package app.dock

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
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
import app.appinfo.AppInfoProvider
import app.icons.AppDatabase
import app.icons.CursorUtils
import app.views.AbsoluteLayout
import app.gl.dialog.AUGApplication
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.gl.dialog.AppLauncher
import app.gl.dialog.ThemeManager
import app.gl.dialog.WidgetHostView
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.drag.WidgetHost

/**
 * The constructor's pageId is kept only in the view tag; the pageId field stays 0 until bind
 * copies the tag back, so loadItems must not run before bind.
 */
class HomeGridLayout(context: Context, pageId: Int, private val containerId: Int) : AbsoluteLayout(context) {
    private var rowCount = 0
    private var columnCount = 0
    private var iconHeight = 0
    private var textSize = 0
    private var textColor = 0
    /**
     * Cell sizes are read from preferences and used directly as pixel sizes in LayoutParams;
     * cellHeight is the icon height plus the text-area height.
     */
    private var cellHeight = 0
    private var cellWidth = 0
    private var pageId = 0
    private var dragController: HomeDragController? = null
    /**
     * One LayoutParams object shared by every item's icon frame on this page. It is taken from the
     * first inflated item and resized to iconHeight square, and it is reset to null at the start
     * of each load so a changed icon size takes effect.
     */
    private var iconHolderParams: ViewGroup.LayoutParams? = null
    private var listener: DragListener? = null
    private var touchAnim: Animation? = null
    private var dragAnim: Animation? = null
    private var packageManager: PackageManager? = null
    /**
     * Five dp converted to pixels, for example 10 px at density 2.0; toggleWidgetPadding
     * alternates a widget container between this value and 0.
     */
    private val paddingPx = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 5f, resources.displayMetrics
    ).toInt()

    init {
        // With splitting off, all pointers of a multi-touch gesture go to the child that received
        // the first touch, so two items cannot be pressed at once.
        isMotionEventSplittingEnabled = false
        tag = pageId
    }

    /**
     * AppInfoProvider fills in icon and label for the entry; the stored title wins over that label
     * unless it is null or equals AppSettings.overlayTag.
     */
    private fun addAppItem(entry: ItemInfo, moveToEmpty: Boolean = false) {
        AppInfoProvider.loadAppInfo(entry, moveToEmpty)
        // An app that is no longer installed has no icon; its row is deleted.
        if (entry.icon == null) {
            ItemRemover.remove(entry)
            return
        }
        var label = entry.title
        if (entry.title == null || entry.title == AppSettings.overlayTag)
            label = entry.label
        if (packageManager == null) packageManager = context.packageManager
        addItemView(entry, label)
    }

    private fun addItemView(entry: ItemInfo, label: String?) {
        entry.label = label
        val itemView = LayoutInflater.from(context).inflate(R.layout.list_item, null, false)
        // Every item view takes exactly one cell, for example cellX 2, cellY 1 with a 70 x 70 cell
        // gives leftMargin 140 and topMargin 70.
        val params = AbsoluteLayout.LayoutParams(cellWidth, cellHeight)
        params.topMargin = entry.cellY * cellHeight
        params.leftMargin = entry.cellX * cellWidth
        addView(itemView, params)
        val iconFrame: View = itemView.findViewById(R.id.item_app_icon_count_holder)
        if (iconHolderParams == null) {
            iconHolderParams = iconFrame.layoutParams
            iconHolderParams!!.height = iconHeight
            iconHolderParams!!.width = iconHeight
        }
        iconFrame.layoutParams = iconHolderParams
        val icon: ImageView = iconFrame.findViewById<ImageView>(R.id.item_app_icon)
        icon.setImageDrawable(entry.icon)
        AppSettings.applyGrayscaleIfHidden(icon, entry)
        app.gl.dialog.AccountPrefs.showCount(itemView, entry.packageName)
        val labelView: TextView = itemView.findViewById<TextView>(R.id.item_app_label)
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        labelView.setTextColor(textColor)
        labelView.text = label
        // The tag is how the listeners, isOccupied and removeView find the ItemInfo again; every
        // child added by this class carries one.
        itemView.tag = entry
        itemView.setOnTouchListener(ItemTouchListener())
        itemView.setOnClickListener(ItemClickListener())
        itemView.setOnLongClickListener(ItemLongClickListener())
        entry.view = itemView
        // Registers the entry with the drag controller under this page's containerId; this throws
        // if bind has not yet run.
        dragController!!.addItem(entry, false, containerId)
    }

    private fun loadItems(moveToEmpty: Boolean) {
        // pageId is an Int, so the interpolated query holds only a number; readItemFromCursor
        // reads columns by position, so it depends on the table's column order.
        val sql = "SELECT * FROM drag_drop_table WHERE pageid=$pageId"
        val cursor = AppDatabase.database.rawQuery(sql, null)
        iconHolderParams = null
        // An empty page returns right after closing the cursor, with no views added.
        if (CursorUtils.isEmpty(cursor)) {
            cursor.close()
            return
        }
        while (cursor.moveToNext()) readItemFromCursor(cursor, moveToEmpty)
        cursor.close()
        packageManager = null
    }

    /**
     * Column order assumed here: 0 id, 1 pageid, 2 and 3 the cell, 4 and 5 the span, 6 package, 7
     * component, 8 title, 9 and 10 icon blobs, 11 intent URI, 12 widget id.
     */
    private fun readItemFromCursor(cursor: Cursor, moveToEmpty: Boolean) {
        val entry = ItemInfo()
        entry.id = cursor.getInt(0)
        entry.pageId = cursor.getInt(1)
        entry.cellX = cursor.getInt(2)
        entry.cellY = cursor.getInt(3)
        // Rows outside the current grid are skipped, not deleted; after shrinking from 5 to 4
        // columns a row with cellX 4 stays in the table but gets no view.
        if (entry.cellX >= columnCount || entry.cellY >= rowCount) return
        // Target and origin start at the stored cell, so the drag controller begins from the
        // item's resting position.
        entry.targetCellX = entry.cellX
        entry.targetCellY = entry.cellY
        entry.originCellX = entry.cellX
        entry.originCellY = entry.cellY
        entry.spanX = cursor.getInt(4)
        entry.spanY = cursor.getInt(5)
        entry.packageName = cursor.getString(6)
        entry.component = cursor.getString(7)
        entry.title = cursor.getString(8)
        entry.iconBytes = cursor.getBlob(9)
        entry.fallbackIconBytes = cursor.getBlob(10)
        val intentUri = cursor.getString(11)
        entry.intentUri = intentUri
        entry.label = ""
        // The folder key is an exact match and is tested first, then the widget prefix, then the
        // shortcut prefix; anything else is treated as an app. moveToEmpty is inverted here, so
        // bind's load passes true to the loaders and reload passes false.
        when {
            entry.component == AppSettings.folderKey -> restoreItem(entry, !moveToEmpty)
            entry.component!!.startsWith(AppSettings.exclamationTag) -> {
                entry.widgetId = cursor.getInt(12)
                addWidgetItemLater(entry)
            }
            entry.component!!.startsWith(AppSettings.shortcutPrefix) -> addShortcutItem(entry)
            else -> addAppItem(entry, !moveToEmpty)
        }
    }

    /**
     * Folder counterpart of addAppItem. A folder whose info yields no icon has its row deleted;
     * otherwise it is shown under its stored title.
     */
    private fun restoreItem(entry: ItemInfo, moveToEmpty: Boolean = false) {
        AppInfoProvider.loadFolderInfo(entry, moveToEmpty)
        if (entry.icon == null) {
            ItemRemover.remove(entry)
            return
        }
        addItemView(entry, entry.title)
    }

    /**
     * A widget id of -1 deletes the row. A span that runs past the grid edge is cut to fit and
     * saved, for example cellX 3 with spanX 2 in 4 columns becomes spanX 1.
     */
    private fun addWidgetItem(entry: ItemInfo) {
        if (entry.widgetId == -1) {
            ItemRemover.remove(entry)
            return
        }
        var updated = false
        if (entry.cellX + entry.spanX > columnCount) {
            entry.spanX = columnCount - entry.cellX
            updated = true
        }
        if (entry.cellY + entry.spanY > rowCount) {
            entry.spanY = rowCount - entry.cellY
            updated = true
        }
        if (updated) ItemRemover.update(entry)
        // A hidden package's widget is shown as a placeholder view of the same size, unless
        // AppSettings.isLoaded is set or the HIDEDSHOWWIDGET preference is on. The placeholder's
        // long click passes true to the listener.
        if (HomeActivity.isHidden(entry.packageName!!) &&
            !AppSettings.isLoaded &&
            !AppSettings.sharedPrefs.getBoolean("HIDEDSHOWWIDGET", false)
        ) {
            val hiddenView = LayoutInflater.from(context).inflate(R.layout.widget_hided, null, false)
            val width = cellWidth * entry.spanX
            val height = cellHeight * entry.spanY
            val params = AbsoluteLayout.LayoutParams(width, height)
            params.topMargin = entry.cellY * cellHeight
            params.leftMargin = entry.cellX * cellWidth
            addView(hiddenView, params)
            entry.view = hiddenView
            hiddenView.tag = entry
            hiddenView.setOnTouchListener(WidgetTouchListener())
            hiddenView.setOnLongClickListener(ItemLongClickListener(true))
            dragController!!.addItem(entry, false, containerId)
            return
        }
        val provider = AUGApplication.appWidgetManager.getAppWidgetInfo(entry.widgetId)
        val widgetView = AUGApplication.appWidgetHost
            .createView(context.applicationContext, entry.widgetId, provider) as WidgetHostView
        widgetView.setPadding(0, 0, 0, 0)
        val widgetWidth = cellWidth * entry.spanX
        val widgetHeight = cellHeight * entry.spanY
        widgetView.setMinimumHeight(widgetHeight)
        widgetView.setMinimumWidth(widgetWidth)
        // On Android 12 and later the size goes as one exact SizeF in dp. On older versions the
        // same dp width and height, truncated to Int, are given as both minimum and maximum, for
        // example 140 px at density 2.0 gives 70 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val widthDp = widgetWidth / resources.displayMetrics.density
            val heightDp = widgetHeight / resources.displayMetrics.density
            widgetView.updateAppWidgetSize(Bundle(), listOf(SizeF(widthDp, heightDp)))
        } else {
            val widthDp = (widgetWidth / resources.displayMetrics.density).toInt()
            val heightDp = (widgetHeight / resources.displayMetrics.density).toInt()
            widgetView.updateAppWidgetSize(null, widthDp, heightDp, widthDp, heightDp)
        }
        widgetView.layoutParams = ViewGroup.LayoutParams(widgetWidth, widgetHeight)
        val container = LayoutInflater.from(context).inflate(R.layout.widgets, null, false) as WidgetHost
        val params = AbsoluteLayout.LayoutParams(widgetWidth, widgetHeight)
        params.topMargin = entry.cellY * cellHeight
        params.leftMargin = entry.cellX * cellWidth
        addView(container, params)
        container.addView(widgetView)
        // Padding is stored per widget id and is set on the container, not the widget view, which
        // keeps zero padding.
        val padding = AppSettings.sharedPrefs.getInt("WIDGETPADDING${entry.widgetId}", 0)
        container.setPadding(padding, padding, padding, padding)
        entry.view = container
        container.tag = entry
        if (provider == null) container.setOnClickListener(WidgetClickListener())
        container.setOnLongClickListener(ItemLongClickListener())
        dragController!!.addItem(entry, false, containerId)
    }

    /**
     * Same checks, span clamping and host-view creation as addWidgetItem. Adding the container to
     * this page and registering it with the controller is posted to run after the current message,
     * so during loadItems those steps happen only after the cursor loop has finished.
     */
    private fun addWidgetItemLater(entry: ItemInfo) {
        if (entry.widgetId == -1) {
            ItemRemover.remove(entry)
            return
        }
        var updated = false
        if (entry.cellX + entry.spanX > columnCount) {
            entry.spanX = columnCount - entry.cellX
            updated = true
        }
        if (entry.cellY + entry.spanY > rowCount) {
            entry.spanY = rowCount - entry.cellY
            updated = true
        }
        if (updated) ItemRemover.update(entry)
        if (HomeActivity.isHidden(entry.packageName!!) &&
            !AppSettings.isLoaded &&
            !AppSettings.sharedPrefs.getBoolean("HIDEDSHOWWIDGET", false)
        ) {
            val hiddenView = LayoutInflater.from(context).inflate(R.layout.widget_hided, null, false)
            val width = cellWidth * entry.spanX
            val height = cellHeight * entry.spanY
            val params = AbsoluteLayout.LayoutParams(width, height)
            params.topMargin = entry.cellY * cellHeight
            params.leftMargin = entry.cellX * cellWidth
            addView(hiddenView, params)
            entry.view = hiddenView
            hiddenView.tag = entry
            hiddenView.setOnTouchListener(WidgetTouchListener())
            hiddenView.setOnLongClickListener(ItemLongClickListener(true))
            dragController!!.addItem(entry, false, containerId)
            return
        }
        val provider = AUGApplication.appWidgetManager.getAppWidgetInfo(entry.widgetId)
        val widgetView = AUGApplication.appWidgetHost
            .createView(context.applicationContext, entry.widgetId, provider) as WidgetHostView
        widgetView.setPadding(0, 0, 0, 0)
        val widgetWidth = cellWidth * entry.spanX
        val widgetHeight = cellHeight * entry.spanY
        widgetView.setMinimumHeight(widgetHeight)
        widgetView.setMinimumWidth(widgetWidth)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val widthDp = widgetWidth / resources.displayMetrics.density
            val heightDp = widgetHeight / resources.displayMetrics.density
            widgetView.updateAppWidgetSize(Bundle(), listOf(SizeF(widthDp, heightDp)))
        } else {
            val widthDp = (widgetWidth / resources.displayMetrics.density).toInt()
            val heightDp = (widgetHeight / resources.displayMetrics.density).toInt()
            widgetView.updateAppWidgetSize(null, widthDp, heightDp, widthDp, heightDp)
        }
        widgetView.layoutParams = ViewGroup.LayoutParams(widgetWidth, widgetHeight)
        post { postWidgetHost(entry, widgetView) }
    }

    /**
     * Rebuilds the size from the entry's spans, which were already clamped, and decides on the
     * click handler from the host view's own appWidgetInfo rather than a provider passed in.
     */
    private fun postWidgetHost(entry: ItemInfo, widgetView: WidgetHostView) {
        val container = LayoutInflater.from(context).inflate(R.layout.widgets, null, false) as WidgetHost
        val widgetWidth = cellWidth * entry.spanX
        val widgetHeight = cellHeight * entry.spanY
        val params = AbsoluteLayout.LayoutParams(widgetWidth, widgetHeight)
        params.topMargin = entry.cellY * cellHeight
        params.leftMargin = entry.cellX * cellWidth
        addView(container, params)
        container.addView(widgetView)
        val padding = AppSettings.sharedPrefs.getInt("WIDGETPADDING${entry.widgetId}", 0)
        container.setPadding(padding, padding, padding, padding)
        entry.view = container
        container.tag = entry
        if (widgetView.appWidgetInfo == null) container.setOnClickListener(WidgetClickListener())
        container.setOnLongClickListener(ItemLongClickListener())
        dragController!!.addItem(entry, false, containerId)
    }

    private fun addShortcutItem(entry: ItemInfo) {
        // A stored icon that is null or zero-length falls back to the second blob; if neither
        // yields an icon, the row is deleted.
        val icon = if (entry.iconBytes == null || entry.iconBytes!!.isEmpty())
            ThemeManager.loadThemedIcon(context, entry.fallbackIconBytes)
        else
            ThemeManager.loadThemedIcon(context, entry.iconBytes)
        entry.icon = icon
        if (entry.icon == null) {
            ItemRemover.remove(entry)
            return
        }
        // A URI that Intent.parseUri cannot parse deletes the row instead of adding an item that
        // cannot launch.
        try {
            entry.intent = Intent.parseUri(entry.intentUri, 0)
        } catch (e: Exception) {
            ItemRemover.remove(entry)
            return
        }
        addItemView(entry, entry.title)
    }

    private fun animateItem(
        animateOnly: Boolean,
        itemView: View,
        params: AbsoluteLayout.LayoutParams,
        startX: Int,
        startY: Int,
        endX: Int,
        endY: Int
    ) {
        // The slide moves the margins linearly over 200 ms; from 0 to 140 px, an interpolated time
        // of 0.5 gives a leftMargin of 70. Reassigning layoutParams on each frame is what makes
        // the view re-lay out.
        val anim = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                params.topMargin = startY + ((endY - startY) * interpolatedTime).toInt()
                params.leftMargin = startX + ((endX - startX) * interpolatedTime).toInt()
                itemView.layoutParams = params
            }
        }
        anim.duration = 200L
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                // Only with animateOnly does the view, at the end of the slide, start the
                // dragAnim, and only if a drag is still active and the margins landed exactly on
                // the target.
                if (!animateOnly) return
                if (dragController!!.isActive() &&
                    params.leftMargin == endX &&
                    params.topMargin == endY
                ) {
                    itemView.startAnimation(dragAnim)
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        itemView.startAnimation(anim)
    }

    /**
     * Defaults when a preference is unset: 5 rows, 4 columns, 50 px icons, text size 10 px in
     * white, and cells of 70 x 70 px (50 + 20).
     */
    private fun loadLayoutConfig() {
        rowCount = AppSettings.sharedPrefs.getInt("HOMEROWNO", 5)
        columnCount = AppSettings.sharedPrefs.getInt("HOMECOLUMNNO", 4)
        iconHeight = AppSettings.sharedPrefs.getInt("HOMEIMGHEIGHT", 50)
        textSize = AppSettings.sharedPrefs.getInt("HOMETXTSIZE", 10)
        textColor = AppSettings.sharedPrefs.getInt("HOMETXTCLR", Color.WHITE)
        cellWidth = AppSettings.sharedPrefs.getInt("HOMETXTWIDTH", 70)
        cellHeight = iconHeight + AppSettings.sharedPrefs.getInt("HOMETXTHEIGHT", 20)
    }

    private fun reloadItems(moveToEmpty: Boolean = false) {
        loadItems(moveToEmpty)
    }

    /**
     * Compares only the anchor cell of each tagged child, so an entry counts as occupied when
     * another item starts at the same cellX and cellY.
     */
    private fun isOccupied(entry: ItemInfo): Boolean {
        val count = childCount
        var i = 0
        while (i < count) {
            val child = getChildAt(i)
            if (child.tag != null) {
                val tagItem = child.tag as ItemInfo
                if (tagItem.cellX == entry.cellX && entry.cellY == tagItem.cellY) return true
            }
            i++
        }
        return false
    }

    /**
     * Re-reads the grid settings and asks the controller to lay the page out again, without
     * rebuilding any views.
     */
    fun refresh() {
        loadLayoutConfig()
        dragController!!.layoutPage(containerId)
    }

    /**
     * removeAllViews is overridden to also reset the controller's items for this page, so the
     * reload starts with an empty page on both sides.
     */
    fun reload() {
        loadLayoutConfig()
        removeAllViews()
        reloadItems(true)
    }

    /**
     * Must run before any other public method. It restores pageId from the tag, loads both
     * animations used by the listeners, then reads settings and items.
     */
    fun bind(controller: HomeDragController, dragListener: DragListener) {
        dragController = controller
        listener = dragListener
        pageId = (tag as Int)
        touchAnim = AnimationUtils.loadAnimation(context, R.anim.touch_anim)
        dragAnim = AnimationUtils.loadAnimation(context, R.anim.draged_anim)
        loadLayoutConfig()
        reloadItems()
    }

    /**
     * Unregisters and drops the old view but keeps the stored row, then builds a fresh view for
     * the entry's current cell.
     */
    fun relocateItem(entry: ItemInfo) {
        detachItem(entry)
        addItem(entry)
    }

    /**
     * Deletes the stored row as well as the view; super.removeView skips the override below, which
     * would call back into this method.
     */
    fun removeItem(entry: ItemInfo) {
        ItemRemover.remove(entry)
        dragController!!.removeItem(entry, false, containerId)
        super.removeView(entry.view)
    }

    /**
     * Like removeItem but leaves the stored row in place.
     */
    fun detachItem(entry: ItemInfo) {
        dragController!!.removeItem(entry, false, containerId)
        super.removeView(entry.view)
    }

    /**
     * Frees the widget id from the host and clears its saved padding before deleting the row and
     * the view.
     */
    fun deleteWidgetItem(entry: ItemInfo?) {
        if (entry == null) return
        AUGApplication.appWidgetHost.deleteAppWidgetId(entry.widgetId)
        AppSettings.sharedPrefs.edit()
            .remove("WIDGETPADDING${entry.widgetId}")
            .apply()
        removeItem(entry)
        super.removeView(entry.view)
    }

    /**
     * An entry whose anchor cell is taken is dropped without feedback.
     */
    fun addItem(entry: ItemInfo) {
        if (isOccupied(entry)) return
        when {
            // A folder's icons are cleared, its icon is rebuilt through AppLauncher.rebuildIcon
            // with the entry's packageName, and restoreItem then loads it again.
            entry.component == AppSettings.folderKey -> {
                entry.fallbackIconBytes = null
                val builder = AppLauncher()
                builder.rebuildIcon(entry.packageName!!)
                entry.icon = null
                restoreItem(entry)
            }
            entry.component!!.startsWith(AppSettings.exclamationTag) -> addWidgetItem(entry)
            entry.component!!.startsWith(AppSettings.shortcutPrefix) -> addShortcutItem(entry)
            else -> addAppItem(entry)
        }
    }

    /**
     * Keeps the controller in step with the page: clearing the views also resets the items
     * registered under containerId.
     */
    override fun removeAllViews() {
        super.removeAllViews()
        dragController!!.resetItems(false, containerId)
    }

    /**
     * Any view removed through this path must carry an ItemInfo tag, and its stored row is deleted
     * too.
     */
    override fun removeView(view: View) {
        val item = view.tag as ItemInfo
        removeItem(item)
    }

    /**
     * Target pixels come from targetCellX and targetCellY; a slide starts from the view's current
     * margins, while a snap first clears any running slide so it cannot overwrite the new margins.
     */
    fun placeItem(entry: ItemInfo, animateSlide: Boolean, animateOnly: Boolean) {
        val targetX = entry.targetCellX * cellWidth
        val targetY = entry.targetCellY * cellHeight
        val view = entry.view!!
        val params = view.layoutParams as AbsoluteLayout.LayoutParams
        if (animateSlide) {
            animateItem(animateOnly, view, params, params.leftMargin, params.topMargin, targetX, targetY)
        } else {
            view.clearAnimation()
            params.topMargin = targetY
            params.leftMargin = targetX
            view.layoutParams = params
        }
    }

    /**
     * Toggles between no padding and paddingPx, judged by the current top padding, and saves the
     * result under the widget's id so reloads keep it.
     */
    fun toggleWidgetPadding(entry: ItemInfo) {
        val holder = entry.view as ViewGroup
        val padding = if (holder.paddingTop == 0) paddingPx else 0
        holder.setPadding(padding, padding, padding, padding)
        AppSettings.sharedPrefs.edit().putInt("WIDGETPADDING${entry.widgetId}", padding).apply()
    }

    /**
     * Returns false so the view's click and long-click handlers still receive the event after the
     * press animation starts.
     */
    private inner class ItemTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                v.startAnimation(touchAnim)
                HomeActivity.setItemTouched(true)
            }
            return false
        }
    }

    private inner class ItemClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val item = v.tag as ItemInfo
            listener!!.onItemClick(item)
        }
    }

    /**
     * The flag is true only for the placeholder shown for hidden widgets, and is passed to the
     * listener with the view.
     */
    private inner class ItemLongClickListener(private val hided: Boolean = false) : View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            val item = v.tag as ItemInfo
            dragController!!.setDraggedItem(item)
            listener!!.onItemLongClick(v, hided)
            return true
        }
    }

    private inner class WidgetClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val item = v.tag as ItemInfo
            listener!!.onWidgetClick(item)
        }
    }

    private inner class WidgetTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                HomeActivity.setItemTouched(true)
            }
            return false
        }
    }
}
