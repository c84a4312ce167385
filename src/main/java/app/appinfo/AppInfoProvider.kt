package app.appinfo

import android.content.ComponentName
import app.icons.IconPackLoader
import app.dock.ItemInfo
import app.gl.dialog.AppDetail
import app.gl.dialog.AppLauncher
import app.gl.dialog.AppSettings
import app.gl.dialog.ThemeManager

/** Icons and labels of home items, taken from the launcher's loaded apps. */
object AppInfoProvider {
    /**
     * The loaded app with this package (maybe "#userId$package") and class, hidden ones included,
     * or the drawer entry (a drawer folder: its id and AppSettings.folderKey; an unhidden app).
     */
    fun find(packageName: String?, className: String?): AppDetail? =
        (AppSettings.collectedApps + AppSettings.hiddenApps + AppSettings.appList.orEmpty()).firstOrNull { it.packageName == packageName && it.className == className }

    /**
     * An app's own entry, without the user's customisations: its activity label (also
     * defaultLabel) and the launcher's icon for it (the icon pack's, else the app's own, badged for
     * its profile); null when it isn't installed.
     */
    fun getAppDetail(packageName: String, className: String): AppDetail? {
        val context = AppSettings.augRepo.AUGLContext
        val pm = context.packageManager
        return try {
            val info = pm.getActivityInfo(ComponentName(AppSettings.splitUserKey(packageName)[1]!!, className), 0)
            val detail = AppDetail()
            detail.packageName = packageName
            detail.className = className
            detail.userId = AppSettings.getUserIdFor(packageName)
            detail.label = info.loadLabel(pm).toString()
            detail.defaultLabel = detail.label
            val icon = IconPackLoader.appIcon(context, packageName, className) ?: info.loadIcon(pm)
            detail.icon = pm.getUserBadgedIcon(icon, AppSettings.getUserHandleFor(detail.userId))
            detail
        } catch (e: Exception) {
            null
        }
    }

    /** Gives an app item its icon and default label; both stay null for an app that isn't installed. */
    fun loadAppInfo(item: ItemInfo, animate: Boolean) {
        val app = find(item.packageName, item.component) ?: return
        val context = AppSettings.augRepo.AUGLContext
        item.icon = ThemeManager.loadThemedIcon(context, item.iconBytes) ?: app.icon
        item.label = app.label
        item.isHidden = AppSettings.hiddenApps.contains(app)
    }

    /** Gives a home folder its icon: the user's icon, else one built from its items. */
    fun loadFolderInfo(item: ItemInfo, animate: Boolean) {
        val context = AppSettings.augRepo.AUGLContext
        item.icon = ThemeManager.loadThemedIcon(context, item.iconBytes)
            ?: AppLauncher().loadIcon(item.packageName, context).drawable
        item.label = item.title
    }
}
