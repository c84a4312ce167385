package g.app.gl.al.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.gl.dialog.AccountPrefs
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.icons.IconCache

/**
 * The app drawer over the home screen: the launcher's app list without the apps inside drawer
 * folders, in the drawer's grid sizes (COLUMNNO, IMGHEIGHT, TXTHEIGHT, TXTSIZE, TXTCLR) and
 * colours (DRAWERCLR over a BACKALPHAWALL dim, APPSCOLR for its title), on the card of
 * CARDBKGRND. In the horizontal view style (VIEWSTYLE 0) it is pages of ROWNO x COLUMNNO apps
 * swiped sideways; in the vertical one, one scrolling grid. With results, it is the scrolling
 * panel of a gesture search's apps, in the gesture-result sizes (GES* prefs, HOMEGESBACK).
 */
@SuppressLint("ViewConstructor")
class AppDrawer(private val home: HomeActivity, private val results: List<AppDetail>? = null) : FrameLayout(home) {
    /** The first page: in the vertical style the only one. */
    val grid: GridView
    private val pager: ViewPager
    private val pages = ArrayList<GridView>()
    private var perPage = 1
    private val entries = ArrayList<AppDetail>()
    private var iconSize = 0
    private var cellHeight = 0
    private var textSize = 0
    private var textColor = 0

    init {
        LayoutInflater.from(home).inflate(R.layout.app_drawer, this, true)
        pager = findViewById(R.id.drawer_pages)
        grid = newPage()
        pager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = pages.size
            override fun isViewFromObject(view: View, page: Any): Boolean = view === page
            override fun getItemPosition(page: Any): Int = pages.indexOf(page).takeIf { it >= 0 } ?: POSITION_NONE
            override fun instantiateItem(container: ViewGroup, position: Int): Any = pages[position].also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, page: Any) = container.removeView(page as View)
        }
        isClickable = true
        refresh()
    }

    private fun newPage(): GridView = GridView(home).apply {
        gravity = Gravity.CENTER
        adapter = Adapter(pages.size)
        setOnItemClickListener { _, _, position, _ -> home.openDrawerEntry(adapter.getItem(position) as AppDetail) }
        setOnItemLongClickListener { _, view, position, _ ->
            home.onDrawerLongClick(adapter.getItem(position) as AppDetail, view)
            true
        }
        pages.add(this)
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
        val columns = prefs.getInt(if (results == null) "COLUMNNO" else "GESCOLUMNNO", if (results == null) 4 else 2)
        iconSize = prefs.getInt(key + "IMGHEIGHT", 50)
        cellHeight = iconSize + prefs.getInt(key + "TXTHEIGHT", 20)
        textSize = prefs.getInt(key + "TXTSIZE", 10)
        textColor = prefs.getInt(key + "TXTCLR", if (results == null) Color.BLACK else Color.WHITE)
        entries.clear()
        if (results != null) entries.addAll(results) else AppSettings.appList?.filterTo(entries) { it.folder == null }
        perPage = if (results == null && prefs.getInt("VIEWSTYLE", 0) == 0) columns * prefs.getInt("ROWNO", 5) else maxOf(entries.size, 1)
        val count = maxOf(1, (entries.size + perPage - 1) / perPage)
        while (pages.size < count) newPage()
        while (pages.size > count) pages.removeAt(pages.size - 1)
        for (page in pages) {
            page.numColumns = columns
            page.background = if (results == null) card() else null
            (page.adapter as BaseAdapter).notifyDataSetChanged()
        }
        pager.adapter!!.notifyDataSetChanged()
    }

    /** The card behind the apps, as SizeSettings' preview draws it: none when off or nearly clear. */
    private fun card() = AppSettings.sharedPrefs.getInt("CARDBKGRNDCLR", Color.WHITE).let { color ->
        if (!AppSettings.sharedPrefs.getBoolean("CARDBKGRND", false) || Color.alpha(color) <= 5) null
        else IconCache.load(home, R.drawable.card)!!.apply { alpha = Color.alpha(color); setColorFilter(color, PorterDuff.Mode.SRC_ATOP) }
    }

    /** The entries of one page. */
    private inner class Adapter(private val page: Int) : BaseAdapter() {
        override fun getCount(): Int = (entries.size - page * perPage).coerceIn(0, perPage)
        override fun getItem(position: Int): AppDetail = entries[page * perPage + position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(home).inflate(R.layout.list_item, parent, false)
            view.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight)
            val holder = view.findViewById<View>(R.id.item_app_icon_count_holder)
            holder.layoutParams.width = iconSize
            holder.layoutParams.height = iconSize
            val entry = getItem(position)
            view.findViewById<ImageView>(R.id.item_app_icon).setImageDrawable(entry.icon)
            AccountPrefs.showCount(view, entry.packageName)
            val label = view.findViewById<TextView>(R.id.item_app_label)
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            label.setTextColor(textColor)
            label.text = entry.label
            return view
        }
    }
}
