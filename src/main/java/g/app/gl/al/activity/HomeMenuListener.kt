package g.app.gl.al.activity

import android.content.Intent
import android.os.Bundle
import app.gl.dialog.AppSettings
import app.gl.dialog.MultiListDialog

class HomeMenuListener internal constructor(private val activity: HomeActivity) : MultiListDialog.ItemListener {

    /**
     * which: 0 opens settings, 1 app drawer settings, 2 lock, 3 hidden apps, 4 help, 5 the widget
     * picker.
     */
    override fun onItemSelected(dialog: MultiListDialog, which: Int, whichOne: String) {
        val intent: Intent
        when (which) {
            0 -> {
                intent = Intent(activity, SettingsActivity::class.java)
            }
            1 -> {
                val drawerSettings = Intent(activity, GLsettings::class.java)
                val args = Bundle()
                args.putString("which", "app_drawer")
                drawerSettings.putExtras(args)
                intent = drawerSettings
            }
            2 -> {
                // Lock, and hidden apps below, start at once and return, skipping runAction and
                // the widget refresh.
                startWithTransition(activity, Intent(activity, LockActivity::class.java))
                return
            }
            3 -> {
                // Hidden apps open unless HIDEDHIDEMENU is set and AppSettings.isLoaded is false;
                // help opens instead.
                if (!AppSettings.sharedPrefs.getBoolean("HIDEDHIDEMENU", false) || AppSettings.isLoaded) {
                    startWithTransition(activity, Intent(activity, Hidden::class.java))
                    return
                } else {
                    intent = Intent(activity, Help::class.java)
                }
            }
            4 -> {
                intent = Intent(activity, Help::class.java)
            }
            5 -> {
                // The picked widget is added to the shown home page.
                activity.runAction { activity.showWidgetPicker() }
                return
            }
            else -> return
        }

        // The widget refresh below is skipped while an option popup is leaving.
        activity.runAction { startWithTransition(activity, intent) }

        if (activity.isInTransition) {
            return
        }

        activity.refreshPages()
    }

    override fun onClosed(dialog: MultiListDialog) {
        dialog.dismiss()
    }

    companion object {
        private fun startWithTransition(activity: HomeActivity, i: Intent) {
            activity.startActivity(i)
            // Must directly follow startActivity to apply to that launch.
            activity.overridePendingTransition(activity.enterAnimation, activity.exitAnimation)
        }
    }
}
