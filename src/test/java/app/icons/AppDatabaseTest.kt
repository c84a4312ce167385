/*
 * Runs the app's SQL against the real schema through AppDatabase.database, so a renamed table or
 * column surfaces as an SQLException. It also checks the seeded rows and that the database reopens
 * after close.
 */
package app.icons

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    /**
     * Declared as a getter, so each use reads AppDatabase.database afresh instead of keeping one
     * handle.
     */
    private val db: SQLiteDatabase get() = AppDatabase.database

    @Test
    fun theCodesStatementsRunOnTheSchema() {
        // Statements as the code writes them, with its bound values.
        db.execSQL("INSERT INTO drag_drop_table(pageid,x,y,spanx,spany,pname,cname,label,current_icon,icon,intent,widgetid) VALUES(0,1,2,1,1,'p','c','[!]',NULL,NULL,NULL,-1)")
        db.rawQuery("SELECT id,x,pname,cname,label,current_icon,icon,intent FROM drag_drop_table WHERE pageid=0 ORDER BY x ASC", null).use { assertEquals(1, it.count) }
        db.rawQuery("SELECT id,pageid,cname FROM drag_drop_table WHERE pname=?", arrayOf("p")).use { assertEquals(1, it.count) }
        db.execSQL("UPDATE drag_drop_table SET label=? WHERE pname=?", arrayOf<Any>("x", "p"))
        // The twelve inserted columns plus id make 13, and label is the ninth column (index 8) of
        // SELECT *.
        db.rawQuery("SELECT * FROM drag_drop_table WHERE pageid=0", null).use { it.moveToNext(); assertEquals(13, it.columnCount); assertEquals("x", it.getString(8)) }
        db.execSQL("SELECT * FROM drag_drop_folder_table WHERE id=-2")
        db.execSQL("UPDATE folder SET name=? WHERE id=?", arrayOf<Any>("n", "3"))
        db.rawQuery("SELECT * FROM folderapps WHERE id=3 ORDER BY position ASC", null).close()
        db.execSQL("INSERT INTO hide VALUES(?,?);", arrayOf("p", "c"))
        db.execSQL("INSERT INTO swipe VALUES(?,?,?);", arrayOf("swipeup", "p", "c"))
        // Only the statements' table and column names are under test here; nothing from these
        // inserts is read back.
        db.execSQL("INSERT INTO passwordhide VALUES(?,?)", arrayOf<Any>(0, "1234"))
        db.execSQL("INSERT INTO password VALUES(?,?)", arrayOf<Any>(1, "0123"))
        db.execSQL("INSERT INTO lockedapps VALUES(?);", arrayOf("p"))
        db.execSQL("INSERT INTO forgot VALUES(?,?)", arrayOf<Any>(4, "q"))
        db.execSQL("INSERT INTO forgotans VALUES(?)", arrayOf("a"))
        db.execSQL("UPDATE locked SET no=1")
        db.execSQL("UPDATE passwordpattern SET hidep=1")
        db.execSQL("UPDATE augutils SET value='true' WHERE name='finger'")
    }

    @Test
    fun singleRowTablesAreSeededAndTheDatabaseReopensAfterClose() {
        // On a fresh database each of these tables holds exactly one seeded row, and augutils
        // holds three.
        for (table in arrayOf("locked", "owner", "passwordpattern", "theme")) {
            db.rawQuery("SELECT * FROM $table", null).use { assertEquals(table, 1, it.count) }
        }
        db.rawQuery("SELECT * FROM augutils", null).use { assertEquals(3, it.count) }
        AppDatabase.close()
        // lockerDb() hands back an open database even after close(), so callers need not reopen it
        // themselves.
        assertTrue(AppDatabase.lockerDb().isOpen)
    }
}
