/*
 * Lets the user change the icon and label of one launcher item (a plain app, a folder-key item or
 * a shortcut-prefix item), named by the packageName, className, id and from extras. onCreate reads
 * the extras and populate loads the current values, either from the drag_drop_table row or from
 * ItemDataHelper. It also fills the list with image-source apps. Picking an image comes back
 * through onActivityResult, while the label dialog and the reset buttons edit state in place.
 * Every edit goes through saveChanges, which writes to storage and sets changed; onStop then sends
 * the final result to LauncherState.launcherCallbacks when the activity finishes.
 */
package g.app.gl.al.activity

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

import app.gl.dialog.R
import app.gl.dialog.AppDetail
import app.gl.dialog.AppLauncher
import app.gl.dialog.DeleteIconTask
import app.gl.dialog.ErrorLogger
import app.gl.dialog.InputDialog
import app.gl.dialog.InputDialog.InputListener
import app.gl.dialog.AppSettings as LauncherState
import app.gl.dialog.ThemeManager

import app.appinfo.AppInfoProvider
import data.ItemDataHelper
import app.icons.AppDatabase
import app.icons.CursorUtils
import app.icons.IconCache

import java.util.Collections

class IconEdit : AppCompatActivity() {
    private lateinit var iconView: ImageView
    private lateinit var labelView: TextView
    private lateinit var resetIconView: TextView
    private lateinit var resetLabelView: TextView
    private lateinit var listView: ListView

    /**
     * Set by every saveChanges call; onStop notifies the launcher only when this is true.
     */
    private var changed = false

    private var appDetail: AppDetail? = null

    /**
     * Set by image picks and icon resets but not by label edits, and passed to the launcher
     * callbacks along with the result.
     */
    private var iconChanged = false
    /**
     * Kept so that opening a new dialog dismisses the previous one, and so that onInput can show
     * the rule error on the same dialog.
     */
    private var inputDialog: InputDialog? = null

    /**
     * Compared with LauncherState.homeTag to choose between the drag_drop_table path and the
     * ItemDataHelper path.
     */
    private var from: String? = ""
    /**
     * The label value that gets stored, as opposed to state.label, which is the text shown. It
     * holds LauncherState.overlayTag whenever the item should use its default label.
     */
    private var label: String? = ""

    /**
     * Backs the list adapter: index 0 is always the entry added last in loadAppList, and the rest
     * are theme apps sorted by label.
     */
    private val items = ArrayList<AppDetail>()

    /**
     * Each category is queried with ACTION_MAIN in queryLauncherThemes; a package that matches
     * several categories ends up as one list entry.
     */
    private val themeCategories = arrayOf(
            "com.anddoes.launcher.THEME",
            "com.teslacoilsw.launcher.THEME",
            "com.gau.go.launcherex.theme",
            "org.adw.launcher.THEMES"
    )

    private val state = ItemState()
    /**
     * Filled only by loadAppDetail, so it stays at its initial value for folder-key and
     * shortcut-prefix items.
     */
    private var defaultLabel = ""

    /**
     * Needs appDetail, which loadAppDetail sets only for plain apps.
     */
    private fun applyDefaultIcon() {
        state.icon = appDetail!!.icon
    }

    /**
     * Input containing '[', ']' or '!' is rejected with the custom_label_rule error. Input equal
     * to the shown label returns true without saving, so changed stays as it was. For example, if
     * a plain app's defaultLabel is "Camera" and the user types "Camera", the stored label becomes
     * overlayTag and reset is disabled, while the view still shows "Camera".
     */
    private fun showLabelDialog(title: String) {
        inputDialog?.dismiss()
        inputDialog = InputDialog(this, object : InputListener {
            override fun onInput(input: String): Boolean {
                return if (input.contains("[")
                        || input.contains("]")
                        || input.contains("!")) {
                    inputDialog!!.showError(getString(R.string.custom_label_rule))
                    false
                } else {
                    if (state.label == input) return true
                    label = input
                    setResetLabelEnabled(true)
                    // Typing the default label back stores overlayTag, so the item follows the
                    // app's default label instead of keeping a fixed copy.
                    if (isPlainApp()) {
                        if (defaultLabel == input) {
                            label = LauncherState.overlayTag
                            setResetLabelEnabled(false)
                        }
                    }
                    labelView.text = input
                    state.label = input
                    // Runs after both label and state.label are set, because the folder path
                    // writes state.label while the other paths write label.
                    saveChanges()
                    true
                }
            }
        }, state.label!!, getString(R.string.label_label), title, "")
        inputDialog!!.show()
    }

