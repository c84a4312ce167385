/*
 * Tests the all-apps drawer opened from HomeActivity with three installed apps, one of which is
 * put into the hide table before every test. openDrawer builds the home activity, runs its
 * all-apps action and takes the grid from AppSettings.appDrawer. labels reads the adapter's
 * AppDetail entries, so it sees the adapter's order rather than what is drawn.
 * RecordingLauncherApps captures launches, and the drag tests long-press the first entry and
 * release it over an option view found by id.
 */
package g.app.gl.al.activity

import android.content.Intent
import android.graphics.Color
import android.view.MotionEvent
import android.widget.AbsListView
import android.widget.GridView
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import androidx.viewpager.widget.ViewPager
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.icons.AppDatabase
import g.app.gl.al.RecordingLauncherApps
import g.app.gl.al.TestApps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppDrawerTest {
    @Before
    fun apps() {
        TestApps.install("com.example.notes", "com.example.notes.Main", "notes")
        TestApps.install("com.example.camera", "com.example.camera.Main", "Camera")
        TestApps.install("com.example.bank", "com.example.bank.Main", "Bank")
        // The bank app is installed but listed as hidden, so every expected list below leaves it
        // out.
        AppDatabase.hideDb().execSQL("INSERT INTO hide VALUES(?,?);", arrayOf("com.example.bank", "com.example.bank.Main"))
    }

    private fun openDrawer(): GridView {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.runLauncherAction("g.app.gl.al.HomeActivity.AllApps")
        // The drawer is reached through AppSettings.appDrawer, which the all-apps action fills in;
        // the !! fails the test at once if it is still null.
        return AppSettings.appDrawer!!.grid
    }

    /** Long-presses the drawer's first entry and drops it on the drag option id. */
    private fun dropFirstEntryOn(grid: GridView, id: Int) {
        val home = grid.context as HomeActivity
        // Idling first lets the grid create its child views, so getChildAt(0) below returns a
        // view.
        ShadowLooper.idleMainLooper()
        // The long-click listener is called directly for position 0 instead of timing a real
        // press.
        grid.onItemLongClickListener.onItemLongClick(grid, grid.getChildAt(0), 0, 0)
        ShadowLooper.idleMainLooper()
        val (x, y) = TestApps.center(home.findViewById(id))
        // No down event is sent. The move and the up at the option's centre finish the drag that
        // the long click began.
        for (action in intArrayOf(MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) TestApps.touch(home, action, x, y)
    }

    private fun labels(grid: GridView) = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as AppDetail).label }

    @Test
    fun theDrawerListsTheVisibleAppsInLabelOrderEachWithItsLabelShown() {
        val grid = openDrawer()
        // Only the two visible apps are listed, Camera before notes, in label order.
        assertEquals(listOf("Camera", "notes"), labels(grid))
        ShadowLooper.idleMainLooper()
        val label = grid.getChildAt(0).findViewById<TextView>(R.id.item_app_label)
        // The first text line's left edge, shifted by the label's horizontal scroll, must fall
        // within the label's width, which means the text is actually visible in its box.
        assertEquals(true, label.layout.getLineLeft(0) - label.scrollX in 0f..label.width.toFloat())
    }

    @Test
    fun theHorizontalViewStylePagesTheDrawerSideways() {
        // With one row and one column, each drawer page holds a single app, so the two visible
        // apps need two pages when paged sideways.
        AppSettings.sharedPrefs.edit().putInt("ROWNO", 1).putInt("COLUMNNO", 1).commit()
        val grid = openDrawer()
        val home = grid.context as HomeActivity
        // The settings screen is opened on its app_drawer section through the which extra, and the
        // VIEWSTYLE preference is taken from the fragment in android.R.id.content.
        val settings = Robolectric.buildActivity(GLsettings::class.java, Intent(home, GLsettings::class.java).putExtra("which", "app_drawer")).setup().get()
        val style = (settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat).findPreference<g.app.gl.al.preference.ViewStylePref>("VIEWSTYLE")!!
        val pager = AppSettings.appDrawer!!.findViewById<ViewPager>(R.id.drawer_pages)
        fun choose(row: Int) {
            style.performClick()
            val list = ShadowDialog.getLatestDialog().findViewById<AbsListView>(R.id.multiple_list_dialog_listview)
            ShadowLooper.idleMainLooper()
            list.performItemClick(list.getChildAt(row), row, row.toLong())
            // After the style is chosen, the all-apps action runs again so the drawer is rebuilt
            // with the new style.
            home.runLauncherAction("g.app.gl.al.HomeActivity.AllApps")
            ShadowLooper.idleMainLooper()
        }
        choose(1) // vertical
        assertEquals(1, pager.adapter!!.count)
        assertEquals(listOf("Camera", "notes"), labels(grid))
        choose(0) // horizontal
        assertEquals(2, pager.adapter!!.count)
        // In horizontal style there are two pages of one app each, and the grid returned by
        // openDrawer now holds only the first page, Camera.
        assertEquals(listOf("Camera"), labels(grid))
        // A leftward swipe from x 300 to 20 at a fixed y of 300 should move the pager forward.
        // Idling for one second lets the pager's scroll settle.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_UP to 20f)) TestApps.touch(home, action, x, 300f)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(1, pager.currentItem)
        // The page on screen is the child whose left edge equals currentItem times the pager
        // width, here 1 × width, and it must hold the second app.
        val shown = (0 until pager.childCount).map { pager.getChildAt(it) as GridView }.single { it.left == pager.currentItem * pager.width }
        assertEquals(listOf("notes"), labels(shown))
    }

    @Test
    fun theCardBackgroundIsDrawnBehindTheDrawerApps() {
        AppSettings.sharedPrefs.edit().putBoolean("CARDBKGRND", true).putInt("CARDBKGRNDCLR", Color.BLUE).commit()
        assertNotNull(openDrawer().background)
    }

    @Test
    fun aTapStartsTheAppAndBackClosesTheDrawer() {
        val grid = openDrawer()
        // Position 1 is notes because Camera sorts first. The launch is read as the recorder's
        // last entry because that list spans tests.
        grid.performItemClick(null, 1, 1)
        assertEquals(TestApps.component("com.example.notes", "com.example.notes.Main"), RecordingLauncherApps.started.last())
        (grid.context as HomeActivity).onBackPressed()
        assertEquals(false, (grid.context as HomeActivity).isDrawerOpen())
    }

    @Test
    fun drawerFoldersComeFirstAndHoldTheirApps() {
        // A folder named Work holding notes takes notes' place at the top level, so the list
        // becomes the folder first, then Camera.
        AppDatabase.folderDb().execSQL("INSERT INTO folder VALUES(1,'Work')")
        AppDatabase.folderDb().execSQL("INSERT INTO folderapps VALUES(1,'com.example.notes','com.example.notes.Main',0)")
        val grid = openDrawer()
        assertEquals(listOf("Work", "Camera"), labels(grid))
        // Tapping position 0 opens the folder instead of launching an app.
        grid.performItemClick(null, 0, 0)
        val home = grid.context as HomeActivity
        val root = home.findViewById<android.view.ViewGroup>(R.id.home_root)
        // The folder shows above the drawer.
        assertTrue(root.indexOfChild(home.findViewById(R.id.folder_layer)) > root.indexOfChild(AppSettings.appDrawer))
        // The folder content's first child is a container whose first child carries the app's
        // AppDetail as its tag.
        val folder = home.findViewById<android.view.ViewGroup>(R.id.folder_content).getChildAt(0) as android.view.ViewGroup
        assertEquals("notes", (folder.getChildAt(0).tag as AppDetail).label)
    }

    @Test
    fun aLongPressedAppDroppedOnFolderGoesIntoANewNamedFolder() {
        val grid = openDrawer()
        // The first entry is Camera. Dropping it on the folder option opens a list dialog; the
        // test picks row 0 and then names the folder in the input dialog.
        dropFirstEntryOn(grid, R.id.folder_drag)
        val list = ShadowDialog.getLatestDialog().findViewById<android.widget.ListView>(R.id.multiple_list_dialog_listview)
        ShadowLooper.idleMainLooper()
        list.performItemClick(list.getChildAt(0), 0, 0)
        val rename = ShadowDialog.getLatestDialog()
        rename.findViewById<android.widget.EditText>(R.id.input_dialog_text).setText("Photos")
        rename.findViewById<android.widget.Button>(R.id.input_dialog_ok).performClick()
        // The join on id confirms that the camera package was stored in the folder named Photos.
        AppDatabase.folderDb().rawQuery("SELECT pname FROM folder JOIN folderapps USING(id) WHERE name='Photos'", null)
            .use { it.moveToNext(); assertEquals("com.example.camera", it.getString(0)) }
        // Camera leaves the top level for the new folder, so the list becomes the folder, then
        // notes.
        assertEquals(listOf("Photos", "notes"), labels(grid))
    }

    @Test
    fun aLongPressedEntryDroppedOnEditOpensIconEditForTheDrawer() {
        val grid = openDrawer()
        val home = grid.context as HomeActivity
        dropFirstEntryOn(grid, R.id.drag_n_drop_option_edit)
        // The edit option must start IconEdit, with from set to DRAWER and the dragged package as
        // packageName; this is checked through the activity's next started intent.
        val started = org.robolectric.Shadows.shadowOf(home).nextStartedActivity
        assertEquals(IconEdit::class.java.name, started.component!!.className)
        assertEquals("DRAWER", started.getStringExtra("from"))
        assertEquals("com.example.camera", started.getStringExtra("packageName"))
    }
}
