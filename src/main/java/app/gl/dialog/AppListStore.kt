package app.gl.dialog

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.UserHandle
import app.dock.ItemInfo

/**
 * The launcher callbacks: the running home screen implements this and sets itself as
 * AppSettings.launcherCallbacks while it runs.
 */
interface AppListStore {
    fun onScreenOn()
    fun onUserEvent(intent: Intent)
    fun onPackagesEvent(packageNames: Array<String>, user: UserHandle, replacing: Boolean, action: String)
    fun onPackageEvent(packageName: String, user: UserHandle, action: String)
    fun updateItem(id: String, className: String, icon: Drawable?, label: String, iconChanged: Boolean)
    fun updateDragDrop(id: Int, iconBytes: ByteArray?, label: String, iconChanged: Boolean)
    fun updateApp(packageName: String, className: String, icon: Drawable?, label: String, iconChanged: Boolean)
    fun refreshUserImages()
    fun onItemAdded(item: ItemInfo)
    fun commitView()
    fun commitDock(changed: Boolean)
    fun commitHome(gridChanged: Boolean)
    fun commitGestures(changed: Boolean)
    fun commitFolder()
    fun save()
}
