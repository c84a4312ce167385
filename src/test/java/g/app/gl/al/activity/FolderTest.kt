/*
 * Opens a home-screen folder and checks its contents, its reordering and its renaming. Setup
 * installs two apps and stores a folder item on page 0 whose own row has pname -2. The folder's
 * members are rows with pageid -2. It then taps the folder and idles the looper so the folder view
 * is built. order() reads the on-screen order from the folder grid's first child page, and
 * storedOrder() reads it from the database, so each test can compare view with storage.
 */
package g.app.gl.al.activity

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.icons.AppDatabase
import g.app.gl.al.RecordingLauncherApps
import g.app.gl.al.TestApps
import g.app.gl.al.drag.grid.DragGridView
import org.junit.Assert.assertEquals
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
class FolderTest {
    private lateinit var home: HomeActivity

    @Before
    fun homeFolder() {
        TestApps.install("com.example.mail", "com.example.mail.Main", "Mail")
        TestApps.install("com.example.maps", "com.example.maps.Main", "Maps")
        AppSettings.sharedPrefs.edit().putBoolean("ANIMATION", false).apply()
        // The folder row stores "-2" as its package and AppSettings.folderKey as its class. The
        // member rows below use -2 as their page and their x as their position: Maps at 0, Mail at
        // 1.
        TestApps.storeItem(0, 0, 0, "-2", AppSettings.folderKey, "Work")
        TestApps.storeItem(-2, 0, 0, "com.example.maps", "com.example.maps.Main")
        TestApps.storeItem(-2, 1, 0, "com.example.mail", "com.example.mail.Main")
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Tapping the folder item opens it. Idling the main looper runs posted work so the folder
        // grid exists when the tests read it.
        home.pages[0].getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
    }

    private val grid: DragGridView get() = home.findViewById(R.id.folder_content)

    /**
     * Takes the AppDetail tag of each view on the grid's first page, sorts them by position and
     * returns their labels. The result therefore follows item positions, not child order.
     */
    private fun order(): List<String?> = (0 until (grid.getChildAt(0) as android.view.ViewGroup).childCount)
        .map { ((grid.getChildAt(0) as android.view.ViewGroup).getChildAt(it).tag as AppDetail) }
        .sortedBy { it.position }.map { it.label }

    /**
     * Member package names ordered by their stored x. It reads until moveToNext fails, so no rows
     * gives an empty list.
     */
    private fun storedOrder(): List<String> = AppDatabase.database.rawQuery("SELECT pname FROM drag_drop_table WHERE pageid=-2 ORDER BY x", null)
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun aHomeFolderOpensWithItsItemsInOrderAndATapLaunches() {
        assertEquals("Work", home.findViewById<TextView>(R.id.folder_name).text)
        assertEquals(listOf("Maps", "Mail"), order())
        (grid.getChildAt(0) as android.view.ViewGroup).getChildAt(1).performClick()
        assertEquals(TestApps.component("com.example.mail", "com.example.mail.Main"), RecordingLauncherApps.started.last())
    }

    @Test
    fun aDropAtAnotherIndexSavesTheOrder() {
        val maps = (grid.getChildAt(0) as android.view.ViewGroup).getChildAt(0).tag as AppDetail
        // onFolderPageChanged(0, 1) is called before the drop. Dropping Maps at index 0 is then
        // expected to give Mail, Maps both on screen and in the table.
        home.folderView.onFolderPageChanged(0, 1)
        home.folderView.onItemDropped(maps, 0)
        assertEquals(listOf("Mail", "Maps"), order())
        assertEquals(listOf("com.example.mail", "com.example.maps"), storedOrder())
    }

    private fun rename(text: String) {
        home.findViewById<TextView>(R.id.folder_name).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.input_dialog_text).setText(text)
        dialog.findViewById<Button>(R.id.input_dialog_ok).performClick()
    }

    /**
     * Label of the folder's own row, the one whose pname is -2. It assumes that row exists.
     */
    private fun storedName(): String = AppDatabase.database.rawQuery("SELECT label FROM drag_drop_table WHERE pname='-2'", null)
        .use { it.moveToNext(); it.getString(0) }

    @Test
    fun renameStoresTheNameAndRefusesForbiddenCharacters() {
        // A name with square brackets is refused: the dialog shows the folder_name_rule text and
        // the stored name stays Work. The apostrophe alone, in the next rename, is accepted.
        rename("Bob's [x]")
        val error = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.input_dialog_error)
        assertEquals(home.getString(R.string.folder_name_rule), error.text)
        assertEquals("Work", storedName())
        rename("Bob's")
        assertEquals("Bob's", storedName())
        assertEquals("Bob's", home.findViewById<TextView>(R.id.folder_name).text)
        // An empty name is stored as the folder_no_name string rather than as an empty label.
        rename("")
        assertEquals(home.getString(R.string.folder_no_name), storedName())
    }
}
