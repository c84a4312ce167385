package g.app.gl.al.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import app.gl.dialog.AccountPrefs
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.R

/**
 * The app drawer over the home screen: the launcher's app list without the apps inside drawer
 * folders, in the drawer's grid sizes (COLUMNNO, IMGHEIGHT, TXTHEIGHT, TXTSIZE, TXTCLR) and
 * colours (DRAWERCLR over a BACKALPHAWALL dim, APPSCOLR for its title). With results, it is the
 * panel of a gesture search's apps, in the gesture-result sizes (GES* prefs, HOMEGESBACK).
 */
@SuppressLint("ViewConstructor")
class AppDrawer(private val home: HomeActivity, private val results: List<AppDetail>? = null) : FrameLayout(home) {
    val grid: GridView
    private val entries = ArrayList<AppDetail>()
    private var iconSize = 0
    private var cellHeight = 0
    private var textSize = 0
    private var textColor = 0

    init {
        LayoutInflater.from(home).inflate(R.layout.app_drawer, this, true)
        grid = findViewById(R.id.drawer_grid)
        grid.adapter = Adapter()
        grid.setOnItemClickListener { _, _, position, _ -> home.openDrawerEntry(entries[position]) }
        grid.setOnItemLongClickListener { _, view, position, _ ->
            home.onDrawerLongClick(entries[position], view)
            true
        }
        isClickable = true
        refresh()
    }

    /** Reads the drawer prefs and the app list again. */
    fun refresh() {
        val prefs = AppSettings.sharedPrefs
        val background = findViewById<ImageView>(R.id.drawer_background)
        val key = if (results == null) "" else "GES"
        if (results == null) {
            background.setBackgroundColor(Color.argb(prefs.getInt("BACKALPHAWALL", 50), 0, 0, 0))
            background.setImageDrawable(ColorDrawable(prefs.getInt("DRAWERCLR", Color.WHITE)))
        } else {
            background.setBackgroundColor(prefs.getInt("HOMEGESBACK", 0x30000000))
        }
        findViewById<TextView>(R.id.drawer_title).setTextColor(prefs.getInt("APPSCOLR", Color.BLACK))
        grid.numColumns = prefs.getInt(if (results == null) "COLUMNNO" else "GESCOLUMNNO", if (results == null) 4 else 2)
        iconSize = prefs.getInt(key + "IMGHEIGHT", 50)
        cellHeight = iconSize + prefs.getInt(key + "TXTHEIGHT", 20)
        textSize = prefs.getInt(key + "TXTSIZE", 10)
        textColor = prefs.getInt(key + "TXTCLR", if (results == null) Color.BLACK else Color.WHITE)
        entries.clear()
        if (results != null) entries.addAll(results) else AppSettings.appList?.filterTo(entries) { it.folder == null }
        (grid.adapter as BaseAdapter).notifyDataSetChanged()
    }

    private inner class Adapter : BaseAdapter() {
        override fun getCount(): Int = entries.size
        override fun getItem(position: Int): AppDetail = entries[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(home).inflate(R.layout.list_item, parent, false)
            view.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight)
            val holder = view.findViewById<View>(R.id.item_app_icon_count_holder)
            holder.layoutParams.width = iconSize
            holder.layoutParams.height = iconSize
            view.findViewById<ImageView>(R.id.item_app_icon).setImageDrawable(entries[position].icon)
            AccountPrefs.showCount(view, entries[position].packageName)
            val label = view.findViewById<TextView>(R.id.item_app_label)
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            label.setTextColor(textColor)
            label.text = entries[position].label
            return view
        }
    }
}
