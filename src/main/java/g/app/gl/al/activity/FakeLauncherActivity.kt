package g.app.gl.al.activity

import android.app.Activity
import android.os.Bundle

/**
 * A second home activity, disabled in the manifest. SettingsActivity enables it for a moment so
 * that the system shows its home-app chooser; if it is ever started, it just closes.
 */
class FakeLauncherActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
