/*
 * Shows, as soon as it is constructed, a themed dialog that lists open-source components with
 * their licence texts, and opens a web page for a tapped row. The constructor builds two
 * index-aligned string arrays, inflates the shared list-dialog layout, colours it from the THEME
 * preference, binds LicenceAdapter and then shows the dialog. A row tap goes through
 * openLicenceLink, which maps the position to a URL, and then to openUrl, which starts a view
 * intent. The close button cancels the stored dialog.
 */
package app.gl.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

class OpenSourceDialog(private val context: Context) {

    private var dialog: AlertDialog? = null

    init {

        // These strings fill the adapter's licences array and appear in open_source_licence. The
        // index order must match titles and the position-to-URL mapping in openLicenceLink.
        val licences = arrayOfNulls<String>(4).apply {
            this[0] = context.getString(R.string.android_support_lic)
            this[1] = context.getString(R.string.color_picker_lic)
            this[2] = context.getString(R.string.pattern_lic)
            this[3] = context.getString(R.string.icons_from_lic)
        }
        // These strings are passed as the adapter's titles and appear in open_source_title. They
        // are index-aligned with licences.
        val titles = arrayOfNulls<String>(4).apply {
            this[0] = context.getString(R.string.android_support_library)
            this[1] = context.getString(R.string.colorpicker)
            this[2] = context.getString(R.string.pattern_lock_view)
            this[3] = context.getString(R.string.icons)
        }

        val view: View = LayoutInflater.from(context).inflate(R.layout.multiple_list_dialog, null, false)

        //initiating variables to find the color for button and text
        val prefs = AppSettings.sharedPrefs
        // THEME 0 selects black text on the light device-default theme; any other stored value,
        // including an unknown one, gives white text on the dark theme.
        val theme = prefs.getInt("THEME", 0)
        val color = when(theme) {
            0 -> Color.BLACK
            else -> Color.WHITE
        }
        val style = when (theme) {
            0 -> AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
            else -> AlertDialog.THEME_DEVICE_DEFAULT_DARK
        }

        //setting the colors and texts of the dialog
        view.findViewById<Button>(R.id.multiple_list_dialog_cancel).setTextColor(color)
        view.findViewById<Button>(R.id.multiple_list_dialog_cancel).setText(R.string.alert_dia_name_ok)
        view.findViewById<TextView>(R.id.multiple_list_dialog_title).setTextColor(color)
        view.findViewById<TextView>(R.id.multiple_list_dialog_title).setText(R.string.open_source_licences)
        view.findViewById<View>(R.id.multiple_list_dialog_msg).visibility = View.GONE

        // dismissDialog dereferences dialog with !!, which works because the dialog is assigned
        // and shown before this button can be clicked.
        view.findViewById<View>(R.id.multiple_list_dialog_cancel).setOnClickListener(this::dismissDialog)

        val adapter = LicenceAdapter(licences, this, titles, color,
                context = context)
        val list = view.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        list.divider = null
        list.adapter = adapter
        // The position handed to openLicenceLink is the adapter row index, so the third row opens
        // the third URL.
        list.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, v: View?, position: Int, id: Long -> openLicenceLink(parent, v, position, id) }

        //showing the dialog
        dialog?.cancel()
        dialog = AlertDialog.Builder(context, style).setView(view).create()
        dialog!!.show()

    }

    private fun dismissDialog(view:View) {
        dialog!!.cancel()
    }

    private fun openLicenceLink(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
        // Positions follow the order of the licences and titles arrays. Any other position is
        // ignored.
        val url = when (position) {
            0 -> "https://developer.android.com/topic/libraries/support-library/"
            1 -> "https://github.com/yukuku/ambilwarna"
            2 -> "https://github.com/aritraroy/PatternLockView"
            3 -> "https://github.com/google/material-design-icons"
            else -> {
                return
            }
        }
        openUrl(url)
    }

    private fun openUrl(url:String) {
        val uri = Uri.parse(url)
        // NO_HISTORY keeps the viewer out of the history stack once it is left, and NEW_DOCUMENT
        // with MULTIPLE_TASK launches it as a separate document task each time.
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        // Any launch failure, such as no installed app being able to view the URL, is reported
        // with a long toast instead of being propagated.
        try {
            context.startActivity(intent)
        }
        catch (e:Exception) {
            Toast.makeText(context, R.string.there_r_no_apps_for_access_internet, Toast.LENGTH_LONG).show()
        }
    }

    private class LicenceAdapter internal constructor(private val licences:Array<String?>, private val dialog: OpenSourceDialog,
                                                      private val titles:Array<String?>, private val color:Int, context: Context)
        : ArrayAdapter<String?>(context, R.layout.open_source_item,licences) {
        private var textView: TextView? = null
        /**
         * Returning the item count here, and the position from getItemViewType, gives each row its
         * own view type, so a recycled view is only ever handed back for the same position; with
         * four licences there are four types.
         */
        override fun getViewTypeCount(): Int {
            return count
        }

        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
            var convertView = cv
            if (convertView == null)
                    // The default ArrayAdapter row is not used; when nothing is recycled, the item
                    // layout is inflated with the outer dialog's context.
                    convertView = LayoutInflater.from(dialog.context).inflate(R.layout.open_source_item, null, false)

            // The single textView field is reused for the title label and then for the licence
            // label, and both take the theme colour.
            textView = convertView!!.findViewById(R.id.open_source_title)
            textView!!.text = titles[position]
            textView!!.setTextColor(color)

            textView = convertView.findViewById(R.id.open_source_licence)
            textView!!.text = licences[position]
            textView!!.setTextColor(color)

            return convertView
        }
    }


}
