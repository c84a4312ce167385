/*
 * Holds the application context and reads the path of its private files directory each time it is
 * asked.
 */
package app.gl.dialog

import android.content.Context

/** The application's context and its files directory, set by AUGApplication at start. */
class AppStats(val AUGLContext: Context) {
    val path: String
        get() = AUGLContext.filesDir.path
}
