package g.app.gl.al.activity

import android.app.Activity
import android.content.Intent
import android.gesture.Gesture
import android.gesture.GestureLibraries
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.gl.dialog.R
import app.icons.AppDatabase
import h1.BackupHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackUpRestoreTest {
    private val db get() = AppDatabase.database

    private fun homeRows(): List<String> = db.rawQuery("SELECT pageid,x,y,pname,cname,label,hex(current_icon) FROM drag_drop_table ORDER BY id", null).use { c ->
        generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString { c.getString(it) ?: "-" } else null }.toList()
    }

    @Test
    fun homeItemsAndGesturesComeBackFromTheirBackupFile() {
        db.delete("drag_drop_table", null, null)
        db.execSQL("INSERT INTO drag_drop_table(pageid,x,y,spanx,spany,pname,cname,label,current_icon) VALUES(0,1,2,1,1,'com.bank','com.bank.Main','[!]',x'0102')")
        db.execSQL("INSERT INTO drag_drop_table(pageid,x,y,spanx,spany,pname,cname,label,widgetid) VALUES(1,0,0,2,2,'com.clock','!com.clock.Clock','[!]',7)")
        val apps = homeRows().take(1)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val activity = Robolectric.buildActivity(BackUpRestore::class.java).setup().get()
        val gestures = File(activity.filesDir, "geshome")
        GestureLibraries.fromFile(gestures).apply {
            addGesture("open", Gesture().apply { addStroke(GestureStroke(arrayListOf(GesturePoint(0f, 0f, 0), GesturePoint(9f, 9f, 5)))) })
            save()
        }
        val saved = gestures.readBytes()

        activity.findViewById<View>(R.id.backup_btn).performClick()
        val picker = ShadowDialog.getLatestDialog()
        val list = picker.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        shadowOf(Looper.getMainLooper()).idle()
        for (row in intArrayOf(0, 2)) list.performItemClick(list.getChildAt(row), row, row.toLong())
        picker.findViewById<View>(R.id.multiple_list_dialog_cancel).performClick()
        val create = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
        val file = File(activity.cacheDir, "home.aug")
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        for (i in 0 until 200) if (file.length() == 0L) Thread.sleep(20)

        db.delete("drag_drop_table", null, null)
        gestures.delete()
        val helper = BackupHelper(activity)
        val tags = helper.parse(file.readLines().joinToString(""))
        assertEquals(listOf("SUCCESS", "[HOME]->", "[DOCK-BK]->", "[HOME-GES-UI]->", "[HOME-GESTURE]->"), tags)
        assertEquals(true, helper.restore(tags.drop(1)))
        assertEquals(apps, homeRows())
        assertArrayEquals(saved, gestures.readBytes())
        assertEquals("!com.clock.Clock", helper.getWidgetItems().single().component)
    }

    @Test
    fun aFileOfAHigherVersionIsRefusedWithItsMessage() {
        val activity = Robolectric.buildActivity(BackUpRestore::class.java).setup().get()
        val file = File(activity.cacheDir, "new.aug")
        file.writeText("AUGL-BACKUP:${BackupHelper.VERSION + 1};[HOME]->e30=")
        activity.findViewById<View>(R.id.restore_btn).performClick()
        val open = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.action)
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals(activity.getString(R.string.rstr_error_higher_version),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message_box_msg).text.toString())
    }
}
