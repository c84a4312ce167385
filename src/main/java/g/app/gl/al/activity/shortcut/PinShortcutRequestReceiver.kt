/*
 * Handles a request to pin a shortcut to the home screen (Android 8 and up). onCreate takes the
 * PinItemRequest from the intent, copies the shortcut's badged icon, id, label and owner into an
 * ItemInfo, and shows a preview. Cancel closes without accepting. Placing inserts the item on the
 * home screen first and accepts the request second; if accepting fails, the inserted item is
 * removed again, and only an accepted pin is reported to launcherCallbacks.
 */
package g.app.gl.al.activity.shortcut

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.UserManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import app.gl.dialog.AppSettings as LauncherState
import app.gl.dialog.R
import app.gl.dialog.ThemeManager
import app.dock.ItemRemover
import app.dock.ItemInfo
import app.icons.AppDatabase

@RequiresApi(Build.VERSION_CODES.O)
class PinShortcutRequestReceiver : AppCompatActivity() {

    private var pinItemRequest: LauncherApps.PinItemRequest? = null
    private var shortcutItem: ItemInfo = ItemInfo()

    @RequiresApi(Build.VERSION_CODES.O)
    private fun getPinItemRequest(intent: Intent): LauncherApps.PinItemRequest? {
        // A missing extra, or one of another type, yields null, and onCreate then closes the
        // screen.
        val request = intent.getParcelableExtra<Parcelable>(
            "android.content.pm.extra.PIN_ITEM_REQUEST"
        )
        if (request is LauncherApps.PinItemRequest) {
            return request
        }
        return null

    }

    fun onCancelClick(view: View) {
        finish()
    }

    @SuppressLint("NewApi")
    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        // Runtime guard on top of the annotation: older versions close right away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            finish()
            return
        }

        pinItemRequest = getPinItemRequest(intent)
        if (pinItemRequest == null) {
            finish()
            return
        }

        setContentView(R.layout.add_new_pinned_item)


        val iconView = findViewById<ImageView>(R.id.wimview)
        val labelView = findViewById<TextView>(R.id.wtxtview)
        val launcherApps = applicationContext.
        getSystemService(
            Context.LAUNCHER_APPS_SERVICE
        ) as LauncherApps
        // getShortcutInfo is null for widget pin requests, so this path expects a shortcut
        // request.
        val shortcutinfo = pinItemRequest!!.shortcutInfo!!



        shortcutItem.setIcon(
            launcherApps.getShortcutBadgedIconDrawable(
                shortcutinfo, 0
            )
        )
        // Taken from the icon set just above, so this call must stay after setIcon.
        shortcutItem.setFallbackIconBytes(ThemeManager.toBytes(shortcutItem.getIcon()))
        shortcutItem.setShortcutId(shortcutinfo.id)
        shortcutItem.setLabel(shortcutinfo.shortLabel!!.toString())
        shortcutItem.setItemType(1)
        shortcutItem.setUserType(1)
        val userManager = applicationContext.
        getSystemService(Context.USER_SERVICE) as UserManager
        // Null marks a shortcut of the current user; any other profile is identified by its user
        // serial number, which withUserPrefix puts into the stored package name.
        val serialnumber =
            if (shortcutinfo.userHandle == android.os.Process.myUserHandle()) null
            else userManager.getSerialNumberForUser(shortcutinfo.userHandle)
        val user = LauncherState.withUserPrefix(shortcutinfo.getPackage(), serialnumber)
        shortcutItem.setPackageName(user)
        shortcutItem.setComponent(LauncherState.plusTag + shortcutinfo.id)
        // A placeholder intent of the package, so the home keeps the row (startShortcut launches it).
        shortcutItem.setIntentUri(Intent().setPackage(shortcutinfo.getPackage()).toUri(0))

        iconView.setImageDrawable(shortcutItem.getIcon())
        labelView.text = shortcutItem.getLabel()
        shortcutItem.setTitle(labelView.text.toString())

    }

    fun onPlaceAutomaticallyClick(
        view: View,
    ) {
        AppDatabase.open(applicationContext)

        LauncherState.initPrefsAndLauncherApps(application)
        // A null result means there was no place to add the item: the user sees a toast and the
        // request is left unaccepted.
        val addedItem = ItemRemover.insertOnHome(shortcutItem)
        if (addedItem == null) {
            Toast.makeText(applicationContext, R.string.cant_add_shortcut, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Later steps work on the record returned by the insert, not the preview copy.
        shortcutItem = addedItem
        if (pinItemRequest!!.accept()) {
            // notify the launcher only if the shortcut actually got pinned
            LauncherState.launcherCallbacks
                ?.onItemAdded(shortcutItem)
        } else {

            // Accepting failed, so the row just inserted is removed and no unpinned shortcut is
            // left on the home screen.
            ItemRemover.remove(shortcutItem)
        }
        finish()
    }
}
