package app.gl.dialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    @Test
    fun userKeysCarryTheProfileBeforeThePackage() {
        assertEquals("#10\$pkg", AppSettings.withUserPrefix("pkg", 10L))
        assertEquals("pkg", AppSettings.withUserPrefix("pkg", null))
        assertEquals(listOf("10", "pkg"), AppSettings.splitUserKey("#10\$pkg"))
        assertEquals(10L, AppSettings.getUserIdFor("#10\$pkg"))
        assertNull(AppSettings.getUserIdFor("pkg"))
        val user = with(AppSettings) { "#10\$pkg".parseComponentKey() }
        assertEquals("pkg", user.packageName)
        assertEquals(10L, user.userId)
        // A '#' key without '$' stays one unqualified package.
        assertEquals("#10pkg", with(AppSettings) { "#10pkg".parseComponentKey() }.packageName)
    }

    @Test
    fun userLikeClauseMatchesOnlyThatProfile() {
        val db = app.icons.AppDatabase.database
        db.execSQL("INSERT INTO hide VALUES('#1\$a','c')")
        db.execSQL("INSERT INTO hide VALUES('#10\$a','c')")
        db.rawQuery("SELECT * FROM hide WHERE name " + AppSettings.userLikeClause(1), null).use {
            assertEquals(1, it.count)
            it.moveToNext()
            assertEquals("#1\$a", it.getString(0))
        }
    }
}
