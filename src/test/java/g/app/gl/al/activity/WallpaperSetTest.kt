package g.app.gl.al.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.View
import androidx.preference.PreferenceManager
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperSetTest {
    @Test
    fun anOwnerCropWritesTheProfilePictureAndItsPref() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = RecordingCallbacks()
        AppSettings.launcherCallbacks = launcher
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val image = ByteArrayOutputStream()
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, image)
        val uri = Uri.parse("content://media/external/images/media/1")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(image.toByteArray()) }

        val screen = Robolectric.buildActivity(WallpaperSet::class.java, Intent(app, WallpaperSet::class.java).putExtra("which", "OWNER")).setup().get()
        ShadowLooper.idleMainLooper()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        ShadowLooper.idleMainLooper()
        screen.onCropImageButton(screen.findViewById<View>(R.id.crop_button))
        for (i in 0 until 300) {
            if (screen.isFinishing) break
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("OWNERIMG", false))
        // ProfileImageLoader reads this file: filesDir/ownerimg.
        val picture = java.io.File(app.filesDir, "ownerimg").readBytes()
        assertNotNull(BitmapFactory.decodeByteArray(picture, 0, picture.size))
        assertEquals(listOf("refreshUserImages"), launcher.calls)
    }
}
