/*
 * Renders one launcher screen to an image. Four apps are registered with the package manager and
 * LauncherApps; two are placed on home page 0 and two in the dock. HomeActivity is then created
 * and resumed, and its decor view is drawn into an ARGB bitmap that is written out as PNG. The
 * test asserts nothing, so it fails only if setup, drawing or writing throws.
 */
package g.app.gl.al

import android.graphics.Bitmap
import android.graphics.Canvas
import g.app.gl.al.activity.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * Starts the launcher under Robolectric, the stand-in for the phone, with a few apps installed,
 * and writes the home screen to target/home.png. Run: mvn -B test -Dtest=StartLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLauncher {
    @Test
    fun start() {
        TestApps.install("com.example.mail", "com.example.mail.Main", "Mail")
        TestApps.install("com.example.maps", "com.example.maps.Main", "Maps")
        TestApps.install("com.example.camera", "com.example.camera.Main", "Camera")
        TestApps.install("com.example.notes", "com.example.notes.Main", "Notes")
        TestApps.storeItem(0, 0, 0, "com.example.mail", "com.example.mail.Main")
        TestApps.storeItem(0, 1, 0, "com.example.notes", "com.example.notes.Main")
        TestApps.storeItem(HomeActivity.DOCK_PAGE, 0, 0, "com.example.camera", "com.example.camera.Main")
        TestApps.storeItem(HomeActivity.DOCK_PAGE, 1, 0, "com.example.maps", "com.example.maps.Main")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val view = home.window.decorView
        // Width and height are clamped to at least 1 because createBitmap throws on a zero size,
        // which a view that was never laid out reports.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 has no effect. The path is relative to the
        // working directory, which must already contain a target folder, and use closes the stream
        // even if compress throws.
        FileOutputStream("target/home.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
