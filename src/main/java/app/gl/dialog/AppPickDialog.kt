/*
 * Shows a dialog for picking either an installed app or folder (app mode) or one of a fixed list
 * of launcher actions (service mode). It reports the choice through OnAppPickedListener together
 * with the caller's which tag. Construction reads colours from AppSettings.sharedPrefs and fills
 * items. initGrid then creates the adapter, which in app mode computes itemLetters and letterIndex
 * before buildSideIndex turns the letterIndex keys into a touchable letter column. Touching that
 * column drives onTouch, scrollToLetter and the fading bubble, while the grid's scroll listener
 * highlights the letters now on screen. Picking a lock action may then prompt for device admin or
 * accessibility access.
 */
package app.gl.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.icons.IconCache

/**
 * Serves as the touch listener of every side index letter view; the dialog is fully built by the
 * constructor and appears only when show() is called.
 */
class AppPickDialog(
    private val context: Context,
    private val listener: OnAppPickedListener,
    which: String,
    appMode: Boolean
) : View.OnTouchListener {

    /**
     * Overwritten from the constructor argument at the start of init, before anything reads it;
     * the adapter's layout choice, the title text and whether a side index exists all depend on
     * it.
     */
    private var appMode: Boolean = true
    private val dialogView: ViewGroup
    private var gridView: GridView? = null
    /**
     * Filled by loadItems or buildItems before initGrid runs; the adapter's super call
     * dereferences it, so it must be non-null by then. An empty list leaves the grid with no
     * adapter.
     */
    private var items: MutableList<AppDetail>? = null
    private val textColor: Int
    private val titleColor: Int
    private val backgroundColor: Int
    /**
     * Replaced in init by the text colour at alpha 70, e.g. black text gives argb(70, 0, 0, 0);
     * used for side index letters whose items are off screen.
     */
    private var dimColor: Int = 0x704B4B4B

    private val bubbleView: TextView?
    private var sideIndexViews: MutableList<TextView>? = null
    private var sideIndexLayout: LinearLayout? = null
    private var fadeAnimator: ObjectAnimator? = null
    /**
     * Keys of letterIndex in insertion order, that is, in the order each index entry first appears
     * in items.
     */
    private var letters: MutableList<String>? = null
    /**
     * One index entry per item position, so itemLetters[p] is the letter group of grid position p.
     */
    private var itemLetters: MutableList<String>? = null
    /**
     * Maps each index entry to the first item position that carries it; the LinkedHashMap keeps
     * the order in which the entries were first met.
     */
    private var letterIndex: HashMap<String, Int>? = null

    private val dialog: AlertDialog
    /**
     * Position in sideIndexViews of the letter touched on ACTION_DOWN; scrollToLetter starts its
     * search here on every move and never updates it.
     */
    private var sideIndexPos: Int = 0
    /**
     * Scratch objects reused by isViewAtY on each move event instead of being allocated per call.
     */
    private val touchRect = Rect()
    private val location = IntArray(2)

    /**
     * Builds the grid rows from items and, in app mode, derives the per-position letter data that
     * the side index and scroll listener rely on; the super call and itemLayoutId pick the same
     * layout from appMode.
     */
    private inner class AppListAdapter(mContext: Context) : ArrayAdapter<AppDetail>(
        mContext,
        if (appMode) R.layout.pick_apps_items else R.layout.pick_service_items,
        items!!
    ) {

        private val context: Context = mContext
        private val itemLayoutId: Int
        private val iconTint: Int
        private var iconView: ImageView? = null
        private var labelView: TextView? = null

        init {
            itemLayoutId = if (appMode) R.layout.pick_apps_items else R.layout.pick_service_items
            itemLetters = ArrayList<String>()
            letterIndex = LinkedHashMap<String, Int>()
            if (appMode) {
                // Example: labels Alpha, apple, Beta give itemLetters [A, A, B] and letterIndex
                // {A=0, B=2}; a folder at position 3 would add Fo=3.
                var position = 0
                val count = items!!.size
                while (position < count) {
                    val appDetail = items!!.get(position)
                    val label = appDetail.label
                    var index = label!!.substring(0, 1).uppercase()
                    // Folders are grouped under their own index entry
                    if (appDetail.className == AppSettings.folderKey) {
                        index = "Fo"
                    }

                    itemLetters!!.add(index)
                    // Remember the first position of each index letter
                    if (letterIndex!!.get(index) == null) {
                        letterIndex!!.put(index, position)
                    }

                    position++
                }
            }
            // The tint is applied only to service-mode rows, see getView.
            iconTint = AppSettings.sharedPrefs.getInt("DALERTICCLR", Color.BLACK)
        }

        // Each position is its own view type and getViewTypeCount returns the item count, so a
        // recycled view handed to getView was last used for that same position.
        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var currentView = view
            if (currentView == null) {
                currentView = LayoutInflater.from(context).inflate(itemLayoutId, null, false)
            }
            try {
                this.iconView = currentView!!.findViewById(R.id.item_app_icon)
                this.iconView!!.setImageDrawable(items!!.get(position).icon)
                // Service rows get the tinted icon and show the pro marker only for items flagged
                // isProOnly; app rows keep their own icon colours.
                if (!appMode) {
                    this.iconView!!.setColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP)
                    currentView.findViewById<View>(R.id.pro_text).visibility =
                        if (items!!.get(position).isProOnly) View.VISIBLE else View.INVISIBLE
                }
            } catch (e: Exception) {
                // If setting the row's icon throws, the row shows the default android icon
                // instead.
                this.iconView!!.setImageResource(R.drawable.android_icon)
            }
            try {
                this.labelView = currentView!!.findViewById(R.id.item_app_label)
                this.labelView!!.text = items!!.get(position).label
                this.labelView!!.setTextColor(textColor)
            } catch (e: Exception) {
                // If setting the label throws, the row shows the generic app string instead.
                this.labelView!!.setText(R.string.app)
            }
            return currentView!!
        }

        override fun getViewTypeCount(): Int {
            return count
        }
    }

    /**
     * Order matters: colours are read first because the adapter and side index use them, and items
     * are filled before initGrid because the adapter needs them. The dialog is created last, which
     * works because the click listener reads it only on a later click.
     */
    init {
        this.appMode = appMode
        val sharedPrefs = AppSettings.sharedPrefs
        textColor = sharedPrefs.getInt("DALERTTXTCLR", Color.BLACK)
        titleColor = sharedPrefs.getInt("DALERTTITLECLR", -32768)
        backgroundColor = sharedPrefs.getInt("DALERTBKCLR", Color.WHITE)
        dimColor = Color.argb(70, Color.red(textColor), Color.green(textColor), Color.blue(textColor))

        val inflater = LayoutInflater.from(context)
        dialogView = inflater.inflate(R.layout.applisthomeges, null, false) as ViewGroup
        dialogView.setBackgroundColor(backgroundColor)
        bubbleView = dialogView.findViewById(R.id.fast_index_bubble)
        dialogView.findViewById<TextView>(R.id.select_apps_for_open_msg)!!.setTextColor(titleColor)
        dialogView.findViewById<TextView>(R.id.select_apps_for_open_msg)!!.setText(if (appMode) R.string.tap_an_app_folder_to_open else R.string.tap_an_AUGL_activity_to_open)
        if (appMode) {
            // App mode lists AppSettings.appList; service mode builds the fixed action list.
            loadItems()
        } else {
            buildItems(context)
        }
        initGrid(which)
        dialog = AlertDialog.Builder(context).setView(dialogView).create()
    }

    private fun initGrid(which: String) {
        gridView = dialogView.findViewById(R.id.applisthomegeslistview)
        // With no items the grid gets no adapter and no click listener, and neither the side index
        // nor the scroll listener is set up.
        if (items!!.size < 1) {
            gridView!!.adapter = null
            return
        }
        // Creating the adapter fills itemLetters and letterIndex, which buildSideIndex and the
        // scroll listener read next, so this must come first.
        gridView!!.adapter = AppListAdapter(context)
        if (appMode) {
            buildSideIndex()
            setupScrollListener()
            gridView!!.smoothScrollToPosition(0)
        } else {
            // Service mode has no letter column.
            dialogView.findViewById<View>(R.id.side_index)!!.visibility = View.GONE
        }
        gridView!!.onItemClickListener =
            AdapterView.OnItemClickListener { adapterView, view, position, id ->
                val appDetail = adapterView.adapter.getItem(position) as AppDetail
                // The lock entry first asks which lock method to use
                if (appDetail.className == "g.app.gl.al.LOCK-SELECTION") {
                    // The dialog stays open; showLockOptions replaces its content with the two
                    // lock methods.
                    showLockOptions(which)
                    return@OnItemClickListener
                }

                // The dialog is closed before the pro check, so a locked pick still closes it and
                // shows the upgrade dialog without notifying the listener.
                dialog.cancel()
                val action = appDetail.className
                val isPro = AppSettings.sharedPrefs.getBoolean("ISPRO", false)
                // Only these three actions need the pro flag; e.g. picking RECENTAPPS with ISPRO
                // false yields true and the handler stops there.
                val shouldShowUpgrade = when (action) {
                    "g.app.gl.al.RECENTAPPS" -> !isPro
                    "g.app.gl.al.EXPANDNOTIFICATION" -> !isPro
                    "g.app.gl.al.EXPANDQUICKSETTINGS" -> !isPro
                    else -> false
                }

                if (shouldShowUpgrade) {
                    UpgradeDialog(context)
                    return@OnItemClickListener
                }

                // Any action starting with the LOCK prefix is reported under the lock screen
                // label.
                if (appDetail.className!!.startsWith("g.app.gl.al.LOCK")) {
                    appDetail.label = context.getString(R.string.lock_screen)
                }

                // The listener is told of the pick before any permission prompt, so the choice is
                // delivered even if the user later declines the prompt.
                listener.onAppPicked(this@AppPickDialog, appDetail.label, appDetail.packageName, appDetail.className, which)

                // Only the two lock actions need a permission check; all other actions finish with
                // the callback.
                when (appDetail.className) {
                    "g.app.gl.al.LOCK" -> requestDeviceAdmin()
                    "g.app.gl.al.LOCK_ACCESSIBILTY" -> requestAccessibility()
                }
            }
    }

    /**
     * Uses the device policy service name string. If the service is missing, a toast reports the
     * error; if AdminReceiver is not yet an active admin, the user is asked to add it; otherwise
     * nothing happens.
     */
    private fun requestDeviceAdmin() {
        val devicePolicyManager = context.getSystemService("device_policy") as DevicePolicyManager?
        if (devicePolicyManager == null) {
            showToast(R.string.admin_feature_error)
        } else if (!devicePolicyManager.isAdminActive(ComponentName(context, AdminReceiver::class.java))) {
            showAdminPrompt()
        }
    }

    private fun requestAccessibility() {
        // Prompts only when the service is not already enabled.
        if (isAccessibilityServiceEnabled()) {
            return
        }
        showAccessibilityPrompt()
    }

    /**
     * Swaps the dialog's whole content for the lock-method chooser, after first dropping the
     * grid's adapter. Each choice closes the dialog, reports the matching lock action with this
     * app's package name and the caller's which, then asks for the permission that method needs.
     */
    private fun showLockOptions(which: String) {
        gridView!!.adapter = null
        dialogView.removeAllViews()
        val lockView = LayoutInflater.from(context).inflate(R.layout.pick_service_items_lock,
            null, false)
        lockView.findViewById<View>(R.id.lock_screen_accessibility_host)!!.setOnClickListener {
            dialog.cancel()
            listener.onAppPicked(this@AppPickDialog,
                context.getString(R.string.lock_screen), AppSettings.packageName, "g.app.gl.al.LOCK_ACCESSIBILTY",
                which)
            requestAccessibility()
        }
        lockView.findViewById<View>(R.id.lock_screen_admin_host)!!.setOnClickListener {
            dialog.cancel()
            listener.onAppPicked(this@AppPickDialog,
                context.getString(R.string.lock_screen), AppSettings.packageName, "g.app.gl.al.LOCK", which)
            requestDeviceAdmin()
        }
        dialogView.addView(lockView)
        val iconColor = AppSettings.sharedPrefs.getInt("DALERTICCLR", Color.BLACK)
        lockView.findViewById<ImageView>(R.id.lock_screen_admin_img)!!.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        lockView.findViewById<ImageView>(R.id.lock_screen_accessibility_img)!!.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        lockView.findViewById<TextView>(R.id.lock_screen_accessibility_header)!!.setTextColor(textColor)
        lockView.findViewById<TextView>(R.id.lock_screen_accessibility_desc)!!.setTextColor(textColor)
        lockView.findViewById<TextView>(R.id.lock_screen_admin_header)!!.setTextColor(textColor)
        lockView.findViewById<TextView>(R.id.lock_screen_admin_desc)!!.setTextColor(textColor)
        lockView.findViewById<TextView>(R.id.lock_screen_header)!!.setTextColor(titleColor)
    }

    private fun setupScrollListener() {
        // Registered only in app mode, after buildSideIndex, because onScroll reads letters,
        // itemLetters and sideIndexLayout.
        gridView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                val end = firstVisibleItem + visibleItemCount
                // Dim every index letter, then highlight the letters of the visible items
                var index = 0
                val size = letters!!.size
                while (index < size) {
                    (sideIndexLayout!!.getChildAt(index) as TextView).setTextColor(dimColor)
                    index++
                }
                // Visible positions run from firstVisibleItem to end - 1; e.g. first item 4 with 6
                // visible highlights the letters of positions 4 to 9. Every itemLetters value is a
                // key of letterIndex, so indexOf finds a child for it.
                var position = firstVisibleItem
                while (position < end) {
                    (sideIndexLayout!!.getChildAt(letters!!.indexOf(itemLetters!![position])) as TextView)
                        .setTextColor(textColor)
                    position++
                }
            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
        })
    }

    /**
     * Fades the letter bubble in over 100 ms from fully transparent.
     */
    private fun showBubble() {
        val textView = bubbleView ?: return
        // A fade-out still running hides the bubble when cancelled, so it is cancelled before
        // the bubble is shown.
        if (fadeAnimator != null) {
            fadeAnimator!!.cancel()
        }
        textView.visibility = View.VISIBLE
        fadeAnimator = ObjectAnimator.ofFloat(textView, "alpha", 0.0f, 1.0f).setDuration(100)
        fadeAnimator!!.start()
    }

    // Walks the side index from the touched letter towards the finger and scrolls to the letter under it
    private fun scrollToLetter(isUpward: Boolean, y: Int) {
        var i: Int
        // Searches from the letter touched on ACTION_DOWN, towards lower indices when the finger
        // is above it and higher indices otherwise, stopping at the first view whose screen rows
        // contain y. If the walk leaves the list, nothing scrolls and the bubble keeps its last
        // letter.
        if (isUpward) {
            i = sideIndexPos
            while (true) {
                if (-1 >= i) {
                    return
                }
                if (isViewAtY(sideIndexViews!!.get(i), y)) {
                    break
                }
                i--
            }
        } else {
            val size = sideIndexViews!!.size
            i = sideIndexPos
            while (true) {
                if (i >= size) {
                    return
                }
                if (isViewAtY(sideIndexViews!!.get(i), y)) {
                    break
                }
                i++
            }
        }
        val textView = sideIndexViews!!.get(i)
        val letter = textView.text.toString()
        bubbleView?.text = letter
        // Every letter view's text is a key of letterIndex, so the lookup yields the first grid
        // position of that letter, which is scrolled to the top.
        gridView!!.smoothScrollToPositionFromTop(letterIndex!![letter]!!, 0, 0)
    }

    private fun showToast(resId: Int) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }

    /**
     * Asks before opening the system accessibility settings; declining does nothing.
     */
    private fun showAccessibilityPrompt() {
        YesNoDialog(context, object : YesNoDialog.DialogListener {
            override fun onResult(dialog: YesNoDialog, confirmed: Boolean, whichone: String) {
                if (confirmed) {
                    context.startActivity(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
                }
            }
        }, context.getString(R.string.enable_accessibility), context.getString(R.string.accessibility), "accessibility").show()
    }

    /**
     * On confirmation, opens the system screen that asks the user to make AdminReceiver a device
     * admin.
     */
    private fun showAdminPrompt() {
        YesNoDialog(context, object : YesNoDialog.DialogListener {
            override fun onResult(dialog: YesNoDialog, confirmed: Boolean, whichone: String) {
                if (confirmed) {
                    val intent = Intent("android.app.action.ADD_DEVICE_ADMIN")
                    intent.putExtra("android.app.extra.DEVICE_ADMIN", ComponentName(context, AdminReceiver::class.java))
                    context.startActivity(intent)
                }
            }
        }, context.getString(R.string.not_registered_as_admin_detail), context.getString(R.string.not_registered_as_admin), "admin_approve").show()
    }

    /**
     * Creates one touchable TextView per letter, in letters order, and records each in
     * sideIndexViews so list positions match child indices.
     */
    private fun buildSideIndex() {
        sideIndexLayout = dialogView.findViewById(R.id.side_index)
        sideIndexLayout!!.removeAllViews()
        letters = ArrayList(letterIndex!!.keys)
        sideIndexViews = ArrayList()
        if (letters!!.isEmpty()) {
            return
        }
        // Spread the letters over the page height, at most 25dp each
        val availableHeight = AppSettings.sharedPrefs.getInt("HEIGHTOFPAGE", 600) - dpToPx(context, 20)
        // Integer division; e.g. at one pixel per dp, 600 - 20 = 580 px over 10 letters gives 58,
        // capped to 25, while over 30 letters it gives 19.
        var itemHeight = availableHeight / letters!!.size
        if (itemHeight > dpToPx(context, 25)) {
            itemHeight = dpToPx(context, 25)
        }
        val inflater = context.getSystemService("layout_inflater") as LayoutInflater
        for (letter in letters!!) {
            val textView = inflater.inflate(R.layout.side_index_item, null) as TextView
            textView.text = letter
            // Every letter shares this dialog as its touch listener; onTouch finds which one was
            // touched through sideIndexViews.
            textView.setOnTouchListener(this@AppPickDialog)
            sideIndexLayout!!.addView(textView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight))
            sideIndexViews!!.add(textView)
        }
    }

    /**
     * Converts using the display density and truncates; e.g. 25 dp at density 2 is 50 px.
     */
    private fun dpToPx(context: Context, dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
            context.resources.displayMetrics).toInt()
    }

    /**
     * Copies AppSettings.appList into a new list; the AppDetail entries themselves are the same
     * objects.
     */
    private fun loadItems() {
        items = ArrayList<AppDetail>()
        items!!.addAll(AppSettings.appList!!)
    }

    /**
     * Builds the fixed list of launcher actions in display order; each entry uses this app's
     * package name and a className string that the click handler and listener treat as the action.
     * The last three are flagged isProOnly when ISPRO is false, which only drives the pro marker
     * in getView, since the click handler checks the flag itself.
     */
    private fun buildItems(context: Context) {
        val isProUpgrade = AppSettings.sharedPrefs.getBoolean("ISPRO", false)
        val iconCache = IconCache(context)
        items = ArrayList<AppDetail>()
        var item = AppDetail()
        item.packageName = context.packageName
        item.icon = iconCache.getIcon(R.drawable.app_drawer)
        item.label = context.getString(R.string.app_drawer)
        item.className = "g.app.gl.al.HomeActivity.AllApps"
        items!!.add(item)
        val settingsItem = AppDetail()
        settingsItem.packageName = context.packageName
        settingsItem.icon = iconCache.getIcon(R.drawable.augl_settings)
        settingsItem.label = context.getString(R.string.aug_l_setting_menu)
        settingsItem.className = "g.app.gl.al.SettingsActivity"
        items!!.add(settingsItem)

        val hiddenItem = AppDetail()
        hiddenItem.packageName = context.packageName
        hiddenItem.icon = iconCache.getIcon(R.drawable.ic_visibility_off_black_24dp)
        hiddenItem.label = context.getString(R.string.hided_app_menu)
        hiddenItem.className = "g.app.gl.al.Hidden"
        items!!.add(hiddenItem)

        val gestureItem = AppDetail()
        gestureItem.packageName = context.packageName
        gestureItem.icon = iconCache.getIcon(R.drawable.ic_gesture_black_24dp)
        gestureItem.label = context.getString(R.string.gesture_list)
        gestureItem.className = "g.app.gl.al.GestureHomeList"
        items!!.add(gestureItem)

        val contactItem = AppDetail()
        contactItem.packageName = context.packageName
        contactItem.icon = iconCache.getIcon(R.drawable.contact_mode)
        contactItem.label = context.getString(R.string.contact_mode_small)
        contactItem.className = "g.app.gl.al.CONTACT"
        items!!.add(contactItem)

        val changeUserItem = AppDetail()
        changeUserItem.packageName = context.packageName
        changeUserItem.icon = iconCache.getIcon(R.drawable.change_user_24dp)
        changeUserItem.label = context.getString(R.string.chnge_user_mode)
        changeUserItem.className = "g.app.gl.al.CHNGEUSER"
        items!!.add(changeUserItem)

        val optionsItem = AppDetail()
        optionsItem.packageName = context.packageName
        optionsItem.icon = iconCache.getIcon(R.drawable.ic_menu_black_24dp)
        optionsItem.label = context.getString(R.string.show_option)
        optionsItem.className = "g.app.gl.al.OPTIONS"
        items!!.add(optionsItem)
        val menuBarItem = AppDetail()
        menuBarItem.packageName = context.packageName
        menuBarItem.icon = iconCache.getIcon(R.drawable.ic_more_horiz_black_24dp)
        menuBarItem.label = context.getString(R.string.toggle_menu_bar)
        menuBarItem.className = "g.app.gl.al.TOGGLEMENUBAR"
        items!!.add(menuBarItem)
        val dockItem = AppDetail()
        dockItem.packageName = context.packageName
        dockItem.icon = iconCache.getIcon(R.drawable.dock_img)
        dockItem.label = context.getString(R.string.toggle_dock_visibility)
        dockItem.className = "g.app.gl.al.TOGGLEDOCK"
        items!!.add(dockItem)
        val statusBarItem = AppDetail()
        statusBarItem.packageName = context.packageName
        statusBarItem.icon = iconCache.getIcon(R.drawable.ic_notifications_active_black_24dp)
        statusBarItem.label = context.getString(R.string.toggle_status_bar_visibility)
        statusBarItem.className = "g.app.gl.al.TOGGLESTATUSBAR"
        items!!.add(statusBarItem)
        val pageLeftItem = AppDetail()
        pageLeftItem.packageName = context.packageName
        pageLeftItem.icon = iconCache.getIcon(R.drawable.back)
        pageLeftItem.label = context.getString(R.string.page_left)
        pageLeftItem.className = "g.app.gl.al.SWIPEPAGETOLEFT"
        items!!.add(pageLeftItem)
        val pageRightItem = AppDetail()
        pageRightItem.packageName = context.packageName
        pageRightItem.icon = iconCache.getIcon(R.drawable.forward)
        pageRightItem.label = context.getString(R.string.page_right)
        pageRightItem.className = "g.app.gl.al.SWIPEPAGETORIGHT"
        items!!.add(pageRightItem)
        // From API 28 the user may choose between the admin and the accessibility lock
        if (Build.VERSION.SDK_INT >= 28) {
            item = AppDetail()
            item.packageName = context.packageName
            item.icon = iconCache.getIcon(R.drawable.ic_lock_black_24dp)
            item.label = context.getString(R.string.lock_screen)
            item.className = "g.app.gl.al.LOCK-SELECTION"
        } else {
            item = AppDetail()
            item.packageName = context.packageName
            item.icon = iconCache.getIcon(R.drawable.ic_lock_black_24dp)
            item.label = context.getString(R.string.lock_screen)
            item.className = "g.app.gl.al.LOCK"
        }
        // Whichever lock entry was chosen sits after the page actions.
        items!!.add(item)
        val notificationsItem = AppDetail()
        notificationsItem.packageName = context.packageName
        notificationsItem.icon = iconCache.getIcon(R.drawable.ic_notifications_active_black_24dp)
        notificationsItem.label = context.getString(R.string.notifications)
        notificationsItem.className = "g.app.gl.al.EXPANDNOTIFICATION"
        notificationsItem.isProOnly = !isProUpgrade
        items!!.add(notificationsItem)
        val recentAppsItem = AppDetail()
        recentAppsItem.packageName = context.packageName
        recentAppsItem.icon = iconCache.getIcon(R.drawable.ic_history_black_24dp)
        recentAppsItem.label = context.getString(R.string.recent_apps)
        recentAppsItem.className = "g.app.gl.al.RECENTAPPS"
        recentAppsItem.isProOnly = !isProUpgrade
        items!!.add(recentAppsItem)
        val quickSettingsItem = AppDetail()
        quickSettingsItem.packageName = context.packageName
        quickSettingsItem.icon = iconCache.getIcon(R.drawable.ic_settings_black_24dp)
        quickSettingsItem.label = context.getString(R.string.quick_setting)
        quickSettingsItem.className = "g.app.gl.al.EXPANDQUICKSETTINGS"
        quickSettingsItem.isProOnly = !isProUpgrade
        items!!.add(quickSettingsItem)
    }

    /**
     * Fades out over ANIM_DURATION ms, and ending or cancelling hides the bubble and clears
     * fadeAnimator. A running animation is cancelled before the new one is assigned, so a
     * cancelled fade-out's listener clearing fadeAnimator cannot wipe the new reference.
     */
    private fun hideBubble() {
        val textView = bubbleView ?: return
        if (fadeAnimator != null) {
            fadeAnimator!!.cancel()
        }
        fadeAnimator = ObjectAnimator.ofFloat(textView, "alpha", 1.0f, 0.0f).setDuration(ANIM_DURATION.toLong())
        fadeAnimator!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator) {
                super.onAnimationEnd(animator)
                bubbleView!!.visibility = View.INVISIBLE
                fadeAnimator = null
            }

            override fun onAnimationCancel(animator: Animator) {
                super.onAnimationCancel(animator)
                bubbleView!!.visibility = View.INVISIBLE
                fadeAnimator = null
            }
        })
        fadeAnimator!!.start()
    }

    /**
     * Reports enabled only when accessibility_enabled is exactly 1 and the colon-separated
     * enabled_accessibility_services list holds this package plus the canonical name of
     * ExpandNotificationAccessibilityService, compared ignoring case. A missing setting leaves 0
     * and returns false; a list of two entries joined by ':' is split and each entry compared in
     * turn.
     */
    private fun isAccessibilityServiceEnabled(): Boolean {
        val canonicalName = context.packageName +
                "/" + ExpandNotificationAccessibilityService::class.java.canonicalName
        var accessibilityEnabled = 0
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.contentResolver, "accessibility_enabled")
        } catch (e: Settings.SettingNotFoundException) {
        }
        val simpleStringSplitter = TextUtils.SimpleStringSplitter(':')
        if (accessibilityEnabled != 1) {
            return false
        }
        val enabledServices = Settings.Secure.getString(context.contentResolver,
            "enabled_accessibility_services")
        if (enabledServices != null) {
            simpleStringSplitter.setString(enabledServices)
            while (simpleStringSplitter.hasNext()) {
                if (simpleStringSplitter.next().equals(canonicalName, ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returning true consumes ACTION_DOWN, so the later move and up events of the gesture come
     * back to the letter first touched. ACTION_MOVE passes raw screen y because isViewAtY compares
     * screen positions, while the view-relative y only picks the direction: negative means the
     * finger is above the first-touched letter.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                sideIndexPos = sideIndexViews!!.indexOf(view)
                val textView = view as TextView
                val letter = textView.text.toString()
                bubbleView?.text = letter
                showBubble()
                gridView!!.smoothScrollToPositionFromTop(letterIndex!![letter]!!, 0, 0)
            }
            MotionEvent.ACTION_MOVE -> {
                if (motionEvent.y < 0.0f) {
                    scrollToLetter(true, motionEvent.rawY.toInt())
                } else {
                    scrollToLetter(false, motionEvent.rawY.toInt())
                }
            }
            // Lifting or cancelling the touch fades the bubble out.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> hideBubble()
            else -> {
            }
        }
        return true
    }

    /**
     * Offsets the view's drawing rect to screen coordinates and tests the point at its horizontal
     * centre, so only the vertical position y decides the result.
     */
    private fun isViewAtY(view: View, y: Int): Boolean {
        view.getDrawingRect(touchRect)
        view.getLocationOnScreen(location)
        touchRect.offset(location[0], location[1])
        return touchRect.contains(touchRect.centerX(), y)
    }

    /**
     * Displays the dialog built in the constructor.
     */
    fun show() {
        dialog.show()
    }

    /**
     * Receives the pick as a label, a package name, the item's className as action, and which
     * exactly as passed to the constructor.
     */
    interface OnAppPickedListener {
        fun onAppPicked(dialog: AppPickDialog,
                        label: String?,
                        packageName: String?,
                        action: String?,
                        which: String)
    }

    companion object {
        /**
         * Fade-out length in milliseconds; the fade-in uses a fixed 100.
         */
        private const val ANIM_DURATION = 200
    }
}
