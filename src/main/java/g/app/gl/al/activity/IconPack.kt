/*
 * Lets the user pick an installed launcher icon pack, choose an icon quality factor and toggle a
 * dynamic icon setting, storing each choice in AppSettings shared preferences. On creation it
 * builds a one-row preview grid from AppSettings.appList, then collects icon-pack activities and
 * puts a default entry first. Picking a pack or factor shows a progress view and writes
 * preferences on a background thread. Back on the UI thread, ProgressListener rebuilds the preview
 * icons into the ImageViews the adapter recorded, then hides the progress view. The adapter needs
 * gridItems built before it is constructed, and its first inflated cell must run applyIconLayout
 * so the shared layout params exist.
 */
package g.app.gl.al.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

import app.gl.dialog.AccountItem
import app.gl.dialog.AppSettings
import app.gl.dialog.MultiListDialog
import app.gl.dialog.R
import app.gl.dialog.ThemeManager
import g.app.gl.al.custom.MySwitch

import app.icons.IconCache
import app.icons.IconPackLoader

class IconPack : AppCompatActivity() {
    private lateinit var dynamicSwitch: MySwitch
    private lateinit var packLabel: TextView
    private lateinit var formatLabel: TextView
    private lateinit var progressHost: View
    /**
     * Position of the current pack in packages; 0 is the default entry that loadPackages inserts
     * first.
     */
    private var selectedIndex = 0
    private var gridItems: ArrayList<AccountItem>? = null
    /**
     * ImageViews in the order the adapter inflated them; refreshIconViews pairs index i here with
     * index i of gridItems.
     */
    private var iconViews: MutableList<View>? = null

    /**
     * Stays true until the first inflated cell computes the shared layout params; setupGrid sets
     * it again so a new adapter recomputes them.
     */
    private var needsIconLayout = true
    private var iconLayoutParams: ViewGroup.LayoutParams? = null
    private var holderLayoutParams: FrameLayout.LayoutParams? = null
    private val progressListener = ProgressListener(this)

    // Intent categories under which launcher icon packs publish their activities
    private val themeCategories = arrayOf(
        "com.anddoes.launcher.THEME",
        "com.teslacoilsw.launcher.THEME",
        "com.gau.go.launcherex.theme",
        "org.adw.launcher.THEMES",
        "org.adw.launcher.icons.ACTION_PICK_ICON"
    )
    /**
     * Default entry at index 0, then the found packs sorted by label; list indexes double as
     * dialog positions.
     */
    private val packages = ArrayList<AccountItem>()

    @Suppress("UNUSED_PARAMETER")
    fun Nothing(view: View) {
    }

    /**
     * The theme is set before super.onCreate and setContentView so the inflated views pick it up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(ThemeManager.currentTheme())
        super.onCreate(savedInstanceState)
        // The window is transparent and shows the wallpaper behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        setContentView(R.layout.icon_pack_main)
        findViewById<View>(R.id.ctrl_host).setBackgroundColor(ThemeManager.backgroundColor())

        ThemeManager.applyTo(this)
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Each found pack gets an entry whose icon comes from its iconResource, falling back to
     * loadIcon when that lookup throws or gives null. The default entry is inserted after sorting
     * so it stays at index 0.
     */
    private fun loadPackages() {
        val pm = packageManager
        val activities = queryThemeActivities(pm)

        for (packageName in activities.keys) {
            val resolveInfo = activities[packageName]

            val accountItem = AccountItem()
            accountItem.packageName = resolveInfo!!.activityInfo.packageName
            accountItem.className = resolveInfo.activityInfo.name

            accountItem.label = resolveInfo.activityInfo.loadLabel(pm).toString()

            try {
                accountItem.icon = pm.getDrawable(
                    accountItem.packageName!!,
                    resolveInfo.activityInfo.iconResource,
                    null
                )
            } catch (_: Exception) {
            }

            if (accountItem.icon == null) accountItem.icon = resolveInfo.activityInfo.loadIcon(pm)

            packages.add(accountItem)
        }
        packages.sortWith(Comparator { a, b -> a.label!!.compareTo(b.label!!, true) })

        val accountItem = AccountItem()
        // packageName here is this activity's own package, since the loop variable is out of
        // scope.
        accountItem.packageName = packageName
        accountItem.className = HomeActivity::class.java.canonicalName
        accountItem.label = getString(R.string.default_default)
        accountItem.icon = IconCache.load(this, R.mipmap.ic_launcher)
        packages.add(0, accountItem)

        val sP = AppSettings.sharedPrefs
        // The default is this app's own package, so with nothing saved the default entry at index
        // 0 matches.
        val savedPackage = sP.getString("ICONPACKPACKAGE", packageName)

        // If no entry matches, selectedIndex keeps its earlier value.
        for (pack in packages) {
            if (savedPackage == pack.packageName) {
                selectedIndex = packages.indexOf(pack)
                break
            }
        }
    }

