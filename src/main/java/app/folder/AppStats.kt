package app.folder

import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.icons.AppDatabase

/** Stores the position of an item of the open folder (AppSettings.searchQuery). */
object AppStats {
    fun record(app: AppDetail) {
        if (app.tag == AppSettings.homeTag) {
            AppDatabase.dragDropDb.execSQL("UPDATE drag_drop_table SET x=? WHERE id=?", arrayOf<Any>(app.position, app.id))
        } else {
            AppDatabase.folderDb.execSQL(
                "UPDATE folderapps SET position=? WHERE id=? AND pname=? AND cname=?",
                arrayOf<Any?>(app.position, AppSettings.searchQuery, app.packageName, app.className)
            )
        }
    }
}
