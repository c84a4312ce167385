/*
 * Keeps one Drawable per resource id for the life of each instance.
 */
package app.icons

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** Loads drawable resources, keeping each one loaded through an instance. */
class IconCache(private val context: Context) {
    private val icons = HashMap<Int, Drawable?>()

    /**
     * getOrPut stores the loaded result, but a null one is loaded again on the next call.
     */
    fun getIcon(id: Int): Drawable? = icons.getOrPut(id) { load(context, id) }

    companion object {
        fun load(context: Context, id: Int): Drawable? = ContextCompat.getDrawable(context, id)
    }
}
