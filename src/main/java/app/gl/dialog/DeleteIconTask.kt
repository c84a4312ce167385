/*
 * Builds a drawer folder's icon and stores it on the folder's entry. loadIcon reads the folder's
 * apps from folderapps in position order. It takes each app's icon from ItemDataHelper, or else
 * from AppInfoProvider, and lets AppLauncher.compose merge them. rebuildIcon finds the folder in
 * AppSettings.appList and stores the result there.
 */
package app.gl.dialog

import android.content.Context
import android.graphics.drawable.Drawable
import app.appinfo.AppInfoProvider
import app.icons.AppDatabase
import data.ItemDataHelper

/**
 * Builds the icon of a drawer folder (tables folder and folderapps) from the icons of its apps,
 * the drawer twin of AppLauncher.
 */
class DeleteIconTask {
    /** The folder icon built from its apps; its drawable is null when none has an icon. */
    fun loadIcon(id: String?, context: Context): AppLauncher.FolderIcon? {
        val icons = ArrayList<Drawable>()
        AppDatabase.folderDb().rawQuery("SELECT pname,cname FROM folderapps WHERE id=? ORDER BY position ASC", arrayOf(id)).use { c ->
            while (c.moveToNext()) {
                val pkg = c.getString(0)
                val cls = c.getString(1)
                (ItemDataHelper.loadIcon(pkg, cls) ?: AppInfoProvider.find(pkg, cls)?.icon)?.let { icons.add(it) }
            }
        }
        return AppLauncher.FolderIcon(AppLauncher.compose(context, icons))
    }

    /** Builds the folder's drawer icon again. */
    fun rebuildIcon(id: String) {
        // A folder entry is the one whose className is folderKey and whose packageName is the
        // folder id. With no match, nothing changes.
        val folder = AppSettings.appList?.firstOrNull { it.className == AppSettings.folderKey && it.packageName == id } ?: return
        folder.icon = loadIcon(id, AppSettings.augRepo.AUGLContext)?.drawable
    }
}