    /**
     * rebuildIcon runs before loadIcon, so the drawable returned is loaded after the rebuild.
     */
    private fun loadPackIcon(): Drawable? {
        // Used by resetIcon for folder-key items that do not come from the home screen.
        DeleteIconTask().rebuildIcon(state.packageName!!)
        return DeleteIconTask().loadIcon(state.packageName, this)!!.drawable
    }

    private fun loadDefaultIcon(): Drawable? {
        // Used by resetIcon for folder-key items that come from the home screen (the
        // drag_drop_table path).
        AppLauncher().rebuildIcon(state.packageName!!)
        return AppLauncher().loadIcon(state.packageName, this).drawable
    }

    /**
     * Decodes the stored icon column of the item's row. Only the first row is used, and the result
     * is null when there is no row or the bytes do not decode. resetIcon uses it for
     * shortcut-prefix items.
     */
    private fun loadCustomIcon(): Drawable? {
        val cursor = AppDatabase.database.rawQuery("SELECT icon FROM drag_drop_table WHERE id=" + state.id, null)
        while (cursor.moveToNext()) {
            val icon = decodeIcon(cursor.getBlob(0))
            cursor.close()
            return icon
        }
        cursor.close()
        return null
    }

    private fun loadAppDetail() {
        val pendingAppDetail = AppInfoProvider.getAppDetail(state.packageName!!, state.className!!)
        appDetail = pendingAppDetail
        // The !! throws if the provider finds no detail for the package/class pair.
        defaultLabel = pendingAppDetail!!.defaultLabel
    }

    private fun loadAppList() {
        val pm = packageManager
        val themes = queryLauncherThemes(pm)
        // Keys are package names, so there is one entry per package even when it answered several
        // theme categories.
        for (packageName: String in themes.keys) {
            val info = themes[packageName]!!
            val item = AppDetail()
            item.packageName = info.activityInfo.packageName
            item.className = info.activityInfo.name
            item.label = info.activityInfo.loadLabel(pm!!).toString()
            // Exceptions from the resource lookup are swallowed, and the null icon then falls
            // through to activityInfo.loadIcon below.
            try {
                item.icon = pm.getDrawable(item.packageName!!, info.activityInfo.iconResource, null)
            }
            catch (e: Exception) {
            }
            if (item.icon == null) {
                item.icon = info.activityInfo.loadIcon(pm)
            }
            items.add(item)
        }
        // Sorting runs before the fixed entry is inserted, so that entry stays at position 0,
        // which the click handler depends on.
        Collections.sort(items, LabelComparator)

        val defIcon = AppDetail()
        // Uses this app's own package, with HomeActivity as the class.
        defIcon.packageName = packageName
        defIcon.className = HomeActivity::class.java.canonicalName
        defIcon.label = getString(R.string.pick_from_gallery)
        defIcon.icon = IconCache.load(this, R.mipmap.ic_launcher)
        items.add(0, defIcon)
    }

    /**
     * A null array (the !! throws inside the try) and undecodable bytes both give null, so callers
     * can treat "no icon" the same way in every case.
     */
    private fun decodeIcon(data: ByteArray?): Drawable? {
        try {
            val bitmap = BitmapFactory.decodeByteArray(data!!, 0, data.size) ?: return null
            return BitmapDrawable(resources, bitmap)
        }
        catch (e: Exception) {
            return null
        }
    }

    /**
     * Results from later categories overwrite earlier ones for the same package. For example, a
     * package that answers both the first and the fourth category keeps the ResolveInfo from the
     * fourth query.
     */
    private fun queryLauncherThemes(pm: PackageManager?): HashMap<String, ResolveInfo> {
        val map = HashMap<String, ResolveInfo>()
        for (category in themeCategories) {
            val themeIntent = Intent(Intent.ACTION_MAIN)
            themeIntent.addCategory(category)
            val list = pm!!.queryIntentActivities(themeIntent, PackageManager.GET_META_DATA)
            for (info in list) {
                val packageName = info.activityInfo.packageName
                map[packageName] = info
            }
        }
        return map
    }

    /**
     * A disabled button stays visible but is dimmed to 0.2 alpha and ignores clicks.
     */
    private fun setResetIconEnabled(enabled: Boolean) {
        resetIconView.alpha = if (enabled) 1f else 0.2f
        resetIconView.isEnabled = enabled
    }

    /**
     * A plain app is neither the folder-key class nor a class starting with the shortcut prefix. Only
     * plain apps use defaultLabel and appDetail.
     */
    private fun isPlainApp(): Boolean {
        return !isFolder() && !isShortcut()
    }

