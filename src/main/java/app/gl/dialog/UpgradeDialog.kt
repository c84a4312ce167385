/*
 * Builds and at once shows a two-button prompt offering the paid upgrade, with colours read from
 * AppSettings.sharedPrefs. Each of the four colour keys falls back to a built-in default when it
 * is absent. The upgrade button cancels the dialog and then opens the store listing. The cancel
 * button only closes the prompt.
 */
package app.gl.dialog

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

class UpgradeDialog(private val context: Context) {
    private var dialog: AlertDialog? = null

    init {
        val inflater = LayoutInflater.from(context)
        val alertDialogView = inflater.inflate(R.layout.yes_no_alert_dialog, null, false)

        // Colours are stored as packed ARGB ints under these keys; the literals are used only when
        // a key is missing.
        val textColor = AppSettings.sharedPrefs.getInt("DALERTTXTCLR", -0x1000000)
        val buttonColor = AppSettings.sharedPrefs.getInt("DALERTBTNCLR", -0xee671a)
        val headerColor = AppSettings.sharedPrefs.getInt("DALERTTITLECLR", -0x8000)

        alertDialogView.setBackgroundColor(AppSettings.sharedPrefs.getInt("DALERTBKCLR", -0x1))

        alertDialogView.findViewById<TextView>(R.id.yes_no_alert_msg).setTextColor(textColor)

        alertDialogView.findViewById<TextView>(R.id.yes_no_alert_msg).setText(R.string.augl_pro)
        // The size is in dip, not sp, so the message keeps its size regardless of the user's font
        // scale setting.
        alertDialogView.findViewById<TextView>(R.id.yes_no_alert_msg).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        alertDialogView.findViewById<TextView>(R.id.yes_no_alert_title).setText(R.string.aug_l_pro)
        alertDialogView.findViewById<TextView>(R.id.yes_no_alert_title).setTextColor(headerColor)

        alertDialogView.findViewById<Button>(R.id.yes_no_alert_ok).setTextColor(buttonColor)
        alertDialogView.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.upgrade)
        alertDialogView.findViewById<Button>(R.id.yes_no_alert_cancel).setText(R.string.alert_dia_name_cancel)
        alertDialogView.findViewById<Button>(R.id.yes_no_alert_cancel).setTextColor(buttonColor)

        // The prompt is cancelled before the store activity is started, so it does not remain on
        // screen behind it.
        alertDialogView.findViewById<Button>(R.id.yes_no_alert_ok).setOnClickListener {
            dialog?.cancel()
            openStorePage()
        }
        alertDialogView.findViewById<Button>(R.id.yes_no_alert_cancel).setOnClickListener { dialog?.cancel() }

        dialog = AlertDialog.Builder(context)
            .setView(alertDialogView)
            .create()
        dialog?.show()

    }

    private fun openStorePage() {
        val uri = Uri.parse("market://details?id=g.app.augl.auglpro")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
        // MULTIPLE_TASK together with NEW_DOCUMENT opens it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        try {
            // Tries the market scheme first. If no installed app handles it, the
            // ActivityNotFoundException branch opens the web listing in whatever app handles
            // ACTION_VIEW for it.
            context.startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            // No store app installed: fall back to the web listing.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=g.app.augl.auglpro")))
        }

    }
}
