/*
 * Shows an empty, see-through activity that other code can reach through a static reference.
 * onCreate sets the reference, every resume offers the activity to Passwordservice's locker, and
 * onDestroy clears it. dismiss closes the current one from outside. Transitions are switched off
 * on entry and exit, so the screen appears and leaves without animation.
 */
package g.app.gl.al.activity.locker

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.gl.dialog.ErrorLogger
import g.app.gl.locker.Passwordservice

/**
 * A see-through screen without content. Below API 28 the fingerprint sensor only serves the app
 * in front, so while Passwordservice's lock covers a locked app this brings the launcher to the
 * front and hands itself to the lock, whose fingerprint view listens through it. It closes when
 * the lock is taken away.
 */
class ForFinger : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The transition is cleared before super.onCreate, while the entering animation can still
        // be replaced.
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
        current = this
    }

    override fun onResume() {
        super.onResume()
        try {
            // This runs on every resume, so the lock gets the activity again after each return to
            // it.
            Passwordservice.locker.onActivityReady(this, true)
        } catch (e: Exception) {
            // No lock to serve: the service never set one up.
            ErrorLogger.log(e)
            finish()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        // The identity check keeps an older instance being destroyed late from clearing a newer
        // one's reference.
        if (current === this) current = null
        super.onDestroy()
    }

    companion object {
        /**
         * This holds an activity in a static field. onDestroy and dismiss set it back to null.
         */
        private var current: ForFinger? = null

        /** Closes the open ForFinger screen, if there is one. */
        fun dismiss() {
            current?.finish()
            current = null
        }
    }
}
