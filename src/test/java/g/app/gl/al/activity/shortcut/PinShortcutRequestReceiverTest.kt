/*
 * Tests PinShortcutRequestReceiver started as the platform would start it: with an
 * ACTION_CONFIRM_PIN_SHORTCUT intent carrying a PinItemRequest for a shortcut with id "compose"
 * and an 8x8 icon. Placing automatically stores one item in drag_drop_table at the first free home
 * cell, shows it on page 0, and starts the shortcut through LauncherApps when tapped, which
 * RecordingLauncherApps records. Cancel, or an accept() that returns false, leaves the table
 * empty. The stub's accept() returns the accepted field, so a test must set that field before
 * calling receiver().
 */
package g.app.gl.al.activity.shortcut

import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.content.pm.IPinItemRequest
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.dock.ItemInfo
import app.gl.dialog.R
import app.icons.AppDatabase
import g.app.gl.al.RecordingLauncherApps
import g.app.gl.al.TestApps
import g.app.gl.al.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PinShortcutRequestReceiverTest {
    /** What the platform answers to accept(). */
    private var accepted = true

    /** The receiver as the platform starts it, with a shortcut pin request (its constructor is hidden). */
    private fun receiver(): PinShortcutRequestReceiver {
        val context = RuntimeEnvironment.getApplication()
        val shortcut = ShortcutInfo.Builder(context, "compose").setShortLabel("Compose").setIntent(Intent(Intent.ACTION_VIEW))
            .setIcon(Icon.createWithBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))).build()
        // A binder stub stands in for the system side; isValid returns true so the request counts
        // as live.
        val request = LauncherApps.PinItemRequest(object : IPinItemRequest.Stub() {
            override fun isValid() = true
            override fun accept(options: Bundle?) = accepted
            override fun getShortcutInfo() = shortcut
            // The provider info is null because this is a shortcut request, not a widget request.
            override fun getAppWidgetProviderInfo(): AppWidgetProviderInfo? = null
            override fun getExtras(): Bundle? = null
        }, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT)
        val intent = Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request)
        // setup() takes the activity through create, start and resume, so its buttons exist when
        // the tests click them.
        return Robolectric.buildActivity(PinShortcutRequestReceiver::class.java, intent).setup().get()
    }

    /**
     * Counts every row of drag_drop_table, app items and pinned items alike.
     */
    private fun rows() = AppDatabase.database.rawQuery("SELECT * FROM drag_drop_table", null).use { it.count }

    @Test
    fun placedAutomaticallyItTakesTheFirstFreeHomeCellAndATapStartsTheShortcut() {
        TestApps.install("com.example.mail", "com.example.mail.Main", "Mail")
        TestApps.storeItem(0, 0, 0, "com.example.mail", "com.example.mail.Main")
        // Two cells wide: the pinned item goes to the third cell of the first row.
        AppDatabase.database.execSQL("UPDATE drag_drop_table SET spanx=2")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val pin = receiver()
        pin.findViewById<View>(R.id.pin_place_automatically).performClick()
        assertTrue(pin.isFinishing)
        // Two rows: the Mail item and the pinned shortcut.
        assertEquals(2, rows())
        val items = (0 until home.pages[0].childCount).map { home.pages[0].getChildAt(it).tag as ItemInfo }
        // The pinned item's component is "++" followed by the shortcut id; single() fails if there
        // is no such item or more than one.
        val item = items.single { it.component == "++compose" }
        assertEquals(2, item.cellX)
        assertEquals(0, item.cellY)
        assertEquals("Compose", item.view!!.findViewById<TextView>(R.id.item_app_label).text)
        item.view!!.performClick()
        // The recorded start is the package, a slash and the shortcut id, and the package is the
        // app's own because the shortcut was built with the app context.
        assertEquals(pin.packageName + "/compose", RecordingLauncherApps.shortcuts.last())
    }

    @Test
    fun cancelPlacesNothing() {
        val pin = receiver()
        pin.findViewById<View>(R.id.pin_cancel).performClick()
        assertTrue(pin.isFinishing)
        assertEquals(0, rows())
    }

    @Test
    fun aPinThePlatformRefusesLeavesNoRow() {
        // With accept() returning false, automatic placement must store no row.
        accepted = false
        receiver().findViewById<View>(R.id.pin_place_automatically).performClick()
        assertEquals(0, rows())
    }
}
