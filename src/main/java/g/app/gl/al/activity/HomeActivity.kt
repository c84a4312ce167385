package g.app.gl.al.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.appinfo.AppInfoProvider
import app.dock.DragListener
import app.drag.FolderDragController
import app.folder.FolderView
import app.dock.HomeDragController
import app.dock.HomeGridLayout
import app.dock.ItemInfo
import app.dock.ItemRemover
import app.dock.PageLayout
import app.gl.dialog.AUGApplication
import app.gl.dialog.AppDetail
import app.gl.dialog.AppLauncher
import app.gl.dialog.InputDialog
import app.gl.dialog.LayoutDefaults
import app.gl.dialog.OptionDialog
import app.gl.dialog.WidgetHostView
import app.gl.dialog.AppListStore
import app.gl.dialog.AppSettings
import app.gl.dialog.DeleteIconTask
import app.gl.dialog.GridLayoutCalculator
import app.gl.dialog.ErrorLogger
import app.gl.dialog.R
import app.icons.AppDatabase

/**
 * The launcher's home screen: home pages (drag_drop_table rows with pageid 0, 1, ...) that page
 * by swipe, and the dock (pageid -1). It loads the apps of every profile into AppSettings, and is
 * the launcher callbacks while it runs.
 */
class HomeActivity : AppCompatActivity(), AppListStore, DragListener {
    val dragController = HomeDragController(this)
    lateinit var optionDialog: OptionDialog
    val pages = ArrayList<HomeGridLayout>()
    lateinit var dock: PageLayout
    lateinit var pager: ViewPager
    lateinit var folderView: FolderView

    /** The title of the open folder. */
    var folderName: String? = null
        private set

