package g.app.gl.al.activity

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.UserHandle
import app.dock.ItemInfo
import app.gl.dialog.AppListStore

/** A launcher stand-in for the tests: records the callbacks the screens make, by name and arguments. */
class RecordingCallbacks : AppListStore {
    /**
     * Entries appear in call order, and tests compare the whole list, so an unexpected extra call
     * makes such an assertion fail.
     */
    val calls = ArrayList<String>()
    override fun onScreenOn() {}
    override fun onUserEvent(intent: Intent) {}
    override fun onPackagesEvent(packageNames: Array<String>, user: UserHandle, replacing: Boolean, action: String) {}
    override fun onPackageEvent(packageName: String, user: UserHandle, action: String) {}
    override fun updateItem(id: String, className: String, icon: Drawable?, label: String, iconChanged: Boolean) {}
    /**
     * Only id, label and iconChanged are recorded; iconBytes is dropped.
     */
    override fun updateDragDrop(id: Int, iconBytes: ByteArray?, label: String, iconChanged: Boolean) { calls.add("updateDragDrop $id $label $iconChanged") }
    override fun updateApp(packageName: String, className: String, icon: Drawable?, label: String, iconChanged: Boolean) { calls.add("updateApp $packageName $label $iconChanged") }
    override fun refreshUserImages() { calls.add("refreshUserImages") }
    override fun onItemAdded(item: ItemInfo) {}
    override fun commitView() { calls.add("commitView") }
    override fun commitDock(changed: Boolean) { calls.add("commitDock $changed") }
    override fun commitHome(gridChanged: Boolean) { calls.add("commitHome $gridChanged") }
    override fun commitGestures(changed: Boolean) { calls.add("commitGestures $changed") }
    override fun commitFolder() { calls.add("commitFolder") }
    override fun save() { calls.add("save") }
}
