/*
 * Validates a folder name typed into the rename dialog, stores it and refreshes the home views.
 * The folder id is read from AppSettings.searchQuery, and its form decides which database table is
 * updated.
 */
package g.app.gl.al.activity

import app.gl.dialog.AppSettings
import app.gl.dialog.InputDialog
import app.gl.dialog.R
import app.icons.AppDatabase

class FolderRenameListener internal constructor(private val originalName: String, private val activity: HomeActivity) : InputDialog.InputListener {

    override fun onInput(text: String): Boolean {

        // An unchanged name is accepted and closes the dialog without touching storage.
        if (originalName == text) {
            return true
        }

        // Brackets and exclamation marks are refused, and returning false keeps the dialog open
        // with the error shown.
        if (text.contains("[") || text.contains("]") || text.contains("!")) {
            activity.renameDialog!!.showError(activity.getString(R.string.folder_name_rule))
            return false
        }

        val label: String
        // Empty input is saved as the localized no-name label, not as an empty string.
        if (text == "") {
            label = activity.getString(R.string.folder_no_name)
        } else {
            label = text
        }
        activity.setFolderName(label)

        if (HomeActivity.isFolderId(AppSettings.searchQuery!!)) {
            AppDatabase.dragDropDb.execSQL("UPDATE drag_drop_table SET label=? WHERE pname=?", arrayOf<Any>(label, AppSettings.searchQuery!!))
            activity.refreshDragDropView()
        } else {
            AppDatabase.folderDb.execSQL("UPDATE folder SET name=? WHERE id=?", arrayOf<Any>(label, AppSettings.searchQuery!!))
            activity.refreshLayout()
            AppSettings.launcherCallbacks!!.updateItem(AppSettings.searchQuery!!, AppSettings.folderKey, null, label, false)
        }

        activity.refreshFolderView()

        return true
    }
}
