package app.dock

import android.content.ContentValues
import app.icons.AppDatabase

/**
 * Stand-in, insert only, until the home screen's ItemRemover (remove, update, insert of
 * drag_drop_table rows) arrives: writes the row of an item and gives the item its new id.
 */
object ItemRemover {
    fun insert(item: ItemInfo) {
        val values = ContentValues()
        values.put("pageid", item.pageId)
        values.put("x", item.cellX)
        values.put("y", item.cellY)
        values.put("spanx", item.spanX)
        values.put("spany", item.spanY)
        values.put("pname", item.packageName)
        values.put("cname", item.component)
        values.put("label", item.title)
        values.put("current_icon", item.iconBytes)
        values.put("icon", item.fallbackIconBytes)
        values.put("intent", item.intentUri)
        values.put("widgetid", item.widgetId)
        item.id = AppDatabase.database.insert("drag_drop_table", null, values).toInt()
    }
}
