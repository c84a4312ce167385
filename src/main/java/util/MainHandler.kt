package util

import android.os.Handler
import android.os.Looper

/** A handler on the main thread's looper. */
object MainHandler {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun get(): Handler = handler
}
