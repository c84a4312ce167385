package g.app.gl.al.activity

import android.content.Context
import android.content.res.Resources
import androidx.appcompat.app.AppCompatActivity
import app.gl.dialog.AppSettings
import app.icons.AppDatabase

/** The launcher's home screen: home pages, the dock, the drawer and folders. */
class HomeActivity : AppCompatActivity() {

    companion object {
        private var statusBarHeight = -1
        private var navigationBarHeight = -1

        /** dp to px with the display's density; works without an activity. */
        fun scaleDp(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

        fun getStatusBarHeight(): Int = if (statusBarHeight >= 0) statusBarHeight else scaleDp(24)

        fun getNavigationBarHeight(): Int = if (navigationBarHeight >= 0) navigationBarHeight else scaleDp(48)

        /** Whether the package (maybe "#userId$package") is a hidden app. */
        fun isHidden(packageName: String): Boolean = AppSettings.hiddenApps.any { it.packageName == packageName }

        /** Whether an open folder id is a home folder: home folder pages are below -1. */
        fun isFolderId(id: String): Boolean = (id.toIntOrNull() ?: 0) < -1

        /** The top margin of the lock views. */
        fun lockerImage(): Int = getStatusBarHeight() + scaleDp(48)

        /** Removes the home items that show the drawer folder id. */
        fun removeAppFromHome(context: Context, id: String) {
            AppDatabase.open(context)
            AppDatabase.database.delete("drag_drop_table", "pname=? AND cname=?", arrayOf(id, AppSettings.folderKey))
        }
    }
}
