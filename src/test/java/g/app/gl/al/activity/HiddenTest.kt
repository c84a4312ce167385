/*
 * Exercises the hidden-apps screen: hiding from a home item, unhiding, folders, gesture search and
 * the PIN lock. Setup installs Mail and Maps and clears AppSettings.isLoaded. startHome builds
 * HomeActivity and opens its drawer, whose grid adapter drawer() reads. hidden() starts the Hidden
 * activity with a TOHIDE extra. With TOHIDE true, the apps in AppSettings.pinnedItems are hidden
 * and the screen closes. Results are checked through the hide table, the drawer and the home
 * pages.
 */
package g.app.gl.al.activity

import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.TextView
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.HomeGestureOverlay
import app.gl.dialog.R
import app.icons.AppDatabase
import g.app.gl.al.RecordingLauncherApps
import g.app.gl.al.TestApps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HiddenTest {
    private lateinit var home: HomeActivity
    private val db get() = AppDatabase.database

    @Before
    fun apps() {
        TestApps.install("com.example.mail", "com.example.mail.Main", "Mail")
        TestApps.install("com.example.maps", "com.example.maps.Main", "Maps")
        // isLoaded starts false, so the PIN test can see it turn true only after the right PIN.
        AppSettings.isLoaded = false
    }

    private fun startHome() {
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.openDrawer()
        // Opening the drawer makes AppSettings.appDrawer available to drawer(), and idling lets
        // its list fill.
        ShadowLooper.idleMainLooper()
    }

    private fun hidden(toHide: Boolean = false): ActivityController<Hidden> {
        val intent = android.content.Intent(home, Hidden::class.java).putExtra("TOHIDE", toHide)
        val controller = Robolectric.buildActivity(Hidden::class.java, intent).setup()
        // Idles the looper after setup so work the screen posts has run before the test reads it.
        ShadowLooper.idleMainLooper()
        return controller
    }

    /**
     * Labels in the drawer adapter's order. startHome must have run first, since appDrawer is read
     * with !!.
     */
    private fun drawer(): List<String?> = (0 until AppSettings.appDrawer!!.grid.adapter.count)
        .map { (AppSettings.appDrawer!!.grid.adapter.getItem(it) as AppDetail).label }

    /**
     * Package names stored in the hide table, read row by row up to the cursor's count.
     */
    private fun hideRows(): List<String> = db.rawQuery("SELECT name FROM hide", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }


    private fun center(view: View): Pair<Float, Float> = TestApps.center(view)

    private fun pin(root: View, digits: String) {
        val keys = intArrayOf(R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9)
        // Maps each digit character to its key by subtracting '0': '4' gives index 4, which is
        // button4.
        for (c in digits) root.findViewById<View>(keys[c - '0']).performClick()
    }

    @Test
    fun hideOnAHomeItemStoresTheAppAndTakesItOffTheDrawerAndHome() {
        TestApps.storeItem(0, 0, 0, "com.example.mail", "com.example.mail.Main")
        startHome()
        assertEquals(listOf("Mail", "Maps"), drawer())
        // Dragging the home item onto the hide target starts Hidden with TOHIDE true, which the
        // test checks through the next started activity.
        TestApps.drag(home, home.pages[0].getChildAt(0)) { center(home.findViewById(R.id.hide_drag)) }
        val started = shadowOf(home).nextStartedActivity
        assertEquals(Hidden::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("TOHIDE", false))

        // No password: the pinned app is hidden at once and the screen closes.
        val controller = hidden(toHide = true)
        assertTrue(controller.get().isFinishing)
        // The checks come after destroy(), so they see the state left once the screen is gone.
        controller.destroy()
        assertEquals(listOf("com.example.mail"), hideRows())
        assertEquals(listOf("Maps"), drawer())
        // Hiding also removes the item from page 0 and deletes its drag_drop_table row.
        assertEquals(0, home.pages[0].childCount)
        db.rawQuery("SELECT * FROM drag_drop_table", null).use { assertEquals(0, it.count) }
    }

    @Test
    fun unhidingPutsTheAppBackInTheDrawerAndTheStoredList() {
        db.execSQL("INSERT INTO hide VALUES('com.example.mail','com.example.mail.Main')")
        startHome()
        assertEquals(listOf("Maps"), drawer())
        val controller = hidden()
        val grid = controller.get().findViewById<GridView>(R.id.hiapps_list)
        assertEquals(1, grid.adapter.count)
        val cell = grid.adapter.getView(0, null, grid)
        // A long press selects the cell, and the selected counter reads 1. Pressing hided_img then
        // unhides the selection and clears the grid's adapter.
        grid.onItemLongClickListener.onItemLongClick(grid, cell, 0, 0)
        assertEquals("1", controller.get().findViewById<TextView>(R.id.selected_text).text)
        controller.get().findViewById<View>(R.id.hided_img).performClick()
        assertNull(grid.adapter)
        controller.destroy()
        assertEquals(emptyList<String>(), hideRows())
        assertEquals(listOf("Mail", "Maps"), drawer())
        // Unhiding also empties AppSettings.hiddenApps.
        assertTrue(AppSettings.hiddenApps.isEmpty())
    }

    @Test
    @Config(shadows = [RecordingLauncherApps::class])
    fun aHiddenAppIsNotFoundByGestureSearch() {
        startHome()
        // pinnedItems chooses what hidden(toHide = true) hides: here, Mail.
        AppSettings.pinnedItems = mutableListOf(home.getAppDetail("com.example.mail", "com.example.mail.Main")!!)
        hidden(toHide = true).destroy()
        // The same Gesture object is saved under "Mail" and then performed, so only Mail's hidden
        // state keeps it from launching.
        val gesture = Gesture().apply { addStroke(GestureStroke(arrayListOf(GesturePoint(0f, 0f, 0), GesturePoint(100f, 100f, 10), GesturePoint(200f, 0f, 20)))) }
        // A drawn gesture saved under a search word launches the one app whose label holds it.
        val library = GestureLibraries.fromFile(File(home.filesDir, "geshome"))
        library.addGesture("Mail", gesture)
        assertTrue(library.save())
        RecordingLauncherApps.started.clear()
        // The record is cleared just before, so any launch from this call would show up; the empty
        // list shows none happened.
        home.onGesturePerformed(HomeGestureOverlay(home), gesture)
        assertEquals(emptyList<Any>(), RecordingLauncherApps.started)
    }

    @Test
    fun hidingAFolderMemberKeepsTheFolderAndHidingTheFolderHidesItsApps() {
        // Folder 1, Work, holds Mail at position 0 and Maps at position 1.
        db.execSQL("INSERT INTO folder VALUES(1,'Work')")
        db.execSQL("INSERT INTO folderapps VALUES(1,'com.example.mail','com.example.mail.Main',0)")
        db.execSQL("INSERT INTO folderapps VALUES(1,'com.example.maps','com.example.maps.Main',1)")
        startHome()
        AppSettings.pinnedItems = mutableListOf(home.getAppDetail("com.example.mail", "com.example.mail.Main")!!)
        hidden(toHide = true).destroy()
        // Hiding a member removes only its folderapps row. Maps stays, and the drawer shows just
        // the folder.
        db.rawQuery("SELECT pname FROM folderapps", null).use { it.moveToFirst(); assertEquals(1, it.count); assertEquals("com.example.maps", it.getString(0)) }
        assertEquals(listOf("Work"), drawer())

        // Hiding the folder through its own detail (id 1 with folderKey) hides both members,
        // deletes the folder row and leaves the drawer empty.
        AppSettings.pinnedItems = mutableListOf(home.getAppDetail("1", AppSettings.folderKey)!!)
        hidden(toHide = true).destroy()
        assertEquals(listOf("com.example.mail", "com.example.maps"), hideRows().sorted())
        db.rawQuery("SELECT * FROM folder", null).use { assertEquals(0, it.count) }
        assertEquals(emptyList<String>(), drawer())
    }

    @Test
    fun withAPinTheListStaysClosedUntilTheRightPinIsEntered() {
        db.execSQL("INSERT INTO passwordhide VALUES(0,'1234')")
        db.execSQL("INSERT INTO hide VALUES('com.example.mail','com.example.mail.Main')")
        startHome()
        val activity = hidden().get()
        val lock = activity.findViewById<View>(R.id.PASSWORD_VIEW_ID)
        assertNotNull(lock)
        // 4321 is not the stored 1234.
        pin(lock, "4321")
        // A wrong PIN turns the entered digits red, and the lock stays.
        assertEquals(Color.RED, lock.findViewById<TextView>(R.id.textPassword).currentTextColor)
        // After 250 ms the lock is still there and isLoaded is still false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertNotNull(activity.findViewById(R.id.PASSWORD_VIEW_ID))
        assertFalse(AppSettings.isLoaded)
        // The same lock view takes the second entry. The right PIN removes the lock, sets isLoaded
        // and fills the grid with the one hidden app.
        pin(lock, "1234")
        assertNull(activity.findViewById(R.id.PASSWORD_VIEW_ID))
        assertTrue(AppSettings.isLoaded)
        assertEquals(1, activity.findViewById<GridView>(R.id.hiapps_list).adapter.count)
    }
}