    /** The open folder's rename dialog. */
    var widgetHost3: InputDialog? = null
    private var folderDragging = false
    private var busy = false
    private var inTransition = false
    private var gestureActive = false
    private var lastRawX = 0f
    private var lastRawY = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home)
        loadApps()
        pager = findViewById(R.id.home_pager)
        buildPages()
        dock = PageLayout(this)
        dock.tag = DOCK_PAGE
        dock.setup(dragController, this)
        val dockHost = findViewById<FrameLayout>(R.id.dock_host)
        dockHost.layoutParams.height = LayoutDefaults.getDockHeight()
        dockHost.addView(dock)
        val metrics = resources.displayMetrics
        folderView = FolderView(this, findViewById(R.id.folder_layer), findViewById(R.id.drag_layer), metrics.widthPixels, metrics.heightPixels)
        folderView.init()
        optionDialog = OptionDialog(this, findViewById(R.id.home_root), this, metrics.widthPixels, metrics.heightPixels)
        AppSettings.launcherCallbacks = this
        val content = findViewById<View>(R.id.home_content)
        content.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                content.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The drawer's page is the screen less its title; home pages are the pager.
                GridLayoutCalculator.INSTANCE.saveGridLayout(content.height - scaleDp(48), pager.height, content.width)
                commitHome(true)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        AUGApplication.appWidgetHost.startListening()
    }

    override fun onStop() {
        super.onStop()
        AUGApplication.appWidgetHost.stopListening()
    }

    override fun onDestroy() {
        if (AppSettings.launcherCallbacks === this) AppSettings.launcherCallbacks = null
        AppSettings.appDrawer = null
        super.onDestroy()
    }

    /** Loads the launchable activities of every profile, the hidden ones apart, sorted by label. */
    fun loadApps() {
        val userManager = getSystemService(Context.USER_SERVICE) as UserManager
        val apps = ArrayList<AppDetail>()
        for (user in userManager.userProfiles) {
            val serial = if (user == Process.myUserHandle()) null else userManager.getSerialNumberForUser(user)
            AppSettings.updateUserQuiet(serial, user, userManager)
            for (info in AppSettings.launcherApps.getActivityList(null, user)) {
                val app = AppDetail()
                app.packageName = AppSettings.withUserPrefix(info.componentName.packageName, serial)
                app.className = info.componentName.className
                app.label = info.label.toString()
                app.icon = info.getBadgedIcon(0)
                app.userId = serial
                apps.add(app)
            }
        }
        val hidden = HashSet<String>()
        AppDatabase.hideDb().rawQuery("SELECT * FROM hide", null).use { c ->
            while (c.moveToNext()) hidden.add(c.getString(0) + "/" + c.getString(1))
        }
        apps.sortWith { a, b -> a.label!!.compareTo(b.label!!, true) }
        val (hiddenApps, visibleApps) = apps.partition { hidden.contains(it.packageName + "/" + it.className) }
        AppSettings.hiddenApps = hiddenApps.toMutableList()
        AppSettings.collectedApps = visibleApps.toMutableList()
        AppSettings.appList = ArrayList(visibleApps)
        loadDrawerFolders(visibleApps)
    }

    /** Puts the drawer folders (tables folder, folderapps) first in the app list and marks their apps. */
    private fun loadDrawerFolders(apps: List<AppDetail>) {
        val folders = ArrayList<AppDetail>()
        AppDatabase.folderDb().rawQuery("SELECT id,name FROM folder", null).use { c ->
            while (c.moveToNext()) {
                val folder = AppDetail()
                folder.packageName = c.getString(0)
                folder.className = AppSettings.folderKey
                folder.label = c.getString(1)
                folders.add(folder)
            }
        }
        AppDatabase.folderDb().rawQuery("SELECT id,pname,cname FROM folderapps", null).use { c ->
            while (c.moveToNext()) {
                apps.firstOrNull { it.packageName == c.getString(1) && it.className == c.getString(2) }?.folder = c.getString(0)
            }
        }
        AppSettings.appList!!.addAll(0, folders)
        for (folder in folders) DeleteIconTask().deleteIcon(folder.packageName!!)
    }

    /** Opens the app drawer over the home screen. */
    fun openDrawer() {
        var drawer = AppSettings.appDrawer
        if (drawer == null || drawer.parent == null) {
            drawer = AppDrawer(this)
            AppSettings.appDrawer = drawer
            findViewById<ViewGroup>(R.id.home_root).addView(drawer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        drawer.refresh()
        drawer.visibility = View.VISIBLE
    }

    fun isDrawerOpen(): Boolean = AppSettings.appDrawer?.visibility == View.VISIBLE

    fun closeDrawer() {
        AppSettings.appDrawer?.visibility = View.GONE
    }

    /** A tap in the drawer: a folder opens, an app starts in its profile. */
    fun openDrawerEntry(app: AppDetail) {
        if (app.className == AppSettings.folderKey) openDrawerFolder(app.packageName!!)
        else AppSettings.launchApp(app.packageName!!, app.className!!)
    }

    private fun openDrawerFolder(id: String) {
        folderView.open(id, AppSettings.isAnimationOn(), false)
    }

    /** Runs a launcher action string (AppPickDialog's service items, gesture bindings). */
    fun runLauncherAction(action: String) {
        when (action) {
            "g.app.gl.al.HomeActivity.AllApps" -> openDrawer()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        folderView.close(AppSettings.isAnimationOn())
        if (isDrawerOpen()) closeDrawer()
    }

    /** One page per stored home page, and one empty page after them. */
    private fun buildPages() {
        var last = -1
        AppDatabase.database.rawQuery("SELECT MAX(pageid) FROM drag_drop_table WHERE pageid>=0", null).use { c ->
            if (c.moveToNext() && !c.isNull(0)) last = c.getInt(0)
        }
        for (id in 0..last + 1) {
            val page = HomeGridLayout(this, id, id)
            dragController.pages[id] = page
            page.bind(dragController, this)
            pages.add(page)
        }
        pager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = pages.size
            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(pages[position])
                return pages[position]
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
    }

    /** Rebuilds the home pages and the dock from the database. */
    fun reloadHome() {
        for (page in pages) page.reload()
        dock.refresh()
    }

    // Taps on home items.

    override fun onItemClick(item: ItemInfo) {
        try {
            val component = item.component!!
            when {
                component == AppSettings.folderKey -> openHomeFolder(item)
                component.startsWith(AppSettings.shortcutSuffix) -> startActivity(item.intent)
                else -> AppSettings.launchApp(item.packageName!!, component)
            }
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.sorry_cant_launch_app, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    private fun openHomeFolder(item: ItemInfo) {
        folderView.open(item.packageName!!, AppSettings.isAnimationOn(), true)
    }

    // The open folder (FolderView).

    fun setPendingPackage(name: String) {
        folderName = name
    }

    fun getAppDetail(packageName: String?, className: String?): AppDetail? = AppInfoProvider.find(packageName, className)

    fun showRenameFolder() {
        val name = folderName ?: ""
        widgetHost3 = InputDialog(this, FolderRenameListener(name, this), name, getString(R.string.folder_name), getString(R.string.folder_rename), "")
        widgetHost3!!.show()
    }

    /** A home folder's name changed: the home items show it. */
    fun refreshDragDropView() = reloadHome()

    /** A drawer folder's name changed: the drawer shows it. */
    fun refreshLayout() {
        AppSettings.appDrawer?.refresh()
    }

    fun refreshFolderView() = folderView.updateTitle()

    /** Builds the icon of folder id again after its first items changed. */
    fun openById(id: String) {
        if (isFolderId(id)) {
            AppLauncher().launch(id)
            reloadHome()
        } else {
            DeleteIconTask().deleteIcon(id)
            AppSettings.appDrawer?.refresh()
        }
    }

    /** A tap on a folder item: an app starts, a shortcut's intent runs, a folder opens. */
    fun applyDefaultAppAction(app: AppDetail) {
        try {
            when {
                app.className == AppSettings.folderKey -> folderView.open(app.packageName!!, AppSettings.isAnimationOn(), isFolderId(app.packageName!!))
                app.intent != null -> startActivity(Intent.parseUri(app.intent, 0))
                else -> AppSettings.launchApp(app.packageName!!, app.className!!)
            }
        } catch (e: Exception) {
            Toast.makeText(this, R.string.sorry_cant_launch_app, Toast.LENGTH_SHORT).show()
        }
    }

    /** A folder item is being dragged: touches go to the folder's drag controller. */
    fun enableGestureTracking() {
        folderDragging = true
    }

    fun clearDragging() {
        folderDragging = false
    }

    /** The dragged item left the folder: the folder closes and the item is dragged on home. */
    fun onDragFinished(controller: FolderDragController) {
        clearDragging()
        folderView.close(AppSettings.isAnimationOn())
        val app = controller.gridView.dragged ?: return
        startAppDrag(app, app.view ?: return)
    }

    /** Drags a folder's app on home: a home folder's item moves out of it, a drawer app is added. */
    fun startAppDrag(app: AppDetail, view: View) {
        val item = ItemInfo()
        if (app.tag == AppSettings.homeTag) {
            item.id = app.id
            item.pageId = app.page
        }
        item.packageName = app.packageName
        item.component = app.className
        item.intentUri = app.intent
        item.icon = app.icon
        dragController.startDrag(item, lastRawX, lastRawY)
    }

    val isNavIndicatorShown: Boolean
        get() = AppSettings.sharedPrefs.getBoolean("ISNAVINDISP", false)

    /** The colour of the space kept for the navigation bar under a folder. */
    val lastPage: Int
        get() = AppSettings.sharedPrefs.getInt("FOLDERBACKCLR", -1)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        lastRawX = ev.rawX
        lastRawY = ev.rawY
        if (inTransition) return true
        if (dragController.isActive()) {
            dragController.onTouch(ev)
            return true
        }
        if (busy && ev.action == MotionEvent.ACTION_DOWN && !touchesPopup(ev)) {
            optionDialog.hideWithAnimation()
            return true
        }
        if (!folderDragging) return super.dispatchTouchEvent(ev)
        folderView.dispatchTouch(ev)
        if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) clearDragging()
        return true
    }

    private fun touchesPopup(ev: MotionEvent): Boolean {
        val popup = findViewById<View>(R.id.widget_dialog_host) ?: findViewById(R.id.drag_n_drop_option_host) ?: return false
        val rect = Rect()
        return popup.getGlobalVisibleRect(rect) && rect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    /** A long press lifts the item and shows its options. */
    override fun onItemLongClick(view: View, hided: Boolean) {
        val item = dragController.draggedItem ?: return
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        if (item.component!!.startsWith(AppSettings.exclamationTag)) {
            optionDialog.showWidgetOptions(rect, item)
        } else {
            val app = AppDetail()
            app.packageName = item.packageName
            app.className = item.component
            optionDialog.showDragOptions("dragLayout", rect, app)
        }
        dragController.startDrag(item, lastRawX, lastRawY)
    }

    /** A widget whose provider is gone: its options let the user remove it. */
    override fun onWidgetClick(item: ItemInfo) {
        val rect = Rect()
        item.view?.getGlobalVisibleRect(rect)
        optionDialog.showWidgetOptions(rect, item)
    }

    private fun containerOf(item: ItemInfo): HomeGridLayout? = pages.getOrNull(item.pageId)

    /** Moves the item to the cell of a home page or the dock, and stores it there. */
    fun moveItem(item: ItemInfo, pageId: Int, cellX: Int, cellY: Int) {
        if (item.pageId == pageId && item.cellX == cellX && item.cellY == cellY && item.id != 0) return
        val fromFolder = item.id != 0 && item.pageId < DOCK_PAGE
        val oldPage = item.pageId
        if (item.view != null) {
            if (item.pageId == DOCK_PAGE) dock.detachItem(item) else containerOf(item)?.detachItem(item)
        }
        item.pageId = pageId
        item.cellX = cellX
        item.cellY = cellY
        item.targetCellX = cellX
        item.targetCellY = cellY
        if (item.id == 0) ItemRemover.insert(item) else ItemRemover.update(item)
        if (pageId == DOCK_PAGE) dock.launchItem(item) else pages[pageId].addItem(item)
        if (fromFolder) openById(oldPage.toString())
    }

    /** The dragged item left its place: the option popup goes. */
    fun onDragMoved() {
        if (busy) optionDialog.hideWithAnimation()
    }

    /** A drop on one of the drag options runs it; false when the point is on none. */
    fun onOptionDrop(item: ItemInfo, x: Int, y: Int): Boolean {
        fun hit(id: Int): Boolean {
            val view = findViewById<View>(id) ?: return false
            val rect = Rect()
            return view.isShown && view.getGlobalVisibleRect(rect) && rect.contains(x, y)
        }
        val done = when {
            hit(R.id.drag_n_drop_option_remove) -> {
                if (item.pageId == DOCK_PAGE) dock.deleteItem(item) else containerOf(item)?.removeItem(item)
                true
            }
            hit(R.id.drag_n_drop_option_info) -> {
                AppSettings.openDragItemDetails(item)
                true
            }
            hit(R.id.drag_n_drop_option_edit) -> {
                startActivity(Intent().setClassName(this, "g.app.gl.al.activity.IconEdit").putExtra("packageName", item.packageName)
                    .putExtra("className", item.component).putExtra("from", AppSettings.homeTag).putExtra("id", item.id))
                true
            }
            hit(R.id.hide_drag) -> {
                // Hidden hides the pinned app (behind its lock when a password is set).
                AppSettings.pinnedItems = listOfNotNull(getAppDetail(item.packageName, item.component)).toMutableList()
                startActivity(Intent(this, Hidden::class.java).putExtra("TOHIDE", true))
                true
            }
            else -> false
        }
        if (done) optionDialog.dismiss()
        return done
    }

    // The widget options.

    fun isDragActive(): Boolean = dragController.isActive()

    /** Whether an option popup is shown. */
    fun isDockFull(): Boolean = busy

    fun setBusy(busy: Boolean) {
        this.busy = busy
    }

    fun setInTransition(inTransition: Boolean) {
        this.inTransition = inTransition
    }

    fun setGestureActive(active: Boolean) {
        gestureActive = active
    }

    /** "Configure": the widget's configure activity runs again. */
    fun queueWidgetDrop(item: ItemInfo, view: WidgetHostView) {
        optionDialog.dismiss()
        if (Build.VERSION.SDK_INT >= 28) AUGApplication.appWidgetHost.startAppWidgetConfigureActivityForResult(this, item.widgetId, 0, REQUEST_CONFIGURE, null)
    }

    /** "Remove": the widget, its row and its id go. */
    fun deferDragItem(item: ItemInfo) {
        optionDialog.dismiss()
        if (item.pageId == DOCK_PAGE) dock.deleteWidget(item) else containerOf(item)?.deleteWidgetItem(item)
    }

    /** "Padding" switches the widget's padding. */
    fun updateItemInfo(item: ItemInfo) {
        optionDialog.dismiss()
        if (item.pageId == DOCK_PAGE) dock.toggleWidgetPadding(item) else containerOf(item)?.toggleWidgetPadding(item)
    }

    /** "Resize": the widget's next drag sets its lower right corner. */
    fun arrangeItemLayout(item: ItemInfo) {
        optionDialog.dismiss()
        dragController.resizing = item
        Toast.makeText(this, R.string.widget_resize_how, Toast.LENGTH_SHORT).show()
    }

    fun resizeWidget(item: ItemInfo, spanX: Int, spanY: Int) {
        item.spanX = spanX.coerceAtLeast(1)
        item.spanY = spanY.coerceAtLeast(1)
        ItemRemover.update(item)
        if (item.pageId == DOCK_PAGE) dock.relaunchItem(item) else containerOf(item)?.relocateItem(item)
    }

    // The launcher callbacks.

    override fun onScreenOn() {}

    override fun onUserEvent(intent: Intent) = onPackagesChanged()

    override fun onPackagesEvent(packageNames: Array<String>, user: UserHandle, replacing: Boolean, action: String) = onPackagesChanged()

    override fun onPackageEvent(packageName: String, user: UserHandle, action: String) {
        if (action == Intent.ACTION_PACKAGE_FULLY_REMOVED) {
            val userManager = getSystemService(Context.USER_SERVICE) as UserManager
            val serial = if (user == Process.myUserHandle()) null else userManager.getSerialNumberForUser(user)
            val key = AppSettings.withUserPrefix(packageName, serial)
            AppDatabase.database.delete("drag_drop_table", "pname=? AND cname NOT LIKE '!%'", arrayOf(key))
            AppDatabase.hideDb().delete("hide", "name=?", arrayOf(key))
        }
        onPackagesChanged()
    }

    private fun onPackagesChanged() {
        loadApps()
        reloadHome()
        AppSettings.appDrawer?.refresh()
    }

    override fun updateItem(id: String, className: String, icon: Drawable?, label: String, iconChanged: Boolean) {
        for (app in AppSettings.appList.orEmpty()) {
            if (app.packageName == id && app.className == className) {
                app.label = label
                if (iconChanged) app.icon = icon
            }
        }
        AppSettings.appDrawer?.refresh()
    }

    override fun updateDragDrop(id: Int, iconBytes: ByteArray?, label: String, iconChanged: Boolean) = reloadHome()

    override fun updateApp(packageName: String, className: String, icon: Drawable?, label: String, iconChanged: Boolean) {
        for (app in AppSettings.collectedApps + AppSettings.hiddenApps) {
            if (app.packageName == packageName && app.className == className) {
                app.label = label
                if (icon != null) app.icon = icon
            }
        }
        reloadHome()
    }

    override fun refreshUserImages() {}

    override fun onItemAdded(item: ItemInfo) = reloadHome()

    override fun commitView() {
        AppSettings.appDrawer?.refresh()
    }

    override fun commitDock(changed: Boolean) = dock.refresh()

    override fun commitHome(gridChanged: Boolean) {
        for (page in pages) if (gridChanged) page.reload() else page.refresh()
    }

    override fun commitGestures(changed: Boolean) {}

    override fun commitFolder() = folderView.resetGrid()

    override fun save() {
        AppSettings.appDrawer?.refresh()
    }

    companion object {
        /** The dock's page id in drag_drop_table. */
        const val DOCK_PAGE = -1
        private const val REQUEST_CONFIGURE = 12
        private var statusBarHeight = -1
        private var navigationBarHeight = -1
        private var itemTouched = false

        /** dp to px with the display's density; works without an activity. */
        fun scaleDp(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

        fun getStatusBarHeight(): Int = if (statusBarHeight >= 0) statusBarHeight else scaleDp(24)

        fun getNavigationBarHeight(): Int = if (navigationBarHeight >= 0) navigationBarHeight else scaleDp(48)

        /** Whether the package (maybe "#userId$package") is a hidden app. */
        fun isHidden(packageName: String): Boolean = AppSettings.hiddenApps.any { it.packageName == packageName }

        /** Whether an open folder id is a home folder: home folder pages are below -1. */
        fun isFolderId(id: String): Boolean = (id.toIntOrNull() ?: 0) < -1

        /** The top margin of the lock views. */
        fun lockerImage(): Int = getStatusBarHeight() + scaleDp(48)

        /** Marks that a touch began on an item, so the home gestures leave it alone. */
        fun setItemTouched(touched: Boolean) {
            itemTouched = touched
        }

        /** Removes the home items that show the drawer folder id. */
        fun removeAppFromHome(context: Context, id: String) {
            AppDatabase.open(context)
            AppDatabase.database.delete("drag_drop_table", "pname=? AND cname=?", arrayOf(id, AppSettings.folderKey))
            (AppSettings.launcherCallbacks as? HomeActivity)?.reloadHome()
        }
    }
}
