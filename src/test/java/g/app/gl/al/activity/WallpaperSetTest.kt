/*
 * Checks that an owner picture picked and cropped in WallpaperSet reaches a HomeActivity that was
 * already running. After the crop, OWNERIMG must be true. The home's change-user chooser must then
 * show the picture in row 0 and the change-user icon in row 1, and row 1 opens the system user
 * settings. The image is a 600x400 solid red PNG that the shadow content resolver serves for one
 * media uri, so the shown picture's first pixel must be red.
 */
package g.app.gl.al.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.preference.PreferenceManager
import app.gl.dialog.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperSetTest {
    @Test
    fun anOwnerCropShowsInTheChangeUserChooser() {
        val app = RuntimeEnvironment.getApplication()
        // The home is built before any owner picture exists, so it can only show the picture if it
        // learns of it later.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Grants image access and reports mounted external storage, so the screen's picking and
        // cropping steps are not blocked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val image = ByteArrayOutputStream()
        Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, image)
        val uri = Uri.parse("content://media/external/images/media/1")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(image.toByteArray()) }

        // With which=OWNER, the screen starts an image pick for a result once it is set up.
        val screen = Robolectric.buildActivity(WallpaperSet::class.java, Intent(app, WallpaperSet::class.java).putExtra("which", "OWNER")).setup().get()
        ShadowLooper.idleMainLooper()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        ShadowLooper.idleMainLooper()
        screen.onCropImageButton(screen.findViewById<View>(R.id.crop_button))
        // The crop completes asynchronously: the loop polls up to 300 times, 10 ms apart (about 3
        // s), idling the looper each time so results posted back are handled, until the screen
        // finishes.
        for (i in 0 until 300) {
            if (screen.isFinishing) break
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("OWNERIMG", false))
        // The home started before the picture was set: refreshUserImages brings it to the chooser.
        home.runLauncherAction("g.app.gl.al.CHNGEUSER")
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Idling lays out the chooser's rows so getChildAt returns views.
        ShadowLooper.idleMainLooper()
        fun picture(row: Int) = list.getChildAt(row).findViewById<ImageView>(R.id.multi_list_dia_ImageView).drawable
        assertEquals(Color.RED, (picture(0) as RoundedBitmapDrawable).bitmap!!.getPixel(0, 0))
        // Row 1's image is expected to come from the change_user_24dp drawable resource.
        assertEquals(R.drawable.change_user_24dp, shadowOf(picture(1)).createdFromResId)
        list.performItemClick(list.getChildAt(1), 1, 1)
        assertEquals("android.settings.USER_SETTINGS", shadowOf(home).nextStartedActivity.action)
    }
}
