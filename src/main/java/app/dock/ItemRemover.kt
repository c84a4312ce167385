package app.dock

import android.content.ContentValues
import app.gl.dialog.AppSettings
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

    /**
     * Stores the item in the first free cell of the home pages (pageid >= 0), page by page and row
     * by row within the HOMECOLUMNNO x HOMEROWNO grid, spans counted; the item, or null on failure.
     */
    fun insertOnHome(item: ItemInfo): ItemInfo? {
        val columns = AppSettings.sharedPrefs.getInt("HOMECOLUMNNO", 4)
        val rows = AppSettings.sharedPrefs.getInt("HOMEROWNO", 5)
        val used = HashSet<List<Int>>()
        var pages = 0
        AppDatabase.database.rawQuery("SELECT pageid, x, y, spanx, spany FROM drag_drop_table WHERE pageid>=0", null).use { c ->
            while (c.moveToNext()) {
                pages = maxOf(pages, c.getInt(0) + 1)
                for (x in 0 until c.getInt(3)) for (y in 0 until c.getInt(4)) used.add(listOf(c.getInt(0), c.getInt(1) + x, c.getInt(2) + y))
            }
        }
        // The page after the last stored one is empty, so a cell is always found.
        val cell = (0 until (pages + 1) * rows * columns).map { listOf(it / (rows * columns), it % columns, it / columns % rows) }
            .first { it !in used }
        item.pageId = cell[0]
        item.cellX = cell[1]
        item.cellY = cell[2]
        return if (insert(item) == -1L) null else item
    }

    /**
     * The first cell of home page pageId, row by row, from which spanX x spanY cells free of other
     * items fit the HOMECOLUMNNO x HOMEROWNO grid; null when there is no room.
     */
    fun freeCell(pageId: Int, spanX: Int, spanY: Int): Pair<Int, Int>? {
        val columns = AppSettings.sharedPrefs.getInt("HOMECOLUMNNO", 4)
        val rows = AppSettings.sharedPrefs.getInt("HOMEROWNO", 5)
        val used = HashSet<Pair<Int, Int>>()
        AppDatabase.database.rawQuery("SELECT x, y, spanx, spany FROM drag_drop_table WHERE pageid=?", arrayOf(pageId.toString())).use { c ->
            while (c.moveToNext()) for (x in 0 until c.getInt(2)) for (y in 0 until c.getInt(3)) used.add(Pair(c.getInt(0) + x, c.getInt(1) + y))
        }
        return (0 until rows * columns).map { Pair(it % columns, it / columns) }.firstOrNull { (x, y) ->
            x + spanX <= columns && y + spanY <= rows && (0 until spanX).all { dx -> (0 until spanY).none { dy -> Pair(x + dx, y + dy) in used } }
        }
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
