/*
 * Covers the user-qualified keys of AppSettings, the SQL clause that selects one profile's rows,
 * and how profiles are counted when the home activity starts. Keys have the form #serial$package;
 * a key lacking either marker is an unqualified package.
 */
package app.gl.dialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.os.UserHandle
import android.os.UserManager
import g.app.gl.al.activity.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUserManager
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
        // parseComponentKey is an extension declared inside AppSettings, so the test needs
        // with(AppSettings) to call it.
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
        // Matching #1 as a plain prefix would also pick up #10$a; the clause must keep only the
        // row for serial 1.
        db.rawQuery("SELECT * FROM hide WHERE name " + AppSettings.userLikeClause(1), null).use {
            assertEquals(1, it.count)
            it.moveToNext()
            assertEquals("#1\$a", it.getString(0))
        }
    }

    @Test
    fun aQuietWorkProfileStaysKnownWhenAnActiveOneLoadsAfterIt() {
        val userManager = RuntimeEnvironment.getApplication().getSystemService(UserManager::class.java)
        val users = shadowOf(userManager)
        for (id in listOf(10, 11)) {
            // Two managed profiles of user 0, 10 and 11, both running and unlocked before profile
            // 10 is put into quiet mode.
            users.addProfile(0, id, "work $id", ShadowUserManager.FLAG_MANAGED_PROFILE)
            users.setUserState(UserHandle.of(id), ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED)
        }
        userManager.requestQuietModeEnabled(true, UserHandle.of(10))
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Three handles: the own user and both profiles, the quiet one included.
        assertEquals(3, AppSettings.userHandles.size)
        assertTrue(AppSettings.hasQuietUser)
    }
}
