/*
 * Round-trips launcher data through BackUpRestore's backup file. backUp presses the backup button,
 * ticks picker rows, answers the create-document request with a file in the cache directory and
 * waits for the file to be written. restore answers the open-document request, ticks every section
 * and polls until the success message appears. Tests compare database rows and preferences
 * captured before the backup with those read after wiping and restoring. Further tests cover a
 * widget whose provider is missing, an unreadable file, a file of a newer format, and pro-only
 * settings restored onto a free install.
 */
package g.app.gl.al.activity

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.gl.dialog.ThemeManager
import app.icons.AppDatabase
import g.app.gl.al.RecordingLauncherApps
import g.app.gl.al.TestApps
import backup.BackupHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
class BackUpRestoreTest {
    private val db get() = AppDatabase.database
    private val prefs get() = AppSettings.sharedPrefs

    /**
     * Each row becomes its columns joined by ", ", with SQL NULL shown as "-", so whole tables
     * compare as lists of strings. The sequence ends when moveToNext returns false, and use closes
     * the cursor.
     */
    private fun rows(sql: String): List<String> = db.rawQuery(sql, null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString { c.getString(it) ?: "-" } else null }.toList()
    }

    /**
     * hex(current_icon) turns the icon blob into comparable text, and ORDER BY id keeps insertion
     * order.
     */
    private fun homeRows() = rows("SELECT pageid,x,y,pname,cname,label,hex(current_icon) FROM drag_drop_table ORDER BY id")

    /** Ticks the rows of the open backup or restore picker (all when none are given) and confirms. */
    private fun tick(vararg rows: Int) {
        val picker = ShadowDialog.getLatestDialog()
        val list = picker.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        // Idling first lets the list lay out its rows, so getChildAt returns them.
        shadowOf(Looper.getMainLooper()).idle()
        // When no rows are given, every index from 0 to count - 1 is ticked.
        for (row in rows.takeIf { it.isNotEmpty() } ?: IntArray(list.count) { it }) list.performItemClick(list.getChildAt(row), row, row.toLong())
        picker.findViewById<View>(R.id.multiple_list_dialog_cancel).performClick()
    }

    /** Backs up the picker's rows into a file, as the backup button and the document picker do. */
    private fun backUp(activity: Activity, vararg rows: Int): File {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        activity.findViewById<View>(R.id.backup_btn).performClick()
        tick(*rows)
        val create = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        // The chosen document is a plain file URI in the cache directory, returned as the result
        // of the create-document request.
        val file = File(activity.cacheDir, "home.aug")
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The helper waits up to 200 × 20 ms = 4 s for the file to gain content. It returns the
        // file after that even if the file is still empty.
        for (i in 0 until 200) if (file.length() == 0L) Thread.sleep(20)
        return file
    }

    /** Restores every section of the file through the restore button, up to the success message. */
    private fun restore(activity: Activity, file: File) {
        activity.findViewById<View>(R.id.restore_btn).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        tick()
        val message = { ShadowDialog.getLatestDialog().findViewById<TextView?>(R.id.message_box_msg)?.text.toString() }
        // Each failed poll sleeps 20 ms and idles the main looper so posted work can show the
        // message. After at most 200 tries, the assert reports the message actually seen.
        for (i in 0 until 200) if (message() != activity.getString(R.string.rstr_success)) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        assertEquals(activity.getString(R.string.rstr_success), message())
    }

    @Test
    fun homeItemsAndGesturesComeBackFromTheirBackupFile() {
        db.delete("drag_drop_table", null, null)
        // Two home rows are stored: an app with a two-byte icon on page 0, and a 2 by 2 widget row
        // on page 1 whose cname begins with '!' and which has a widgetid.
        db.execSQL("INSERT INTO drag_drop_table(pageid,x,y,spanx,spany,pname,cname,label,current_icon) VALUES(0,1,2,1,1,'com.bank','com.bank.Main','[!]',x'0102')")
        db.execSQL("INSERT INTO drag_drop_table(pageid,x,y,spanx,spany,pname,cname,label,widgetid) VALUES(1,0,0,2,2,'com.clock','!com.clock.Clock','[!]',7)")
        // Only the app row is expected back in the table; the widget row is checked through
        // getWidgetItems instead.
        val apps = homeRows().take(1)
        val activity = Robolectric.buildActivity(BackUpRestore::class.java).setup().get()
        val gestures = File(activity.filesDir, "geshome")
        GestureLibraries.fromFile(gestures).apply {
            // A one-stroke gesture saved to the activity's geshome file gives the test bytes to
            // compare after the restore.
            addGesture("open", Gesture().apply { addStroke(GestureStroke(arrayListOf(GesturePoint(0f, 0f, 0), GesturePoint(9f, 9f, 5)))) })
            save()
        }
        val saved = gestures.readBytes()

        // Only rows 0 and 2 of the backup picker are ticked; the tags parsed below show which
        // sections those rows wrote.
        val file = backUp(activity, 0, 2)

        db.delete("drag_drop_table", null, null)
        gestures.delete()
        val helper = BackupHelper(activity)
        // parse takes the whole file joined into one string and returns a status followed by the
        // section tags it found. restore is then given the tags without the status.
        val tags = helper.parse(file.readLines().joinToString(""))
        assertEquals(listOf("SUCCESS", "[HOME]->", "[DOCK-BK]->", "[HOME-GES-UI]->", "[HOME-GESTURE]->"), tags)
        assertEquals(true, helper.restore(tags.drop(1)))
        assertEquals(apps, homeRows())
        assertArrayEquals(saved, gestures.readBytes())
        // The widget row is not written back into drag_drop_table here; it is listed by
        // getWidgetItems with its cname as the component.
        assertEquals("!com.clock.Clock", helper.getWidgetItems().single().component)
    }

    @Test
    fun theDrawerRowsColoursCardAndLabelsComeBack() {
        val keys = listOf("ROWNO", "BACKALPHAWALL", "APPSCOLR", "CARDBKGRND", "CARDBKGRNDCLR")
        prefs.edit().putInt("ROWNO", 7).putInt("BACKALPHAWALL", 90).putInt("APPSCOLR", Color.RED)
            .putBoolean("CARDBKGRND", true).putInt("CARDBKGRNDCLR", Color.BLUE).commit()
        db.execSQL("INSERT INTO itemdata VALUES('com.bank','com.bank.Main','Money',x'0102')")
        // The expected list holds five preference values followed by the itemdata rows as text,
        // and a missing key would appear as null.
        val saved = keys.map { prefs.all[it] } + rows("SELECT pname,cname,label,hex(icon) FROM itemdata")
        val activity = Robolectric.buildActivity(BackUpRestore::class.java).setup().get()
        // Only row 1 is ticked, so that single section must carry both the drawer preferences and
        // the itemdata labels and icons.
        val file = backUp(activity, 1)
        prefs.edit().clear().commit()
        db.delete("itemdata", null, null)
        restore(activity, file)
        // For example, ROWNO must come back as 7 and the itemdata row as "com.bank, com.bank.Main,
        // Money, 0102".
        assertEquals(saved, keys.map { prefs.all[it] } + rows("SELECT pname,cname,label,hex(icon) FROM itemdata"))
    }

    @Test
    fun aRestoredProBindingOrThemeIsNotAppliedOnAFreeInstall() {
        TestApps.install("com.example.mail", "com.example.mail.Main", "Mail")
        // The backup is made from a pro install with theme 2 and two swipe-up bindings. One points
        // to the launcher's own recent-apps action, and the other, under the key with userTag
        // appended, points to the mail app.
        prefs.edit().putBoolean("ISPRO", true).putInt("THEME", 2).commit()
        for ((key, target) in listOf("swipeup" to "g.app.gl.al.RECENTAPPS", "swipeup" + AppSettings.userTag to "com.example.mail.Main")) {
            db.execSQL("INSERT INTO swipe VALUES(?,?,?);", arrayOf(key, if (key == "swipeup") AppSettings.packageName else "com.example.mail", target))
            prefs.edit().putString(key, "x").putString(key + "cna", target).commit()
        }
        val activity = Robolectric.buildActivity(BackUpRestore::class.java).setup().get()
        val file = backUp(activity, 3, 4)
        // The restore target is a free install: only STARTHELPERCOMPLETED is set and no swipe rows
        // remain.
        prefs.edit().clear().putBoolean("STARTHELPERCOMPLETED", true).commit()
        db.delete("swipe", null, null)
        restore(activity, file)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The recorder list and the started-activity queue are cleared after HomeActivity is
        // built, so only what the swipes start is counted.
        RecordingLauncherApps.started.clear()
        shadowOf(home).clearNextStartedActivities()
        for (swipe in 1..2) {
            val t = SystemClock.uptimeMillis()
            // Each swipe is a down at y 300, a move to 180 and an up at 60, all at x 160 and 10 ms
            // apart. This upward swipe is performed twice.
            for ((i, y) in floatArrayOf(300f, 180f, 60f).withIndex())
                home.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)[i], 160f, y, 0))
        }
        // Neither restored binding may start anything; the pro prompt dialog must appear instead.
        assertNull(shadowOf(home).nextStartedActivity)
        assertEquals(listOf<ComponentName>(), RecordingLauncherApps.started)
        assertEquals(home.getString(R.string.augl_pro), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.yes_no_alert_msg).text.toString())
        // A fresh BackUpRestore must colour its status bar with theme 1's first colour, not with
        // the restored theme 2.
        assertEquals(ThemeManager.getThemeColors(1)[0], Robolectric.buildActivity(BackUpRestore::class.java).setup().get().window.statusBarColor)
    }

    @Test
    fun aWidgetWhoseProviderIsGoneIsSkippedAndTheNextOneIsRestored() {
        db.delete("drag_drop_table", null, null)
        // Two widget rows share widgetid 7: com.gone on page 0 and com.clock on page 1.
        for ((page, pname) in listOf(0 to "com.gone", 1 to "com.clock"))
            db.execSQL("INSERT INTO drag_drop_table(pageid,x,y,spanx,spany,pname,cname,label,widgetid) VALUES(?,0,0,2,2,?,?,'[!]',7)",
                arrayOf<Any>(page, pname, "!$pname.Clock"))
        val activity = Robolectric.buildActivity(BackUpRestore::class.java).setup().get()
        val file = backUp(activity, 0)
        db.delete("drag_drop_table", null, null)
        // Binding is allowed, but only the clock provider is installed, so the restore must skip
        // the com.gone widget and still place the clock widget.
        shadowOf(AppWidgetManager.getInstance(activity)).apply {
            setAllowedToBindAppWidgets(true)
            addInstalledProvider(AppWidgetProviderInfo().apply { provider = ComponentName("com.clock", "com.clock.Clock") })
        }
        restore(activity, file)
        // A single row must remain: page 1, com.clock, !com.clock.Clock.
        assertEquals(listOf("1, com.clock, !com.clock.Clock"), rows("SELECT pageid,pname,cname FROM drag_drop_table"))
    }

    @Test
    fun aRestoreFileThatCannotBeReadShowsTheDamagedFileMessage() {
        val activity = Robolectric.buildActivity(BackUpRestore::class.java).setup().get()
        activity.findViewById<View>(R.id.restore_btn).performClick()
        val open = shadowOf(activity).nextStartedActivityForResult
        // The URI names a file that was never written, so reading it fails.
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(activity.cacheDir, "gone.aug"))))
        assertEquals(activity.getString(R.string.rstr_error_file_corrupted),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message_box_msg).text.toString())
    }

    @Test
    fun aFileOfAHigherVersionIsRefusedWithItsMessage() {
        val activity = Robolectric.buildActivity(BackUpRestore::class.java).setup().get()
        val file = File(activity.cacheDir, "new.aug")
        // The header gives a version one above BackupHelper.VERSION, followed by a HOME section,
        // so the file must be refused because of its version rather than its content.
        file.writeText("AUGL-BACKUP:${BackupHelper.VERSION + 1};[HOME]->e30=")
        activity.findViewById<View>(R.id.restore_btn).performClick()
        val open = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.action)
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals(activity.getString(R.string.rstr_error_higher_version),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message_box_msg).text.toString())
    }
}