    private fun isFolder(): Boolean {
        return state.className == LauncherState.folderKey
    }

    private fun isDragDropItem(): Boolean {
        return from == LauncherState.homeTag
    }

    private fun isShortcut(): Boolean {
        // className is non-empty here because onCreate finishes early otherwise.
        return state.className!!.startsWith(LauncherState.shortcutPrefix)
    }

    private fun setResetLabelEnabled(enabled: Boolean) {
        resetLabelView.alpha = if (enabled) 1f else 0.2f
        resetLabelView.isEnabled = enabled
    }

    /**
     * There are two storage paths. Home-screen items update the label and current_icon columns of
     * their drag_drop_table row, storing the icon as bytes. Other items store the label and the
     * customIcon drawable through ItemDataHelper. Before that, plain apps set the hasCustomIcon
     * flag on appDetail, while folder-key and shortcut-prefix items update folder.name by
     * packageName with the shown label.
     */
    private fun saveChanges() {
        changed = true
        if (isDragDropItem()) {
            val values = ContentValues()
            values.put("label", label)
            values.put("current_icon", state.customIconBytes)
            AppDatabase.database.update("drag_drop_table", values, "id=?", arrayOf(state.id.toString()))
        } else {
            if (isPlainApp()) {
                appDetail!!.hasCustomIcon = state.customIconBytes != null
            } else {
                val database = AppDatabase.getWritableDatabase()
                database.execSQL("UPDATE folder SET name=? WHERE id=?", arrayOf<Any?>(state.label!!, state.packageName))
            }
            ItemDataHelper.saveLabel(state.packageName!!, state.className!!, label)
            ItemDataHelper.saveIcon(state.packageName!!, state.className!!, state.customIcon)
        }
    }

