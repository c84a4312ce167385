/*
 * Starts HomeActivity over rows stored in drag_drop_table. It checks layout, launching, package
 * removal, the first-start tutorial, widgets and a settings change. RecordingLauncherApps is
 * installed as a shadow, so tests read launches from its started list. Setup installs Mail and
 * Maps, and every test builds its own activity with start().
 */
package g.app.gl.al.activity

import android.content.pm.LauncherApps
import android.widget.TextView
import app.dock.ItemInfo
import app.gl.dialog.R
import app.icons.AppDatabase
import g.app.gl.al.TestApps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import g.app.gl.al.RecordingLauncherApps

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeActivityTest {
    @Before
    fun apps() {
        TestApps.install("com.example.mail", "com.example.mail.Main", "Mail")
        TestApps.install("com.example.maps", "com.example.maps.Main", "Maps")
    }

    private fun start(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * Each child of a page or of the dock carries its ItemInfo as a tag.
     */
    private fun items(view: android.view.ViewGroup) = (0 until view.childCount).map { view.getChildAt(it).tag as ItemInfo }

    @Test
    fun storedItemsAreLaidOutOnTheirPageAndDockCells() {
        // storeItem takes page, x, y, package and class, so Mail goes to page 1, cell (2, 3).
        TestApps.storeItem(1, 2, 3, "com.example.mail", "com.example.mail.Main")
        TestApps.storeItem(HomeActivity.DOCK_PAGE, 1, 0, "com.example.maps", "com.example.maps.Main")
        // Outside the default 4 x 5 grid: skipped, but kept.
        TestApps.storeItem(0, 9, 0, "com.example.maps", "com.example.maps.Main")
        // An app that is no longer installed: its row goes.
        TestApps.storeItem(0, 3, 3, "com.example.gone", "com.example.gone.Main")
        val home = start()
        // Only pages 0 and 1 hold items, yet three pages are expected, so one more follows the
        // last used page.
        assertEquals(3, home.pages.size)
        // Page 0 stays empty because the x = 9 item is skipped and the missing app's row is
        // deleted.
        assertEquals(0, home.pages[0].childCount)
        val item = items(home.pages[1]).single()
        assertEquals(2, item.cellX)
        assertEquals(3, item.cellY)
        assertEquals("Mail", item.view!!.findViewById<TextView>(R.id.item_app_label).text)
        assertEquals("Maps", items(home.dock).single().label)
        // The first layout shares the screen's width among the columns.
        assertEquals(home.pages[0].width / 4, app.gl.dialog.AppSettings.sharedPrefs.getInt("HOMETXTWIDTH", 0))
        // The off-grid row is still in the table, while the missing app's row is gone.
        AppDatabase.database.rawQuery("SELECT * FROM drag_drop_table WHERE x=9", null).use { assertEquals(1, it.count) }
        AppDatabase.database.rawQuery("SELECT * FROM drag_drop_table WHERE pname='com.example.gone'", null).use { assertEquals(0, it.count) }
    }

    @Test
    fun aTapLaunchesTheItemsComponent() {
        TestApps.storeItem(0, 0, 0, "com.example.mail", "com.example.mail.Main")
        val home = start()
        home.pages[0].getChildAt(0).performClick()
        assertEquals(TestApps.component("com.example.mail", "com.example.mail.Main"), RecordingLauncherApps.started.last())
    }

    @Test
    fun aRemovedPackageTakesItsItemOff() {
        TestApps.storeItem(0, 0, 0, "com.example.mail", "com.example.mail.Main")
        val home = start()
        // The shadow's package-removed callback reaches home through the main looper, so the
        // looper is idled before the checks.
        shadowOf(home.getSystemService(LauncherApps::class.java)).notifyPackageRemoved("com.example.mail")
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertEquals(0, home.pages[0].childCount)
        AppDatabase.database.rawQuery("SELECT * FROM drag_drop_table", null).use { assertEquals(0, it.count) }
    }

    @Test
    fun theFirstStartOpensTheTutorialAndTheNextDoesNot() {
        val first = start()
        // With no STARTHELPERCOMPLETED flag, the first start launches StartHelper; once the flag
        // is set, a second start launches nothing.
        assertEquals(StartHelper::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        app.gl.dialog.AppSettings.sharedPrefs.edit().putBoolean("STARTHELPERCOMPLETED", true).commit()
        assertNull(shadowOf(start()).nextStartedActivity)
    }

    @Test
    fun aBoundWidgetRowShowsItsViewAndRemoveFreesItsId() {
        val provider = android.appwidget.AppWidgetProviderInfo()
        provider.provider = android.content.ComponentName("com.example.clock", "com.example.clock.Widget")
        val widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        widgets.addInstalledProvider(provider)
        // The widget id comes from the app's own host. Binding it to the installed provider lets
        // the stored row load.
        val id = app.gl.dialog.AUGApplication.appWidgetHost.allocateAppWidgetId()
        widgets.bindAppWidgetId(id, provider.provider)
        val values = android.content.ContentValues()
        values.put("pageid", 0); values.put("x", 0); values.put("y", 0); values.put("spanx", 2); values.put("spany", 1)
        // The row stores a 2 x 1 span, the provider class behind a leading '!' and the bound
        // widget id. The page then shows a WidgetHost wrapping a WidgetHostView.
        values.put("pname", "com.example.clock"); values.put("cname", "!com.example.clock.Widget"); values.put("widgetid", id)
        AppDatabase.database.insert("drag_drop_table", null, values)
        val home = start()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        val item = items(home.pages[0]).single()
        val host = item.view as g.app.gl.al.drag.WidgetHost
        assertTrue(host.getChildAt(0) is app.gl.dialog.WidgetHostView)
        // Toggling padding stores a positive WIDGETPADDING value keyed by the widget id. Removing
        // the widget deletes both the view and its row.
        home.toggleWidgetPadding(item)
        assertTrue(app.gl.dialog.AppSettings.sharedPrefs.getInt("WIDGETPADDING$id", 0) > 0)
        home.removeWidget(item)
        assertEquals(0, home.pages[0].childCount)
        AppDatabase.database.rawQuery("SELECT * FROM drag_drop_table", null).use { assertEquals(0, it.count) }
    }

    @Test
    fun aNewLabelColourAloneRebuildsThePages() {
        TestApps.storeItem(0, 0, 0, "com.example.mail", "com.example.mail.Main")
        val home = start()
        app.gl.dialog.AppSettings.sharedPrefs.edit().putInt("HOMETXTCLR", android.graphics.Color.RED).commit()
        // commitHome(false) follows a change to HOMETXTCLR alone, and the label must come back
        // red, showing the pages were rebuilt.
        home.commitHome(false)
        val label = home.pages[0].getChildAt(0).findViewById<TextView>(R.id.item_app_label)
        assertEquals(android.graphics.Color.RED, label.currentTextColor)
    }
}
