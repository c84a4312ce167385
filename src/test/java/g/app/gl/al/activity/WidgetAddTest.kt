/*
 * Tests adding widgets from the home screen menu. Two fake providers are installed and a Mail item
 * is stored before the home starts; pick() then goes through the menu's widget row and the
 * provider grid. Widget items are stored in drag_drop_table with a cname of "!" followed by the
 * provider class, which is what rows() filters on. One test allows binding outright and checks the
 * stored cells and the views on page 0. The other goes through the platform bind request and
 * checks that a cancelled request stores nothing.
 */
package g.app.gl.al.activity

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.widget.AdapterView
import app.dock.ItemInfo
import app.gl.dialog.AUGApplication
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.icons.AppDatabase
import g.app.gl.al.TestApps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetAddTest {
    private lateinit var home: HomeActivity
    /**
     * A getter, so every use reads the shadow of the current AppWidgetManager.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))

    @Before
    fun start() {
        // Two providers, 100 px wide: two 70 px cells.
        for (name in listOf("Notes", "Clock")) {
            val info = AppWidgetProviderInfo()
            info.provider = ComponentName("com.example.$name", "com.example.$name.Widget")
            // The provider's label is set through nonLocalizedLabel, the label the picker order
            // depends on.
            info.providerInfo = ActivityInfo().apply { packageName = info.provider.packageName; this.name = info.provider.className; nonLocalizedLabel = name; applicationInfo = ApplicationInfo() }
            info.minWidth = 100
            widgets.addInstalledProvider(info)
        }
        TestApps.install("com.example.mail", "com.example.mail.Main", "Mail")
        TestApps.storeItem(0, 0, 0, "com.example.mail", "com.example.mail.Main")
        AppSettings.sharedPrefs.edit().putBoolean("STARTHELPERCOMPLETED", true).apply()
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
    }

    /** Home menu, its widget row, then the picker's row. */
    private fun pick(row: Int, id: Int) {
        // The widget host hands out this id at the next allocation, so each test knows which
        // widget id the picked widget gets.
        shadowOf(AUGApplication.appWidgetHost).setAppWidgetIdToAllocate(id)
        home.runLauncherAction("g.app.gl.al.OPTIONS")
        // The first list is the home menu, where position 5 is the widget row; the second is the
        // provider grid, where the requested row is clicked.
        for (listId in listOf(R.id.multiple_list_dialog_listview, R.id.widget_prev_img_gridView)) {
            // Idling before each lookup lets the dialog open and lay out its children.
            ShadowLooper.idleMainLooper()
            val list = ShadowDialog.getLatestDialog().findViewById<AdapterView<*>>(listId)
            val position = if (listId == R.id.widget_prev_img_gridView) row else 5
            list.performItemClick(list.getChildAt(position), position, position.toLong())
        }
    }

    /**
     * LIKE '!%' keeps only widget rows; each row is formatted as "x,y,spanx cname widgetid".
     */
    private fun rows() = AppDatabase.database.rawQuery("SELECT x, y, spanx, cname, widgetid FROM drag_drop_table WHERE cname LIKE '!%'", null).use { c ->
        generateSequence { if (c.moveToNext()) "${c.getInt(0)},${c.getInt(1)},${c.getInt(2)} ${c.getString(3)} ${c.getInt(4)}" else null }.toList()
    }

    @Test
    fun theMenusWidgetRowAddsThePickedWidgetInTheNextFreeCells() {
        // With binding allowed, no bind request is started, so both picks are stored at once.
        widgets.setAllowedToBindAppWidgets(true)
        pick(0, 1)
        pick(1, 2)
        // Sorted by label: Clock, then Notes; the mail icon holds cell 0,0, and 3,0 is too narrow.
        assertEquals(listOf("1,0,2 !com.example.Clock.Widget 1", "0,1,2 !com.example.Notes.Widget 2"), rows())
        // Keeps the page children that are WidgetHost views; each one's tag is the ItemInfo
        // carrying its widget id.
        val shown = (0 until home.pages[0].childCount).map { home.pages[0].getChildAt(it) }.filter { it is g.app.gl.al.drag.WidgetHost }
        assertEquals(listOf(1, 2), shown.map { (it.tag as ItemInfo).widgetId })
        assertTrue(shown.all { (it as g.app.gl.al.drag.WidgetHost).getChildAt(0) is app.gl.dialog.WidgetHostView })
    }

    @Test
    fun aBindTheUserRefusesStoresNothingAndOneHeAllowsIsAdded() {
        pick(0, 1)
        // Binding is not allowed here, so the pick starts the platform bind request for a result.
        val bind = shadowOf(home).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.action)
        // A cancelled bind leaves drag_drop_table without a widget row.
        shadowOf(home).receiveResult(bind.intent, Activity.RESULT_CANCELED, null)
        assertEquals(emptyList<String>(), rows())
        // The second attempt uses id 2, and an OK result stores the widget at the same first free
        // cells with that id.
        pick(0, 2)
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(listOf("1,0,2 !com.example.Clock.Widget 2"), rows())
    }
}
