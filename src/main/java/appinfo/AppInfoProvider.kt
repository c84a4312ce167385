package appinfo

import android.content.ComponentName
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.icons.IconPackLoader

/**
 * An app's own entry, without the user's customisations: its activity label (also defaultLabel)
 * and the launcher's icon for it (the icon pack's, else the app's own, badged for its profile).
 */
object AppInfoProvider {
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
}
