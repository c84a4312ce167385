/*
 * Drags home items and checks where they land in drag_drop_table and on screen. TestApps.drag
 * presses a view and releases it at the point the given block returns. cell() turns a column and
 * row into screen coordinates from the saved cell sizes, so drops hit a chosen cell of a page or
 * of the dock. Widget rows are inserted directly with storeWidget. row() reads an item's page, x
 * and y back, or gives an empty list once the row is deleted.
 */
package g.app.gl.al.activity

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import app.gl.dialog.AppSettings
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import app.gl.dialog.R
import app.icons.AppDatabase
import g.app.gl.al.TestApps
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeDragTest {
    private lateinit var home: HomeActivity

    @Before
    fun apps() {
        TestApps.install("com.example.mail", "com.example.mail.Main", "Mail")
        TestApps.install("com.example.maps", "com.example.maps.Main", "Maps")
    }

    private fun start() {
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Idles the looper after setup so work posted during it has run before cells are measured.
        ShadowLooper.idleMainLooper()
    }


    private fun center(view: View): Pair<Float, Float> = TestApps.center(view)

    private fun drag(view: View, x: Float, y: Float) = TestApps.drag(home, view) { Pair(x, y) }

    private fun cell(view: View, x: Int, y: Int): Pair<Float, Float> {
        val rect = Rect()
        // The global visible rect gives the view's top-left corner on screen, which is the origin
        // of the cell grid.
        view.getGlobalVisibleRect(rect)
        val prefs = AppSettings.sharedPrefs
        // Dock cells use DOCKTXTWIDTH and page cells use HOMETXTWIDTH. The defaults of 70 wide and
        // 50 + 20 high apply only when nothing was saved.
        val width = prefs.getInt(if (view === home.dock) "DOCKTXTWIDTH" else "HOMETXTWIDTH", 70)
        val height = prefs.getInt("HOMEIMGHEIGHT", 50) + prefs.getInt("HOMETXTHEIGHT", 20)
        // Returns the cell's centre. With width 270, height 70 and origin (0, 100), cell (2, 3) is
        // at (675, 345).
        return Pair(rect.left + width * (x + 0.5f), rect.top + height * (y + 0.5f))
    }

    /**
     * Finds the child of page 0 whose ItemInfo id matches the stored row id, and fails if there is
     * none or more than one.
     */
    private fun viewOf(id: Long): View = (0 until home.pages[0].childCount).map { home.pages[0].getChildAt(it) }
        .single { (it.tag as app.dock.ItemInfo).id.toLong() == id }

    /** A 2 x 1 widget row whose provider is gone (its id was never bound). */
    private fun storeWidget(x: Int, y: Int, widgetId: Int = 7): Long {
        val values = android.content.ContentValues()
        values.put("pageid", 0); values.put("x", x); values.put("y", y); values.put("spanx", 2); values.put("spany", 1)
        values.put("pname", "com.example.clock"); values.put("cname", "!com.example.clock.Widget"); values.put("widgetid", widgetId)
        return AppDatabase.database.insert("drag_drop_table", null, values)
    }

    /**
     * An empty list means the row was deleted.
     */
    private fun row(id: Long): List<Int> = AppDatabase.database.rawQuery("SELECT pageid,x,y FROM drag_drop_table WHERE id=$id", null)
        .use { if (it.moveToNext()) listOf(it.getInt(0), it.getInt(1), it.getInt(2)) else emptyList() }

    @Test
    fun aDropMovesTheItemToTheCellAndToTheDock() {
        val id = TestApps.storeItem(0, 0, 0, "com.example.mail", "com.example.mail.Main")
        start()
        // Cell (2, 1) lies under the item's options (its "Hide"), so the drop goes lower.
        val (x, y) = cell(home.pages[0], 2, 3)
        drag(home.pages[0].getChildAt(0), x, y)
        // The first drop moves Mail to (2, 3) on page 0. The second, onto dock cell (1, 0), gives
        // page DOCK_PAGE and one dock child.
        assertEquals(listOf(0, 2, 3), row(id))
        val (dx, dy) = cell(home.dock, 1, 0)
        drag(home.pages[0].getChildAt(0), dx, dy)
        assertEquals(listOf(HomeActivity.DOCK_PAGE, 1, 0), row(id))
        assertEquals(1, home.dock.childCount)
    }

    @Test
    fun aDockFolderMovedToAnotherCellKeepsTheUsersIcon() {
        val red = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
        red.eraseColor(android.graphics.Color.RED)
        val png = java.io.ByteArrayOutputStream().also { red.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val id = TestApps.storeItem(HomeActivity.DOCK_PAGE, 0, 0, "-2", AppSettings.folderKey, "Work")
        // The custom icon is stored as PNG bytes in current_icon. After the move, the dock view
        // must still draw it, which the test checks by its top-left pixel being red.
        AppDatabase.database.update("drag_drop_table", android.content.ContentValues().apply { put("current_icon", png) }, "id=$id", null)
        TestApps.storeItem(-2, 0, 0, "com.example.mail", "com.example.mail.Main")
        start()
        val (x, y) = cell(home.dock, 2, 0)
        drag(home.dock.getChildAt(0), x, y)
        assertEquals(listOf(HomeActivity.DOCK_PAGE, 2, 0), row(id))
        val icon = home.dock.getChildAt(0).findViewById<android.widget.ImageView>(R.id.item_app_icon).drawable
        assertEquals(android.graphics.Color.RED, (icon as android.graphics.drawable.BitmapDrawable).bitmap.getPixel(0, 0))
    }

    @Test
    fun aDropOnAnOccupiedCellLeavesBothItems() {
        val mail = TestApps.storeItem(0, 0, 0, "com.example.mail", "com.example.mail.Main")
        val maps = TestApps.storeItem(0, 1, 0, "com.example.maps", "com.example.maps.Main")
        start()
        val (x, y) = cell(home.pages[0], 1, 0)
        // The drop lands 5 px inside Maps' cell. Both rows keep their places, and Mail's view is
        // visible again.
        drag(home.pages[0].getChildAt(0), x + 5, y + 5)
        assertEquals(listOf(0, 0, 0), row(mail))
        assertEquals(listOf(0, 1, 0), row(maps))
        assertEquals(View.VISIBLE, home.pages[0].getChildAt(0).visibility)
    }

    @Test
    fun aDropOnRemoveDeletesTheRowAndTheView() {
        val id = TestApps.storeItem(0, 1, 3, "com.example.mail", "com.example.mail.Main")
        start()
        // Dropping on the remove option deletes both the row and the view.
        TestApps.drag(home, home.pages[0].getChildAt(0)) { center(home.findViewById(R.id.drag_n_drop_option_remove)) }
        assertEquals(emptyList<Int>(), row(id))
        assertEquals(0, home.pages[0].childCount)
    }

    @Test
    fun withAnimationsOffTheOptionsStayDuringADragAndADropOnRemoveDeletes() {
        val id = TestApps.storeItem(0, 1, 3, "com.example.mail", "com.example.mail.Main")
        start()
        // ANIMATION is turned off after start, so only the drag sees the change, and the remove
        // option must still take the drop.
        AppSettings.sharedPrefs.edit().putBoolean("ANIMATION", false).commit()
        TestApps.drag(home, home.pages[0].getChildAt(0)) { center(home.findViewById(R.id.drag_n_drop_option_remove)) }
        assertEquals(emptyList<Int>(), row(id))
    }

    @Test
    fun anUnboundWidgetRowIsDeleted() {
        val values = android.content.ContentValues()
        values.put("pageid", 0); values.put("x", 0); values.put("y", 0); values.put("spanx", 2); values.put("spany", 1)
        // A row with widgetid -1 is deleted during start and gets no view.
        values.put("pname", "com.example.clock"); values.put("cname", "!com.example.clock.Widget"); values.put("widgetid", -1)
        val id = AppDatabase.database.insert("drag_drop_table", null, values)
        start()
        assertEquals(emptyList<Int>(), row(id))
        assertEquals(0, home.pages[0].childCount)
    }

    @Test
    fun anItemReleasedInPlaceStaysAndClosingItsOptionsGivesHomeItsLongPressBack() {
        val id = TestApps.storeItem(0, 1, 1, "com.example.mail", "com.example.mail.Main")
        start()
        val (x, y) = center(viewOf(id))
        TestApps.touch(home, MotionEvent.ACTION_DOWN, x, y)
        // Holding for a second makes the touch a long press that opens the options. Releasing at
        // the same point leaves the row unchanged.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        TestApps.touch(home, MotionEvent.ACTION_UP, x, y)
        assertEquals(listOf(0, 1, 1), row(id))
        assertTrue(home.findViewById<View>(R.id.drag_n_drop_option_host).isShown)
        val (ex, ey) = cell(home.pages[0], 0, 0)
        // A touch on an empty cell closes the options, and a second long press there then opens
        // home's own dialog.
        TestApps.touch(home, MotionEvent.ACTION_DOWN, ex, ey)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertNull(home.findViewById<View>(R.id.drag_n_drop_option_host))
        TestApps.touch(home, MotionEvent.ACTION_DOWN, ex, ey)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aDropOnAnyCellOfAWidgetIsRefused() {
        // The widget covers cells (0, 0) and (1, 0). Dropping Mail on (1, 0) is refused, so Mail
        // stays at (0, 2) and no options stay open.
        storeWidget(0, 0)
        val mail = TestApps.storeItem(0, 0, 2, "com.example.mail", "com.example.mail.Main")
        start()
        val (x, y) = cell(home.pages[0], 1, 0)
        drag(viewOf(mail), x, y)
        assertEquals(listOf(0, 0, 2), row(mail))
        assertNull(home.findViewById<View>(R.id.drag_n_drop_option_host))
    }

    @Test
    fun aWidgetWhoseProviderIsGoneOpensItsOptionsAndRemoveDeletesIt() {
        val widget = storeWidget(0, 0)
        start()
        // A tap on a widget whose provider is gone opens its options, where remove_widget deletes
        // the row and the view.
        viewOf(widget).performClick()
        home.findViewById<View>(R.id.remove_widget).performClick()
        assertEquals(emptyList<Int>(), row(widget))
        assertEquals(0, home.pages[0].childCount)
    }

    @Test
    fun aReconfigurableWidgetWithAnotherFeatureOffersConfigure() {
        val provider = android.appwidget.AppWidgetProviderInfo()
        provider.provider = android.content.ComponentName("com.example.clock", "com.example.clock.Widget")
        // CONFIGURATION_OPTIONAL is set alongside RECONFIGURABLE, and the long press must still
        // show configure_widget.
        provider.widgetFeatures = android.appwidget.AppWidgetProviderInfo.WIDGET_FEATURE_RECONFIGURABLE or
            android.appwidget.AppWidgetProviderInfo.WIDGET_FEATURE_CONFIGURATION_OPTIONAL
        val widgets = org.robolectric.Shadows.shadowOf(android.appwidget.AppWidgetManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()))
        widgets.addInstalledProvider(provider)
        val id = app.gl.dialog.AUGApplication.appWidgetHost.allocateAppWidgetId()
        widgets.bindAppWidgetId(id, provider.provider)
        val widget = storeWidget(0, 0, id)
        start()
        val (x, y) = center(viewOf(widget))
        // A DOWN at the widget's centre comes before the long click.
        TestApps.touch(home, MotionEvent.ACTION_DOWN, x, y)
        viewOf(widget).performLongClick()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.configure_widget).visibility)
    }

    @Test
    fun anItemHeldAtTheScreensEdgeTurnsThePageAndDropsThereAndAnEmptyPageFollows() {
        val id = TestApps.storeItem(0, 0, 0, "com.example.mail", "com.example.mail.Main")
        start()
        TestApps.drag(home, viewOf(id)) {
            val (_, y) = cell(home.pages[0], 1, 3)
            // Holding the item 2 px from the right edge for a second turns to page 1. The block
            // then returns cell (1, 3) of page 1 as the drop point.
            TestApps.touch(home, MotionEvent.ACTION_MOVE, home.resources.displayMetrics.widthPixels - 2f, y)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            cell(home.pages[1], 1, 3)
        }
        assertEquals(1, home.pager.currentItem)
        assertEquals(listOf(1, 1, 3), row(id))
        assertEquals(1, home.pages[1].childCount)
        // Using page 1 adds an empty page 2, so the adapter holds three pages.
        assertEquals(3, home.pager.adapter!!.count)
        assertEquals(0, home.pages[2].childCount)
    }
}
