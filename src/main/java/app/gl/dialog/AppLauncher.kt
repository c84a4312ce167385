package app.gl.dialog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.icons.AppDatabase
import app.icons.IconPackLoader

/**
 * The generated icon of a home folder, whose items are the drag_drop_table rows of its page id:
 * up to four item icons on the folder background, cached by id. launch(id) drops a folder's cached
 * icon, so the next loadIcon rebuilds it.
 */
class AppLauncher {
    class FolderIcon(val drawable: Drawable?)

    fun launch(id: String) {
        synchronized(cache) { cache.remove(id) }
    }

    fun loadIcon(id: String?, context: Context): FolderIcon = synchronized(cache) {
        FolderIcon(cache.getOrPut(id.toString()) {
            val icons = ArrayList<Drawable>()
            AppDatabase.database.rawQuery(
                "SELECT pname,cname,current_icon,icon FROM drag_drop_table WHERE pageid=? ORDER BY x ASC LIMIT 4", arrayOf(id)
            ).use {
                while (it.moveToNext()) {
                    (ThemeManager.loadThemedIcon(context, it.getBlob(2)) ?: ThemeManager.loadThemedIcon(context, it.getBlob(3))
                        ?: IconPackLoader.appIcon(context, it.getString(0), it.getString(1)))?.let(icons::add)
                }
            }
            compose(context, icons)
        })
    }

    companion object {
        private val cache = HashMap<String, Drawable?>()

        /** Draws up to four icons, two by two, over the folder background (FolderIconBuilder). */
        fun compose(context: Context, icons: List<Drawable>): Drawable {
            FolderIconBuilder(context)
            val bitmap = AppSettings.iconBitmap!!.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(bitmap)
            val cell = minOf(bitmap.width, bitmap.height) / 2
            val pad = cell / 8
            icons.take(4).forEachIndexed { i, icon ->
                val x = (i % 2) * cell
                val y = (i / 2) * cell
                val copy = icon.constantState?.newDrawable() ?: icon
                copy.setBounds(x + pad, y + pad, x + cell - pad, y + cell - pad)
                copy.draw(canvas)
            }
            return BitmapDrawable(context.resources, bitmap)
        }
    }
}
