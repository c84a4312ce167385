/*
 * Creates the main-thread Handler on the first get() and returns that same instance afterwards.
 */
package util

import android.os.Handler
import android.os.Looper

/** A Handler on the main thread. */
object MainHandler {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun get(): Handler = handler
}
