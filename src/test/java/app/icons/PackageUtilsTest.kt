/*
 * Checks two PackageUtils lookups against Robolectric's package manager: which package answers the
 * system settings intent, and which installer a package has. Both must come back as an empty
 * string, not null, when nothing matches.
 */
package app.icons

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PackageUtilsTest {
    private val pm = RuntimeEnvironment.getApplication().packageManager

    @Test
    fun settingsPackageIsTheSettingsActivitysOwnerOrEmpty() {
        // Nothing resolves the settings intent yet, so the lookup must yield the empty string.
        assertEquals("", PackageUtils.instance.getSettingsPackage(pm))
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.settings"; name = "Main" } }
        // Registering a ResolveInfo for the intent makes the resolver return this activity, whose
        // packageName is the expected answer.
        shadowOf(pm).addResolveInfoForIntent(Intent("android.settings.SETTINGS"), info)
        assertEquals("com.example.settings", PackageUtils.instance.getSettingsPackage(pm))
    }

    @Test
    fun installerOfAMissingPackageIsEmpty() {
        assertEquals("", PackageUtils.instance.getInstallerPackage(pm, "no.such.app"))
    }
}
