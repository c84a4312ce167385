package g.app.gl.al.activity

import android.widget.GridView
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.icons.AppDatabase
import g.app.gl.al.RecordingLauncherApps
import g.app.gl.al.TestApps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppDrawerTest {
    @Before
    fun apps() {
        TestApps.install("com.example.notes", "com.example.notes.Main", "notes")
        TestApps.install("com.example.camera", "com.example.camera.Main", "Camera")
        TestApps.install("com.example.bank", "com.example.bank.Main", "Bank")
        AppDatabase.hideDb().execSQL("INSERT INTO hide VALUES(?,?);", arrayOf("com.example.bank", "com.example.bank.Main"))
    }

    private fun openDrawer(): GridView {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.runLauncherAction("g.app.gl.al.HomeActivity.AllApps")
        return AppSettings.appDrawer!!.grid
    }

    private fun labels(grid: GridView) = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as AppDetail).label }

    @Test
    fun theDrawerListsTheVisibleAppsInLabelOrder() {
        assertEquals(listOf("Camera", "notes"), labels(openDrawer()))
    }

    @Test
    fun aTapStartsTheAppAndBackClosesTheDrawer() {
        val grid = openDrawer()
        grid.performItemClick(null, 1, 1)
        assertEquals(TestApps.component("com.example.notes", "com.example.notes.Main"), RecordingLauncherApps.started.last())
        (grid.context as HomeActivity).onBackPressed()
        assertEquals(false, (grid.context as HomeActivity).isDrawerOpen())
    }

    @Test
    fun drawerFoldersComeFirstAndHoldTheirApps() {
        AppDatabase.folderDb().execSQL("INSERT INTO folder VALUES(1,'Work')")
        AppDatabase.folderDb().execSQL("INSERT INTO folderapps VALUES(1,'com.example.notes','com.example.notes.Main',0)")
        val grid = openDrawer()
        assertEquals(listOf("Work", "Camera"), labels(grid))
        grid.performItemClick(null, 0, 0)
        val home = grid.context as HomeActivity
        val root = home.findViewById<android.view.ViewGroup>(app.gl.dialog.R.id.home_root)
        // The folder shows above the drawer.
        assertTrue(root.indexOfChild(home.findViewById(app.gl.dialog.R.id.folder_layer)) > root.indexOfChild(AppSettings.appDrawer))
        val folder = home.findViewById<android.view.ViewGroup>(app.gl.dialog.R.id.folder_content).getChildAt(0) as android.view.ViewGroup
        assertEquals("notes", (folder.getChildAt(0).tag as AppDetail).label)
    }

    @Test
    fun aLongPressedAppDroppedOnFolderGoesIntoANewNamedFolder() {
        val grid = openDrawer()
        val home = grid.context as HomeActivity
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        grid.onItemLongClickListener.onItemLongClick(grid, grid.getChildAt(0), 0, 0)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        val (x, y) = TestApps.center(home.findViewById(app.gl.dialog.R.id.folder_drag))
        for (action in intArrayOf(android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP)) TestApps.touch(home, action, x, y)
        val list = ShadowDialog.getLatestDialog().findViewById<android.widget.ListView>(app.gl.dialog.R.id.multiple_list_dialog_listview)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        list.performItemClick(list.getChildAt(0), 0, 0)
        val rename = ShadowDialog.getLatestDialog()
        rename.findViewById<android.widget.EditText>(app.gl.dialog.R.id.input_dialog_text).setText("Photos")
        rename.findViewById<android.widget.Button>(app.gl.dialog.R.id.input_dialog_ok).performClick()
        AppDatabase.folderDb().rawQuery("SELECT pname FROM folder JOIN folderapps USING(id) WHERE name='Photos'", null)
            .use { it.moveToNext(); assertEquals("com.example.camera", it.getString(0)) }
        assertEquals(listOf("Photos", "notes"), labels(grid))
    }

    @Test
    fun aLongPressedEntryDroppedOnEditOpensIconEditForTheDrawer() {
        val grid = openDrawer()
        val home = grid.context as HomeActivity
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        grid.onItemLongClickListener.onItemLongClick(grid, grid.getChildAt(0), 0, 0)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        val (x, y) = TestApps.center(home.findViewById(app.gl.dialog.R.id.drag_n_drop_option_edit))
        for (action in intArrayOf(android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP)) TestApps.touch(home, action, x, y)
        val started = org.robolectric.Shadows.shadowOf(home).nextStartedActivity
        assertEquals(IconEdit::class.java.name, started.component!!.className)
        assertEquals("DRAWER", started.getStringExtra("from"))
        assertEquals("com.example.camera", started.getStringExtra("packageName"))
    }
}
