/*
 * Lets the user tune icon height, label text size, label color, background color and grid size for
 * one of five launcher layouts chosen by the TYPE extra, previewing the result on one row of
 * sample items. onCreate measures the screen and binds views. configureForType then picks the
 * per-type preference keys and defaults and wires the switches and seek bars. loadGridLayout asks
 * GridLayoutCalculator for cell and size limits, and updateSeekBars rebuilds the preview. Seek bar
 * releases and switch changes write sizes to AppSettings.sharedPrefs at once, while values
 * snapshotted at start are compared in onDestroy to decide which launcherCallbacks commit runs.
 */
package g.app.gl.al.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

import colorpicker.ColorPickerDialog

import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.ErrorLogger
import app.gl.dialog.GridLayoutCalculator
import app.gl.dialog.GridPickerDialog
import app.gl.dialog.R
import app.gl.dialog.ThemeManager
import g.app.gl.al.custom.MySwitch

import app.icons.IconCache

import kotlin.math.ceil
import kotlin.math.max

/**
 * Dialog screen that allows changing text size & icon size for various views.
 */
class SizeSettings : AppCompatActivity(), ColorPickerDialog.ColorPickListener {

    /**
     * Runs the whole setup chain; by the time it returns, the preview grid, seek bar ranges and
     * stored sizes all reflect the chosen type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that views inflated afterwards use it.
        setTheme(ThemeManager.currentTheme())
        super.onCreate(savedInstanceState)

        // The wallpaper flag and a transparent window background together let the wallpaper show
        // behind the preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // May be null. configureForType handles only view, home, viewges, folder and dock; with
        // any other value the seven key fields stay unset, and the first read of them throws.
        type = intent.getStringExtra("TYPE")
        setContentView(R.layout.setview)
        findViewById<View>(R.id.ctrl_host).setBackgroundColor(ThemeManager.backgroundColor())

        // Reference parent screen size
        val screen = getScreenSize()
        // getRealSize includes the system bars, so the navigation bar height is subtracted here
        // and each type removes more in configureForType; e.g. a 1080x2340 screen with a 126 px
        // bar starts at 1080x2214.
        availableWidth = screen.x
        availableHeight = screen.y - getNavHeight() // Subtract the navigation bar

        textColorButtonView = findViewById(R.id.chgtxtclrimgview)
        backColorButtonView = findViewById(R.id.chgbkclrimgview)
        gridView = findViewById(R.id.setviewgrid)
        gridTitleView = findViewById(R.id.grid_txt)
        imgSeekBar = findViewById(R.id.imgseekbar)
        txtSeekBar = findViewById(R.id.txtseekbar)
        iconSwitch = findViewById(R.id.icon_switch)
        labelSwitch = findViewById(R.id.label_switch)

        // Must run after the views above are bound, since it reads and wires them.
        configureForType()

        ThemeManager.applyTo(this)
    }

    /**
     * Sets every per-type field in one when block, then binds shared switch and seek bar logic to
     * those fields. Keys and counts must be set before loadSavedValues snapshots them. Seek bar
     * progress is preset before the listeners are attached. loadGridLayout runs last because it
     * needs the final available size, counts and iconHeight.
     */
    private fun configureForType() {
        dp1 = dpToPx(1)

        when (type) {
            "view" -> {
                txtVisibleKey = "TXTVISIBLE"
                imgVisibleKey = "IMGVISIBLE"
                txtSizeCurrentKey = "TXTSIZECURRENT"
                imgHeightCurrentKey = "IMGHEIGHTCURRENT"
                imgHeightKey = "IMGHEIGHT"
                txtSizeKey = "TXTSIZE"
                txtHeightKey = "TXTHEIGHT"

                availableHeight -= getStatusBarHeight() + dpToPx(AppSettings.defaultColumns)
                // The 16 dp matches the 8 dp left and right margins set on the grid below.
                availableWidth -= dpToPx(16)

                findViewById<View>(R.id.bk_host).visibility = View.GONE
                //---------------------------------------------------- account for margin
                val gridViewLayoutParams = gridView.layoutParams as LinearLayout.LayoutParams
                gridViewLayoutParams.leftMargin = dpToPx(8)
                gridViewLayoutParams.rightMargin = dpToPx(8)
                gridView.layoutParams = gridViewLayoutParams

                setTitle(R.string.app_drawer_items)

                //------------------------------------------------------------------------card effect
                applyCardBackground()

                // Only view and home read a row count; the other types leave rowCount at 0, which
                // loadSavedValues snapshots unchanged.
                rowCount = AppSettings.sharedPrefs.getInt("ROWNO", 5)
                columnCount = AppSettings.sharedPrefs.getInt("COLUMNNO", 4)
                textColor = AppSettings.sharedPrefs.getInt("TXTCLR", Color.BLACK)
                textColorButtonView.setBackgroundColor(textColor)
                // The page behind the drawer preview is black, with alpha taken from BACKALPHAWALL
                // on the 0–255 scale (default 50).
                findViewById<RelativeLayout>(R.id.page_setview).background = ColorDrawable(Color.BLACK).apply {
                    alpha = AppSettings.sharedPrefs.getInt("BACKALPHAWALL", 50)
                }
                findViewById<ImageView>(R.id.activity_apps_listImageView_setview).setBackgroundColor(AppSettings.sharedPrefs.getInt("DRAWERCLR", Color.WHITE))
            }

            "home" -> {
                txtVisibleKey = "HOMETXTVISIBLE"
                imgVisibleKey = "HOMEIMGVISIBLE"
                txtSizeCurrentKey = "HOMETXTSIZECURRENT"
                imgHeightCurrentKey = "HOMEIMGHEIGHTCURRENT"
                imgHeightKey = "HOMEIMGHEIGHT"
                txtSizeKey = "HOMETXTSIZE"
                txtHeightKey = "HOMETXTHEIGHT"
                // Subtract the status bar and, if enabled, the dock
                availableHeight -= getStatusBarHeight() + dpToPx(AppSettings.maxLabelLength) + if (AppSettings.sharedPrefs.getBoolean("DOCK", true)) AppSettings.sharedPrefs.getInt("DOCKHEIGHT", dpToPx(80)) else 0
                findViewById<View>(R.id.bk_host).visibility = View.GONE
                setTitle(R.string.home_layout)
                rowCount = AppSettings.sharedPrefs.getInt("HOMEROWNO", 5)
                columnCount = AppSettings.sharedPrefs.getInt("HOMECOLUMNNO", 4)
                textColor = AppSettings.sharedPrefs.getInt("HOMETXTCLR", Color.WHITE)
                textColorButtonView.setBackgroundColor(textColor)
            }

            "viewges" -> {
                txtVisibleKey = "GESTXTVISIBLE"
                imgVisibleKey = "GESIMGVISIBLE"
                txtSizeCurrentKey = "GESTXTSIZECURRENT"
                imgHeightCurrentKey = "GESIMGHEIGHTCURRENT"
                imgHeightKey = "GESIMGHEIGHT"
                txtSizeKey = "GESTXTSIZE"
                txtHeightKey = "GESTXTHEIGHT"
                setTitle(R.string.home_ges_items)
                backColor = AppSettings.sharedPrefs.getInt("HOMEGESBACK", 0x30000000)
                gridView.setBackgroundColor(backColor)
                columnCount = AppSettings.sharedPrefs.getInt("GESCOLUMNNO", 2)
                textColor = AppSettings.sharedPrefs.getInt("GESTXTCLR", Color.WHITE)
                textColorButtonView.setBackgroundColor(textColor)
                backColorButtonView.setBackgroundColor(backColor)
                // One fifth of the width after an 8 dp margin, e.g. (1080 - 24) / 5 = 211 px at
                // density 3. loadGridLayout later replaces cellWidth with the calculator's first
                // value.
                cellWidth = (availableWidth - dpToPx(8)) / 5
            }

            "folder" -> {
                txtVisibleKey = "FOLDERTXTVISIBLE"
                imgVisibleKey = "FOLDERIMGVISIBLE"
                txtSizeCurrentKey = "FOLDERTXTSIZECURRENT"
                imgHeightCurrentKey = "FOLDERIMGHEIGHTCURRENT"
                imgHeightKey = "FOLDERIMGHEIGHT"
                txtSizeKey = "FOLDERTXTSIZE"
                txtHeightKey = "FOLDERTXTHEIGHT"

                availableWidth -= dpToPx(16)

                setTitle(R.string.folder_items)

                backColor = AppSettings.sharedPrefs.getInt("FOLDERBACKCLR", Color.WHITE)
                gridView.setBackgroundColor(backColor)
                columnCount = AppSettings.sharedPrefs.getInt("FOLDERCLNNO", 3)
                textColor = AppSettings.sharedPrefs.getInt("FOLDERTXTCLR", Color.BLACK)
                textColorButtonView.setBackgroundColor(textColor)
                backColorButtonView.setBackgroundColor(backColor)
            }

            "dock" -> {
                txtVisibleKey = "DOCKTXTVISIBLE"
                imgVisibleKey = "DOCKIMGVISIBLE"
                txtSizeCurrentKey = "DOCKTXTSIZECURRENT"
                imgHeightCurrentKey = "DOCKIMGHEIGHTCURRENT"
                imgHeightKey = "DOCKIMGHEIGHT"
                txtSizeKey = "DOCKTXTSIZE"
                txtHeightKey = "DOCKTXTHEIGHT"
                setTitle(R.string.dock)
                findViewById<View>(R.id.bk_host).visibility = View.GONE
                gridView.setPadding(0, dpToPx(5), 0, dpToPx(5))
                backColor = AppSettings.sharedPrefs.getInt("DOCKBKbkclr", 0xFFFFFF)
                gridView.setBackgroundColor(backColor)
                columnCount = AppSettings.sharedPrefs.getInt("DOCKITEMSNO", 5)
                textColor = AppSettings.sharedPrefs.getInt("DOCKTXTCLR", Color.WHITE)
                textColorButtonView.setBackgroundColor(textColor)
                // A fixed 90 dp height passed to computeAppGridLayout; no other type uses
                // dockHeight.
                dockHeight = dpToPx(90)
            }
        }

        //---------------------------------------------------------------------------- switches

        iconSwitch.isChecked = AppSettings.sharedPrefs.getBoolean(imgVisibleKey, true)
        // Each seek bar is enabled only while its switch is on, and the label colour control
        // follows the label switch.
        imgSeekBar.isEnabled = isIconSwitchOn()
        labelSwitch.isChecked = AppSettings.sharedPrefs.getBoolean(txtVisibleKey, true)
        txtSeekBar.isEnabled = isLabelSwitchOn()
        findViewById<View>(R.id.label_colour).isEnabled = isLabelSwitchOn()
        iconSwitch.setOnCheckedChangeListener { _, isChecked -> onIconSwitchChanged(isChecked) }
        labelSwitch.setOnCheckedChangeListener { _, isChecked -> onLabelSwitchChanged(isChecked) }

        // Taken before any user edit so that onDestroy can tell what changed.
        loadSavedValues()
        // Listeners are not attached yet, so these assignments only preset the bars;
        // updateSeekBars later recomputes both ranges and positions.
        imgSeekBar.progress = iconHeight
        txtSeekBar.progress = labelSize
        loadGridLayout() //----------------------------------------------------------- to calculate icon size

        //---------------------------------------------------------------------labels
        txtSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The bar runs from 0 to maxTextSize, so labelSize spans maxTextSize to
                // 2×maxTextSize px; e.g. maxTextSize 15 gives 15–30 px. Text is resized live,
                // while persisting waits for the drag to end.
                labelSize = progress + maxTextSize
                applyTextSizes()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Stores all sizes once per drag instead of on every progress step.
                applySizes()
            }
        })

        //----------------------------------------------------------------- resizing images
        imgSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The bar max is minIconHeight, so iconHeight spans minIconHeight to
                // 2×minIconHeight; e.g. a minimum of 40 gives 40–80 px, and with cellWidth 200 an
                // 80 px icon leaves textHeight 120.
                iconHeight = progress + minIconHeight
                textHeight = cellWidth - iconHeight
                resetItemLayouts()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                applySizes()
            }
        })
    }

    /**
     * Must run after the per-type block, since it copies backColor, columnCount and rowCount from
     * it. iconHeight and labelSize start from the stored values, and the saved* copies stay fixed
     * until onDestroy reads them.
     */
    private fun loadSavedValues() {
        savedIconHeight = getSavedImgHeight()
        savedTextSize = getSavedTextSize()
        savedTextColor = currentTextColor()
        savedBackColor = backColor
        savedColumnCount = columnCount
        savedRowCount = rowCount
        textHeight = getSavedTextHeight()
        savedTextHeight = textHeight
        iconHeight = savedIconHeight
        labelSize = savedTextSize
    }

    /**
     * Returns the last stored icon height for this type, 50 when none is stored; applySizes
     * rewrites it on every seek bar release and every switch change.
     */
    private fun getSavedImgHeight(): Int {
        return AppSettings.sharedPrefs.getInt(imgHeightKey, 50)
    }

    private fun saveImgHeight(value: Int) {
        AppSettings.sharedPrefs.edit().putInt(imgHeightKey, value).apply()
    }

    /**
     * Returns 20 when nothing is stored for this type.
     */
    private fun getSavedTextHeight(): Int {
        return AppSettings.sharedPrefs.getInt(txtHeightKey, 20)
    }

    /**
     * The current key holds the last height used while icons were visible and falls back to the
     * plain height key, so turning icons back on restores their earlier size rather than 0.
     */
    private fun getSavedImgHeightCurrent(): Int {
        return AppSettings.sharedPrefs.getInt(imgHeightCurrentKey, getSavedImgHeight())
    }

    private fun saveImgHeightCurrent() {
        // Skipped while the icon switch is off, because iconHeight is then 0 and storing it would
        // erase the size to restore.
        if (isIconSwitchOn()) {
            AppSettings.sharedPrefs.edit().putInt(imgHeightCurrentKey, iconHeight).apply()
        }
    }

    private fun saveCurrentTextSize() {
        // Skipped while labels are hidden, because labelSize is then 0; the stored value stays the
        // last visible size.
        if (isLabelSwitchOn()) {
            AppSettings.sharedPrefs.edit().putInt(txtSizeCurrentKey, labelSize).apply()
        }
    }

    private fun saveLabelSize(value: Int) {
        AppSettings.sharedPrefs.edit().putInt(txtSizeKey, value).apply()
    }

    private fun getSavedTextSize(): Int {
        return AppSettings.sharedPrefs.getInt(txtSizeKey, 10)
    }

    /**
     * Uses the same fallback chain as the icon height: the last visible text size, else the plain
     * size key, else 10.
     */
    private fun getSavedTextSizeCurrent(): Int {
        return AppSettings.sharedPrefs.getInt(txtSizeCurrentKey, getSavedTextSize())
    }

    private fun saveTextHeight(height: Int) {
        AppSettings.sharedPrefs.edit().putInt(txtHeightKey, height).apply()
    }

    /**
     * viewges has no width key, so the value is dropped for that type.
     */
    private fun saveTextWidth(width: Int) {
        when (type) {
            "view" -> AppSettings.sharedPrefs.edit().putInt("TXTWIDTH", width).apply()
            "home" -> AppSettings.sharedPrefs.edit().putInt("HOMETXTWIDTH", width).apply()
            "dock" -> AppSettings.sharedPrefs.edit().putInt("DOCKTXTWIDTH", width).apply()
            "folder" -> AppSettings.sharedPrefs.edit().putInt("FOLDERTXTWIDTH", width).apply()
            else -> return
        }
    }

    /**
     * Applies the current icon size and cell height to the shared layout params.
     */
    private fun configureImageView(imageView: ImageView) {
        // Adopts this image view's own LayoutParams object as the shared one and resizes it, so
        // every view later given iconLayoutParams shares one object and one size. Clearing
        // needsRefresh means callers configure only the first view of each pass.
        iconLayoutParams = imageView.layoutParams
        iconLayoutParams.height = iconHeight
        iconLayoutParams.width = iconHeight

        labelLayoutParams.height = cellWidth
        needsRefresh = false
    }

    private fun isIconSwitchOn(): Boolean = iconSwitch.isChecked

    private fun isLabelSwitchOn(): Boolean = labelSwitch.isChecked

    /**
     * The fallback is evaluated on every call, even when NAVHEIGHT is stored, because Kotlin
     * computes arguments before getInt runs.
     */
    private fun getNavHeight(): Int = AppSettings.sharedPrefs.getInt("NAVHEIGHT", HomeActivity.getNavigationBarHeight())

    private fun getStatusBarHeight(): Int {
        // return the saved height (cached)
        var result = AppSettings.sharedPrefs.getInt("STATUSHEIGHT", -10)
        // -10 marks "not stored". A height found below is returned but not written back, so the
        // lookup repeats on each call while nothing is stored.
        if (result != -10) return result
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        result = if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else { // Use default height
            // The fallback is 24 dp on API 23 and later and 25 dp before, rounded up to whole
            // pixels; e.g. at density 2.625, 24 × 2.625 = 63 px.
            ceil(((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 24 else 25) * resources.displayMetrics.density).toDouble()).toInt()
        }
        return result
    }

    private fun getScreenSize(): Point {
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val screen = Point()
        // Include nav bar in calculation
        display.getRealSize(screen)
        return screen
    }

    private fun hasChanges(): Boolean {
        // Compares the start snapshot with the current fields, except for text size, which is
        // compared with the value now stored under txtSizeKey (applySizes writes it). Background
        // color is left out so that onDestroy can handle a background-only change separately.
        return savedIconHeight != iconHeight || savedTextHeight != textHeight || savedTextSize != getSavedTextSize() || savedRowCount != rowCount || savedColumnCount != columnCount || savedTextColor != textColor
    }

    private fun isBackColorChanged(): Boolean {
        return savedBackColor != backColor
    }

    private fun dpToPx(dp: Int): Int {
        // Truncates toward zero, e.g. 5 dp at density 2.625 is 13.125 and becomes 13 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    private fun updateSeekBars() {
        // With icons on, the text bar gets the halved range; otherwise it gets the doubled one,
        // e.g. 15 versus 30, so labels alone can span twice as wide a range.
        maxTextSize = if (isIconSwitchOn()) halfTextSizeStep else halfMaxTextSize

        imgSeekBar.max = minIconHeight
        txtSeekBar.max = maxTextSize

        if (isIconSwitchOn()) {
            // Progress is the offset above minIconHeight, floored at 0, so an iconHeight below the
            // minimum puts the bar at its start.
            val iconProgress = max(iconHeight - minIconHeight, 0)
            // A changed progress runs the bar's listener, which recomputes iconHeight from it and
            // lays out the items again.
            if (imgSeekBar.progress != iconProgress) imgSeekBar.progress = iconProgress
        }
        if (isLabelSwitchOn()) {
            // Caps labelSize at the top of the bar: when labelSize is at least 2×maxTextSize it
            // becomes exactly 2×maxTextSize; e.g. maxTextSize 15 and labelSize 40 give labelSize
            // 30 and progress 15.
            if (maxTextSize <= labelSize - maxTextSize) labelSize = 2 * maxTextSize
            val txtProgress = labelSize - maxTextSize
            if (txtSeekBar.progress != txtProgress) txtSeekBar.progress = txtProgress
        }

        // Rebuilds the sample list and adapter, then persists, so every switch or grid change ends
        // with fresh previews and stored sizes.
        loadApps(columnCount)
        updateGridLayout()
        applySizes()
    }

    private fun applyCardBackground() {
        // Cleared first so that a disabled card option, or a card color with alpha 5 or less,
        // leaves no background.
        gridView.background = null
        if (!AppSettings.sharedPrefs.getBoolean("CARDBKGRND", false)) return
        if (Color.alpha(AppSettings.sharedPrefs.getInt("CARDBKGRNDCLR", Color.WHITE)) <= 5) return
        // The card takes its alpha from the color's alpha channel and its tint from the whole
        // color through SRC_ATOP, which paints only over the drawable's own opaque pixels.
        val bgDrawable = IconCache.load(this, R.drawable.card)!!
        bgDrawable.alpha = Color.alpha(AppSettings.sharedPrefs.getInt("CARDBKGRNDCLR", Color.WHITE))
        bgDrawable.setColorFilter(AppSettings.sharedPrefs.getInt("CARDBKGRNDCLR", Color.WHITE), PorterDuff.Mode.SRC_ATOP)
        gridView.background = bgDrawable
    }

    private fun applyTextSizes() {
        // Forcing needsRefresh makes the first holder recompute the shared icon params; later
        // holders in the loop skip that step because configureImageView clears the flag.
        needsRefresh = true
        // A hidden label gets size 0 rather than being removed from the layout.
        val size: Int = if (isLabelSwitchOn()) labelSize else 0
        for (viewHolder in viewHolders!!) {
            val imageView = viewHolder.iconView
            if (needsRefresh) {
                configureImageView(imageView)
            }
            viewHolder.labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
            viewHolder.holderLayout.layoutParams = labelLayoutParams
        }
    }

    private fun updateLabelColors() {
        for (viewHolder in viewHolders!!) {
            viewHolder.labelView.setTextColor(currentTextColor())
        }
    }

    /**
     * Persists visibility at once. Hiding the label sets labelSize to 0 and turns icons on if both
     * would be hidden, so at least one stays shown. Showing the label again restores its last
     * visible size from the current key.
     */
    private fun onLabelSwitchChanged(isOn: Boolean) {
        AppSettings.sharedPrefs.edit().putBoolean(txtVisibleKey, isOn).apply()
        txtSeekBar.isEnabled = isOn
        findViewById<View>(R.id.label_colour).isEnabled = isOn
        if (!isOn) {
            labelSize = 0
            if (!isIconSwitchOn()) {
                iconSwitch.isChecked = true
            }
        } else {
            labelSize = getSavedTextSizeCurrent()
        }
        updateSeekBars()
    }

    /**
     * Mirrors the label handler. Hiding icons sets iconHeight to 0 and forces labels on if they
     * were off; showing icons restores the last visible height.
     */
    private fun onIconSwitchChanged(isOn: Boolean) {
        AppSettings.sharedPrefs.edit().putBoolean(imgVisibleKey, isOn).apply()
        imgSeekBar.isEnabled = isOn
        if (!isOn) {
            iconHeight = 0
            if (!isLabelSwitchOn()) {
                labelSwitch.isChecked = true
            }
        } else {
            iconHeight = getSavedImgHeightCurrent()
        }
        updateSeekBars()
    }

    /**
     * One params object is shared by every item holder, so changing its height in
     * configureImageView resizes all of them; 50 px is only the height before the first
     * configuration.
     */
    private val labelLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50)
    /**
     * The TYPE extra; it selects keys, defaults, calculator, picker targets and commit callback
     * throughout.
     */
    private var type: String? = null
    /**
     * True when the shared icon params must be rebuilt from the next icon view. Each relayout pass
     * sets it first, and configureImageView clears it.
     */
    private var needsRefresh = true
    private var dockHeight = 0

    /**
     * Icon and label share the cell height: textHeight = cellWidth - iconHeight.
     */
    private var iconHeight = 0
    /**
     * Label area height, derived as cellWidth - iconHeight when the icon bar moves and in
     * applySizes, and stored under txtHeightKey.
     */
    private var textHeight = 0
    /**
     * Label text size in px; 0 while the label switch is off.
     */
    private var labelSize = 0
    /**
     * Non-null while a grid picker is open, which blocks opening a second one.
     */
    private var gridDialog: GridPickerDialog? = null
    /**
     * Sample items for the preview; loadApps rebuilds the list and AppListAdapter binds to it when
     * constructed.
     */
    private var apps: MutableList<AppDetail>? = null
    /**
     * Views built by the current adapter; the list is reset to empty each time an adapter is
     * created.
     */
    private var viewHolders: MutableList<ViewHolder>? = null
    private var rowCount = 0
    private var columnCount = 0

    /**
     * Available vertical space
     */
    private var availableHeight = 0
    /**
     * Available horizontal space
     */
    private var availableWidth = 0

    /**
     * Label width from the grid calculation, saved as text width.
     */
    private var spacing = 0

    /**
     * Item cell size in pixels.
     */
    private var cellWidth = 0

    /**
     * Smallest height for an icon in pixels.
     */
    private var minIconHeight = 0
    /**
     * Offset and range of the label size seek bar in pixels.
     */
    private var maxTextSize = 0
    /**
     * Grid showing sample items.
     */
    private lateinit var gridView: GridView
    /**
     * Whether the color picker edits the background color instead of the label color.
     */
    private var changingBackColor = false
    /**
     * Label color, read through currentTextColor and snapshotted by loadSavedValues.
     */
    private var textColor = 0
    /**
     * Switch to remove images from item.
     */
    private lateinit var iconSwitch: MySwitch

    private lateinit var labelSwitch: MySwitch
    private lateinit var imgSeekBar: SeekBar
    private lateinit var txtSeekBar: SeekBar
    private lateinit var textColorButtonView: View
    private lateinit var backColorButtonView: View
    private lateinit var gridTitleView: TextView
    /**
     * Set by folder, viewges and dock, while view and home leave it 0; only folder and viewges can
     * change it through the picker.
     */
    private var backColor = 0
    private lateinit var txtVisibleKey: String
    private lateinit var imgVisibleKey: String
    private lateinit var txtSizeCurrentKey: String
    private lateinit var imgHeightCurrentKey: String
    private lateinit var imgHeightKey: String
    private lateinit var txtSizeKey: String
    private lateinit var txtHeightKey: String
    /**
     * Values captured by loadSavedValues at start; only the change checks used by onDestroy
     * compare against them.
     */
    private var savedIconHeight = 0
    private var savedTextSize = 0
    private var savedTextColor = 0
    private var savedBackColor = 0
    private var savedRowCount = 0
    private var savedColumnCount = 0
    private var savedTextHeight = 0
    /**
     * Doubled and halved text ranges from loadGridLayout; updateSeekBars picks one depending on
     * the icon switch.
     */
    private var halfMaxTextSize = 0
    private var halfTextSizeStep = 0
    private var dp1 = 0

    /**
     * Taken from the first icon view configured in each pass, then assigned to every icon view so
     * that all share one size.
     */
    private lateinit var iconLayoutParams: ViewGroup.LayoutParams

    private fun applySizes() {
        // e.g. cellWidth 200 and iconHeight 120 store textHeight 80; the calls below then store
        // every size under this type's keys.
        textHeight = cellWidth - iconHeight

        saveImgHeight(iconHeight)
        saveTextHeight(textHeight)
        saveLabelSize(labelSize)
        saveTextWidth(spacing)
        // These two write only while their switch is on, keeping the size to restore when it comes
        // back.
        saveImgHeightCurrent()
        saveCurrentTextSize()
    }

    private fun resetItemLayouts() {
        needsRefresh = true
        // Errors during relayout are logged rather than thrown, so a failing item does not close
        // the screen.
        try {
            for (viewHolder in viewHolders!!) {
                if (needsRefresh) configureImageView(viewHolder.iconView)
                viewHolder.iconView.layoutParams = iconLayoutParams
                viewHolder.holderLayout.layoutParams = labelLayoutParams
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /**
     * Rebuilds the grid with the current column count.
     */
    private fun updateGridLayout() {
        needsRefresh = true
        // numColumns equals the sample count from loadApps, so the preview is a single row.
        gridView.numColumns = columnCount
        if (type == "viewges") {
            val gridViewLayoutParams = gridView.layoutParams as LinearLayout.LayoutParams
            // The gesture grid is sized as columnCount fifths of the width; e.g. 1000 px and 2
            // columns give 200 × 2 = 400 px.
            gridViewLayoutParams.width = (availableWidth / 5) * columnCount
            gridView.layoutParams = gridViewLayoutParams
        }

        // A new adapter recreates viewHolders and captures the label size in force now.
        gridView.adapter = AppListAdapter(this)
    }

    /**
     * @param columnCount Fetch enough apps to fill grid.
     */
    private fun loadApps(columnCount: Int) {
        // Replaced rather than cleared, so an adapter built earlier keeps its own list.
        apps = ArrayList()
        val installedApps = AppSettings.appList!!

        // Add regular apps
        for (installedApp in installedApps) {
            // Folder entries (className equal to folderKey) are skipped; only icon and label are
            // copied.
            if (installedApp.className != AppSettings.folderKey) {
                val app = AppDetail()
                app.icon = installedApp.icon
                app.label = installedApp.label
                apps!!.add(app)
            }
            // Checked after each entry, so collecting stops as soon as columnCount items exist.
            if (apps!!.size >= columnCount) break
        }

        // If user has less than required apps, fill grid with placeholder items
        while (apps!!.size < columnCount) {
            val app = AppDetail()
            app.icon = IconCache.load(this, R.drawable.aug_launcher)
            app.label = getString(R.string.app)
            apps!!.add(app)
        }
    }

    private fun loadGridLayout() {
        // Each calculator returns an Int array. For every type except viewges, indices 0–5 are
        // cellWidth, minIconHeight, maxTextSize, iconHeight, textHeight and spacing. viewges reads
        // maxTextSize from index 1 and minIconHeight from index 2, and leaves spacing as it was.
        when (type) {
            "view" -> {
                val value = GridLayoutCalculator.INSTANCE.computeGridLayout(availableHeight, availableWidth, rowCount, columnCount, iconHeight)
                cellWidth = value[0]
                minIconHeight = value[1]
                maxTextSize = value[2]
                iconHeight = value[3]
                textHeight = value[4]
                spacing = value[5]
                // Only the view and home titles show a row count.
                gridTitleView.text = String.format(getString(R.string.n_rows_n_columns), rowCount, columnCount)
            }
            "home" -> {
                val value = GridLayoutCalculator.INSTANCE.computeHomeGridLayout(availableHeight, availableWidth, rowCount, columnCount, iconHeight)
                cellWidth = value[0]
                minIconHeight = value[1]
                maxTextSize = value[2]
                iconHeight = value[3]
                textHeight = value[4]
                spacing = value[5]
                gridTitleView.text = String.format(getString(R.string.n_rows_n_columns), rowCount, columnCount)
            }
            "folder" -> {
                val value = GridLayoutCalculator.INSTANCE.computeWidgetLayout(availableWidth, columnCount, iconHeight)
                cellWidth = value[0]
                minIconHeight = value[1]
                maxTextSize = value[2]
                iconHeight = value[3]
                textHeight = value[4]
                spacing = value[5]
                gridTitleView.text = String.format(getString(R.string.n_columns), columnCount)
            }
            "viewges" -> {
                val value = GridLayoutCalculator.INSTANCE.computeFolderLayout(availableWidth, iconHeight)
                cellWidth = value[0]
                maxTextSize = value[1]
                minIconHeight = value[2]
                iconHeight = value[3]
                textHeight = value[4]
                gridTitleView.text = String.format(getString(R.string.n_columns), columnCount)
            }
            "dock" -> {
                val value = GridLayoutCalculator.INSTANCE.computeAppGridLayout(availableWidth, columnCount, dockHeight, iconHeight)
                cellWidth = value[0]
                minIconHeight = value[1]
                maxTextSize = value[2]
                iconHeight = value[3]
                textHeight = value[4]
                spacing = value[5]
                gridTitleView.text = String.format(getString(R.string.n_columns), columnCount)
            }
        }

        // Halving feeds the seek bar ranges: e.g. minIconHeight 80 and maxTextSize 30 become
        // minIconHeight 40, halfTextSizeStep 15, maxTextSize 15 and halfMaxTextSize 30. Integer
        // division floors odd values, so 31 gives 15 and 30.
        minIconHeight /= 2
        halfTextSizeStep = (maxTextSize / 2)
        maxTextSize /= 2
        halfMaxTextSize = maxTextSize * 2

        // Runs again after every grid change, so the bars, samples and stored sizes follow the new
        // limits.
        updateSeekBars()
    }

    /**
     * Public and taking a View, the shape an android:onClick handler needs; the flag tells
     * onColorPicked which color the result is for.
     */
    fun changebkclr(v: View) {
        changingBackColor = true
        ColorPickerDialog(this, backColor, this).show()
    }

    fun changetxtclr(v: View) {
        showTextColorPicker()
    }

    private fun currentTextColor(): Int {
        return textColor
    }

    /**
     * Clears the flag so that a picker opened earlier for the background does not route this
     * result there.
     */
    private fun showTextColorPicker() {
        changingBackColor = false
        ColorPickerDialog(this, currentTextColor(), this).show()
    }

    override fun onColorPicked(dialog: ColorPickerDialog, color: Int) {
        // Background results are stored only for folder and viewges; for any other type the method
        // returns without touching views or fields.
        if (changingBackColor) {
            var newBackColor = color
            when (type) {
                "folder" -> {
                    // Keep folder backgrounds at least partly opaque
                    if (Color.alpha(newBackColor) < 100) newBackColor = Color.argb(100, Color.red(color), Color.green(color), Color.blue(color))
                    AppSettings.sharedPrefs.edit().putInt("FOLDERBACKCLR", newBackColor).apply()
                }

                "viewges" -> {
                    AppSettings.sharedPrefs.edit().putInt("HOMEGESBACK", newBackColor).apply()
                }

                else -> return
            }
            gridView.setBackgroundColor(newBackColor)
            backColorButtonView.setBackgroundColor(newBackColor)
            backColor = newBackColor
            // Returns early so that the text color below stays unchanged.
            return
        } else {
            when (type) {
                "view" -> {
                    AppSettings.sharedPrefs.edit().putInt("TXTCLR", color).apply()
                }

                "dock" -> {
                    AppSettings.sharedPrefs.edit().putInt("DOCKTXTCLR", color).apply()
                }

                "home" -> {
                    AppSettings.sharedPrefs.edit().putInt("HOMETXTCLR", color).apply()
                }

                "folder" -> {
                    AppSettings.sharedPrefs.edit().putInt("FOLDERTXTCLR", color).apply()
                }

                "viewges" -> {
                    AppSettings.sharedPrefs.edit().putInt("GESTXTCLR", color).apply()
                }
            }
        }
        // After persisting, the button, textColor and every sample label take the new color, and
        // hasChanges then sees it through textColor.
        textColorButtonView.setBackgroundColor(color)
        textColor = color
        updateLabelColors()
    }

    override fun onDestroy() {
        // A size, grid or text color change runs the full commit for this type, and home passes
        // whether rows or columns changed. A background-only change commits only for folder and
        // viewges, passing false for gestures. Nothing runs when everything matches the start
        // snapshot.
        if (hasChanges()) {
            when (type) {
                "view" -> {
                    AppSettings.launcherCallbacks!!.commitView()
                }
                "dock" -> {
                    AppSettings.launcherCallbacks!!.commitDock(true)
                }
                "home" -> {
                    AppSettings.launcherCallbacks!!.commitHome(savedRowCount != rowCount || savedColumnCount != columnCount)
                }
                "viewges" -> {
                    AppSettings.launcherCallbacks!!.commitGestures(true)
                }
                "folder" -> {
                    AppSettings.launcherCallbacks!!.commitFolder()
                }
            }
        } else if (isBackColorChanged()) {
            when (type) {
                "folder" -> {
                    AppSettings.launcherCallbacks!!.commitFolder()
                }
                "viewges" -> {
                    AppSettings.launcherCallbacks!!.commitGestures(false)
                }
            }
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Finishing leads to onDestroy, where any changes are committed.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun screengrid(v: View) {
        // Ignores taps while a picker is open; onSelected clears the field.
        if (gridDialog != null) return
        // type!! throws if the TYPE extra was missing.
        gridDialog = GridPickerDialog(this, type!!, rowCount, columnCount, object : GridPickerDialog.ResultListener {
            // The type parameter shadows the activity field, so the keys below depend on the value
            // the dialog passes back.
            override fun onSelected(previousColumnCount: Int, previousRowCount: Int, selectedColumnCount: Int, selectedRowCount: Int, type: String?) {
                gridDialog = null
                // If columns or rows changed
                if (previousRowCount != selectedRowCount || previousColumnCount != selectedColumnCount) {
                    columnCount = selectedColumnCount
                    rowCount = selectedRowCount
                    val edit = AppSettings.sharedPrefs.edit()
                    // Only view and home store a row count.
                    if (type == "view") {
                        edit.putInt("ROWNO", rowCount)
                    } else if (type == "home") {
                        edit.putInt("HOMEROWNO", rowCount)
                    }
                    when (type) {
                        "view" -> {
                            edit.putInt("COLUMNNO", columnCount)
                        }
                        "home" -> {
                            edit.putInt("HOMECOLUMNNO", columnCount)
                        }
                        "viewges" -> {
                            edit.putInt("GESCOLUMNNO", columnCount)
                        }
                        "folder" -> {
                            edit.putInt("FOLDERCLNNO", columnCount)
                        }
                        "dock" -> {
                            edit.putInt("DOCKITEMSNO", columnCount)
                        }
                    }
                    edit.apply()
                    // Recomputes cell and size limits for the new grid, which rebuilds the samples
                    // and persists the sizes.
                    loadGridLayout()
                }
            }
        })
    }

    /**
     * Shows sample items with the current icon and label sizes.
     */
    private inner class AppListAdapter(context: Context) : ArrayAdapter<AppDetail?>(context, R.layout.list_item, apps!!) {
        /**
         * Captured once per adapter; later label changes reach existing items through
         * applyTextSizes instead.
         */
        private val labelTextSize: Int = if (isLabelSwitchOn()) labelSize else 0
        private lateinit var iconView: ImageView
        private lateinit var labelView: TextView
        private lateinit var holderLayout: LinearLayout

        /**
         * Only a null row is built and registered in viewHolders; a recycled row is returned as it
         * is. Each new item shares iconLayoutParams and labelLayoutParams, and while needsRefresh
         * is set, the first item built supplies the icon params.
         */
        override fun getView(position: Int, row: View?, parent: ViewGroup): View {
            var view = row
            if (row == null) {
                // Inflate a row (item) in the grid
                view = layoutInflater.inflate(R.layout.list_item, null, false)
                holderLayout = view.findViewById(R.id.item_app_holder)
                iconView = view.findViewById(R.id.item_app_icon)
                labelView = view.findViewById(R.id.item_app_label)
                if (needsRefresh) configureImageView(iconView)
                iconView.layoutParams = iconLayoutParams
                holderLayout.layoutParams = labelLayoutParams
                try {
                    // Falls back to a built-in icon when reading the item throws.
                    iconView.setImageDrawable(apps!![position]!!.icon)
                } catch (e: Exception) {
                    iconView.setImageResource(R.drawable.android_icon)
                }
                labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize.toFloat())
                labelView.setTextColor(currentTextColor())
                try {
                    labelView.text = apps!![position]!!.label
                } catch (e: Exception) {
                    labelView.setText(R.string.app)
                }

                viewHolders!!.add(ViewHolder(iconView, holderLayout, labelView))
            }
            return view!!
        }

        init {
            // Each new adapter starts an empty holder list, so later restyling reaches only the
            // views that this adapter builds.
            viewHolders = null
            viewHolders = ArrayList()
        }
    }

    /**
     * Holds the three views of one sample item so that seek bar and color changes can restyle it
     * in place.
     */
    private class ViewHolder internal constructor(val iconView: ImageView, val holderLayout: LinearLayout, val labelView: TextView)
}