    private fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Order matters: loadAppDetail must run before defaultLabel and applyDefaultIcon are used
     * below, and both reset buttons start disabled until a custom value is found.
     */
    private fun populate() {
        loadAppList()

        setResetIconEnabled(false)
        setResetLabelEnabled(false)

        if (isPlainApp()) {
            loadAppDetail()
        }

        if (isDragDropItem()) {
            val cursor = AppDatabase.database.rawQuery("SELECT * FROM drag_drop_table WHERE id=" + state.id, null)
            while (cursor.moveToNext()) {
                // Columns are read by position (8 label, 9 custom icon, 10 original icon), so this
                // depends on the drag_drop_table column order.
                state.label = cursor.getString(8)
                state.customIconBytes = cursor.getBlob(9)
                state.iconBytes = cursor.getBlob(10)
                // An empty blob counts as no custom icon, just like null.
                if (state.customIconBytes != null && state.customIconBytes!!.isNotEmpty()) {
                    state.icon = decodeIcon(state.customIconBytes)
                    setResetIconEnabled(true)
                } else if (isShortcut()) {
                    state.icon = decodeIcon(state.iconBytes)
                }
                break
            }
            cursor.close()
            // Copied before normalisation, so a null stored label is turned into overlayTag just
            // below.
            label = state.label
            if (state.icon == null) {
                if (isFolder()) {
                        state.icon = AppLauncher().loadIcon(state.packageName, this).drawable
                } else if (isPlainApp()) {
                    applyDefaultIcon()
                }
            }
            // A null or overlayTag label means "use the default": the stored label becomes
            // overlayTag, and only plain apps show defaultLabel in its place.
            if (state.label == null || state.label == LauncherState.overlayTag) {
                label = LauncherState.overlayTag
                if (isPlainApp()) {
                    state.label = defaultLabel
                }
            } else {
                if (isPlainApp()) {
                    setResetLabelEnabled(true)
                }
            }
        } else {
            state.customIcon = ItemDataHelper.loadIcon(state.packageName!!, state.className!!)
            state.customIconBytes = ThemeManager.toBytes(state.customIcon)
            // state.icon is still null on this first load, so the result is the saved custom icon
            // or null, and the null case falls to the defaults below.
            state.icon = state.customIcon ?: state.icon
            state.label = ItemDataHelper.loadLabel(state.packageName!!, state.className!!) ?: state.label
            label = state.label
            if (state.icon == null) {
                if (isFolder()) {
                    state.icon = DeleteIconTask().loadIcon(state.packageName, this)!!.drawable
                } else if (isPlainApp()) {
                    applyDefaultIcon()
                }
            } else {
                // Reached only when a custom icon was loaded, since state.icon came from
                // customIcon.
                setResetIconEnabled(true)
            }
            if (state.label == null || state.label == LauncherState.overlayTag) {
                if (isFolder()) {
                    val database = AppDatabase.getWritableDatabase()
                    val cursor = database.rawQuery("SELECT * FROM folder WHERE id=?", arrayOf(state.packageName!!))
                    // Folders take the name from folder column 1 and fall back to folder_no_name
                    // when there is no matching row.
                    state.label = if (CursorUtils.hasRows(cursor)) {
                        if (cursor.moveToNext()) {
                            cursor.getString(1)
                        } else getString(R.string.folder_no_name)
                    } else getString(R.string.folder_no_name)
                    cursor.close()
                } else {
                    label = LauncherState.overlayTag
                    state.label = defaultLabel
                }
            } else {
                if (isPlainApp()) {
                    setResetLabelEnabled(true)
                }
            }
        }

        // If no icon could be resolved, for example a shortcut-prefix row with neither blob set,
        // the views and the list are left unfilled.
        if (state.icon == null) return

        iconView.setImageDrawable(state.icon)
        labelView.text = state.label

        val adapter = object : ArrayAdapter<AppDetail>(this, R.layout.diy_list_item, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var view = convertView
                // Reuses convertView when the list recycles one and inflates a new row only when
                // there is none.
                if (view == null) view = LayoutInflater.from(context).inflate(R.layout.diy_list_item, null, false)
                val label = view!!.findViewById<TextView>(R.id.diy_item_TextView)
                val icon = view.findViewById<ImageView>(R.id.diy_item_ImageView)
                label.text = items[position].label
                icon.setImageDrawable(items[position].icon)
                return view
            }
        }
        listView.adapter = adapter
        listView.setOnItemClickListener { parent: AdapterView<*>, _, position: Int, _ ->
            try {
                // the first entry opens the own icon editor, the others pick an image from the chosen app
                if (position == 0) {
                    // Hands the item's id, names, shown label, stored label and from value to
                    // WallpaperSet, then finishes, so this screen is replaced rather than stacked.
                    val intent = Intent(this, WallpaperSet::class.java)
                        val bundle = Bundle()
                        bundle.putInt("id", state.id)
                        bundle.putString("packageName", state.packageName)
                        bundle.putString("className", state.className)
                        bundle.putString("currentLabel", state.label)
                        bundle.putString("label", label)
                        bundle.putString("from", from)
                        bundle.putString("which", "DIYicon")
                        intent.putExtras(bundle)
                        startActivity(intent)
                        finish()
                } else {
                    val item = parent.adapter.getItem(position) as AppDetail
                    // Asks only the chosen app for an image with ACTION_PICK and falls back to
                    // ACTION_GET_CONTENT when no activity in that package resolves the pick
                    // intent.
                    var intent = Intent(Intent.ACTION_PICK)
                    intent.type = "image/*"
                    intent.setPackage(item.packageName)
                    if (intent.resolveActivity(packageManager) == null) {
                        intent = Intent(Intent.ACTION_GET_CONTENT)
                        intent.type = "image/*"
                        intent.setPackage(item.packageName)
                    }
                    startActivityForResult(intent, 10)
                }
            } catch (e: Exception) {
                // Covers a failed start, for example when neither intent resolves in that package.
                showToast(getString(R.string.cant_pick_icon))
                ErrorLogger.log(e)
            }
        }
    }

    /**
     * The View parameter only matches the layout onClick signature and is not used.
     */
    fun changeLabel(view: View) {
        showLabelDialog(getString(R.string.enter_new_label))
    }

    /**
     * Every RESULT_OK is treated as an image pick, whatever the requestCode. The picked bitmap is
     * shaped by ThemeManager.toIcon and badged for state.userId's user. State is updated before
     * saveChanges, because saveChanges reads customIcon and customIconBytes. Folder-key icons are
     * then rebuilt in whichever store matches their path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            try {
                val uri = data!!.data
                val bm = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                val bitmap = ThemeManager.toIcon(this, bm)
                val badge = packageManager!!.getUserBadgedIcon(bitmap, LauncherState.getUserHandleFor(state.userId))
                iconView.setImageDrawable(badge)
                state.customIcon = badge
                state.customIconBytes = ThemeManager.toBytes(badge)
                iconChanged = true
                saveChanges()
                setResetIconEnabled(true)
                if (isFolder()) {
                    if (isDragDropItem()) {
                            AppLauncher().rebuildIcon(state.packageName!!)
                    } else {
                            DeleteIconTask().rebuildIcon(state.packageName!!)
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate for it to take effect on this activity.
        setTheme(ThemeManager.currentTheme())
        super.onCreate(savedInstanceState)
        intent.apply {
            state.packageName = getStringExtra("packageName")
            state.className = getStringExtra("className")
            from = getStringExtra("from")
            // A missing id extra becomes 0.
            state.id = getIntExtra("id", 0)
        }
        // Returns before setContentView, so the lateinit views are never touched for an incomplete
        // intent.
        if (state.packageName.isNullOrEmpty() || state.className.isNullOrEmpty()) { finish(); return }
        setContentView(R.layout.icon_edit)
        ThemeManager.applyTo(this)

        iconView = findViewById(R.id.icon_edit_icon)
        labelView = findViewById(R.id.icon_edit_label)
        resetIconView = findViewById(R.id.icon_edit_reset_icon)
            resetIconView.setBackgroundResource(ThemeManager.buttonBackground)
        resetIconView.setTextColor(ThemeManager.buttonTextColor)
        resetLabelView = findViewById(R.id.icon_edit_reset_label)
            resetLabelView.setBackgroundResource(ThemeManager.buttonBackground)
        resetLabelView.setTextColor(ThemeManager.buttonTextColor)
        listView = findViewById(R.id.icon_edit_list)

            val accentBg = ThemeManager.accentColor
            findViewById<View>(R.id.diy_host).setBackgroundResource(accentBg)
            listView.setBackgroundResource(accentBg)

        // Label reset is hidden for the folder-key class and for shortcut-prefix classes, so only
        // plain apps can reset their label.
        if (state.className != LauncherState.folderKey) {
            if (state.className!!.startsWith(LauncherState.shortcutPrefix)) {
                resetLabelView.visibility = View.GONE
            }
        } else {
            resetLabelView.visibility = View.GONE
        }

        // Runs last, because populate writes into the views bound above.
        populate()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStop() {
        // Runs only when the activity is finishing and something was saved. Home-screen items send
        // the icon bytes and the stored label, which may be overlayTag, while others send the
        // displayed drawable and the shown label.
        if (isFinishing && changed) {
            if (isDragDropItem()) {
                LauncherState.launcherCallbacks!!.updateDragDrop(state.id, state.customIconBytes, label!!, iconChanged)
            } else {
                LauncherState.launcherCallbacks!!.updateApp(state.packageName!!, state.className!!, iconView.drawable, state.label!!, iconChanged)
            }
        }
        super.onStop()
    }

    fun resetIcon(view: View) {
        // The icon source after reset depends on the item kind: folder-key items reload through
        // AppLauncher or DeleteIconTask, plain apps use appDetail's icon, and shortcut-prefix
        // items use the stored drag_drop_table icon.
        state.customIconBytes = null
        state.customIcon = null
        iconChanged = true
        saveChanges()
        if (isFolder()) {
            if (isDragDropItem()) {
                state.icon = loadDefaultIcon()
            } else {
                state.icon = loadPackIcon()
            }
        } else if (!isShortcut()) {
            applyDefaultIcon()
        } else {
            state.icon = loadCustomIcon()
        }
        iconView.setImageDrawable(state.icon)
        setResetIconEnabled(false)
    }

    /**
     * onCreate hides this button for folder-key and shortcut-prefix items, so in practice it runs
     * for plain apps. overlayTag is saved first, and only afterwards is the shown label replaced
     * with defaultLabel.
     */
    fun resetLabel(view: View) {
        label = LauncherState.overlayTag
        saveChanges()
        state.label = defaultLabel
        labelView.text = state.label
        setResetLabelEnabled(false)
    }

    /**
     * Compares labels ignoring case, so "camera" and "Camera" compare equal; a null label throws
     * through the !!.
     */
    private object LabelComparator : Comparator<AppDetail> {
        override fun compare(o1: AppDetail, o2: AppDetail): Int {
            return compareAppLabels(o1, o2)
        }

        private fun compareAppLabels(appOne: AppDetail, appTwo: AppDetail): Int {
            return appOne.label!!.compareTo(appTwo.label!!, true)
        }
    }

    /**
     * Holds the item being edited. Assigning packageName also recomputes userId (null for a null
     * or empty name).
     */
    class ItemState {
        var id: Int = 0
        var className: String? = null
        var label: String? = null
        var icon: Drawable? = null
        var customIcon: Drawable? = null
        var customIconBytes: ByteArray? = null
        var iconBytes: ByteArray? = null
        var userId: Long? = null
            private set
        var packageName: String? = null
            set(value) {
                field = value
                // Because userId is computed here, the assignment in onCreate fixes the user
                // handle that onActivityResult later uses to badge picked images.
                userId = if (value.isNullOrEmpty()) null else LauncherState.getUserIdFor(value)
            }
    }
}
