/*
 * Drives the home screen under Robolectric with synthetic touch streams and launcher actions, then
 * checks which app starts, which page shows and which screen opens. Before each test, start
 * installs a Mail app, marks the start helper as completed, builds HomeActivity and empties the
 * record of started apps. bind writes a swipe binding into the swipe table and shared preferences.
 * fling plays a down, move, up stream. Tests that store a home item build a new activity after
 * storing it. Started apps are read from RecordingLauncherApps and started screens from the
 * activity shadow.
 */
package g.app.gl.al.activity

import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.icons.AppDatabase
import g.app.gl.al.RecordingLauncherApps
import g.app.gl.al.TestApps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeGesturesTest {
    /**
     * Replaced by tests that store an item first, so later touches go to the newest activity.
     */
    private lateinit var home: HomeActivity

    @Before
    fun start() {
        TestApps.install("com.example.mail", "com.example.mail.Main", "Mail")
        AppSettings.sharedPrefs.edit().putBoolean("STARTHELPERCOMPLETED", true).apply()
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Runs whatever setup posted to the main looper before the record is cleared, so each test
        // counts only its own launches.
        ShadowLooper.idleMainLooper()
        RecordingLauncherApps.started.clear()
    }

    /**
     * Binds the gesture key to Mail in two places: one row in the swipe table, plus the label
     * under the key and the class name under key + "cna".
     */
    private fun bind(key: String) {
        // Deleting first keeps one row per key when a key is bound twice.
        AppDatabase.swipeDb().execSQL("DELETE FROM swipe WHERE type=?", arrayOf(key))
        AppDatabase.swipeDb().execSQL("INSERT INTO swipe VALUES(?,?,?);", arrayOf(key, "com.example.mail", "com.example.mail.Main"))
        AppSettings.sharedPrefs.edit().putString(key, "Mail").putString(key + "cna", "com.example.mail.Main").apply()
    }

    /**
     * Emits three events 10 ms apart, with the move at the midpoint. fling(300f, 60f) runs from y
     * 300 up to y 60 through y 180, an upward swipe. Leaving the x values at 160 keeps the path
     * vertical.
     */
    private fun fling(fromY: Float, toY: Float, fromX: Float = 160f, toX: Float = 160f) {
        val t = SystemClock.uptimeMillis()
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0))
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0))
    }

    @Test
    fun onAFreshInstallASwipeUpOpensTheDrawer() {
        fling(300f, 60f)
        assertTrue(home.isDrawerOpen())
    }

    @Test
    fun aSwipeThatTurnsThePageIsNoDrawnGesture() {
        TestApps.storeItem(0, 0, 0, "com.example.mail", "com.example.mail.Main")
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // A flat horizontal swipe from x 300 to x 40 at y 200, which should turn the page and not
        // match a drawn gesture.
        fling(200f, 200f, 300f, 40f)
        // Advances the looper by a second so the paging work that follows the swipe can finish
        // before the assertions.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(1, home.pager.currentItem)
        // No toast means the stroke was not taken as an unknown drawn gesture.
        assertEquals(null, org.robolectric.shadows.ShadowToast.getLatestToast())
    }

    @Test
    fun aSwipeRunsItsBoundAppAndAnUnboundSwipeNothing() {
        bind("swipeup")
        fling(300f, 60f)
        assertEquals(TestApps.component("com.example.mail", "com.example.mail.Main"), RecordingLauncherApps.started.single())
        // A downward swipe that has no binding must leave exactly the one launch from the upward
        // swipe.
        fling(60f, 300f)
        assertEquals(1, RecordingLauncherApps.started.size)
    }

    @Test
    fun aDrawnZSavedForAnAppLaunchesItAndThePageStays() {
        // Ten points forming a Z: a top row at y 100 from x 40 to 280, a diagonal down to (40,
        // 300), then a bottom row back to x 280.
        val z = listOf(40f to 100f, 120f to 100f, 200f to 100f, 280f to 100f, 200f to 170f, 120f to 230f, 40f to 300f, 120f to 300f, 200f to 300f, 280f to 300f)
        // Timestamps are 100 ms apart, matching the touch events replayed below.
        val gesture = Gesture().apply { addStroke(GestureStroke(ArrayList(z.mapIndexed { i, (x, y) -> GesturePoint(x, y, i * 100L) }))) }
        val library = GestureLibraries.fromFile(File(home.filesDir, "geshome"))
        // The gesture name holds the label, package and class between the bracketed markers, so a
        // match can launch Mail.
        library.addGesture(" /OnApp?!/ Mail[!na]com.example.mail[!cln]com.example.mail.Main", gesture)
        assertTrue(library.save())
        TestApps.storeItem(0, 0, 0, "com.example.mail", "com.example.mail.Main")
        // The activity is built after the library file and home item exist, so it starts with
        // both.
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val t = SystemClock.uptimeMillis()
        z.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; z.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            home.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100L, action, x, y, 0))
        }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(TestApps.component("com.example.mail", "com.example.mail.Main"), RecordingLauncherApps.started.single())
        // The page stays at 0, so the wide stroke launched the app and did not turn the page.
        assertEquals(0, home.pager.currentItem)
    }

    @Test
    fun theDockToggleFlipsItsPrefAndTheDock() {
        home.runLauncherAction("g.app.gl.al.TOGGLEDOCK")
        assertFalse(AppSettings.sharedPrefs.getBoolean("DOCK", true))
        assertEquals(View.GONE, home.findViewById<View>(R.id.dock_host).visibility)
    }

    @Test
    fun theHomeMenuRowsStartTheirScreens() {
        val expected = listOf(SettingsActivity::class.java.name, GLsettings::class.java.name, LockActivity::class.java.name,
            Hidden::class.java.name, Help::class.java.name)
        // Rows 0 to 4 are expected to start these five screens in this order.
        for ((row, screen) in expected.withIndex()) {
            // The menu is reopened each round, so every row is clicked on a freshly shown dialog.
            home.runLauncherAction("g.app.gl.al.OPTIONS")
            val list = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.widget.ListView>(R.id.multiple_list_dialog_listview)
            // Idling lays out the list, so getChildAt(row) returns a real view before the click.
            ShadowLooper.idleMainLooper()
            list.performItemClick(list.getChildAt(row), row, row.toLong())
            assertEquals(screen, org.robolectric.Shadows.shadowOf(home).nextStartedActivity.component!!.className)
        }
    }
}
