package app.dock

import android.content.ContentValues
import app.icons.AppDatabase

/** Deletes, updates and inserts the drag_drop_table rows of home and dock items. */
object ItemRemover {
    fun remove(item: ItemInfo) {
        AppDatabase.database.delete("drag_drop_table", "id=?", arrayOf(item.id.toString()))
    }

    /** Saves the item's page, cell and spans. */
    fun update(item: ItemInfo) {
        AppDatabase.database.update("drag_drop_table", position(item), "id=?", arrayOf(item.id.toString()))
    }

    /** Stores a new row for the item and sets its id; returns the id, -1 on failure. */
    fun insert(item: ItemInfo): Long {
        val values = position(item)
        values.put("pname", item.packageName)
        values.put("cname", item.component)
        values.put("label", item.title)
        values.put("current_icon", item.iconBytes)
        values.put("icon", item.fallbackIconBytes)
        values.put("intent", item.intentUri)
        values.put("widgetid", item.widgetId)
        val id = AppDatabase.database.insert("drag_drop_table", null, values)
        if (id != -1L) item.id = id.toInt()
        return id
    }

    private fun position(item: ItemInfo): ContentValues {
        val values = ContentValues()
        values.put("pageid", item.pageId)
        values.put("x", item.cellX)
        values.put("y", item.cellY)
        values.put("spanx", item.spanX)
        values.put("spany", item.spanY)
        return values
    }
}
