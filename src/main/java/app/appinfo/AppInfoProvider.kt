package app.appinfo

import app.dock.ItemInfo
import app.gl.dialog.AppDetail
import app.gl.dialog.AppLauncher
import app.gl.dialog.AppSettings
import app.gl.dialog.ThemeManager

/** Icons and labels of home items, taken from the launcher's loaded apps. */
object AppInfoProvider {
    /** The loaded app with this package (maybe "#userId$package") and class, hidden ones included. */
    fun getAppDetail(packageName: String?, className: String?): AppDetail? =
        (AppSettings.collectedApps + AppSettings.hiddenApps).firstOrNull { it.packageName == packageName && it.className == className }

    /** Gives an app item its icon and default label; both stay null for an app that isn't installed. */
    fun loadAppInfo(item: ItemInfo, animate: Boolean) {
        val app = getAppDetail(item.packageName, item.component) ?: return
        val context = AppSettings.augRepo.AUGLContext
        item.icon = ThemeManager.loadThemedIcon(context, item.iconBytes) ?: app.icon
        item.label = app.label
        item.isHidden = AppSettings.hiddenApps.contains(app)
    }

    /** Gives a home folder its icon: the user's icon, else one built from its items. */
    fun loadFolderInfo(item: ItemInfo, animate: Boolean) {
        val context = AppSettings.augRepo.AUGLContext
        item.icon = ThemeManager.loadThemedIcon(context, item.iconBytes)
            ?: AppLauncher().resolveIcon(item.packageName, context).build()
        item.label = item.title
    }
}
