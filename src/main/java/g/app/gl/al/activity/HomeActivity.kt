package g.app.gl.al.activity

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.gesture.Gesture
import android.gesture.GesturePoint
import android.graphics.drawable.Drawable
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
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
import app.gl.dialog.HomeGestureOverlay
import app.gl.dialog.InputDialog
import app.gl.dialog.MultiListDialog
import app.gl.dialog.ThemeManager
import app.icons.SwipeGestures
import app.gl.dialog.LayoutDefaults
import app.gl.dialog.OptionDialog
import app.gl.dialog.WidgetHostView
import app.gl.dialog.WidgetPickerDialog
import app.gl.dialog.ShortcutItem
import app.gl.dialog.AppListStore
import app.gl.dialog.AppSettings
import app.gl.dialog.DeleteIconTask
import app.gl.dialog.GridLayoutCalculator
import app.gl.dialog.ErrorLogger
import app.gl.dialog.R
import app.icons.AppDatabase
import app.icons.IconPackLoader
import app.icons.PackageQueries
import app.icons.ProfileImageLoader
import data.ItemDataHelper
import java.util.Calendar

/**
 * The launcher's home screen: home pages (drag_drop_table rows with pageid 0, 1, ...) that page
 * by swipe, and the dock (pageid -1). It loads the apps of every profile into AppSettings, and is
 * the launcher callbacks while it runs.
 */
