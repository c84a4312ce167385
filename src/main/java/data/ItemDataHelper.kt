package data

import android.content.ContentValues
import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.gl.dialog.ThemeManager
import app.icons.AppDatabase

/**
 * The custom labels and icons of drawer items (not home items), by package and class, kept in
 * table item_data of the launcher database. Loaded values are cached in memory until clearCache.
 */
object ItemDataHelper {
    private val labels = HashMap<String, String?>()
    private val icons = HashMap<String, Drawable?>()

    private fun db(): SQLiteDatabase {
        val db = AppDatabase.database
        db.execSQL("CREATE TABLE IF NOT EXISTS item_data(pname TEXT, cname TEXT, label TEXT, icon BLOB)")
        return db
    }

    private fun save(pkg: String, cls: String, values: ContentValues) {
        val db = db()
        if (db.update("item_data", values, "pname=? AND cname=?", arrayOf(pkg, cls)) == 0) {
            values.put("pname", pkg)
            values.put("cname", cls)
            db.insert("item_data", null, values)
        }
    }

    /** The stored label, null when there is none; "[!]" (overlayTag) means the default label. */
    fun loadLabel(pkg: String, cls: String): String? = labels.getOrPut("$pkg/$cls") {
        db().rawQuery("SELECT label FROM item_data WHERE pname=? AND cname=?", arrayOf(pkg, cls)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    /** The custom icon, null when there is none. */
    fun loadIcon(pkg: String, cls: String): Drawable? = icons.getOrPut("$pkg/$cls") {
        val bytes = db().rawQuery("SELECT icon FROM item_data WHERE pname=? AND cname=?", arrayOf(pkg, cls)).use {
            if (it.moveToFirst()) it.getBlob(0) else null
        }
        bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { BitmapDrawable(Resources.getSystem(), it) }
    }

    fun saveLabel(pkg: String, cls: String, label: String?) {
        val values = ContentValues()
        values.put("label", label)
        save(pkg, cls, values)
        labels["$pkg/$cls"] = label
    }

    /** Stores the icon; null removes the custom icon. */
    fun saveIcon(pkg: String, cls: String, icon: Drawable?) {
        val values = ContentValues()
        values.put("icon", ThemeManager.toBytes(icon))
        save(pkg, cls, values)
        icons.remove("$pkg/$cls")
    }

    /** Drops the cached labels and icons, so they are read again. */
    fun clearCache() {
        labels.clear()
        icons.clear()
    }
}
