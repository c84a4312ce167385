/*
 * Drives home-screen badge counts through broadcasts. Each test installs an app, stores it as a
 * home or dock row, builds HomeActivity, and then sends intents to the application context. After
 * every send the main looper is drained so the receiver has run before the icon cell is read
 * again. A cell's count label is found by its item_app_count id, and the tests expect it to be
 * GONE without a count and to show the number otherwise.
 */
package g.app.gl.al

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.gl.dialog.AccountPrefs
import app.gl.dialog.R
import g.app.gl.al.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BadgeReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Robolectric delivers broadcasts through the main looper, so idling it runs the receiver and
     * any view updates it posts before the test looks.
     */
    private fun send(intent: Intent) {
        app.sendBroadcast(intent)
        ShadowLooper.idleMainLooper()
    }

    private fun count(cell: View): TextView = cell.findViewById(R.id.item_app_count)

    @Test
    fun aBadgeCountShowsOnTheHomeIconAndTheRemovalClearsIt() {
        TestApps.install("com.example.mail", "com.example.mail.Main", "Mail")
        TestApps.storeItem(0, 1, 1, "com.example.mail", "com.example.mail.Main")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The cell is fetched from the page again at every check rather than kept, so each
        // assertion sees whatever child the page holds after the update.
        assertEquals(View.GONE, count(home.pages[0].getChildAt(0)).visibility)
        send(Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count_package_name", "com.example.mail").putExtra("badge_count", 3))
        val shown = count(home.pages[0].getChildAt(0))
        assertEquals(View.VISIBLE, shown.visibility)
        assertEquals("3", shown.text)
        send(Intent("g.app.gl.al.NOTIFICATION_COUNT_REMOVED").putExtra("packageName", "com.example.mail"))
        assertEquals(View.GONE, count(home.pages[0].getChildAt(0)).visibility)
    }

    @Test
    fun theMailAppInTheDockKeepsItsCountUntilAChosenAccountsCountArrives() {
        TestApps.install(AccountPrefs.MAIL_PACKAGE, "gm.Main", "Mail")
        TestApps.storeItem(HomeActivity.DOCK_PAGE, 0, 0, AccountPrefs.MAIL_PACKAGE, "gm.Main")
        // The accounts are stored as one string with '%' between the two addresses. The count
        // stored under the mail package is what the dock shows at first, and the third address is
        // not among the listed accounts.
        AccountPrefs.setAccounts("a@example.com%b@example.com")
        AccountPrefs.setUnreadCount(AccountPrefs.MAIL_PACKAGE, 4)
        AccountPrefs.setUnreadCount("c@example.com", 7)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Traced: the icon starts at 4 from the mail package's stored count. Once the first chosen
        // account reports 2 it shows 2, not 4 + 2. After the second reports 3 it shows 2 + 3 = 5,
        // so the unlisted account's 7 is never added.
        assertEquals("4", count(home.dock.getChildAt(0)).text)
        send(Intent("g.app.gl.al.NOTIFICATION_COUNT").putExtra("packageName", "a@example.com").putExtra("count", 2))
        assertEquals("2", count(home.dock.getChildAt(0)).text)
        send(Intent("g.app.gl.al.NOTIFICATION_COUNT").putExtra("packageName", "b@example.com").putExtra("count", 3))
        assertEquals("5", count(home.dock.getChildAt(0)).text)
    }
}