class HomeActivity : AppCompatActivity(), AppListStore, DragListener, HomeGestureOverlay.GestureListener {
    val dragController = HomeDragController(this)
    lateinit var optionDialog: OptionDialog
    val pages = ArrayList<HomeGridLayout>()
    lateinit var dock: PageLayout
    lateinit var pager: ViewPager
    lateinit var folderView: FolderView
    val actions = LauncherActions(this)
    private lateinit var gestures: GestureDetector
    private lateinit var gestureOverlay: HomeGestureOverlay
    private var gestureResults: AppDrawer? = null
    private var homeTouch = false
    private var swipeRan = false
    private var pageSwiped = false
    /** The touch became a drawn gesture: the pager got ACTION_CANCEL and gets no more of it. */
    private var gestureTaken = false
    private val stroke = ArrayList<GesturePoint>()
    private var strokeLength = 0f
    private var pointers = 1
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && (key.startsWith("ICONPACK") || key == "SHOULDSHOWDYNAMICICON")) onPackagesChanged()
        if (key == "DOCK") applyDockVisibility()
    }

    /** The title of the open folder. */
    var folderName: String? = null
        private set

    /** The open folder's rename dialog. */
    var renameDialog: InputDialog? = null
    private var folderDragging = false
    private var busy = false
    private var inTransition = false
    private var gestureActive = false
    private var lastRawX = 0f
    private var lastRawY = 0f
    /** The day of the month the dynamic calendar icons show. */
    private var iconDay = 0
    /** The owner's and the guest's pictures, as the change-user chooser shows them. */
    private var userImages = emptyList<Drawable>()

    /** The widget being added, while its bind or configure screen is open. */
    private var pendingWidget: ItemInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home)
        AppSettings.appDrawer = null
        loadApps()
        refreshUserImages()
        pager = findViewById(R.id.home_pager)
        buildPages()
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) pageSwiped = true
            }
        })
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
        AppSettings.prefsListener = prefsListener
        AppSettings.sharedPrefs.registerOnSharedPreferenceChangeListener(prefsListener)
        applyDockVisibility()
        setUpGestures()
        if (!AppSettings.sharedPrefs.getBoolean("STARTHELPERCOMPLETED", false)) startActivity(Intent(this, StartHelper::class.java))
        val content = findViewById<View>(R.id.home_content)
        content.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                content.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The drawer's page is the screen less its title; home pages are the pager. When the
                // home sizes change, the pages are rebuilt after the widget views they already posted.
                fun homeSizes() = listOf("HOMEIMGHEIGHT", "HOMETXTHEIGHT", "HOMETXTSIZE", "HOMETXTWIDTH", "DOCKTXTWIDTH").map { AppSettings.sharedPrefs.getInt(it, 0) }
                val sizes = homeSizes()
                GridLayoutCalculator.INSTANCE.saveGridLayout(content.height - scaleDp(48), pager.height, content.width)
                if (sizes != homeSizes()) pager.post { commitHome(true); dock.refresh() }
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
        AppSettings.sharedPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        if (AppSettings.launcherCallbacks === this) AppSettings.launcherCallbacks = null
        AppSettings.appDrawer = null
        super.onDestroy()
    }

    /** Swipes, double tap and long press on empty home, and gestures drawn there. */
    private fun setUpGestures() {
        SwipeGestures.instance.updateThresholds(resources)
        bindSwipeUpForApps()
        gestureOverlay = HomeGestureOverlay(this)
        gestureOverlay.setGestureColor(ThemeManager.gestureColor())
        gestureOverlay.setGestureListener(this)
        findViewById<ViewGroup>(R.id.home_root).addView(gestureOverlay, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        gestures = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (e1 == null) return false
                val key = SwipeGestures.instance.detectSwipe(e1, e2, velocityX, velocityY)
                if (key != SwipeGestures.instance.unspecified) swipeRan = actions.runSwipe(if (pointers > 1) key + "2" else key)
                return swipeRan
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                swipeRan = actions.runSwipe(SwipeGestures.instance.doubleTap)
                return swipeRan
            }

            override fun onLongPress(e: MotionEvent) {
                swipeRan = true
                showHomeMenu()
            }
        })
    }

    /** On a fresh install (no swipeupforapps pref yet), a swipe up opens the drawer, unless the user bound it. */
    private fun bindSwipeUpForApps() {
        val prefs = AppSettings.sharedPrefs
        val swipeUp = SwipeGestures.instance.swipeUp
        if (prefs.getBoolean(SwipeGestures.instance.swipeUpForApps, false)) return
        if (prefs.getString(swipeUp + "cna", AppSettings.defaultTag) == AppSettings.defaultTag) {
            AppDatabase.swipeDb().execSQL("INSERT INTO swipe VALUES(?,?,?);", arrayOf(swipeUp, AppSettings.packageName, DRAWER_ACTION))
            prefs.edit().putString(swipeUp, getString(R.string.app_drawer)).putString(swipeUp + "cna", DRAWER_ACTION).apply()
        }
        prefs.edit().putBoolean(SwipeGestures.instance.swipeUpForApps, true).apply()
    }

    /** Loads the launchable activities of every profile, the hidden ones apart, sorted by label. */
    fun loadApps() {
        val userManager = getSystemService(Context.USER_SERVICE) as UserManager
        val apps = ArrayList<AppDetail>()
        iconDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        for (user in userManager.userProfiles) {
            val serial = if (user == Process.myUserHandle()) null else userManager.getSerialNumberForUser(user)
            AppSettings.updateUserQuiet(serial, user, userManager)
            val calendars = PackageQueries.instance.getDynamicCalendarApps(packageManager, null, user)
            for (info in AppSettings.launcherApps.getActivityList(null, user)) {
                val app = AppDetail()
                val key = AppSettings.withUserPrefix(info.componentName.packageName, serial)
                val className = info.componentName.className
                app.packageName = key
                app.className = className
                app.defaultLabel = info.label.toString()
                val label = ItemDataHelper.loadLabel(key, className)
                app.label = if (label == null || label == AppSettings.overlayTag) app.defaultLabel else label
                app.icon = ItemDataHelper.loadIcon(key, className) ?: run {
                    // A dynamic calendar shows today's icon, over the icon pack's only while SHOULDSHOWDYNAMICICON is on.
                    val pack = IconPackLoader.getIcon(this, key, className)
                    val calendar = calendars[info.componentName.packageName] as PackageQueries.DynamicIconInfo?
                    val day = if (calendar?.name == className && (pack == null || AppSettings.sharedPrefs.getBoolean("SHOULDSHOWDYNAMICICON", false)))
                        dayIcon(info.componentName.packageName, calendar!!) else null
                    (day ?: pack)?.let { packageManager.getUserBadgedIcon(it, user) }
                } ?: info.getBadgedIcon(0)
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
        AppSettings.recentItems = hiddenApps.mapTo(ArrayList()) { it.packageName!! }
        AppSettings.collectedApps = visibleApps.toMutableList()
        AppSettings.appList = ArrayList(visibleApps)
        loadDrawerFolders(visibleApps)
    }

    /** Today's icon from a calendar app's dynamic icon set: the array resource its meta-data names. */
    private fun dayIcon(packageName: String, calendar: PackageQueries.DynamicIconInfo): Drawable? = try {
        val res = packageManager.getResourcesForApplication(packageName)
        val icons = res.obtainTypedArray(calendar.iconCount)
        val id = icons.getResourceId(iconDay - 1, 0)
        icons.recycle()
        res.getDrawable(id, null)
    } catch (e: Exception) {
        ErrorLogger.log(e)
        null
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
        AppSettings.folderItems = apps.filterTo(ArrayList()) { it.folder != null }
        for (folder in folders) DeleteIconTask().rebuildIcon(folder.packageName!!)
    }

    /** Opens the app drawer over the home screen, under the folders it opens. */
    fun openDrawer() {
        var drawer = AppSettings.appDrawer
        if (drawer == null || drawer.parent == null) {
            drawer = AppDrawer(this)
            AppSettings.appDrawer = drawer
            val root = findViewById<ViewGroup>(R.id.home_root)
            root.addView(drawer, root.indexOfChild(findViewById(R.id.folder_layer)), ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        drawer.refresh()
        drawer.visibility = View.VISIBLE
    }

    fun isDrawerOpen(): Boolean = AppSettings.appDrawer?.visibility == View.VISIBLE

    fun closeDrawer() {
        AppSettings.appDrawer?.visibility = View.GONE
    }

    /** A tap in the drawer: a folder opens, an app starts in its profile. */
    fun openDrawerEntry(app: AppDetail) = actions.run(app.packageName!!, app.className!!)

    /** Runs a launcher action string (AppPickDialog's service items, gesture bindings). */
    fun runLauncherAction(action: String) = actions.runLauncherAction(action)

    /** The apps a gesture search found, in the gesture-result panel. */
    fun showGestureResults(apps: List<AppDetail>) {
        closeGestureResults()
        val panel = AppDrawer(this, apps)
        gestureResults = panel
        findViewById<ViewGroup>(R.id.home_root).addView(panel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun closeGestureResults() {
        gestureResults?.let { (it.parent as? ViewGroup)?.removeView(it) }
        gestureResults = null
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        folderView.close(AppSettings.isAnimationOn())
        closeGestureResults()
        if (isDrawerOpen()) closeDrawer()
    }

    /** The home menu: settings, drawer settings, app lock, hidden apps, help, widgets (HomeMenuListener). */
    fun showHomeMenu() {
        val items = arrayOf(getString(R.string.aug_l_setting_menu), getString(R.string.app_drawer), getString(R.string.lock_apps),
            getString(R.string.hided_app_menu), getString(R.string.help), getString(R.string.widgets))
        val icons = intArrayOf(R.drawable.ic_settings_black_24dp, R.drawable.app_drawer, R.drawable.ic_lock_black_24dp,
            R.drawable.ic_visibility_off_black_24dp, R.drawable.ic_gesture_black_24dp, R.drawable.ic_widgets_black_24dp)
        MultiListDialog(this, HomeMenuListener(this), items, icons, "menu").show()
    }

    /** The change-user action: Owner and Guest with their pictures; a choice goes on to the system's user settings. */
    fun showUserChooser() {
        val names = arrayOf(getString(R.string.owner), getString(R.string.guest))
        val adapter = object : ArrayAdapter<String>(this, R.layout.multi_list_dia_item, R.id.multi_list_dia_TextView, names) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = super.getView(position, convertView, parent).apply {
                findViewById<ImageView>(R.id.multi_list_dia_ImageView).setImageDrawable(userImages[position])
            }
        }
        AlertDialog.Builder(this).setTitle(R.string.chnge_user_mode)
            .setAdapter(adapter) { _, _ -> startActivity(Intent("android.settings.USER_SETTINGS")) }.show()
    }

    /** Runs a home menu action after closing what covers home. */
    fun runAction(action: () -> Unit) {
        closeDrawer()
        closeGestureResults()
        action()
    }

    /** Whether input on home is blocked (an option popup is leaving). */
    val isInTransition: Boolean
        get() = inTransition

    /** The widgets are laid out again after a menu action. */
    fun refreshPages() {
        for (page in pages) page.refresh()
    }

    /** The enter and exit animations of screens opened from the home menu. */
    val enterAnimation: Int
        get() = if (AppSettings.isAnimationOn()) R.anim.fade_in else 0
    val exitAnimation: Int
        get() = if (AppSettings.isAnimationOn()) R.anim.fade_out else 0

    /** The dock shows while the DOCK pref is on. */
    fun applyDockVisibility() {
        findViewById<View>(R.id.dock_host).visibility = if (AppSettings.sharedPrefs.getBoolean("DOCK", true)) View.VISIBLE else View.GONE
    }

    /** A drawn gesture on home is recognised and run, unless a swipe or tap already ran or the page turned. */
    override fun onGesturePerformed(overlay: HomeGestureOverlay, gesture: Gesture?) {
        if (gesture == null || swipeRan || pageSwiped || gesture.length < scaleDp(48)) return
        actions.runGesture(gesture)
    }

    /** One page per stored home page, and one empty page after them. */
    private fun buildPages() {
        var last = -1
        AppDatabase.database.rawQuery("SELECT MAX(pageid) FROM drag_drop_table WHERE pageid>=0", null).use { c ->
            if (c.moveToNext() && !c.isNull(0)) last = c.getInt(0)
        }
        for (id in 0..last + 1) addPage()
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

    private fun addPage() {
        val page = HomeGridLayout(this, pages.size, pages.size)
        dragController.pages[pages.size] = page
        page.bind(dragController, this)
        pages.add(page)
    }

    /** An item put on the last page: an empty page follows it, as at start. */
    private fun keepEmptyPage(pageId: Int) {
        if (pageId != pages.lastIndex) return
        addPage()
        pager.adapter!!.notifyDataSetChanged()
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
                component.startsWith(AppSettings.plusTag) -> AppSettings.launcherApps.startShortcut(AppSettings.splitUserKey(item.packageName!!)[1]!!, component.substring(AppSettings.plusTag.length), null, null, AppSettings.getUserHandleFor(item.userId))
                component.startsWith(AppSettings.shortcutPrefix) -> startActivity(item.intent)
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

    fun setFolderName(name: String) {
        folderName = name
    }

    fun getAppDetail(packageName: String?, className: String?): AppDetail? = AppInfoProvider.find(packageName, className)

    fun showRenameFolder() {
        val name = folderName ?: ""
        renameDialog = InputDialog(this, FolderRenameListener(name, this), name, getString(R.string.folder_name), getString(R.string.folder_rename), "")
        renameDialog!!.show()
    }

    /** A home folder's name changed: the home items show it. */
    fun refreshDragDropView() = reloadHome()

    /** A drawer folder's name changed: the drawer shows it. */
    fun refreshLayout() {
        AppSettings.appDrawer?.refresh()
    }

    fun refreshFolderView() = folderView.updateTitle()

    /** Builds the icon of folder id again after its first items changed. */
    fun rebuildFolderIcon(id: String) {
        if (isFolderId(id)) {
            AppLauncher().rebuildIcon(id)
            reloadHome()
        } else {
            DeleteIconTask().rebuildIcon(id)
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
    fun startFolderDrag() {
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
    val folderBackColor: Int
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
        if (!folderDragging) return dispatchHomeTouch(ev)
        folderView.dispatchTouch(ev)
        if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) clearDragging()
        return true
    }

    /** Passes the touch on; one that began on empty home also goes to the home gestures. */
    private fun dispatchHomeTouch(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            setItemTouched(false)
            swipeRan = false
            pageSwiped = false
            gestureTaken = false
            stroke.clear()
            strokeLength = 0f
            pointers = 1
        }
        val handled = gestureTaken || super.dispatchTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            homeTouch = !itemTouched && !gestureActive && !isDrawerOpen() && gestureResults == null && findViewById<ViewGroup>(R.id.folder_layer).childCount == 0
        }
        pointers = maxOf(pointers, ev.pointerCount)
        if (homeTouch) {
            gestures.onTouchEvent(ev)
            gestureOverlay.onTouchEvent(ev)
            if (!gestureTaken && ev.actionMasked != MotionEvent.ACTION_UP && isDrawnStroke(ev)) {
                gestureTaken = true
                pageSwiped = false
                val cancel = MotionEvent.obtain(ev)
                cancel.action = MotionEvent.ACTION_CANCEL
                super.dispatchTouchEvent(cancel)
                cancel.recycle()
            }
        }
        return handled
    }

    /**
     * A stroke of 50 dp is drawn, not a page swipe, once it is steeper than 40 degrees or a point
     * lies off its chord by more than 0.275 of the chord's length (as GestureOverlayView's squareness).
     */
    private fun isDrawnStroke(ev: MotionEvent): Boolean {
        stroke.lastOrNull()?.let { strokeLength += Math.hypot((ev.x - it.x).toDouble(), (ev.y - it.y).toDouble()).toFloat() }
        stroke.add(GesturePoint(ev.x, ev.y, ev.eventTime))
        if (strokeLength < scaleDp(50)) return false
        val first = stroke[0]
        val dx = ev.x - first.x
        val dy = ev.y - first.y
        val chord = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        val off = stroke.maxOf { Math.abs((it.x - first.x) * dy - (it.y - first.y) * dx) } / chord
        return off > 0.275f * chord || Math.abs(dy) > Math.abs(dx) * 0.84f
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

    /** A long press in the drawer shows the entry's options and lifts it, to drop it on home. */
    fun onDrawerLongClick(app: AppDetail, view: View) {
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        optionDialog.showDragOptions(AppSettings.folderTag, rect, app)
        closeDrawer()
        val item = ItemInfo()
        item.packageName = app.packageName
        item.component = app.className
        item.icon = app.icon
        dragController.startDrag(item, lastRawX, lastRawY)
    }

    private fun containerOf(item: ItemInfo): HomeGridLayout? = pages.getOrNull(item.pageId)

    /** Moves the item to the cell of a home page or the dock, and stores it there. */
    fun moveItem(item: ItemInfo, pageId: Int, cellX: Int, cellY: Int) {
        if (item.pageId == pageId && item.cellX == cellX && item.cellY == cellY && item.id != 0) return
        // A drawer folder has no home page of its own, so it stays in the drawer.
        if (item.id == 0 && item.component == AppSettings.folderKey) return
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
        keepEmptyPage(pageId)
        if (fromFolder) rebuildFolderIcon(oldPage.toString())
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
                // Home items are rows of drag_drop_table; an entry lifted from the drawer has none.
                val from = if (item.id == 0) AppSettings.folderTag else AppSettings.homeTag
                startActivity(Intent(this, IconEdit::class.java).putExtra("packageName", item.packageName)
                    .putExtra("className", item.component).putExtra("from", from).putExtra("id", item.id))
                true
            }
            hit(R.id.folder_drag) && item.component != AppSettings.folderKey -> {
                pickDrawerFolder(item)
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

    /** A drawer app dropped on "folder": the user picks a drawer folder for it, or makes a new one and names it. */
    private fun pickDrawerFolder(item: ItemInfo) {
        val folders = AppSettings.appList.orEmpty().filter { it.className == AppSettings.folderKey }
        val newIcon = getDrawable(R.drawable.folder_new)!!
        val names = folders.map { it.label!! } + getString(R.string.new_folder)
        val icons = folders.map { it.icon ?: newIcon } + newIcon
        MultiListDialog(this, object : MultiListDialog.ItemListener {
            override fun onItemSelected(dialog: MultiListDialog, which: Int, whichOne: String) {
                val db = AppDatabase.folderDb()
                val id = folders.getOrNull(which)?.packageName ?: db.rawQuery("SELECT IFNULL(MAX(id),0)+1 FROM folder", null).use {
                    it.moveToNext()
                    it.getString(0)
                }.also { db.execSQL("INSERT INTO folder VALUES(?,?)", arrayOf(it, getString(R.string.folder_no_name))) }
                val position = db.rawQuery("SELECT COUNT(*) FROM folderapps WHERE id=?", arrayOf(id)).use { it.moveToNext(); it.getInt(0) }
                db.execSQL("INSERT INTO folderapps VALUES(?,?,?,?)", arrayOf(id, item.packageName, item.component, position))
                loadApps()
                AppSettings.appDrawer?.refresh()
                if (which < folders.size) return
                AppSettings.searchQuery = id
                setFolderName(getString(R.string.folder_no_name))
                showRenameFolder()
            }

            override fun onClosed(dialog: MultiListDialog) {}
        }, names.toTypedArray(), icons.toTypedArray(), "folder").show()
    }

    // The widget options.

    fun isDragActive(): Boolean = dragController.isActive()

    /** Whether an option popup is shown. */
    fun isBusy(): Boolean = busy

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
    fun reconfigureWidget(item: ItemInfo, view: WidgetHostView) {
        optionDialog.dismiss()
        if (Build.VERSION.SDK_INT >= 28) AUGApplication.appWidgetHost.startAppWidgetConfigureActivityForResult(this, item.widgetId, 0, REQUEST_CONFIGURE, null)
    }

    /** Lists the widget providers; the picked one is added to the shown page. */
    fun showWidgetPicker() {
        WidgetPickerDialog(this, object : WidgetPickerDialog.OnWidgetPickedListener {
            override fun onPicked(item: ShortcutItem, which: String) = addWidget(item)
        }, WidgetPickerDialog.WIDGETS)
    }

    /**
     * Takes the first free cells of the shown page that fit the widget's span, allocates an id and
     * binds it (or asks the user), then runs the widget's configure activity when it has one.
     */
    private fun addWidget(picked: ShortcutItem) {
        val provider = picked.componentName!!
        val cell = ItemRemover.freeCell(pager.currentItem, picked.spanX, picked.spanY)
        if (cell == null) {
            Toast.makeText(this, R.string.widget_no_room, Toast.LENGTH_SHORT).show()
            return
        }
        val item = ItemInfo()
        item.pageId = pager.currentItem
        item.cellX = cell.first
        item.cellY = cell.second
        item.spanX = picked.spanX
        item.spanY = picked.spanY
        item.packageName = provider.packageName
        item.component = AppSettings.exclamationTag + provider.className
        item.widgetId = AUGApplication.appWidgetHost.allocateAppWidgetId()
        pendingWidget = item
        if (AUGApplication.appWidgetManager.bindAppWidgetIdIfAllowed(item.widgetId, provider)) configureWidget(item)
        else startActivityForResult(Intent(AppWidgetManager.ACTION_APPWIDGET_BIND).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, item.widgetId)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider), REQUEST_BIND)
    }

    private fun configureWidget(item: ItemInfo) {
        if (AUGApplication.appWidgetManager.getAppWidgetInfo(item.widgetId)?.configure == null) saveWidget(item)
        else AUGApplication.appWidgetHost.startAppWidgetConfigureActivityForResult(this, item.widgetId, 0, REQUEST_ADD_WIDGET, null)
    }

    /** The bound widget's row is stored and its view shows. */
    private fun saveWidget(item: ItemInfo) {
        pendingWidget = null
        ItemRemover.insert(item)
        pages[item.pageId].addItem(item)
        keepEmptyPage(item.pageId)
    }

    /** The bind and configure answers: OK goes on, anything else frees the id and stores nothing. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val item = pendingWidget
        if (item == null || (requestCode != REQUEST_BIND && requestCode != REQUEST_ADD_WIDGET)) return
        when {
            resultCode != RESULT_OK -> {
                pendingWidget = null
                AUGApplication.appWidgetHost.deleteAppWidgetId(item.widgetId)
            }
            requestCode == REQUEST_BIND -> configureWidget(item)
            else -> saveWidget(item)
        }
    }

    /** "Remove": the widget, its row and its id go. */
    fun removeWidget(item: ItemInfo) {
        optionDialog.dismiss()
        if (item.pageId == DOCK_PAGE) dock.deleteWidget(item) else containerOf(item)?.deleteWidgetItem(item)
    }

    /** "Padding" switches the widget's padding. */
    fun toggleWidgetPadding(item: ItemInfo) {
        optionDialog.dismiss()
        if (item.pageId == DOCK_PAGE) dock.toggleWidgetPadding(item) else containerOf(item)?.toggleWidgetPadding(item)
    }

    /** "Resize": the widget's next drag sets its lower right corner. */
    fun startWidgetResize(item: ItemInfo) {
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

    /** The dynamic calendar icons follow the date. */
    override fun onScreenOn() {
        if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != iconDay) onPackagesChanged()
    }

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

    /** Reads the owner's and the guest's pictures that WallpaperSet saved; a placeholder where none is set. */
    override fun refreshUserImages() {
        userImages = listOf("OWNERIMG" to "ownerimg", "GUESTIMG" to "guestimg").map { (flag, file) ->
            (if (AppSettings.sharedPrefs.getBoolean(flag, false)) ProfileImageLoader().loadProfileImage(this, file) else null)
                ?: getDrawable(R.drawable.change_user_24dp)!!
        }
    }

    override fun onItemAdded(item: ItemInfo) = reloadHome()

    override fun commitView() {
        AppSettings.appDrawer?.refresh()
    }

    override fun commitDock(changed: Boolean) = dock.refresh()

    /** New home sizes or colours: the pages are rebuilt. */
    override fun commitHome(gridChanged: Boolean) {
        for (page in pages) page.reload()
    }

    override fun commitGestures(changed: Boolean) {
        gestureResults?.refresh()
    }

    override fun commitFolder() = folderView.resetGrid()

    override fun save() {
        AppSettings.appDrawer?.refresh()
    }

    /** Shows the unread counts again on the icons of the home pages, the dock and the drawer. */
    fun refreshBadges() {
        for (page in pages + dock) for (i in 0 until page.childCount) {
            val cell = page.getChildAt(i)
            (cell.tag as? ItemInfo)?.let { app.gl.dialog.AccountPrefs.showCount(cell, it.packageName) }
        }
        AppSettings.appDrawer?.refresh()
    }

    companion object {
        /** The dock's page id in drag_drop_table. */
        const val DOCK_PAGE = -1
        /** The launcher action that opens the drawer (AppPickDialog's app drawer item). */
        private const val DRAWER_ACTION = "g.app.gl.al.HomeActivity.AllApps"
        private const val REQUEST_CONFIGURE = 12
        private const val REQUEST_BIND = 13
        private const val REQUEST_ADD_WIDGET = 14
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
        fun lockViewTopMargin(): Int = getStatusBarHeight() + scaleDp(48)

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
