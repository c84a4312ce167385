/*
 * Exercises IconEdit, the screen that renames an app and changes its icon, from the home screen
 * and from the drawer. setUp clears the ItemDataHelper cache, installs a recorder as the launcher
 * callbacks and registers Mail with an activity label. Each test opens the screen through open
 * with the item's package, class, origin and row id, and renames it through the input dialog. Then
 * it checks the stored label or icon, and the single update the launcher received once the screen
 * was finished and stopped.
 */
package g.app.gl.al.activity

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.icons.AppDatabase
import data.ItemDataHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class IconEditTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launcher = RecordingCallbacks()

    @Before
    fun setUp() {
        // Clearing the cache keeps a label or icon saved by an earlier test from showing up here.
        ItemDataHelper.clearCache()
        AppSettings.launcherCallbacks = launcher
        val component = ComponentName("com.example.mail", "com.example.mail.Main")
        val appInfo = ApplicationInfo().apply { packageName = component.packageName }
        val activity = ActivityInfo().apply {
            packageName = component.packageName; name = component.className; nonLocalizedLabel = "Mail"; applicationInfo = appInfo
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = component.packageName; applicationInfo = appInfo; activities = arrayOf(activity)
        })
    }

    /**
     * Builds the screen with the extras that name the item. The id is needed only for home items,
     * where it is the drag_drop_table row.
     */
    private fun open(from: String, id: Int = 0) = Robolectric.buildActivity(IconEdit::class.java, Intent(app, IconEdit::class.java)
        .putExtra("packageName", "com.example.mail").putExtra("className", "com.example.mail.Main").putExtra("from", from).putExtra("id", id)).setup()

    /**
     * Clicks the label, types into the input dialog, and confirms with its OK button.
     */
    private fun rename(screen: IconEdit, text: String) {
        screen.findViewById<TextView>(R.id.icon_edit_label).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.input_dialog_text).setText(text)
        dialog.findViewById<Button>(R.id.input_dialog_ok).performClick()
    }

    @Test
    fun aNewHomeLabelIsStoredAndSentToTheLauncher() {
        val id = AppDatabase.database.insert("drag_drop_table", null, android.content.ContentValues().apply {
            // The stored label "[!]" is expected to show as the installed label "Mail", which the
            // next assertions check.
            put("pageid", 0); put("pname", "com.example.mail"); put("cname", "com.example.mail.Main"); put("label", "[!]")
        }).toInt()
        val controller = open("HOME", id)
        assertEquals("Mail", controller.get().findViewById<TextView>(R.id.icon_edit_label).text.toString())
        rename(controller.get(), "Post")

        // The new label is written to the home row that the id names.
        AppDatabase.database.rawQuery("SELECT label FROM drag_drop_table WHERE id=$id", null).use {
            it.moveToNext()
            assertEquals("Post", it.getString(0))
        }
        controller.get().finish()
        // The launcher update is checked only after the screen has finished, paused and stopped.
        // It must be one call carrying the row id, the new label and false.
        controller.pause().stop()
        assertEquals(listOf("updateDragDrop $id Post false"), launcher.calls)
    }

    @Test
    fun anEmptyDrawerLabelIsKeptAsTheCustomLabelWithTheCustomIconAndResetDropsTheIcon() {
        ItemDataHelper.saveIcon("com.example.mail", "com.example.mail.Main", app.getDrawable(R.drawable.tick))
        val controller = open("DRAWER")
        // An empty name is stored as an empty custom label, not treated as no label.
        rename(controller.get(), "")

        assertEquals("", ItemDataHelper.loadLabel("com.example.mail", "com.example.mail.Main"))
        assertNotNull(ItemDataHelper.loadIcon("com.example.mail", "com.example.mail.Main"))
        // Reset removes the saved custom icon but keeps the empty label.
        controller.get().resetIcon(controller.get().findViewById(R.id.icon_edit_reset_icon))
        assertNull(ItemDataHelper.loadIcon("com.example.mail", "com.example.mail.Main"))
        controller.get().finish()
        controller.pause().stop()
        // The two spaces come from the empty label between the package and true.
        assertEquals(listOf("updateApp com.example.mail  true"), launcher.calls)
    }

    @Test
    fun withoutAnItemTheScreenCloses() {
        // With no extras the screen has no item, so it finishes during setup.
        val screen = Robolectric.buildActivity(IconEdit::class.java).setup().get()
        assertTrue(screen.isFinishing)
    }
}
