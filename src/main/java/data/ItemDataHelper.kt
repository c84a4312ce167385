package data

import android.content.ContentValues
import android.graphics.drawable.Drawable
import app.gl.dialog.AppSettings
import app.gl.dialog.ThemeManager
import app.icons.AppDatabase

/**
 * The custom label and icon of drawer items (apps, drawer folders, shortcuts), keyed by package
 * and class, in table itemdata. A label AppSettings.overlayTag means "the default label"; a null
 * icon means "the item's own icon". Loaded values are cached until they change or clearCache.
 */
object ItemDataHelper {
    private val labels = HashMap<String, String?>()
    private val icons = HashMap<String, Drawable?>()

    private fun key(packageName: String, className: String) = "$packageName/$className"

    private fun <T> read(packageName: String, className: String, column: String, get: (android.database.Cursor) -> T?): T? =
        AppDatabase.database.rawQuery("SELECT $column FROM itemdata WHERE pname=? AND cname=?", arrayOf(packageName, className)).use {
            if (it.moveToNext() && !it.isNull(0)) get(it) else null
        }

    private fun write(packageName: String, className: String, values: ContentValues) {
        val db = AppDatabase.database
        if (db.update("itemdata", values, "pname=? AND cname=?", arrayOf(packageName, className)) == 0) {
            values.put("pname", packageName)
            values.put("cname", className)
            db.insert("itemdata", null, values)
        }
    }

    @Synchronized
    fun loadLabel(packageName: String, className: String): String? =
        labels.getOrPut(key(packageName, className)) { read(packageName, className, "label") { it.getString(0) } }

    @Synchronized
    fun loadIcon(packageName: String, className: String): Drawable? =
        icons.getOrPut(key(packageName, className)) {
            read(packageName, className, "icon") { ThemeManager.loadThemedIcon(AppSettings.augRepo.AUGLContext, it.getBlob(0)) }
        }

    @Synchronized
    fun saveLabel(packageName: String, className: String, label: String?) {
        write(packageName, className, ContentValues().apply { put("label", label) })
        labels.remove(key(packageName, className))
    }

    /** A null icon removes the custom icon. */
    @Synchronized
    fun saveIcon(packageName: String, className: String, icon: Drawable?) {
        write(packageName, className, ContentValues().apply { put("icon", ThemeManager.toBytes(icon)) })
        icons.remove(key(packageName, className))
    }

    @Synchronized
    fun clearCache() {
        labels.clear()
        icons.clear()
    }
}
