/*
 * Serves one SQLite database from a helper that is created on demand. open only records the
 * application context. The database property creates the helper on first access and returns its
 * writable database, and every role accessor goes through it. close drops the helper, so the next
 * access opens the database again. clearStorage and deleteLockerData empty tables in place and
 * re-seed the single-row tables, so readers always find those rows.
 */
package app.icons

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The launcher's one SQLite database. AUGApplication opens it at start; after close() the next
 * access opens it again. The role accessors (passwordDb, lockerDb, folderDb, ...) all return it.
 */
object AppDatabase {
    private const val NAME = "launcher.db"
    private var appContext: Context? = null
    private var helper: SQLiteOpenHelper? = null

    /**
     * Version 1. onCreate runs only when the database file does not exist yet: it creates every
     * table and then seeds it.
     */
    private class Helper(context: Context) : SQLiteOpenHelper(context, NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            for (sql in arrayOf(
                "CREATE TABLE drag_drop_table(id INTEGER PRIMARY KEY AUTOINCREMENT, pageid INTEGER, x INTEGER, y INTEGER, " +
                    "spanx INTEGER, spany INTEGER, pname TEXT, cname TEXT, label TEXT, current_icon BLOB, icon BLOB, " +
                    "intent TEXT, widgetid INTEGER DEFAULT -1)",
                "CREATE TABLE drag_drop_folder_table(id INTEGER)",
                "CREATE TABLE folder(id INTEGER, name TEXT)",
                "CREATE TABLE folderapps(id INTEGER, pname TEXT, cname TEXT, position INTEGER)",
                "CREATE TABLE hide(name TEXT, cla TEXT)",
                "CREATE TABLE swipe(type TEXT, pname TEXT, cna TEXT)",
                "CREATE TABLE passwordhide(type INTEGER, password TEXT)",
                "CREATE TABLE password(type INTEGER, password TEXT)",
                "CREATE TABLE passwordpattern(hidep INTEGER, vibra INTEGER)",
                "CREATE TABLE augutils(name TEXT, value TEXT)",
                "CREATE TABLE theme(adaptive INTEGER, theme INTEGER, bottommargin INTEGER)",
                "CREATE TABLE locked(no INTEGER)",
                "CREATE TABLE owner(no INTEGER)",
                "CREATE TABLE lockedapps(name TEXT)",
                "CREATE TABLE forgot(question INTEGER, custom TEXT)",
                "CREATE TABLE forgotans(answer TEXT)",
                "CREATE TABLE itemdata(pname TEXT, cname TEXT, label TEXT, icon BLOB)"
            )) db.execSQL(sql)
            // Seeding inside onCreate puts the single-row tables' rows in place before any update
            // runs.
            seed(db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /** The default rows of the single-row tables, which the code only updates. */
    fun seed(db: SQLiteDatabase) {
        // Every value goes in as text. Columns declared INTEGER convert numeric text such as "0"
        // back to an integer through SQLite type affinity.
        fun row(table: String, vararg pairs: Pair<String, Any>) {
            val values = ContentValues()
            for ((key, value) in pairs) values.put(key, value.toString())
            db.insert(table, null, values)
        }
        row("passwordpattern", "hidep" to 0, "vibra" to 0)
        row("augutils", "name" to "finger", "value" to "true")
        row("augutils", "name" to "statusHeight", "value" to 0)
        row("augutils", "name" to "defaultLockerBk", "value" to 0)
        row("theme", "adaptive" to 0, "theme" to 0, "bottommargin" to 0)
        row("locked", "no" to 0)
        row("owner", "no" to 0)
    }

    /** Opens the database of this application; another application context (a new process) reopens it. */
    fun open(context: Context) {
        // Compares by identity. The same application context keeps the current helper, while a
        // different one closes it, and the next access builds a new helper from the new context.
        if (appContext !== context.applicationContext) {
            close()
            appContext = context.applicationContext
        }
    }

    fun close() {
        // Closing the helper closes its open database. Another access to database later builds a
        // new helper.
        helper?.close()
        helper = null
    }

    val database: SQLiteDatabase
        get() {
            // open must have run first, or appContext!! throws a NullPointerException.
            if (helper == null) helper = Helper(appContext!!)
            // SQLiteOpenHelper keeps the database it opened, so repeated calls return the same
            // connection until close.
            return helper!!.writableDatabase
        }

    /**
     * Every accessor below returns that same database. The names only say which tables a caller
     * uses.
     */
    fun database(): SQLiteDatabase = database
    val folderDb: SQLiteDatabase get() = database
    fun folderDb(): SQLiteDatabase = database
    val dragDropDb: SQLiteDatabase get() = database
    fun dragDropDb(): SQLiteDatabase = database
    fun getWritableDatabase(): SQLiteDatabase = database
    fun readDatabase(): SQLiteDatabase = database
    fun writeDatabase(): SQLiteDatabase = database
    fun passwordDb(): SQLiteDatabase = database
    fun lockerDb(): SQLiteDatabase = database
    fun hideDb(): SQLiteDatabase = database
    fun swipeDb(): SQLiteDatabase = database

    /**
     * itemdata is in neither list, so clearStorage keeps it.
     */
    private val launcherTables = arrayOf("drag_drop_table", "drag_drop_folder_table", "folder", "folderapps", "hide", "swipe")
    private val lockTables = arrayOf("passwordhide", "password", "passwordpattern", "augutils", "theme", "locked", "owner",
        "lockedapps", "forgot", "forgotans")

    /** Empties the launcher's tables; with includePassword also the lock tables, seeded again. */
    fun clearStorage(context: Context, includePassword: Boolean) {
        // Opening first means the call works even before the application has opened the database.
        open(context)
        val db = database
        for (table in launcherTables) db.delete(table, null, null)
        if (includePassword) {
            for (table in lockTables) db.delete(table, null, null)
            // Only the lock tables are re-seeded, because passwordpattern, augutils, theme, locked
            // and owner are expected to hold their single rows.
            seed(db)
        }
    }

    /** Unlocks every app and turns the locker off. */
    fun deleteLockerData(context: Context) {
        open(context)
        // The locked row is updated to 0 instead of deleted, so the single row stays for later
        // updates.
        database.delete("lockedapps", null, null)
        database.execSQL("UPDATE locked SET no=0")
    }
}
