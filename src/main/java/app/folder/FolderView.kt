/*
 * Shows a folder overlay on the home screen. open() looks up a title, loads the folder's items
 * from one of two database tables into a DragGridView and adds the inflated layout to the host;
 * close() removes it, optionally after an exit animation. Items come from folderapps rows for a
 * folder id, or from drag_drop_table rows of one page when opened as a shortcut. init() has to run
 * before open(), close() or drag calls, because popupMenu and controller are lateinit and set only
 * there. The volatile shown flag is shared with a background thread started by open(), and grid
 * and controller drag callbacks are passed on to HomeActivity.
 */
package app.folder

import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper

import app.drag.DragListener
import app.drag.FolderDragController
import app.icons.CursorUtils
import app.icons.AppDatabase
import app.icons.PackageUtils

import app.gl.dialog.AccountPrefs
import app.gl.dialog.AppDetail
import app.gl.dialog.AppLauncher
import app.gl.dialog.AppSettings as LauncherState
import app.gl.dialog.R
import app.gl.dialog.ThemeManager
import g.app.gl.al.activity.GLsettings
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.drag.grid.DragGridView


/**
 * height sizes the folder host in init(): two thirds of it unless the FOLDERPOS preference is 0.
 */
class FolderView(
    mContext: HomeActivity,
    private val host: RelativeLayout,
    private val dragHost: RelativeLayout,
    private val width: Int,
    private val height: Int
) : DragListener {

    private val activity: HomeActivity = mContext
    private val folderView: ViewGroup
    /**
     * Public drop area; init() tints its icons with the folder icon color and hideControls() makes
     * it invisible on each open.
     */
    val dropView: ViewGroup

    private val topGradient: View
    private val gridView: DragGridView
    private val exitAnimation: Animation
    private val enterAnimation: Animation
    private val layoutParams: RelativeLayout.LayoutParams

    /**
     * Set only by setupPopupMenu(); close() dismisses it, so calling close() with shown true
     * before init() throws UninitializedPropertyAccessException.
     */
    private lateinit var popupMenu: PopupMenu
    private lateinit var controller: FolderDragController

    /**
     * Null until the first load; each load replaces it with a new list, which open() hands to the
     * grid.
     */
    private var apps: MutableList<AppDetail>? = null
    /**
     * Volatile because the layout-wait thread in open() reads it off the UI thread.
     */
    @Volatile private var shown = false

    init {
        val inflater = LayoutInflater.from(mContext)
        folderView = inflater.inflate(R.layout.folder_view_main, null, false) as ViewGroup
        dropView = folderView.findViewById(R.id.dragop_folder)
        topGradient = folderView.findViewById(R.id.top_gradient_grid)
        gridView = folderView.findViewById(R.id.folder_content)
        exitAnimation = AnimationUtils.loadAnimation(mContext, R.anim.folder_exit)
        enterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.folder_enter)
        layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Detaching at animation end is what makes close(true) remove the overlay only after the
        // exit animation has played.
        exitAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) = removeFolderView()
            override fun onAnimationRepeat(animation: Animation) = Unit
            override fun onAnimationStart(animation: Animation) = Unit
        })
    }

    private fun removeFolderView() {
        host.removeView(folderView)
    }

    /**
     * Returns false when no folder row has this id, so open() stops before touching the grid. The
     * name is passed on through setFolderName.
     */
    private fun showFolderById(folderId: String): Boolean {
        val cursor = AppDatabase.folderDb.rawQuery(
            "SELECT name FROM folder WHERE id=?", arrayOf(folderId)
        )
        // Only the first matching row is used, and the cursor is closed on both the found and
        // not-found paths.
        if (cursor.moveToNext()) {
            activity.setFolderName(cursor.getString(0))
            cursor.close()
            return true
        }

        cursor.close()
        return false
    }

    /**
     * Shortcut counterpart of showFolderById: the key is a package name in drag_drop_table and the
     * title comes from its label column; false makes open() stop.
     */
    private fun showDragDropByPname(pname: String): Boolean {
        val cursor = AppDatabase.dragDropDb.rawQuery(
            "SELECT label FROM drag_drop_table WHERE pname=?", arrayOf(pname)
        )
        if (cursor.moveToNext()) {
            activity.setFolderName(cursor.getString(0))
            cursor.close()
            return true
        }

        cursor.close()
        return false
    }

    /**
     * Stores folderId in LauncherState.searchQuery, which addApp() and refreshDragItem() read
     * later. Returns -1 when the app list is not loaded, which open() treats as failure.
     */
    private fun loadFolderApps(folderId: String): Int {
        val prefs = LauncherState
        prefs.searchQuery = folderId
        if (prefs.appList == null) return -1

        apps = ArrayList()

        // The id is reparsed as an integer page number, so a non-numeric id throws
        // NumberFormatException here.
        val pageId = Integer.parseInt(prefs.searchQuery!!)
        val cursor = AppDatabase.folderDb.rawQuery(
            "SELECT * FROM folderapps WHERE id=? ORDER BY position ASC", arrayOf(folderId)
        )
        while (cursor.moveToNext()) {
            val app = appFromFolderCursor(cursor, pageId)
            // Rows whose app cannot be resolved are skipped, so the count can be below the row
            // count: five rows with one unresolved returns 4.
            if (app != null) apps!!.add(app)
        }

        cursor.close()
        return apps!!.size
    }

    /**
     * Same flow as loadFolderApps but for one page of drag_drop_table, where the x column becomes
     * each item's position. The selected column order must match the indexes read in
     * appFromDragCursor.
     */
    private fun loadPageApps(pageId: String): Int {
        val prefs = LauncherState
        prefs.searchQuery = pageId
        if (prefs.appList == null) return -1

        apps = ArrayList()

        val cursor = AppDatabase.dragDropDb.rawQuery(
            "SELECT id,x,pname,cname,label,current_icon,icon,intent FROM drag_drop_table WHERE pageid=? ORDER BY x ASC",
            arrayOf(pageId)
        )
        val page = Integer.parseInt(pageId)
        while (cursor.moveToNext()) {
            val app = appFromDragCursor(cursor, page)
            if (app != null) apps!!.add(app)
        }

        cursor.close()
        return apps!!.size
    }

    private fun attachTopView(view: DragGridView, topGradientView: View) {
        view.setTopView(topGradientView)
    }

    /**
     * Runs on every open: refreshes the title and hides the drop area and the top gradient before
     * the overlay is added.
     */
    private fun hideControls() {
        updateTitle()
        dropView.visibility = View.INVISIBLE
        folderView.findViewById<View>(R.id.top_gradient_grid).visibility = View.INVISIBLE
    }

    /**
     * Sorting is ignored while the folder is not shown.
     */
    private fun sortItems() {
        if (shown) gridView.sortAndLayoutItems()
    }

    /**
     * Returns the visible part of the view in window-global coordinates, used as the drag exit
     * bounds.
     */
    private fun visibleRectOf(view: View): Rect {
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        return rect
    }

    /**
     * Reads SELECT * columns by index: 1 and 2 as package and class name, 3 as position, so it
     * depends on the folderapps column order. Returns null when the activity cannot resolve the
     * app.
     */
    private fun appFromFolderCursor(cursor: Cursor, page: Int): AppDetail? {
        val app = activity.getAppDetail(cursor.getString(1), cursor.getString(2))
        if (app != null) {
            app.position = cursor.getInt(3)
            app.page = page
            return app
        }
        return null
    }

    /**
     * Builds an item from the eight columns selected in loadPageApps and refreshDragItem, then
     * branches on className: the folder key, the shortcut prefix, or a regular app. Building can
     * delete the row itself when no icon can be found.
     */
    private fun appFromDragCursor(cursor: Cursor, page: Int): AppDetail? {
        val app = AppDetail()
        app.id = cursor.getInt(0)
        app.tag = LauncherState.homeTag
        app.page = page
        app.position = cursor.getInt(1)
        app.packageName = cursor.getString(2)
        app.className = cursor.getString(3)
        app.label = cursor.getString(4)
        app.iconBytes = cursor.getBlob(5)

        // Folder entries use their stored icon bytes if non-empty, otherwise the package icon;
        // with neither, the row is deleted and the item dropped.
        if (app.className!! == LauncherState.folderKey) {
            if (app.iconBytes != null && app.iconBytes!!.isNotEmpty()) {
                app.icon = ThemeManager.loadThemedIcon(activity, app.iconBytes)
            }

            if (app.icon == null) {
                app.icon = AppLauncher()
                    .loadIcon(app.packageName, activity)
                    .drawable
                if (app.icon == null) {
                    AppDatabase.dragDropDb.execSQL(
                        "DELETE FROM drag_drop_table WHERE id=${app.id}"
                    )
                    return null
                }
            }

            app.account = AccountPrefs.accountFor(app.packageName!!)
            return app
        }

        if (app.className!!.startsWith(LauncherState.shortcutPrefix)) {
            // Shortcut: stored icon first, then the fallback icon column
            val drawable = ThemeManager.loadThemedIcon(activity, app.iconBytes)
            // If the current_icon column does not give an icon, the icon column is tried; with
            // neither, the row is deleted.
            app.icon = drawable ?: ThemeManager.loadThemedIcon(activity, cursor.getBlob(6))

            if (app.icon == null) {
                AppDatabase.dragDropDb.execSQL(
                    "DELETE FROM drag_drop_table WHERE id=${app.id}"
                )
                return null
            }

            app.intent = cursor.getString(7)
            return app
        }

        // Regular apps must resolve through the activity; an unresolved app is skipped but its row
        // is kept, unlike the two branches above.
        val resolved = activity.getAppDetail(app.packageName, app.className)
        if (resolved == null) return null

        // A missing label, or one equal to the overlay tag, is replaced by the resolved app's
        // label.
        if (app.label == null || app.label == LauncherState.overlayTag) {
            app.label = resolved.label
        }

        // Non-empty stored bytes override the resolved icon; null or an empty array both fall back
        // to resolved.icon.
        app.icon = if (app.iconBytes != null && app.iconBytes!!.isNotEmpty()) {
            ThemeManager.loadThemedIcon(activity, app.iconBytes)
        } else {
            resolved.icon
        }

        app.tint = resolved.tint
        app.textColor = resolved.textColor
        app.account = resolved.account
        return app
    }

    /**
     * Refreshes one app's icon in the open grid. It searches the folder whose id the last load put
     * in searchQuery and does nothing when no row matches.
     */
    fun addApp(packageName: String, className: String) {
        val cursor = AppDatabase.folderDb.rawQuery(
            "SELECT * FROM folderapps WHERE id=? AND pname=? AND cname=?",
            arrayOf(LauncherState.searchQuery, packageName, className)
        )
        if (CursorUtils.hasRows(cursor) && cursor.moveToNext()) {
            val app = appFromFolderCursor(cursor, Integer.parseInt(LauncherState.searchQuery!!))
            if (app != null) gridView.updateAppIcon(packageName, className, app)
        }

        cursor.close()
    }

    /**
     * Refreshes a single drag_drop_table item of the page stored in searchQuery, matched by row
     * id; if the row is gone or rebuilding returns null, the grid is left alone.
     */
    fun refreshDragItem(appId: Int) {
        val cursor = AppDatabase.dragDropDb.rawQuery(
            "SELECT id,x,pname,cname,label,current_icon,icon,intent FROM drag_drop_table WHERE pageid=? AND id=?",
            arrayOf(LauncherState.searchQuery, appId.toString())
        )
        if (CursorUtils.hasRows(cursor) && cursor.moveToNext()) {
            val app = appFromDragCursor(cursor, Integer.parseInt(LauncherState.searchQuery!!))
            if (app != null) gridView.updateItemById(appId, app)
        }

        cursor.close()
    }

    fun close(animate: Boolean) {
        // Guarded by shown, so repeated calls do nothing; clearing it first also makes the layout
        // thread in open() skip its work.
        if (!shown) return

        shown = false
        popupMenu.dismiss()
        if (animate) {
            // The view is removed later by the exit animation listener set in the constructor.
            folderView.startAnimation(exitAnimation)
        } else {
            removeFolderView()
        }
    }

    /**
     * Returns false when the title lookup fails or no items load; in that case the overlay is not
     * added, although the title may already have been set and the grid cleared.
     */
    fun open(id: String, animate: Boolean, shortcut: Boolean): Boolean {
        val ready = if (shortcut) showDragDropByPname(id) else showFolderById(id)
        if (!ready) return false

        gridView.clearItems()
        val count = if (shortcut) loadPageApps(id) else loadFolderApps(id)
        // count is -1 when the app list is not loaded and 0 when every row was skipped; both
        // abort.
        if (count < 1) return false

        gridView.bindFolder(apps!!, id)
        hideControls()

        // Set before addView so the layout thread below already sees true.
        shown = true
        folderView.clearAnimation()
        host.addView(folderView, layoutParams)
        folderView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener on its first call makes this run once per open.
                    folderView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Wait for the grid off the UI thread, then hand it the folder bounds
                    Thread {
                        gridView.awaitLayout()
                        // A close() while the thread waited, or before the posted block runs, turns
                        // shown false, and the bounds are then skipped.
                        if (shown) {
                            folderView.post {
                                if (!shown) return@post
                                val rect = visibleRectOf(
                                    folderView.findViewById(R.id.folder_host)
                                )
                                gridView.beginDragExit(rect)
                            }
                        }
                    }.start()
                }
            }
        )
        if (animate) {
            folderView.startAnimation(enterAnimation)
            // Reflows the grid 10 ms before the enter animation ends, for example at 290 ms for a
            // 300 ms animation. If the post fails, or animate is false, the reflow runs at once
            // below.
            val scheduled = PackageUtils.instance.createHandler().postDelayed(
                { gridView.scheduleReflow() },
                enterAnimation.duration - 10
            )
            if (scheduled) return true
        }

        gridView.scheduleReflow()
        return true
    }

    fun updateTitle() {
        folderView.findViewById<TextView>(R.id.folder_name).text = activity.folderName
    }

    /**
     * THEME 0 picks the ...W style and any other value the ...B style; the menu is anchored to the
     * option button, aligned to its end.
     */
    fun setupPopupMenu() {
        val dark = LauncherState.sharedPrefs.getInt("THEME", 0) == 0
        val wrapper = ContextThemeWrapper(
            activity,
            if (dark) R.style.AppThemeforPrefW else R.style.AppThemeforPrefB
        )
        popupMenu = PopupMenu(wrapper, folderView.findViewById(R.id.option), Gravity.END)
        popupMenu.inflate(R.menu.folder_option)
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // Opens the settings activity with the extra which=folder.
                R.id.folder_option_menu_settings -> {
                    val intent = Intent(activity, GLsettings::class.java)
                    val args = Bundle()
                    args.putString("which", "folder")
                    intent.putExtras(args)
                    activity.startActivity(intent)
                    true
                }
                R.id.folder_option_menu_sort -> {
                    // Returning false for other items leaves the click unconsumed.
                    sortItems()
                    true
                }
                else -> false
            }
        }
    }

    fun startDrag(v: View, x: Float, y: Float, rect: Rect) {
        gridView.startDrag(v, x, y, rect)
    }

    /**
     * The grid has created a drag view, so the activity switches into folder drag mode.
     */
    override fun onDragViewCreated(v: View) {
        activity.startFolderDrag()
    }

    /**
     * Records the app, shows it again and places it at its new position, then rebuilds the folder
     * icon unless the position is unchanged or both old and new positions are at or beyond
     * defaultSpan. Because && binds tighter than ||, with defaultSpan 4 a move from 5 to 7 skips,
     * 2 to 6 rebuilds, and 3 to 3 skips.
     */
    override fun onItemDropped(appDetail: AppDetail, fromPosition: Int) {
        AppStats.record(appDetail)
        gridView.showLifted()
        gridView.placeItem(appDetail, appDetail.position)
        if (fromPosition >= LauncherState.defaultSpan &&
            appDetail.position >= LauncherState.defaultSpan ||
            appDetail.position == fromPosition
        ) {
            return
        }
        activity.rebuildFolderIcon(appDetail.page.toString())
    }

    override fun rebuildFolderIcon(id: String) {
        activity.rebuildFolderIcon(id)
    }

    override fun onExitFolder(dragController: FolderDragController) {
        activity.onDragFinished(dragController)
    }

    override fun onDragViewRemoved(v: View) {
        // The dragged view's tag must hold an AppDetail, or the cast throws ClassCastException.
        activity.startAppDrag(v.tag as AppDetail, v)
    }

    override fun onItemSelected(appDetail: AppDetail) {
        activity.applyDefaultAppAction(appDetail)
    }

    override fun onFolderPageChanged(fromPosition: Int, toPosition: Int) {
        gridView.moveItem(fromPosition, toPosition)
    }

    /**
     * Rereads grid preferences; init() calls it and callers can call it again after settings
     * change.
     */
    fun resetGrid() {
        gridView.reloadPrefs()
    }

    /**
     * Drops through the controller first, then clears the activity's dragging state; needs init()
     * to have run.
     */
    fun stopDrag() {
        controller.drop()
        activity.clearDragging()
    }

    fun dispatchTouch(me: MotionEvent) {
        controller.handleTouch(me)
    }

    /**
     * One-time setup before any open(): creates the drag controller and attaches it to the grid,
     * builds the popup menu, applies colors from shared preferences (icon color defaults to black,
     * background to white) and lays out the host by the FOLDERPOS preference.
     */
    fun init() {
        val dragController = FolderDragController(activity, this, dragHost)
        controller = dragController
        gridView.attachController(this, dragController)
        resetGrid()

        val folderBackColor = LauncherState.sharedPrefs.getInt("FOLDERBACKCLR", Color.WHITE)
        setupPopupMenu()
        folderView.findViewById<View>(R.id.option).setOnClickListener { popupMenu.show() }

        val iconColor = LauncherState.sharedPrefs.getInt("FOLDERICONCOLR", Color.BLACK)
        folderView.findViewById<ImageView>(R.id.option)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        dropView.findViewById<ImageView>(R.id.remove_frm_flder_img)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        dropView.findViewById<ImageView>(R.id.uninstall_img)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        dropView.findViewById<ImageView>(R.id.nav_info_img)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        dropView.findViewById<ImageView>(R.id.hided_img)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        dropView.findViewById<ImageView>(R.id.folder_img)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        dropView.findViewById<ImageView>(R.id.selected_text_back_img)
            .setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        dropView.findViewById<TextView>(R.id.selected_text).setTextColor(iconColor)
        dropView.setBackgroundColor(Color.TRANSPARENT)

        val folderHost = folderView.findViewById<RelativeLayout>(R.id.folder_host)
        folderView.findViewById<View>(R.id.navigation_bar).visibility = View.GONE

        // 2 dp of padding on all four sides, possibly replaced below when the navigation bar needs
        // room.
        val sidePadding = HomeActivity.scaleDp(2)
        gridView.setContainerPadding(sidePadding, sidePadding, sidePadding, sidePadding)

        // Only the top (0) and bottom (3) positions reserve room for the navigation bar
        val position = LauncherState.sharedPrefs.getInt("FOLDERPOS", 1)
        when (position) {
            0, 3 -> {
                val gravity = if (position == 3) Gravity.BOTTOM else Gravity.TOP
                folderView.findViewById<LinearLayout>(R.id.folder_host_all).gravity = gravity
                // With the navigation indicator shown, the bottom padding grows by the navigation
                // bar height and a spacer view of that height is shown in the activity's folder
                // background color.
                if (activity.isNavIndicatorShown) {
                    gridView.setContainerPadding(
                        sidePadding,
                        sidePadding,
                        sidePadding,
                        HomeActivity.getNavigationBarHeight() + sidePadding
                    )
                    folderView.findViewById<View>(R.id.navigation_bar).visibility = View.VISIBLE
                    val nav = folderView.findViewById<View>(R.id.navigation_bar)
                    val params = nav.layoutParams
                    params.height = HomeActivity.getNavigationBarHeight()
                    nav.layoutParams = params
                    folderView.findViewById<View>(R.id.navigation_bar).setBackgroundColor(activity.folderBackColor)
                }
            }
            1 -> {
                folderView.findViewById<LinearLayout>(R.id.folder_host_all).gravity = Gravity.TOP
            }
            2 -> {
                folderView.findViewById<LinearLayout>(R.id.folder_host_all).gravity = Gravity.CENTER
            }
        }

        // Consuming long clicks keeps them from reaching the views under the folder.
        folderView.findViewById<View>(R.id.folder_host_all).setOnLongClickListener { true }

        val title = folderView.findViewById<TextView>(R.id.folder_name)
        title.text = activity.folderName
        title.setTextColor(LauncherState.sharedPrefs.getInt("FOLDERTITLECLR", Color.BLACK))
        // Exceptions from the rename dialog are swallowed, so a failure there leaves the folder as
        // it was.
        title.setOnClickListener {
            try {
                activity.showRenameFolder()
            } catch (_: Exception) {
            }
        }

        val topGradient = folderView.findViewById<View>(R.id.top_gradient_grid)
        attachTopView(gridView, topGradient)

        val hostParams = folderHost.layoutParams as LinearLayout.LayoutParams
        // FOLDERPOS 0 fills the parent; otherwise integer division comes first: height 1920 gives
        // 640 * 2 = 1280, and 1000 gives 333 * 2 = 666.
        hostParams.height = if (LauncherState.sharedPrefs.getInt("FOLDERPOS", 1) == 0) {
            ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            height / 3 * 2
        }
        folderHost.layoutParams = hostParams
        // Top padding of the status bar height keeps the folder content below the status bar.
        folderHost.setPadding(0, HomeActivity.getStatusBarHeight(), 0, 0)
        folderHost.setBackgroundColor(folderBackColor)
    }
}