    /**
     * Results are keyed by package name, so a pack listed under several categories appears once;
     * the match from the later category in themeCategories replaces earlier ones.
     */
    private fun queryThemeActivities(pm: PackageManager): HashMap<String, ResolveInfo> {
        val activities = HashMap<String, ResolveInfo>()
        for (category in themeCategories) {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(category)
            val res = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA)

            for (info in res) {
                activities[info.activityInfo.packageName] = info
            }
        }
        return activities
    }

    /**
     * Persists the switch state; apply writes the preference asynchronously.
     */
    private fun saveDynamicIconSetting(button: CompoundButton, isChecked: Boolean) {
        val sP = AppSettings.sharedPrefs
        val editor = sP.edit()
        editor.putBoolean("SHOULDSHOWDYNAMICICON", isChecked).apply()
    }

    /**
     * The preview is a single row: COLUMNNO (default 4) sets both the column count and the number
     * of items.
     */
    private fun setupGrid() {
        val grid = findViewById<GridView>(R.id.icon_pack_grid)
        needsIconLayout = true


        val sP = AppSettings.sharedPrefs
        grid.numColumns = sP.getInt("COLUMNNO", 4)

        buildGridItems(sP.getInt("COLUMNNO", 4))

        val adapter = IconAdapter(this)
        grid.adapter = adapter
    }

    /**
     * Takes apps from AppSettings.appList, skipping folder entries, and uses the icon-pack icon or
     * else the app's own. It stops at limit and pads with placeholders. For example, limit 4 with
     * a folder and two apps gives two real items and two placeholders.
     */
    private fun buildGridItems(limit: Int) {
        gridItems = null
        // A fresh list replaces the field; getView reads the field, so cells inflated later see
        // the new items, while cells already shown are updated by refreshIconViews.
        gridItems = ArrayList()
        val items = gridItems!!
        for (account in AppSettings.appList!!) {
            if (account.className != AppSettings.folderKey) {
                val item = AccountItem()
                item.icon = IconPackLoader.appIcon(this, account.packageName!!, account.className!!) ?: account.icon
                item.label = account.label
                items.add(item)
            }
            if (items.size >= limit) break
        }

        while (items.size < limit) {
            val item = AccountItem()
            item.icon = IconCache.load(this, R.drawable.aug_launcher)
            item.label = getString(R.string.app)
            items.add(item)
        }
    }

    /**
     * Rebuilds items under the current pack settings and writes each drawable into the ImageView
     * at the same index. It requires iconViews to hold at least as many views as gridItems.
     */
    private fun refreshIconViews() {
        val sP = AppSettings.sharedPrefs
        buildGridItems(sP.getInt("COLUMNNO", 4))

        var index = 0
        for (item in gridItems!!) {
            val image = iconViews!![index] as ImageView
            image.setImageDrawable(item.icon)
            index++
        }
    }

    /**
     * Reuses the first icon's params object, and both width and height take IMGHEIGHT, so icons
     * are square. The holder height is IMGHEIGHT plus TXTHEIGHT, for example 50 + 20 = 70 with
     * defaults, which overrides the 50 given to the constructor.
     */
    private fun applyIconLayout(image: ImageView) {
        iconLayoutParams = image.layoutParams
        holderLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50)

        val sP = AppSettings.sharedPrefs
        iconLayoutParams!!.height = sP.getInt("IMGHEIGHT", 50)

        iconLayoutParams!!.width = sP.getInt("IMGHEIGHT", 50)


        holderLayoutParams!!.height = sP.getInt("IMGHEIGHT", 50) + sP.getInt("TXTHEIGHT", 20)

        needsIconLayout = false
    }

    private fun initViews() {
        dynamicSwitch = findViewById(R.id.force_dynamic_calendar_switch)
        // Because the listener is attached before the saved state is restored below, restoring a
        // true value fires it and writes the same value back.
        dynamicSwitch.setOnCheckedChangeListener { button, isChecked ->
            saveDynamicIconSetting(
                button,
                isChecked
            )
        }

        packLabel = findViewById(R.id.icon_pack_summary)
        formatLabel = findViewById(R.id.decode_format_summary)
        progressHost = findViewById(R.id.progress_host)

        findViewById<View>(R.id.progress).setBackgroundResource(R.drawable.help_summary_back)

        val sP = AppSettings.sharedPrefs
        dynamicSwitch.isChecked = sP.getBoolean("SHOULDSHOWDYNAMICICON", false)

        packLabel.text = sP.getString("ICONPACKPACKAGELABEL", getString(R.string.default_default))
        val iconFactors = resources.getStringArray(R.array.icon_size)
        // ICONPACKICONFACTOR (default 1) indexes the icon_size string array to show the current
        // factor label.
        formatLabel.text = iconFactors[AppSettings.sharedPrefs.getInt("ICONPACKICONFACTOR", 1)]

        // setupGrid runs first because the adapter needs gridItems; loadPackages is only needed
        // once a selector dialog opens.
        setupGrid()
        loadPackages()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens a single-choice dialog over the icon_size labels with the stored factor preselected;
     * IconFactorListener handles the choice.
     */
    fun showDecode(view: View) {
        val iconFactors = resources.getStringArray(R.array.icon_size)

        val sP = AppSettings.sharedPrefs
        val index = sP.getInt("ICONPACKICONFACTOR", 1)
        val listener = IconFactorListener(index, this, iconFactors)

        val icons = intArrayOf(
            R.drawable.ic_theme_white_18dp,
            R.drawable.ic_theme_black_18dp,
            R.drawable.ic_theme_black_18dp
        )
        val title = getString(R.string.decode_format)
        MultiListDialog(
            this,
            listener,
            title,
            true,
            index,
            iconFactors,
            icons,
            "icon_clarity"
        ).show()
    }

    /**
     * Lists packages with the current pack preselected. Choosing the same index does nothing;
     * otherwise the label changes at once and the save runs on a background thread.
     */
    fun showSelector(v: View) {
        val listener = object : MultiListDialog.ItemListener {
            override fun onItemSelected(dialog: MultiListDialog, index: Int, name: String) {
                if (selectedIndex == index) return

                selectedIndex = index
                progressHost.visibility = View.VISIBLE
                packLabel.text = packages[index].label

                val thread = Thread { savePackageSelection(this@IconPack, index) }

                thread.start()
            }

            override fun onClosed(dialog: MultiListDialog) {}
        }

        MultiListDialog(
            this,
            listener,
            packages,
            selectedIndex,
            "ICONPACKPACKAGELABEL"
        ).show()
    }

    /**
     * The ICONPACK flag is true only when the chosen package differs from this app's own, that is,
     * not the default entry. Finishing goes through runOnUiThread because hideProgress touches
     * views.
     */
    private fun savePackageSelection(pack: IconPack, index: Int) {
        val sP = AppSettings.sharedPrefs
        val editor = sP.edit()
        editor.putString("ICONPACKPACKAGELABEL", pack.packages[index].label)
            .putString("ICONPACKPACKAGE", pack.packages[index].packageName)
            .putBoolean("ICONPACK", pack.packages[index].packageName != pack.packageName).apply()
        pack.runOnUiThread { hideProgressLater(pack) }
    }

    private fun hideProgressLater(pack: IconPack) {
        pack.progressListener.hideProgress()
    }

    /**
     * Flips the switch relative to the stored value; the switch's change listener then persists
     * the new state.
     */
    fun toggleForceDynamic(view: View) {
        val sP = AppSettings.sharedPrefs
        dynamicSwitch.isChecked = !sP.getBoolean("SHOULDSHOWDYNAMICICON", false)
    }

    /**
     * Runs on the UI thread after a save: refreshes the preview icons first, then hides the
     * progress view.
     */
    class ProgressListener(private val pack: IconPack) {
        fun hideProgress() {
            pack.refreshIconViews()
            pack.progressHost.visibility = View.GONE
        }
    }

    /**
     * initialIndex is the factor stored when the dialog opened; choosing it again does nothing.
     */
    class IconFactorListener(
        private val initialIndex: Int,
        private val pack: IconPack,
        private val labels: Array<String>
    ) : MultiListDialog.ItemListener {
        override fun onItemSelected(dialog: MultiListDialog, index: Int, label: String) {
            if (index == initialIndex) return

            pack.progressHost.visibility = View.VISIBLE
            pack.formatLabel.text = labels[index]

            val thread = Thread { saveIconFactor(index, pack) }
            thread.start()
        }

        override fun onClosed(dialog: MultiListDialog) {}

        private fun saveIconFactor(index: Int, pack: IconPack) {
            val sP = AppSettings.sharedPrefs
            val editor = sP.edit()
            editor.putInt("ICONPACKICONFACTOR", index).apply()
            pack.runOnUiThread { hideProgressOnUi(pack) }
        }

        private fun hideProgressOnUi(pack: IconPack) {
            pack.progressListener.hideProgress()
        }
    }

    /**
     * Inner, so it reads the activity's fields. The constructor takes gridItems!!, so the list
     * must already be built. The init block starts a new iconViews so it holds only this adapter's
     * views, and it reads text size and colour once.
     */
    private inner class IconAdapter(context: Context) :
        ArrayAdapter<AccountItem>(context, R.layout.list_item, gridItems!!) {
        private var iconView: ImageView? = null
        private var labelView: TextView? = null
        private var holderLayout: LinearLayout? = null
        private var textSize: Int
        private var textColor: Int

        init {
            iconViews = null
            iconViews = ArrayList()
            val sP = AppSettings.sharedPrefs
            textSize = sP.getInt("TXTSIZE", 10)

            textColor = sP.getInt("TXTCLR", Color.BLACK)
        }

        /**
         * Only newly inflated views are configured and recorded. A recycled convertView is
         * returned as it is, so iconViews grows only once per inflation.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView

            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_item, null, false)

                iconView = view!!.findViewById<ImageView>(R.id.item_app_icon)
                labelView = view.findViewById<TextView>(R.id.item_app_label)
                holderLayout = view.findViewById(R.id.item_app_holder)

                if (needsIconLayout) applyIconLayout(iconView!!)
                iconView!!.layoutParams = iconLayoutParams
                // TXTSIZE (default 10) is applied as raw pixels, not scaled units.
                labelView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                labelView!!.setTextColor(textColor)
                holderLayout!!.layoutParams = holderLayoutParams

                // If reading the item throws, a built-in Android icon is shown instead; the label
                // below falls back to the app string the same way.
                try {
                    iconView!!.setImageDrawable(gridItems!![position].icon)
                } catch (_: Exception) {
                    iconView!!.setImageResource(R.drawable.android_icon)
                }

                try {
                    labelView!!.text = gridItems!![position].label
                } catch (_: Exception) {
                    labelView!!.setText(R.string.app)
                }

                iconViews!!.add(iconView!!)
            }
            return view!!
        }
    }
}
