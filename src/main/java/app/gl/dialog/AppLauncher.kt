package app.gl.dialog

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import app.appinfo.AppInfoProvider
import app.icons.AppDatabase
import g.app.gl.al.activity.HomeActivity

/**
 * Builds the icon of a home folder (a drag_drop_table row whose cname is the folder key and whose
 * pname is the folder's page id): the folder background with up to four of its items' icons.
 */
class AppLauncher {
    class FolderIcon(val drawable: Drawable?)

    /** Rebuilds the folder's icon and stores it in the folder row's icon column. */
    fun rebuildIcon(id: String) {
        val context = AppSettings.augRepo.AUGLContext
        AppDatabase.database.execSQL(
            "UPDATE drag_drop_table SET icon=? WHERE pname=? AND cname=?",
            arrayOf<Any?>(ThemeManager.toBytes(loadIcon(id, context).drawable), id, AppSettings.folderKey)
        )
    }

    /** The folder icon; its drawable is null when the folder has no item with an icon. */
    fun loadIcon(id: String?, context: Context): FolderIcon {
        val icons = ArrayList<Drawable>()
        if (id != null) AppDatabase.database.rawQuery(
            "SELECT pname,cname,current_icon,icon FROM drag_drop_table WHERE pageid=? ORDER BY x ASC", arrayOf(id)
        ).use { c ->
            while (c.moveToNext() && icons.size < 4) {
                val icon = ThemeManager.loadThemedIcon(context, c.getBlob(2))
                    ?: ThemeManager.loadThemedIcon(context, c.getBlob(3))
                    ?: AppInfoProvider.find(c.getString(0), c.getString(1))?.icon
                if (icon != null) icons.add(icon)
            }
        }
        return FolderIcon(compose(context, icons))
    }

    companion object {
        /** The folder background (FolderIconBuilder) with up to four icons on it; null without icons. */
        fun compose(context: Context, icons: List<Drawable>): Drawable? {
            if (icons.isEmpty()) return null
            if (AppSettings.iconBitmap == null) FolderIconBuilder(context)
            val size = HomeActivity.scaleDp(48)
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val back = BitmapDrawable(context.resources, AppSettings.iconBitmap)
            back.setBounds(0, 0, size, size)
            back.draw(canvas)
            val cell = size / 2
            val pad = size / 10
            for ((i, icon) in icons.take(4).withIndex()) {
                val left = (i % 2) * cell
                val top = (i / 2) * cell
                val copy = icon.constantState?.newDrawable() ?: icon
                copy.setBounds(left + pad, top + pad, left + cell - pad, top + cell - pad)
                copy.draw(canvas)
            }
            return BitmapDrawable(context.resources, bitmap)
        }
    }
}
