package app.gl.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import app.icons.AppDatabase
import app.icons.IconPackLoader
import data.ItemDataHelper

/**
 * The generated icon of a drawer folder, whose apps are its folderapps rows: built like a home
 * folder's (AppLauncher.compose) and cached by folder id. deleteIcon(id) drops the cached icon, so
 * the next loadIcon rebuilds it.
 */
class DeleteIconTask {
    fun deleteIcon(id: String) {
        synchronized(cache) { cache.remove(id) }
    }

    fun loadIcon(id: String?, context: Context): AppLauncher.FolderIcon? = synchronized(cache) {
        AppLauncher.FolderIcon(cache.getOrPut(id.toString()) {
            val icons = ArrayList<Drawable>()
            AppDatabase.database.rawQuery("SELECT pname,cname FROM folderapps WHERE id=? ORDER BY position ASC LIMIT 4", arrayOf(id)).use {
                while (it.moveToNext()) {
                    val pkg = it.getString(0)
                    val cls = it.getString(1)
                    (ItemDataHelper.loadIcon(pkg, cls) ?: IconPackLoader.appIcon(context, pkg, cls))?.let(icons::add)
                }
            }
            AppLauncher.compose(context, icons)
        })
    }

    companion object {
        private val cache = HashMap<String, Drawable?>()
    }
}
