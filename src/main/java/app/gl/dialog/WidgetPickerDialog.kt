package app.gl.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import java.util.Collections
import app.gl.dialog.AppSettings as LauncherState

/**
 * Building an instance shows the picker straight away: the shortcut sources, or the widget
 * providers when `which` is WIDGETS. The listener gets `which` back unchanged.
 */
class WidgetPickerDialog(
    private val context: Context,
    private val listener: OnWidgetPickedListener,
    private val which: String
) {
    interface OnWidgetPickedListener {
        fun onPicked(item: ShortcutItem, which: String)
    }

    private var pickerDialog: AlertDialog? = null
    private lateinit var packageNames: MutableList<String>

    init {
        loadPackageNames()
        showPicker()
    }

    private fun loadPackageNames() {
        packageNames = ArrayList()
        // Throws if getRecentItems returns null.
        packageNames.addAll(LauncherState.recentItems!!)
    }

    private fun showPicker() {
        if (pickerDialog != null) {
            pickerDialog!!.cancel()
        }
        val pickerDialogBuilder = AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        val pickerView: View =
            LayoutInflater.from(context).inflate(R.layout.widget_prev_original, null, false)
        pickerView.isClickable = false
        pickerView.findViewById<TextView>(R.id.widget_prev_original_title).setText(if (which == WIDGETS) R.string.tap_a_widget_to_add else R.string.tap_a_sh_to_select)
        pickerDialogBuilder.setView(pickerView)
        val gridView = pickerView.findViewById<GridView>(R.id.widget_prev_img_gridView)
        val pm = context.packageManager
        // `which` WIDGETS lists the installed widget providers instead of the shortcut sources.
        val items = if (which == WIDGETS) WidgetProviderLister.INSTANCE.getWidgetItems(context) else ShortcutLister.INSTANCE.getShortcutItems(pm)
        // Until the launcher state is loaded, hide shortcuts of the listed packages
        if (!LauncherState.isLoaded) {
            // Matches are collected first and removed afterwards, because removing from `items` while
            // iterating it would fail. A shortcut with a null componentName throws here.
            val toRemove: MutableList<ShortcutItem> = ArrayList()
            for (item in items) {
                if (packageNames.contains(item.componentName!!.packageName)) {
                    toRemove.add(item)
                }
            }
            items.removeAll(toRemove)
        }
        // Sorts by label, ignoring case, so "apple" comes before "Banana". A null label throws.
        Collections.sort(
            items,
            Comparator { w: ShortcutItem?, w1: ShortcutItem? ->
                NameComparator.compareNames(
                    w!!, w1!!
                )
            })
        gridView.adapter = WidgetAdapter(items, context)
        gridView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                pickerDialog!!.cancel()
                val widgetItem = parent.adapter.getItem(position) as ShortcutItem
                listener.onPicked(widgetItem, which)
            }
        pickerDialog = pickerDialogBuilder.create()
        pickerDialog!!.show()
    }

    companion object {
        const val WIDGETS = "widgets"
    }

    private object NameComparator {
        fun compareNames(w: ShortcutItem, w1: ShortcutItem): Int {
            val s = w.label!!
            val s1 = w1.label!!
            return s.compareTo(s1, true)
        }
    }

    private inner class WidgetAdapter(private val items: MutableList<ShortcutItem>, context: Context) :
        ArrayAdapter<ShortcutItem?>(context, R.layout.widgetitem, items) {
        /**
         * Each position is its own view type, so a recycled view only comes back for the same
         * position. getViewTypeCount returns count, and at least 1 for an empty list, so every type
         * stays in range.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v = convertView
            if (v == null) {
                v = LayoutInflater.from(this@WidgetPickerDialog.context)
                    .inflate(R.layout.widgetitem, null, false)
            }
            val iconView = v!!.findViewById<ImageView>(R.id.wimview)
            val labelView = v.findViewById<TextView>(R.id.wtxtview)
            iconView.setImageDrawable(items[position].icon)
            labelView.text = items[position].label
            return v
        }

        override fun getViewTypeCount(): Int {
            return maxOf(count, 1)
        }
    }
}
