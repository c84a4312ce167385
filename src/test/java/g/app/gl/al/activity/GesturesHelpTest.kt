/*
 * Covers recording a home gesture, plus the help and tutorial screens. Each test resets the shared
 * preferences to the default file and gives AppSettings a one-app list. It then starts
 * CreateNewGesture, draws a stroke on its overlay and picks an action from the dialog that
 * follows. Finally it reads back the gestures saved in the geshome library under the activity's
 * files directory. The help tests start Help with and without a "which" extra and step through its
 * pages; the last test runs StartHelper through the tutorial.
 */
package g.app.gl.al.activity

import android.content.Intent
import android.gesture.GestureLibraries
import android.os.Looper
import android.os.SystemClock
import android.text.InputFilter
import android.view.MotionEvent
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import androidx.preference.PreferenceManager
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.HomeGestureOverlay
import app.gl.dialog.R
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GesturesHelpTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshState() {
        // Pointing sharedPrefs at the default preferences and replacing appList gives every test
        // the same start, with Mail the only app in AppSettings.appList.
        AppSettings.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app)
        AppSettings.appList = mutableListOf(AppDetail().apply { label = "Mail"; packageName = "com.example.mail"; className = "com.example.mail.Main" })
    }

    private fun recorder() = Robolectric.buildActivity(CreateNewGesture::class.java).setup().get()

    /** Draws one stroke and waits past the overlay's pause, so the gesture is reported. */
    private fun draw(activity: CreateNewGesture, moves: Int = 5) {
        val overlay = activity.findViewById<HomeGestureOverlay>(R.id.addgestureGestureOverlayView)
        // All events share the down time t. Each move is 10 ms later, 20 px further right and 15
        // px further down, so with five moves the stroke ends at (110, 85), lifted at t+60.
        val t = SystemClock.uptimeMillis()
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        for (i in 1..moves) overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 10f + i * 20, 10f + i * 15, 0))
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10f + moves * 20, 10f + moves * 15, 0))
        // Idling the main looper for a second lets the overlay's delayed report run. With moves =
        // 0 the stroke is a single point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun pickRow(row: Int, listId: Int = R.id.multiple_list_dialog_listview) {
        // Idles the looper before clicking so the list has laid out the rows that getChildAt
        // reads.
        val list = ShadowDialog.getLatestDialog().findViewById<AbsListView>(listId)
        ShadowLooper.idleMainLooper()
        list.performItemClick(list.getChildAt(row), row, row.toLong())
    }

    private fun enterSearchKey(key: String): TextView {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.input_dialog_text).setText(key)
        dialog.findViewById<TextView>(R.id.input_dialog_ok).performClick()
        // Returns the error view so the caller can check the message left by a refused key.
        return dialog.findViewById(R.id.input_dialog_error)
    }

    /**
     * Loads the gesture file afresh from disk, so only what the activity actually saved is
     * counted.
     */
    private fun savedKeys(activity: CreateNewGesture): Set<String> =
        GestureLibraries.fromFile("${activity.filesDir}/geshome").apply { load() }.gestureEntries

    @Test
    fun aGestureForAnAppIsSavedUnderItsOnAppKey() {
        val activity = recorder()
        draw(activity)
        // Row 0 of the action list opens an app or folder, and row 0 of the app list is Mail.
        pickRow(0) // open an app or folder
        pickRow(0, R.id.applisthomegeslistview)
        // The key puts the label after the marker prefix, then the package and the class, each
        // behind its own bracketed marker.
        assertEquals(setOf(" /OnApp?!/ Mail[!na]com.example.mail[!cln]com.example.mail.Main"), savedKeys(activity))
        // Saving is expected to also set addExistingFilesToNewStorage to true.
        assertTrue(AppSettings.sharedPrefs.getBoolean("addExistingFilesToNewStorage", false))
    }

    @Test
    fun aTapIsNoGestureHomeCanReadSoItIsRefusedWithTryAgain() {
        val activity = recorder()
        // With zero moves the stroke is a tap. No dialog opens, and the info message asks to try
        // again.
        draw(activity, 0)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(app.getString(R.string.cant_load_gesture_try_again), activity.findViewById<TextView>(R.id.info_alert_msg).text)
    }

    @Test
    fun aSearchKeyWithTheMarkerOrEmptyIsRefusedWithItsMessage() {
        val activity = recorder()
        draw(activity)
        pickRow(3) // search
        // The key "a?!" contains the "?!" found in the app-key marker and is refused, and an empty
        // key is refused too. The dialog stays open with nothing saved until "mail" is accepted.
        assertEquals(app.getString(R.string.search_key_cant_be_used), enterSearchKey("a?!").text)
        assertEquals(app.getString(R.string.search_key_cant_be_empty), enterSearchKey("").text)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(emptySet<String>(), savedKeys(activity))
        enterSearchKey("mail")
        assertEquals(setOf("mail"), savedKeys(activity))
    }

    @Test
    fun afterTheTrialWithoutProAppsNeedTheUpgradeAndSearchKeysAreTwoCharacters() {
        // With BECOMEFREE set, choosing an app shows the upgrade dialog instead of saving. The
        // search key field gets a single LengthFilter of two characters.
        AppSettings.sharedPrefs.edit().putBoolean("BECOMEFREE", true).commit()
        val activity = recorder()
        draw(activity)
        pickRow(0)
        assertEquals(app.getString(R.string.aug_l_pro), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.yes_no_alert_title).text)
        draw(activity)
        pickRow(3)
        val filters = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.input_dialog_text).filters
        assertEquals(2, (filters.single() as InputFilter.LengthFilter).max)
        assertEquals(emptySet<String>(), savedKeys(activity))
    }

    @Test
    fun helpOpensThePageItsWhichGivesAndPlaysThePinnedVideos() {
        // "which" 5 opens the basics list of 11 entries, a page with no video view.
        val basics = Robolectric.buildActivity(Help::class.java, Intent(app, Help::class.java).putExtra("which", 5)).setup().get()
        assertNull(basics.findViewById<VideoView>(R.id.video))
        assertEquals(11, basics.findViewById<ListView>(R.id.help_list_view).adapter.count)

        val help = Robolectric.buildActivity(Help::class.java).setup().get()
        val video = shadowOf(help.findViewById<VideoView>(R.id.video))
        // The video URI names the app package and a resource id. The next assertion checks that
        // the id is a raw resource, and help_next moves to another raw resource.
        assertEquals("android.resource://g.app.gl.al/2131886080", video.videoURIString)
        assertEquals("raw", app.resources.getResourceTypeName(2131886080))
        help.findViewById<TextView>(R.id.help_next).performClick()
        assertEquals("android.resource://g.app.gl.al/2131886083", video.videoURIString)
        assertEquals("raw", app.resources.getResourceTypeName(2131886083))
    }

    @Test
    fun theTutorialStepsThroughToTheBasicsAndReturnsHome() {
        val helper = Robolectric.buildActivity(StartHelper::class.java).setup().get()
        // StartHelper marks the tutorial completed as soon as it is set up, before any button is
        // pressed.
        assertTrue(AppSettings.sharedPrefs.getBoolean("STARTHELPERCOMPLETED", false))
        helper.findViewById<TextView>(R.id.goTutorial).performClick()
        // goTutorial starts the pages, and four help_next presses reach the list page checked
        // next.
        repeat(4) { helper.findViewById<TextView>(R.id.help_next).performClick() }
        // The trial notice and the 11 basics.
        assertEquals(12, helper.findViewById<ListView>(R.id.help_list_view).adapter.count)
        // help_done finishes the helper.
        helper.findViewById<TextView>(R.id.help_done).performClick()
        assertTrue(helper.isFinishing)
    }
}
