/*
 * Moves chosen groups of launcher data between the database, shared prefs, files and a single
 * backup string. Saving runs collect, which turns each section's table rows, matching prefs and
 * extras into JSON text in collected. build then Base64-joins that text into backup for
 * getBackupString. Loading runs parse, which checks the header and fills parsed, then restore,
 * which rewrites tables and prefs from parsed and gathers widget rows for getWidgetItems. The
 * synchronized steps share these fields, and restore uses only what the last parse kept.
 */
package backup

import android.app.Activity
import android.app.WallpaperManager
import android.content.ContentValues
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.util.Base64
import app.dock.ItemInfo
import app.gl.dialog.AppSettings
import app.gl.dialog.ErrorLogger
import app.gl.dialog.ThemeManager
import app.icons.AppDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Writes and reads the launcher's backup (a ".aug" file): one UTF-8 text, "AUGL-BACKUP:<version>;"
 * and then one "[TAG]-><Base64 of JSON>" per chosen section, with no line breaks anywhere (restore
 * reads the file's lines joined). A section holds the rows of its tables and its prefs, and
 * [HOME-GESTURE]-> and [WALLPAPER]-> also the gesture file and the wallpaper image. Restoring a
 * section replaces those. Widgets of the home rows are not inserted but handed to the caller
 * (getWidgetItems), which binds them again under new ids.
 *
 * The constructor keeps the activity only: the caller builds this before its context is ready.
 */
class BackupHelper(private val activity: Activity) {

    /**
     * tables are copied whole. keys decides which pref keys belong to the section.
     */
    private class Section(val tables: Array<String>, val keys: (String) -> Boolean)

    /**
     * Tag to JSON text, in the order the tags were given, which is the order build writes them.
     */
    private val collected = LinkedHashMap<String, String>()
    /**
     * Filled only by parse. restore reads nothing else, so parse must run first.
     */
    private val parsed = LinkedHashMap<String, JSONObject>()
    /**
     * Filled by writeTable during restore.
     */
    private val widgets = ArrayList<ItemInfo>()
    private var backup = ""

    /** Gathers the data of the tags (worker thread). */
    @Synchronized
    fun collect(tags: List<String>) {
        collected.clear()
        AppDatabase.open(activity)
        // distinct collects a repeated tag only once, and a tag unknown to SECTIONS is skipped.
        for (tag in tags.distinct()) {
            val section = SECTIONS[tag] ?: continue
            // A section that fails is logged and left out, while the other sections are still
            // collected.
            try {
                val json = JSONObject()
                val tables = JSONObject()
                for (table in section.tables) tables.put(table, readTable(AppDatabase.database, table))
                json.put("tables", tables)
                val prefs = JSONObject()
                // typed keeps each pref's type, so restore can put it back with the matching put
                // call.
                for ((key, value) in AppSettings.sharedPrefs.all) if (section.keys(key)) prefs.put(key, typed(value))
                json.put("prefs", prefs)
                when (tag) {
                    // A missing gesture file adds no "file" entry, which restore treats as "delete
                    // the file".
                    GESTURE_TAG -> gestureFile().takeIf { it.exists() }?.let { json.put("file", encode(it.readBytes())) }
                    // The current wallpaper is stored as PNG bytes from ThemeManager.toBytes.
                    WALLPAPER_TAG -> ThemeManager.toBytes(WallpaperManager.getInstance(activity).drawable)?.let { json.put("image", encode(it)) }
                }
                collected[tag] = json.toString()
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
    }

    /** Puts what collect gathered into the backup text; "" when there is nothing. */
    @Synchronized
    fun build() {
        // An empty string tells the caller that nothing was gathered.
        if (collected.isEmpty()) {
            backup = ""
            return
        }
        // Gives, for example, "AUGL-BACKUP:1;[HOME]-><Base64>[SWIPE]-><Base64>". Each tag's
        // bracket is not a Base64 character, so it marks where the previous payload ends.
        val text = StringBuilder(MAGIC).append(VERSION).append(';')
        for ((tag, json) in collected) text.append(tag).append(encode(json.toByteArray(Charsets.UTF_8)))
        backup = text.toString()
    }

    fun getBackupString(): String = backup

    /** The status (SUCCESS, NOT VALID FILE, NOT VALID VERSION, HIGHER VERSION, UNKNOWN ERROR), then the tags found. */
    @Synchronized
    fun parse(text: String): MutableList<String> {
        // Cleared first, so after a failed parse restore finds nothing to write.
        parsed.clear()
        try {
            val body = text.trim()
            // The version sits between MAGIC and the first ';'. For example, "AUGL-BACKUP:1;"
            // gives 1, ":2;" gives HIGHER VERSION, and ":x;" gives NOT VALID VERSION.
            val end = body.indexOf(';')
            if (!body.startsWith(MAGIC) || end < 0) return mutableListOf("NOT VALID FILE")
            val version = body.substring(MAGIC.length, end).trim().toIntOrNull()
            if (version == null || version < 1) return mutableListOf("NOT VALID VERSION")
            if (version > VERSION) return mutableListOf("HIGHER VERSION")
            val result = mutableListOf("SUCCESS")
            val matcher = SECTION_PATTERN.matcher(body.substring(end + 1))
            while (matcher.find()) {
                val tag = "[" + matcher.group(1) + "]->"
                // Unknown tags are skipped, so a file holding only unknown sections is NOT VALID
                // FILE.
                if (tag !in SECTIONS) continue
                // Bad Base64 throws IllegalArgumentException and bad JSON throws JSONException,
                // and both end as NOT VALID FILE. A repeated tag replaces its earlier content and
                // is listed twice.
                parsed[tag] = JSONObject(String(Base64.decode(matcher.group(2), Base64.DEFAULT), Charsets.UTF_8))
                result.add(tag)
            }
            return if (parsed.isEmpty()) mutableListOf("NOT VALID FILE") else result
        } catch (e: IllegalArgumentException) {
            return mutableListOf("NOT VALID FILE")
        } catch (e: org.json.JSONException) {
            return mutableListOf("NOT VALID FILE")
        } catch (e: Exception) {
            ErrorLogger.log(e)
            return mutableListOf("UNKNOWN ERROR")
        }
    }

    /** Replaces the launcher's data of the tags with the parsed file's (worker thread). */
    @Synchronized
    fun restore(tags: List<String>): Boolean {
        // Cleared first, so only this run's widget rows are handed out.
        widgets.clear()
        try {
            AppDatabase.open(activity)
            val db = AppDatabase.database
            val prefs = AppSettings.sharedPrefs
            val editor = prefs.edit()
            // Table writes of all sections commit or roll back together. Gesture and wallpaper
            // writes are not part of the transaction.
            db.beginTransaction()
            try {
                for (tag in tags.distinct()) {
                    val json = parsed[tag] ?: continue
                    // getValue cannot fail, because parse keeps only tags found in SECTIONS.
                    val section = SECTIONS.getValue(tag)
                    val tables = json.getJSONObject("tables")
                    // A table missing from the file keeps its current rows.
                    for (table in section.tables) if (tables.has(table)) writeTable(db, table, tables.getJSONObject(table))
                    // Every current pref of the section is removed, so prefs that the backup lacks
                    // fall back to their defaults.
                    for (key in prefs.all.keys) if (section.keys(key)) editor.remove(key)
                    val saved = json.getJSONObject("prefs")
                    // Only keys the section accepts are written, so prefs that belong to no
                    // section, such as ISPRO, are never set from a file.
                    for (key in saved.keys()) if (section.keys(key)) put(editor, key, saved.getJSONArray(key))
                    when (tag) {
                        // Without a saved file, the current gesture file is deleted to match the
                        // backup.
                        GESTURE_TAG -> if (json.has("file")) gestureFile().writeBytes(decode(json.getString("file"))) else gestureFile().delete()
                        // Without a saved image, the wallpaper is left as it is.
                        WALLPAPER_TAG -> if (json.has("image")) {
                            val bytes = decode(json.getString("image"))
                            WallpaperManager.getInstance(activity).setBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                        }
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Prefs are committed only after the database transaction succeeded. Any exception
            // skips this, so prefs stay unchanged.
            editor.commit()
            return true
        } catch (e: Exception) {
            ErrorLogger.log(e)
            // On failure no widgets are handed out, so the caller binds nothing.
            widgets.clear()
            return false
        }
    }

    /** The restored widgets still to bind: cname is "!" + provider class, widget id -1. */
    fun getWidgetItems(): List<ItemInfo> = widgets

    /**
     * The gesture file in the app's files directory that the HOME-GESTURE section saves and
     * restores.
     */
    private fun gestureFile() = File(activity.filesDir, "geshome")

    /**
     * Stores column names once and each row as an array in the same order. A blob becomes {"blob":
     * Base64} so restore can tell it from a string.
     */
    private fun readTable(db: SQLiteDatabase, table: String): JSONObject {
        val rows = JSONArray()
        val json = JSONObject()
        db.rawQuery("SELECT * FROM $table", null).use { c ->
            json.put("columns", JSONArray(c.columnNames))
            while (c.moveToNext()) {
                val row = JSONArray()
                for (i in 0 until c.columnCount) row.put(when (c.getType(i)) {
                    Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                    Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                    Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                    Cursor.FIELD_TYPE_BLOB -> JSONObject().put("blob", encode(c.getBlob(i)))
                    else -> c.getString(i)
                })
                rows.put(row)
            }
        }
        return json.put("rows", rows)
    }

    /**
     * Empties the table, then inserts every row. insertOrThrow makes a bad row fail the whole
     * restore, which rolls back the transaction.
     */
    private fun writeTable(db: SQLiteDatabase, table: String, json: JSONObject) {
        db.delete(table, null, null)
        val columns = json.getJSONArray("columns")
        val rows = json.getJSONArray("rows")
        for (r in 0 until rows.length()) {
            val row = rows.getJSONArray(r)
            val values = ContentValues()
            for (i in 0 until columns.length()) {
                val name = columns.getString(i)
                when (val value = row.get(i)) {
                    // JSON gives back small integers as Int and large ones as Long, and both are
                    // stored as long. Any other number is stored as a double.
                    JSONObject.NULL -> values.putNull(name)
                    is JSONObject -> values.put(name, decode(value.getString("blob")))
                    is Int -> values.put(name, value.toLong())
                    is Long -> values.put(name, value)
                    is Number -> values.put(name, value.toDouble())
                    else -> values.put(name, value.toString())
                }
            }
            val cname = values.getAsString("cname")
            // Home rows of widgets are not inserted. They become ItemInfo entries for the caller
            // to bind.
            if (table == "drag_drop_table" && cname != null && cname.startsWith(AppSettings.exclamationTag)) widgets.add(widgetOf(values))
            else db.insertOrThrow(table, null, values)
        }
    }

    /**
     * Missing values default to page 0, cell 0,0 and span 1x1. Widget id -1 marks the widget as
     * not yet bound.
     */
    private fun widgetOf(values: ContentValues) = ItemInfo().apply {
        pageId = values.getAsInteger("pageid") ?: 0
        cellX = values.getAsInteger("x") ?: 0
        cellY = values.getAsInteger("y") ?: 0
        spanX = values.getAsInteger("spanx") ?: 1
        spanY = values.getAsInteger("spany") ?: 1
        packageName = values.getAsString("pname")
        component = values.getAsString("cname")
        title = values.getAsString("label")
        widgetId = -1
    }

    /** A pref value with its type: [type letter, value]. */
    private fun typed(value: Any?): JSONArray = when (value) {
        is Boolean -> JSONArray().put("b").put(value)
        is Int -> JSONArray().put("i").put(value)
        is Long -> JSONArray().put("l").put(value)
        is Float -> JSONArray().put("f").put(value.toDouble())
        is Set<*> -> JSONArray().put("t").put(JSONArray(value))
        else -> JSONArray().put("s").put(value.toString())
    }

    /**
     * The first element names the type. For example, ["i",5] becomes putInt(key, 5), and an
     * unknown letter is stored as a string.
     */
    private fun put(editor: SharedPreferences.Editor, key: String, typed: JSONArray) {
        when (typed.getString(0)) {
            "b" -> editor.putBoolean(key, typed.getBoolean(1))
            "i" -> editor.putInt(key, typed.getInt(1))
            "l" -> editor.putLong(key, typed.getLong(1))
            "f" -> editor.putFloat(key, typed.getDouble(1).toFloat())
            "t" -> {
                val set = typed.getJSONArray(1)
                // The JSON array becomes a string set, so duplicate entries collapse into one.
                editor.putStringSet(key, (0 until set.length()).map { set.getString(it) }.toSet())
            }
            else -> editor.putString(key, typed.getString(1))
        }
    }

    /**
     * NO_WRAP leaves no line breaks in the text, as the format requires. DEFAULT decoding also
     * accepts wrapped input.
     */
    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decode(text: String): ByteArray = Base64.decode(text, Base64.DEFAULT)

    companion object {
        /** The backup format's version; a file of a higher one is refused. */
        const val VERSION = 1
        // The header that the backup text must start with.
        private const val MAGIC = "AUGL-BACKUP:"
        private const val GESTURE_TAG = "[HOME-GESTURE]->"
        private const val WALLPAPER_TAG = "[WALLPAPER]->"
        // Group 1 is the tag name without brackets or arrow, and group 2 is the Base64 payload.
        // The payload stops at the next '[', which is not in its character class.
        private val SECTION_PATTERN = java.util.regex.Pattern.compile("\\[([A-Z-]+)\\]->([A-Za-z0-9+/=]*)")
        // Exact drawer pref keys added to APP-DRAWER besides its prefix matches.
        private val DRAWER_KEYS = setOf("COLUMNNO", "IMGHEIGHT", "IMGHEIGHTCURRENT", "IMGVISIBLE", "TXTSIZE",
            "TXTSIZECURRENT", "TXTHEIGHT", "TXTWIDTH", "TXTCLR", "TXTVISIBLE", "ROWNO",
            "BACKALPHAWALL", "APPSCOLR", "CARDBKGRND", "CARDBKGRNDCLR")
        // The only prefs SECURITY saves and restores.
        private val SECURITY_KEYS = setOf("HIDEPATTERN", "VIBRATEPATTERN", "FINGER_LOCK", "FOR_OWNER_ONLY", "USESAMEPASS",
            "PASSWORDINITIALIZED", "PASSWORDVISITED", "VALID_PASSWORD", "DEF_LOCKERBKCLR")

        /** What each tag holds. Licence and trial prefs (ISPRO, BECOMEFREE, INSTALLTIMEMLS) are in none. */
        private val SECTIONS: Map<String, Section> = linkedMapOf(
            "[HOME]->" to Section(arrayOf("drag_drop_table", "drag_drop_folder_table")) { it.startsWith("HOME") && !it.startsWith("HOMEGES") },
            "[DOCK-BK]->" to Section(arrayOf()) { it.startsWith("DOCK") },
            "[HOME-GES-UI]->" to Section(arrayOf()) { it.startsWith("HOMEGES") || it.startsWith("GES") },
            "[APP-DRAWER]->" to Section(arrayOf("folder", "folderapps", "hide", "itemdata")) { it.startsWith("DRAWER") || it.startsWith("HIDED") || it in DRAWER_KEYS },
            GESTURE_TAG to Section(arrayOf()) { false },
            WALLPAPER_TAG to Section(arrayOf()) { false },
            "[SWIPE]->" to Section(arrayOf("swipe")) { it.startsWith("swipe") || it.startsWith("doubletap") },
            "[LOOK-FEEL]->" to Section(arrayOf()) { it == "THEME" || it == "ANIMATION" || it.startsWith("DALERT") || it.startsWith("ICONPACK") || it == "SHOULDSHOWDYNAMICICON" },
            "[SECURITY]->" to Section(arrayOf("passwordhide", "password", "forgot", "forgotans")) { it in SECURITY_KEYS },
            "[LOCKER]->" to Section(arrayOf("locked", "lockedapps", "passwordpattern", "augutils", "theme", "owner")) { false },
            "[FOLDER]->" to Section(arrayOf()) { it.startsWith("FOLDER") }
        )
    }
}
