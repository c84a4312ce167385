/*
 * Writes caught exceptions to the Android log as warnings under the "Launcher" tag, with their
 * stack trace.
 */
package app.gl.dialog

import android.util.Log

/** Logs exceptions that the code catches; it never throws. */
object ErrorLogger {
    fun log(e: Throwable) {
        Log.w("Launcher", e.toString(), e)
    }
}
