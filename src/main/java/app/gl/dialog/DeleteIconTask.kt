package app.gl.dialog

import android.content.Context
import app.appinfo.AppInfoProvider
import app.icons.AppDatabase

/**
 * Builds the icon of a drawer folder (tables folder and folderapps) from the icons of its apps,
 * the drawer twin of AppLauncher.
 */
class DeleteIconTask {
    /** The folder's drawer entry with its icon built again from its members; null if unknown. */
    fun resolve(id: String, context: Context): AppDetail? {
        val folder = AppSettings.appList?.firstOrNull { it.className == AppSettings.folderKey && it.packageName == id }
            ?: return null
        val icons = AppDatabase.folderDb().rawQuery("SELECT pname,cname FROM folderapps WHERE id=? ORDER BY position ASC", arrayOf(id)).use { c ->
            val list = ArrayList<android.graphics.drawable.Drawable>()
            while (c.moveToNext()) AppInfoProvider.getAppDetail(c.getString(0), c.getString(1))?.icon?.let { list.add(it) }
            list
        }
        folder.icon = AppLauncher.compose(context, icons)
        return folder
    }

    /** Drops the folder's built icon and builds it again. */
    fun deleteIcon(id: String) {
        resolve(id, AppSettings.augRepo.AUGLContext)
    }
}
