/*
 * Shows the apps that the launcher keeps hidden, optionally behind a PIN or pattern lock, and
 * works in one of two modes chosen by the TOHIDE extra. In hide mode it moves
 * AppSettings.pinnedItems into the hide table, strips them out of folders and drag-drop pages, and
 * then closes. In view mode it lists AppSettings.hiddenApps in a grid, where a long click starts
 * multi-selection for unhide, uninstall or app info. Removing an app from a folder or page
 * re-evaluates that container recursively: an emptied container is deleted, and one that still has
 * members gets a new icon and unread total. Lock state is passed through the companion's callback
 * and AppSettings.isLoaded, and onDestroy reloads the launcher only if something changed.
 */
package g.app.gl.al.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.appinfo.AppInfoProvider
import app.icons.AppDatabase
import app.icons.CursorUtils
import app.gl.dialog.AccountPrefs
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.DeleteIconTask
import app.gl.dialog.ErrorLogger
import app.gl.dialog.ForgotPasswordDialog
import app.gl.dialog.MultiListDialog
import app.gl.dialog.R
import app.gl.dialog.ThemeManager
import app.gl.dialog.YesNoDialog
import grid.GridClickAdapter
import grid.ItemLongClickListener
import java.util.Collections
import app.lock.LockListener
import app.lock.PatternLockLayout
import app.lock.PinLockView

/**
 * Receives grid clicks, grid long clicks and YesNoDialog results, and routes each one into the
 * selection or launch logic below.
 */
class Hidden : AppCompatActivity(), ItemLongClickListener.OnAppLongClickListener, GridClickAdapter.OnAppClickListener, YesNoDialog.DialogListener {

    /**
     * The lock overlay currently attached to host. A non-null value means a lock is on screen, and
     * onBackPressed then finishes instead of clearing a selection. removeLockView resets it to
     * null.
     */
    private var passwordView: View? = null
    /**
     * Set as the id of the PatternLockLayout or PinLockView so that disableLockInput can find that
     * view again inside passwordView.
     */
    private val passwordViewId = R.id.PASSWORD_VIEW_ID
    /**
     * An empty value means no lock. Otherwise it holds column 1 of the passwordhide row, read in
     * onCreate and again in later onStart calls.
     */
    private var password = ""

    private var appGrid: GridView? = null
    private var advancedDialog: MultiListDialog? = null
    /**
     * Set by the first long click and cleared by clearSelection. While it is set, onItemClick
     * toggles selection instead of launching the app.
     */
    private var selectionMode = false
    /**
     * The selection toolbar. It is visible only while a selection exists, and hiddenTextView is
     * shown in its place otherwise.
     */
    private var dragOptionsView: View? = null
    private var hiddenTextView: View? = null
    private var selectedApps: MutableList<AppDetail>? = null
    /**
     * Comes from the TOHIDE extra. When true, the screen only hides the pending pinned items and
     * closes, and it never builds the grid.
     */
    private var toHide = false
    private var dialogRef: YesNoDialog? = null

    /**
     * True from onCreate until the first onStart ends, so that onStart does not reread the
     * password and lock a second time right after creation.
     */
    private var firstStart = false
    /**
     * Set whenever an app is hidden or unhidden. onDestroy reloads the launcher's apps and home
     * only when it is set.
     */
    private var changed = false
    /**
     * Taken from column 0 of passwordhide, where any non-zero value means pattern. It chooses the
     * lock view in showPasswordLock and the cast in disableLockInput.
     */
    private var patternMode = false

    /**
     * Layout params shared by every grid cell. configureImageRow sizes them once, and each later
     * cell reuses the same objects.
     */
    private var imageLayoutParams: ViewGroup.LayoutParams? = null
    private var textLayoutParams: FrameLayout.LayoutParams? = null
    private var touchAnimation: Animation? = null

    // True until the first grid item has sized the shared layout params
    private var gridVisible = false
    /**
     * The root container that the full-screen lock overlay is added to and removed from.
     */
    private var host: RelativeLayout? = null

    private var textSize = 0

    private var securityDialog: ForgotPasswordDialog? = null
    private var darkTheme = false

    /**
     * Sizes the shared cell params from preferences: the image is square, and the holder's height
     * is the text height plus the image height. For example, IMGHEIGHT 50 and TXTHEIGHT 20 give a
     * 50x50 image inside a holder that is full width and 70 tall. The image params object is the
     * first ImageView's own params, which later cells then share. Clearing gridVisible stops later
     * cells from reading preferences again.
     */
    private fun configureImageRow(imageView: ImageView) {
        gridVisible = false
        imageLayoutParams = imageView.layoutParams
        textLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 50)
        textSize = AppSettings.sharedPrefs.getInt("TXTSIZE", 10)
        imageLayoutParams!!.height = AppSettings.sharedPrefs.getInt("IMGHEIGHT", 50)
        textLayoutParams!!.height = AppSettings.sharedPrefs.getInt("TXTHEIGHT", 20)
        textLayoutParams!!.height = textLayoutParams!!.height + imageLayoutParams!!.height
        imageLayoutParams!!.width = imageLayoutParams!!.height
    }

    private fun showToast(text: String) {
        Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Stored in the companion's callback field. notifyLocked and notifyUnlocked send events to it,
     * including events coming from the lock views.
     */
    private interface HideCallback {
        fun onUnlocked()
        fun onLocked()
    }

    /**
     * The grid and toolbar are built first, and the lock overlay, when a password exists, is then
     * laid on top of them.
     */
    private fun initAndLock() {
        initLockCallbacks()
        if (password.isNotEmpty()) {
            showPasswordLock()
        }
    }

    /**
     * Dismissing first keeps only one popup open at a time. The four icons pair with the entries
     * of the hided_advanced string array by position.
     */
    private fun showAdvancedMenu() {
        val options = resources.getStringArray(R.array.hided_advanced)
        dismissPopups()
        advancedDialog = MultiListDialog(this@Hidden, options,
                intArrayOf(R.drawable.ic_gesture_black_24dp,
                        R.drawable.ic_touch_app_black_24dp,
                        R.drawable.ic_widgets_black_24dp,
                        R.drawable.ic_more_horiz_black_24dp)
        )
        advancedDialog!!.show()
    }

    /**
     * Sums the unread counts of the folder's members, skipping any package whose UNREADCOUNT
     * preference is false, and stores the total under the folder id. For example, members with 3,
     * 5 (disabled) and 2 unread give 5. Column 1 is read as the package name. If the query fails,
     * the error is logged and whatever was summed before the failure is still stored.
     */
    private fun countUnreadInFolder(id: String) {
        var totalUnread = 0
        try {
            val folderCursor = AppDatabase.folderDb().rawQuery("SELECT * FROM folderapps WHERE id=$id", null)
            while (folderCursor.moveToNext()) {
                val packageName = folderCursor.getString(1)
                if (isUnreadCountEnabled(packageName)) {
                    totalUnread += AccountPrefs.unreadCount(packageName)
                }
            }
            folderCursor.close()
        } catch (exception: Exception) {
            ErrorLogger.log(exception)
        }
        AccountPrefs.setUnreadCount(id, totalUnread)
    }

    /**
     * Same as countUnreadInFolder, but over the items on drag-drop page id.
     */
    private fun countUnreadInDragDrop(id: String) {
        var totalUnread = 0
        try {
            val cursor = AppDatabase.dragDropDb().rawQuery("SELECT pname FROM drag_drop_table WHERE pageid=$id", null)
            while (cursor.moveToNext()) {
                val packageName = cursor.getString(0)
                if (isUnreadCountEnabled(packageName)) {
                    totalUnread += AccountPrefs.unreadCount(packageName)
                }
            }
            cursor.close()
        } catch (exception: Exception) {
            ErrorLogger.log(exception)
        }
        AccountPrefs.setUnreadCount(id, totalUnread)
    }

    /**
     * Wraps a grid cell view so that its selection background can be cleared later by
     * clearSelection.
     */
    private inner class SelectedView {
        var view: View? = null
    }

    /**
     * Shows the generic failure toast and then drops any selection. A failure while clearing is
     * ignored.
     */
    private fun showOperationError() {
        val text = getString(R.string.cant_operate_operation)
        showToast(text)
        try {
            clearSelection()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Removes the selection background from every tracked cell, empties both selection lists, and
     * swaps the toolbar back to the title text. dragOptionsView and hiddenTextView are
     * dereferenced with !!, so this throws before setupSelectionViews has run, and callers wrap it
     * and ignore failures.
     */
    private fun clearSelection() {
        selectionMode = false
        val selected = selectedViews
        if (selected != null) {
            if (selected.size != 0) {
                for (i in selected.indices) {
                    val v = selected[i].view
                    v!!.background = null
                }
            }
            selected.clear()
        }
        selectedApps?.clear()
        dragOptionsView!!.visibility = View.INVISIBLE
        hiddenTextView!!.visibility = View.VISIBLE
    }

    /**
     * Removes the first folderItems entry whose packageName equals id. It makes no change when
     * there is no match, and it does nothing when folderItems is null because orEmpty yields an
     * empty loop.
     */
    private fun removeFolderFromList(id: String) {
        var info: AppDetail? = null
        for (data in AppSettings.folderItems.orEmpty()) {
            if (data.packageName == id) {
                info = data
                break
            }
        }
        if (info != null) {
            AppSettings.folderItems!!.remove(info)
        }
    }

    /**
     * Rows for this package are deleted by id only when their class name lacks the exclamation tag.
     * Pages holding the package (pageid below -1) are re-evaluated afterwards, once the rows are
     * gone.
     */
    private fun removeDragDropEntries(packageName: String?) {
        val cursor = AppDatabase.dragDropDb().rawQuery("SELECT id,pageid,cname FROM drag_drop_table WHERE pname=?", arrayOf(packageName))
        val ids = ArrayList<Int>()
        val exIds = ArrayList<Int>()
        if (CursorUtils.isEmpty(cursor)) {
            cursor.close()
            return
        }
        while (cursor.moveToNext()) {
            val className = cursor.getString(2)
            if (!className.startsWith(AppSettings.exclamationTag)) {
                exIds.add(cursor.getInt(0))
            }
            // Column 1 is the page id that holds the row. Only values below -1 are collected, so
            // these are the pages handed to removeDragDropPage.
            if (cursor.getInt(1) < -1) {
                ids.add(cursor.getInt(1))
            }
        }
        cursor.close()
        // The collected row ids are joined into a SQL list. For example, ids 4 and 9 become "id IN
        // (4,9)".
        val idlist = TextUtils.join(",", exIds)
        AppDatabase.dragDropDb().delete("drag_drop_table", "id IN ($idlist)", null)
        for (id in ids) {
            removeDragDropPage(id)
        }
    }

    /**
     * Either dialog may be absent, and the safe calls skip whichever one was never created.
     */
    private fun dismissPopups() {
        advancedDialog?.dismiss()
        dialogRef?.dismiss()
    }

    /**
     * The user's answer comes back through onResult. The "unhide_all" tag and the shared
     * preferences are passed into the dialog.
     */
    private fun showUnhideAllDialog() {
        dismissPopups()
        val title = getString(R.string.unhide_all)
        val text = getString(R.string.are_you_sure)
        dialogRef = YesNoDialog(this@Hidden, this@Hidden, title, text, "unhide_all", AppSettings.sharedPrefs)
        dialogRef!!.show()
    }

    /**
     * Deletes every swipe row whose pname is id, then resets the preferences for each package read
     * in column 0 of the rows the query returned. If there are no rows, it returns without
     * deleting anything.
     */
    private fun deleteSwipeEntries(id: String) {
        val swipeCursor = AppDatabase.swipeDb().rawQuery("SELECT * FROM swipe WHERE pname=?", arrayOf(id))
        if (CursorUtils.isEmpty(swipeCursor)) {
            swipeCursor.close()
            return
        }
        AppDatabase.swipeDb().execSQL("DELETE FROM swipe WHERE pname=?", arrayOf<Any?>(id))
        while (swipeCursor.moveToNext()) {
            val packageName = swipeCursor.getString(0)
            clearAppPrefs(packageName)
        }
        swipeCursor.close()
    }

    /**
     * Writes "None" under both the package key and the key with "cna" appended, in one apply.
     */
    private fun clearAppPrefs(packageName: String) {
        AppSettings.sharedPrefs.edit().putString(packageName, "None").putString(packageName + "cna", "None").apply()
    }

    /**
     * Hide mode goes straight to hiding, or to the lock. View mode builds the UI and then locks if
     * a password is set.
     */
    private fun handleStart() {
        if (toHide) {
            handleToHide()
        } else {
            initAndLock()
        }
    }

    /**
     * The !! throws when packageName is null, so callers must pass a non-null package.
     */
    private fun findAppInfo(packageName: String?, className: String): AppDetail? {
        return AppInfoProvider.find(packageName!!, className)
    }

    private fun setupItemClick() {
        appGrid!!.onItemClickListener = GridClickAdapter(this)
    }

    /**
     * Wires up the selection toolbar: the folder action is hidden, the visibility icon is shown,
     * and the icons and count are tinted for the current theme. The dark-theme tint is a fixed
     * colour value. It must run after setupAppGrid because it dereferences appGrid to attach the
     * long-click listener.
     */
    private fun setupSelectionViews() {
        dragOptionsView = findViewById(R.id.dragop)
        dragOptionsView!!.findViewById<View>(R.id.folder_img).visibility = View.GONE
        dragOptionsView!!.findViewById<ImageView>(R.id.hided_img).setImageResource(R.drawable.ic_visibility_black_24dp)
        dragOptionsView!!.findViewById<ImageView>(R.id.hided_img).setColorFilter(if (darkTheme) -394759 else Color.BLACK)
        dragOptionsView!!.findViewById<ImageView>(R.id.uninstall_img).setColorFilter(if (darkTheme) -394759 else Color.BLACK)
        dragOptionsView!!.findViewById<ImageView>(R.id.selected_text_back_img).setColorFilter(if (darkTheme) -394759 else Color.BLACK)
        dragOptionsView!!.findViewById<ImageView>(R.id.nav_info_img).setColorFilter(if (darkTheme) -394759 else Color.BLACK)
        dragOptionsView!!.findViewById<TextView>(R.id.selected_text).setTextColor(if (darkTheme) Color.WHITE else Color.BLACK)
        hiddenTextView = findViewById(R.id.hidedtxtandother)
        appGrid!!.onItemLongClickListener = ItemLongClickListener(this)
    }

    /**
     * With no password, this hides at once and closes. A hiding failure only shows a toast, and
     * the screen still closes. With a password, the hiding is deferred to the lock view's
     * onUnlock.
     */
    private fun handleToHide() {
        if (password.isEmpty()) {
            try {
                hideSelectedApps()
            } catch (exception: Exception) {
                showToast(getString(R.string.cant_hide_apps))
            }
            onBackPressed()
        } else {
            showPasswordLock()
        }
    }

    /**
     * Hides every pinned item, and does nothing when pinnedItems is null or empty. Folders are
     * passed to hideFolderChildren. For each app, the hide row is deleted and then inserted, which
     * keeps one row per package and class. The app is added to hiddenApps if no entry has the same
     * package and class, and is dropped from appList unless hidden apps are shown. Finally its
     * folder links and drag-drop rows are removed. pinnedItems is cleared afterwards, and
     * hiddenApps is re-sorted by label, ignoring case.
     */
    private fun hideSelectedApps() {
        if (AppSettings.pinnedItems != null && AppSettings.pinnedItems!!.size >= 1) {
            for (app in AppSettings.pinnedItems!!) {
                changed = true
                if (app.getClassName() == AppSettings.folderKey) {
                    hideFolderChildren(app.getPackageName())
                } else {
                    AppDatabase.hideDb().execSQL("DELETE FROM hide WHERE name=? AND cla=?", arrayOf<Any?>(app.getPackageName(), app.getClassName()))
                    AppDatabase.hideDb().execSQL("INSERT INTO hide VALUES(?,?);", arrayOf<Any?>(app.getPackageName(), app.getClassName()))
                    if (!isInHiddenList(app.getPackageName(), app.getClassName())) {
                        AppSettings.hiddenApps!!.remove(app)
                        AppSettings.hiddenApps!!.add(app)
                    }
                    if (!AppSettings.showsHiddenApps()) {
                        AppSettings.appList!!.remove(app)
                    }
                    val ids = ArrayList<String>()
                    // Column 0 holds the id of each folder that contains this app. Those folders
                    // are refreshed only after the links are deleted, so an emptied folder is
                    // removed.
                    var folderCursor = AppDatabase.folderDb().rawQuery("SELECT * FROM folderapps WHERE cname=? AND pname=?", arrayOf(app.getClassName(), app.getPackageName()))
                    if (CursorUtils.hasRows(folderCursor)) {
                        while (folderCursor.moveToNext()) {
                            ids.add(folderCursor.getString(0))
                        }
                    }
                    folderCursor.close()
                    AppDatabase.folderDb().execSQL("DELETE FROM folderapps WHERE pname=? AND cname=?", arrayOf<Any?>(app.getPackageName(), app.getClassName()))
                    for (id in ids) {
                        refreshFolder(id)
                    }
                    removeDragDropEntries(app.getPackageName())
                }
            }
            AppSettings.pinnedItems = null
            AppSettings.hiddenApps!!.sortWith { a, b -> a.getLabel()!!.compareTo(b.getLabel()!!, ignoreCase = true) }
        }
    }

    /**
     * The action bar is hidden whenever the theme supplies one, so the layout's own header is the
     * only title.
     */
    private fun setupActionBar() {
        if (supportActionBar != null) {
            supportActionBar!!.hide()
        }
    }

    /**
     * The column count comes from COLUMNNO, with a default of 4. The adapter wraps hiddenApps
     * directly and has no change notifications, so callers call this again after the list changes,
     * as hideclick and onUnlocked do. An empty list leaves the grid with no adapter.
     */
    private fun setupAppGrid() {
        appGrid = findViewById(R.id.hiapps_list)
        appGrid!!.numColumns = AppSettings.sharedPrefs.getInt("COLUMNNO", 4)
        if (AppSettings.hiddenApps!!.size < 1) {
            appGrid!!.adapter = null
        } else {
            appGrid!!.adapter = object : ArrayAdapter<AppDetail?>(this@Hidden, R.layout.list_item, AppSettings.hiddenApps!!) {
                private var holder: LinearLayout? = null
                private var iv: ImageView? = null
                private var tv: TextView? = null

                // holder, iv and tv are adapter-wide scratch fields that are overwritten on each
                // inflate. Only the returned view keeps a reference to its children.
                override fun getView(position: Int, view: View?, parent: ViewGroup): View? {
                    var v = view
                    // Every position has its own view type, so a view is bound only when first inflated
                    if (v == null) {
                        v = layoutInflater.inflate(R.layout.list_item, null, false)
                        holder = v!!.findViewById<LinearLayout>(R.id.item_app_holder)
                        iv = v.findViewById<ImageView>(R.id.item_app_icon)
                        tv = v.findViewById<TextView>(R.id.item_app_label)

                        // The listener returns false, so the touch is not consumed and the grid
                        // still receives clicks and long clicks after the animation starts.
                        holder!!.setOnTouchListener { touched: View?, event: MotionEvent? -> onTouchAnimate(this@Hidden, touched!!, event!!) }

                        if (gridVisible) {
                            configureImageRow(iv!!)
                        }
                        iv!!.layoutParams = imageLayoutParams
                        tv!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                        holder!!.layoutParams = textLayoutParams
                        // Binding reads hiddenApps at this position. A failed icon falls back to
                        // android_icon, and a failed label falls back to the generic app string.
                        val data = AppSettings.hiddenApps!![position]
                        try {
                            iv!!.setImageDrawable(data.getIcon())
                            AppSettings.decorateIcon(iv, data)
                        } catch (exception: Exception) {
                            iv!!.setImageResource(R.drawable.android_icon)
                        }
                        try {
                            tv!!.text = data.getLabel()
                        } catch (exception: Exception) {
                            tv!!.setText(R.string.app)
                        }
                    }

                    return v
                }

                // Gives one view type per item. Because the adapter is set only when hiddenApps
                // has at least one entry, this is at least 1.
                override fun getViewTypeCount(): Int {
                    return count
                }

                override fun getItemViewType(position: Int): Int {
                    return position
                }

                // Plays the shared touch animation on finger down only. Other actions pass through
                // untouched.
                private fun onTouchAnimate(hidden: Hidden, view: View, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        view.startAnimation(hidden.touchAnimation)
                    }
                    return false
                }
            }
        }
    }

    /**
     * Re-evaluates folder packageName. If it has no member rows, its home entry, links, unread
     * count, swipe rows, folder row, appList entry and folderItems entry are all removed. If
     * members remain, its folderItems entry is dropped, its icon is rebuilt and its unread total
     * is recounted. In both cases the folders that contain it (column 0 of rows where it is pname)
     * are then refreshed recursively. For example, when folder 7 sits in folder 3 and loses its
     * last app, 7 is deleted and refreshFolder(3) sees one member fewer.
     */
    private fun refreshFolder(packageName: String) {
        val sqLiteDatabase = AppDatabase.folderDb()
        val cursor = sqLiteDatabase.rawQuery("SELECT * FROM folderapps WHERE id=$packageName", null)
        if (cursor.count < 1) {
            HomeActivity.removeAppFromHome(this, packageName)
            // The parent ids are gathered before the links are deleted, because the delete below
            // removes the very rows that name them.
            var childCursor = sqLiteDatabase.rawQuery("SELECT * FROM folderapps WHERE pname=?", arrayOf(packageName))
            val ids = ArrayList<String>()
            if (CursorUtils.hasRows(childCursor)) {
                while (childCursor.moveToNext()) {
                    ids.add(childCursor.getString(0))
                }
            }
            childCursor.close()
            AppDatabase.folderDb().execSQL("DELETE FROM folderapps WHERE pname=?", arrayOf<Any?>(packageName))
            AppDatabase.folderDb().execSQL("DELETE FROM folderapps WHERE id=$packageName")
            AccountPrefs.remove(packageName)
            deleteSwipeEntries(packageName)
            AppDatabase.folderDb().execSQL("DELETE FROM folder WHERE id=$packageName")
            val data = findAppInfo(packageName, AppSettings.folderKey)
            AppSettings.appList!!.remove(data)
            var deletedIndex = -1
            for (i in AppSettings.folderItems.orEmpty().indices) {
                if (AppSettings.folderItems!![i].packageName == packageName) {
                    deletedIndex = i
                    break
                }
            }
            if (deletedIndex > -1) {
                AppSettings.folderItems!!.removeAt(deletedIndex)
            }
            for (child in ids) {
                refreshFolder(child)
            }
        } else {
            // This branch runs when the folder still has members. Its folderItems entry is removed
            // here before the icon and count are recomputed.
            var index = -1
            for (i in AppSettings.folderItems.orEmpty().indices) {
                if (AppSettings.folderItems!![i].packageName == packageName) {
                    index = i
                    break
                }
            }
            if (index > -1) {
                AppSettings.folderItems!!.removeAt(index)
            }
            val data = findAppInfo(packageName, AppSettings.folderKey)
            // The icon is rebuilt from the remaining members.
            val folderIcon = DeleteIconTask().loadIcon(packageName, this@Hidden)
            // The !! operators make a missing folder AppDetail or a null loaded icon throw out of
            // this method.
            data!!.setIcon(folderIcon!!.drawable)
            countUnreadInFolder(packageName)
            val childCursor = AppDatabase.folderDb().rawQuery("SELECT * FROM folderapps WHERE pname=?", arrayOf(packageName))
            val ids = ArrayList<String>()
            if (CursorUtils.hasRows(childCursor)) {
                while (childCursor.moveToNext()) {
                    ids.add(childCursor.getString(0))
                }
            }
            childCursor.close()
            for (child in ids) {
                refreshFolder(child)
            }
        }
        cursor.close()
    }

    /**
     * Same scheme as refreshFolder for drag-drop pages: a page with no items is removed entirely;
     * otherwise its unread count is recomputed. Then every parent page (pageid below -1 on rows
     * naming this page) is handled recursively.
     */
    private fun removeDragDropPage(id: Int) {
        val stringId = id.toString()
        val sqLiteDatabase = AppDatabase.dragDropDb()
        val folderCursor = sqLiteDatabase.rawQuery("SELECT * FROM drag_drop_folder_table WHERE id=$stringId", null)
        if (folderCursor.count < 1) {
            folderCursor.close()
        }
        folderCursor.close()
        val cursor = sqLiteDatabase.rawQuery("SELECT id FROM drag_drop_table WHERE pageid=$stringId", null)
        if (cursor.count < 1) {
            // Parent pages name this page by its id as text in pname and hold it at their pageid.
            // For example, a row with pname '-5' and pageid -2 means page -2 is re-evaluated after
            // page -5.
            val childCursor = sqLiteDatabase.rawQuery("SELECT pageid FROM drag_drop_table WHERE pname='$stringId'", null)
            val ids = ArrayList<Int>()
            if (CursorUtils.hasRows(childCursor)) {
                while (childCursor.moveToNext()) {
                    if (childCursor.getInt(0) < -1) {
                        ids.add(childCursor.getInt(0))
                    }
                }
            }
            childCursor.close()
            AccountPrefs.remove(stringId)
            HomeActivity.removeAppFromHome(this, stringId)
            AppDatabase.dragDropDb().execSQL("DELETE FROM drag_drop_folder_table WHERE id=$stringId")
            removeFolderFromList(stringId)
            for (child in ids) {
                removeDragDropPage(child)
            }
            cursor.close()
        } else {
            removeFolderFromList(stringId)
            countUnreadInDragDrop(stringId)
            val childCursor = sqLiteDatabase.rawQuery("SELECT pageid FROM drag_drop_table WHERE pname='$stringId'", null)
            val ids = ArrayList<Int>()
            if (CursorUtils.hasRows(childCursor)) {
                while (childCursor.moveToNext()) {
                    if (childCursor.getInt(0) < -1) {
                        ids.add(childCursor.getInt(0))
                    }
                }
            }
            childCursor.close()
            for (child in ids) {
                removeDragDropPage(child)
            }
        }
        cursor.close()
    }

    /**
     * Hides a whole folder. First, the folders that contain it are unlinked and refreshed. Next,
     * every non-folder member is hidden through removeOtherFolderEntries, and each subfolder is
     * unlinked and handled recursively. Finally, the folder's own row, swipe rows, remaining
     * member rows, appList entry, folderItems entry and home shortcut are removed.
     */
    private fun hideFolderChildren(packageName: String?) {
        var cursor = AppDatabase.folderDb().rawQuery("SELECT * FROM folderapps WHERE cname=? AND pname=?", arrayOf(AppSettings.folderKey, packageName))
        val appIds = ArrayList<String>()
        if (CursorUtils.hasRows(cursor)) {
            while (cursor.moveToNext()) {
                appIds.add(cursor.getString(0))
            }
        }
        cursor.close()
        // Links are deleted before the parents are re-evaluated, so refreshFolder sees each parent
        // without this folder and can drop it when empty.
        AppDatabase.folderDb().execSQL("DELETE FROM folderapps WHERE pname=?", arrayOf<Any?>(packageName))
        for (id in appIds) {
            refreshFolder(id)
        }
        removeOtherFolderEntries(packageName)
        // The pname != packageName test leaves out a row where the folder lists itself, so the
        // recursion below cannot revisit this folder.
        cursor = AppDatabase.folderDb().rawQuery("SELECT * FROM folderapps WHERE id=$packageName AND cname=? AND pname!=?", arrayOf(AppSettings.folderKey, packageName))
        val ids = ArrayList<String>()
        if (CursorUtils.hasRows(cursor)) {
            while (cursor.moveToNext()) {
                // Column 1 is the subfolder's id. Its link is deleted before the recursive call,
                // so that call does not find this folder as a parent and refresh it.
                AppDatabase.folderDb().execSQL("DELETE FROM folderapps WHERE id=$packageName AND pname=?", arrayOf<Any?>(cursor.getString(1)))
                ids.add(cursor.getString(1))
            }
        }
        cursor.close()
        for (id in ids) {
            hideFolderChildren(id)
        }
        AppDatabase.folderDb().execSQL("DELETE FROM folder WHERE id=${packageName!!}")
        deleteSwipeEntries(packageName)
        AppDatabase.folderDb().execSQL("DELETE FROM folderapps WHERE id=$packageName")
        val data = findAppInfo(packageName, AppSettings.folderKey)
        AppSettings.appList!!.remove(data)
        var deletedIndex = -1
        for (i in AppSettings.folderItems.orEmpty().indices) {
            if (AppSettings.folderItems!![i].packageName == packageName) {
                deletedIndex = i
                break
            }
        }
        if (deletedIndex > -1) {
            AppSettings.folderItems!!.removeAt(deletedIndex)
        }
        HomeActivity.removeAppFromHome(this, packageName)
        // gridRows is decreased once for each folder hidden, and nested folders count through the
        // recursion.
        AppSettings.gridRows = AppSettings.gridRows - 1
    }

    /**
     * Unread counting is on by default. It is off only when UNREADCOUNT_ followed by the package
     * is stored as false.
     */
    private fun isUnreadCountEnabled(packageName: String): Boolean {
        return AppSettings.sharedPrefs.getBoolean("UNREADCOUNT_$packageName", true)
    }

    /**
     * Matches entries by package and class strings rather than by object identity, and returns
     * false for an empty list.
     */
    private fun isInHiddenList(packageName: String?, className: String?): Boolean {
        for (info in AppSettings.hiddenApps!!) {
            if (info.getPackageName() == packageName && info.getClassName() == className) {
                return true
            }
        }
        return false
    }

    private fun launchApp(packageName: String, className: String) {
        AppSettings.launchApp(packageName, className)
    }

    /**
     * Starts PasswordActivity with the "forgotted" extra set to "opened". The menu's password item
     * starts it without any extras.
     */
    private fun openPasswordActivity() {
        val i = Intent(this@Hidden, PasswordActivity::class.java)
        val bundle = Bundle()
        bundle.putString("forgotted", "opened")
        i.putExtras(bundle)
        startActivity(i)
    }

    /**
     * Builds the pattern lock overlay. Any attached overlay is removed first, so only one lock
     * covers the screen. A fresh container is inflated, the lock is configured from the theme,
     * vibration, hide-pattern, fingerprint and background-colour preferences, and the overlay is
     * added to host at full size. On unlock, hide mode hides the pending items and leaves, and
     * view mode just removes the overlay. Both modes then call notifyUnlocked.
     */
    private fun showPatternView() {
        if (passwordView != null) {
            if (passwordView!!.parent != null) {
                removeLockView()
            }
        }
        passwordView = layoutInflater.inflate(R.layout.password_view, null, false)
        val patternLockLayout = PatternLockLayout(this)
        patternLockLayout.id = passwordViewId
        patternLockLayout.configure(object : LockListener {
            override fun onUnlock() {
                if (toHide) {
                    hideSelectedApps()
                    this@Hidden.onBackPressed()
                } else {
                    removeLockView()
                }
                notifyUnlocked()
            }

            override fun onForgotPassword() {
                this@Hidden.showSecurityDialog()
            }
        }, password, AppSettings.sharedPrefs.getInt("THEME", 0), AppSettings.sharedPrefs.getBoolean("VIBRATEPATTERN", false), AppSettings.sharedPrefs.getBoolean("HIDEPATTERN", false), AppSettings.sharedPrefs.getBoolean("FINGER_LOCK", true), AppSettings.sharedPrefs.getInt("DEF_LOCKERBKCLR", -0x8000))
        patternLockLayout.setupPattern(this@Hidden)
        passwordView!!.findViewById<LinearLayout>(R.id.password_view).addView(patternLockLayout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        patternLockLayout.setParentListener()
        host!!.addView(passwordView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Builds the PIN overlay the same way as showPatternView. The hide-pattern flag is always
     * false, and fingerprint input is set up through initWithFingerPrint.
     */
    private fun showPinView() {
        if (passwordView != null) {
            if (passwordView!!.parent != null) {
                removeLockView()
            }
        }
        passwordView = layoutInflater.inflate(R.layout.password_view, null, false)
        val pinLockView = PinLockView(this)
        pinLockView.id = passwordViewId
        pinLockView.configure(object : LockListener {
            override fun onUnlock() {
                if (toHide) {
                    hideSelectedApps()
                    this@Hidden.onBackPressed()
                } else {
                    removeLockView()
                }
                notifyUnlocked()
            }

            override fun onForgotPassword() {
                this@Hidden.showSecurityDialog()
            }
        }, password, AppSettings.sharedPrefs.getInt("THEME", 0), AppSettings.sharedPrefs.getBoolean("VIBRATEPATTERN", false), false, AppSettings.sharedPrefs.getBoolean("FINGER_LOCK", true), AppSettings.sharedPrefs.getInt("DEF_LOCKERBKCLR", -0x8000))
        pinLockView.initWithFingerPrint(this@Hidden)
        passwordView!!.findViewById<LinearLayout>(R.id.password_view).addView(pinLockView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        pinLockView.setParentListener()
        host!!.addView(passwordView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Fingerprint listening is stopped before passwordView is cleared, because disableLockInput
     * looks the lock view up inside it. Any failure is logged rather than thrown.
     */
    private fun removeLockView() {
        try {
            if (passwordView != null) {
                host!!.removeView(passwordView)
                disableLockInput()
                passwordView = null
            }
        } catch (exception: Exception) {
            ErrorLogger.log(exception)
        }
    }

    /**
     * Hides each non-folder member of folder id, where column 1 is the package and column 2 the
     * class. The hide row is written and every folder link of the app is deleted first. If the app
     * has no AppDetail, the in-memory lists and drag-drop rows are skipped. Otherwise hiddenApps,
     * appList and the drag-drop rows are updated as in hideSelectedApps.
     */
    private fun removeOtherFolderEntries(id: String?) {
        val cursor = AppDatabase.folderDb().rawQuery("SELECT * FROM folderapps WHERE id=$id AND cname!=?", arrayOf(AppSettings.folderKey))
        if (CursorUtils.isEmpty(cursor)) {
            cursor.close()
            return
        }
        while (cursor.moveToNext()) {
            AppDatabase.hideDb().execSQL("DELETE FROM hide WHERE name=? AND cla=?", arrayOf<Any?>(cursor.getString(1), cursor.getString(2)))
            AppDatabase.hideDb().execSQL("INSERT INTO hide VALUES(?,?);", arrayOf<Any?>(cursor.getString(1), cursor.getString(2)))
            AppDatabase.folderDb().execSQL("DELETE FROM folderapps WHERE pname=? AND cname=?", arrayOf<Any?>(cursor.getString(1), cursor.getString(2)))
            val data = findAppInfo(cursor.getString(1), cursor.getString(2)) ?: continue
            if (!isInHiddenList(data.getPackageName(), data.getClassName())) {
                AppSettings.hiddenApps!!.remove(data)
                AppSettings.hiddenApps!!.add(data)
            }
            if (!AppSettings.showsHiddenApps()) {
                AppSettings.appList!!.remove(data)
            }
            removeDragDropEntries(data.getPackageName())
        }
        cursor.close()
    }

    /**
     * Registers the companion callback, then themes the header and builds the grid, item clicks
     * and selection toolbar. gridVisible is set just before setupAppGrid so that the first
     * inflated cell sizes the shared params. The grid is created before the two setup calls that
     * dereference it.
     */
    private fun initLockCallbacks() {
        callback = object : HideCallback {
            // In view mode, unlocking drops popups and any selection, re-sorts hiddenApps
            // case-insensitively and rebuilds the grid. In hide mode, it clears the pending items
            // and finishes.
            override fun onUnlocked() {
                if (!toHide) {
                    dismissPopups()
                    try {
                        clearSelection()
                    } catch (exception: Exception) {
                    }
                    Collections.sort(AppSettings.hiddenApps!!) { a, b -> a.getLabel()!!.compareTo(b.getLabel()!!, ignoreCase = true) }
                    setupAppGrid()
                } else {
                    AppSettings.pinnedItems = null
                    this@Hidden.finish()
                }
            }

            // Locking closes the screen only in hide mode. In view mode the overlay itself blocks
            // the grid.
            override fun onLocked() {
                if (toHide) {
                    this@Hidden.finish()
                }
            }
        }
        touchAnimation = AnimationUtils.loadAnimation(this, R.anim.touch_anim)
        val textView = findViewById<TextView>(R.id.hidedapp)
        textView!!.setTextColor(if (darkTheme) Color.WHITE else Color.BLACK)
        val overflow = findViewById<ImageView>(R.id.option)
        overflow!!.setColorFilter(if (darkTheme) Color.WHITE else Color.BLACK, PorterDuff.Mode.SRC_ATOP)
        findViewById<View>(R.id.dragop).setBackgroundColor(Color.TRANSPARENT)
        setupOptionsMenu()
        gridVisible = true
        setupAppGrid()
        setupItemClick()
        setupSelectionViews()
    }

    /**
     * notifyLocked runs first, which sets AppSettings.isLoaded to false and notifies the callback
     * before the overlay is shown.
     */
    private fun showPasswordLock() {
        notifyLocked()
        if (patternMode) {
            showPatternView()
        } else {
            showPinView()
        }
    }

    /**
     * Theme 0 uses the white preference style for the popup and any other theme the dark one.
     * Three menu items are handled here, and any other item is left unconsumed.
     */
    private fun setupOptionsMenu() {
        val optionsButton = findViewById<ImageView>(R.id.option)
        val popupMenu = PopupMenu(ContextThemeWrapper(this@Hidden, if (AppSettings.sharedPrefs.getInt("THEME", 0) == 0) R.style.AppThemeforPrefW else R.style.AppThemeforPrefB), optionsButton)
        popupMenu.inflate(R.menu.hided_menu)
        optionsButton.setOnClickListener { view -> popupMenu.show() }
        popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener l@{ item: MenuItem ->
            when (item.itemId) {
                R.id.menu_unhide_all -> {
                    showUnhideAllDialog()
                    return@l true
                }
                R.id.menu_advanced -> {
                    showAdvancedMenu()
                    return@l true
                }
                R.id.menu_password -> {
                    startActivity(Intent(applicationContext, PasswordActivity::class.java))
                    return@l true
                }
                else -> return@l false
            }
        })
    }

    /**
     * Any confirmed dialog unhides every hidden app, because the tag is not checked. hiddenApps is
     * copied into a new list first because hideclick removes entries from hiddenApps while
     * iterating selectedApps.
     */
    override fun onResult(dialog: YesNoDialog, result: Boolean, whichone: String) {
        if (result) {
            if (AppSettings.hiddenApps != null && AppSettings.hiddenApps!!.size >= 1) {
                selectedApps = null
                selectedApps = ArrayList()
                selectedApps!!.addAll(AppSettings.hiddenApps!!)
                hideclick(null)
            }
        }
    }

    /**
     * A correct answer dismisses the dialog, leaves this screen and opens PasswordActivity.
     * Cancelling does nothing.
     */
    fun showSecurityDialog() {
        securityDialog = ForgotPasswordDialog(this@Hidden, object : ForgotPasswordDialog.ForgotPasswordListener {
            override fun onAnswerCorrect() {
                securityDialog!!.dismiss()
                this@Hidden.onBackPressed()
                openPasswordActivity()
            }

            override fun onCancelled() {}
        })
    }

    /**
     * A click handler that behaves like the system back key, including clearing an active
     * selection first.
     */
    fun back(v: View) {
        onBackPressed()
    }

    /**
     * Unhides the selected apps. Each app's hide row is deleted, it is removed from hiddenApps,
     * and its folder is set to null. When hidden apps are not listed, it is moved to the end of
     * appList, and the remove before the add prevents a duplicate. A failure anywhere shows the
     * error toast and clears the selection.
     */
    fun hideclick(v: View?) {
        try {
            for (data in selectedApps!!) {
                changed = true
                AppDatabase.hideDb().execSQL("DELETE FROM hide WHERE name=? AND cla=?", arrayOf<Any?>(data.getPackageName(), data.getClassName()))
                AppSettings.hiddenApps!!.remove(data)
                // Hiding dropped its folder links, so it comes back outside any folder.
                data.folder = null
                if (!AppSettings.showsHiddenApps()) {
                    AppSettings.appList!!.remove(data)
                    AppSettings.appList!!.add(data)
                }
            }
            try {
                clearSelection()
            } catch (exception: Exception) {
            }
            Collections.sort(AppSettings.hiddenApps!!) { a, b -> a.getLabel()!!.compareTo(b.getLabel()!!, ignoreCase = true) }
            setupAppGrid()
        } catch (exception: Exception) {
            showOperationError()
        }
    }

    /**
     * Uses the first selected app. The info button is clickable only when exactly one app is
     * selected. The selection is kept if opening the details fails.
     */
    fun info(v: View) {
        try {
            AppSettings.openAppDetailsForUser(selectedApps!![0].getRealPackageName()!!, selectedApps!![0].getClassName()!!, selectedApps!![0].getUserId())
        } catch (exception: Exception) {
            showOperationError()
            return
        }
        try {
            clearSelection()
        } catch (exception: Exception) {
        }
    }

    /**
     * Starts a selection only when none is active, and returns false otherwise so the long click
     * is not consumed. Fresh lists are created each time. The count here is always 1, so the info
     * button starts enabled.
     */
    override fun onItemLongClick(app: AppDetail, view: View, from: String): Boolean {
        if (!selectionMode) {
            selectedApps = null
            selectedApps = ArrayList()
            selectedViews = ArrayList()
            selectionMode = true
            val sv = SelectedView()
            sv.view = view
            selectedViews!!.add(sv)
            view.setBackgroundResource(R.drawable.selecteditem)
            selectedApps!!.add(app)
            findViewById<TextView>(R.id.selected_text).text = selectedApps!!.size.toString()
            val infoView = findViewById<View>(R.id.nav_info_img)
            if (selectedApps!!.size == 1) {
                infoView.alpha = 1f
                infoView.isClickable = true
            } else {
                infoView.alpha = 0.4f
                infoView.isClickable = false
            }
            dragOptionsView!!.visibility = View.VISIBLE
            hiddenTextView!!.visibility = View.INVISIBLE
            return true
        }
        return false
    }

    /**
     * A click handler that does nothing. It is available as a target whose clicks have no effect.
     */
    fun nothing(v: View) {}

    /**
     * Back closes the screen at once while a lock is shown. Otherwise, an active selection is
     * cleared and the screen stays open. With neither, the screen finishes.
     */
    override fun onBackPressed() {
        if (passwordView != null) {
            finish()
            return
        }
        if (dragOptionsView != null) {
            if (dragOptionsView!!.visibility == View.VISIBLE) {
                try {
                    clearSelection()
                } catch (exception: Exception) {
                }
                return
            }
        }
        finish()
    }

    /**
     * The theme is read and applied before super.onCreate so that it takes effect on this
     * activity. An empty passwordhide table means no password. Otherwise handleStart runs once for
     * each row read, using that row's mode and password.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        darkTheme = AppSettings.sharedPrefs.getInt("THEME", 0) != 0
        setTheme(ThemeManager.currentTheme())
        super.onCreate(savedInstanceState)
        setupActionBar()
        toHide = intent.getBooleanExtra("TOHIDE", false)
        setContentView(R.layout.hide)
        host = findViewById<View>(R.id.hided_host) as RelativeLayout
        firstStart = true
        var cursor = AppDatabase.passwordDb().rawQuery("SELECT * FROM passwordhide", null)
        if (CursorUtils.isEmpty(cursor)) {
            password = ""
            handleStart()
        } else {
            while (cursor.moveToNext()) {
                patternMode = cursor.getInt(0) != 0
                password = cursor.getString(1)
                handleStart()
            }
        }
        cursor.close()
    }

    override fun onDestroy() {
        // The launcher's apps are reloaded, as on a package change, and the drawer and home
        // refreshed, only if something was hidden or unhidden here.
        if (changed) {
            (AppSettings.launcherCallbacks as? HomeActivity)?.loadApps()
            AppSettings.appDrawer?.refresh()
            (AppSettings.launcherCallbacks as? HomeActivity)?.reloadHome()
        }
        // The static callback is cleared so that the companion does not keep calling into this
        // finished activity. Pending pinned items are dropped as well.
        callback = null
        AppSettings.pinnedItems = null
        super.onDestroy()
    }

    /**
     * Skipped on the start that follows onCreate. On later starts the password is reread, so a
     * changed or removed password takes effect: the screen locks again if one is set, or any
     * overlay is removed if none is.
     */
    override fun onStart() {
        super.onStart()
        if (!firstStart) {
            val cursor = AppDatabase.passwordDb().rawQuery("SELECT * FROM passwordhide", null)
            if (CursorUtils.isEmpty(cursor)) {
                password = ""
            } else {
                while (cursor.moveToNext()) {
                    patternMode = cursor.getInt(0) != 0
                    password = cursor.getString(1)
                }
            }
            cursor.close()
            if (password.isNotEmpty()) {
                showPasswordLock()
            } else {
                removeLockView()
            }
        }
        firstStart = false
    }

    /**
     * Leaving the screen stops fingerprint input and drops any selection. Errors are ignored so
     * that super.onStop always runs.
     */
    override fun onStop() {
        try {
            if (passwordView != null) {
                disableLockInput()
            }
            clearSelection()
        } catch (exception: Exception) {
        }
        super.onStop()
    }

    /**
     * Starts one ACTION_DELETE request for each selected app, using the app's user handle.
     * Uri.fromParts places the class name in the fragment, so package p.q with class .Main gives
     * package:p.q#.Main. If any start fails, the error toast is shown and the remaining apps are
     * skipped.
     */
    fun uninstall(v: View) {
        try {
            for (i in selectedApps!!.indices) {
                val packageName = selectedApps!![i].getRealPackageName()!!
                val className = selectedApps!![i].getClassName()!!
                val packageUri = Uri.fromParts("package", packageName, className)
                val uninstallIntent = Intent(Intent.ACTION_DELETE, packageUri)
                uninstallIntent.putExtra(Intent.EXTRA_USER, AppSettings.getUserHandleFor(selectedApps!![i].getUserId()))
                startActivity(uninstallIntent)
            }
        } catch (exception: Exception) {
            showOperationError()
            return
        }
        try {
            clearSelection()
        } catch (exception: Exception) {
        }
    }

    /**
     * While selecting, a non-null background marks a cell as selected, so a click on it deselects
     * it. The info button is enabled only at exactly one selection, and reaching zero ends
     * selection mode. Outside selection mode the app is launched, and a launch failure shows its
     * own toast.
     */
    override fun onItemClick(app: AppDetail, view: View, from: String) {
        try {
            if (selectionMode) {
                val sv = SelectedView()
                sv.view = view
                if (view.background != null) {
                    selectedApps!!.remove(app)
                    selectedViews!!.remove(sv)
                    view.background = null
                    if (selectedApps!!.size == 0) {
                        try {
                            clearSelection()
                        } catch (exception: Exception) {
                        }
                    }
                    val infoView = findViewById<View>(R.id.nav_info_img)
                    if (selectedApps!!.size == 1) {
                        infoView.alpha = 1f
                        infoView.isClickable = true
                    } else {
                        infoView.alpha = 0.4f
                        infoView.isClickable = false
                    }
                    findViewById<TextView>(R.id.selected_text).text = selectedApps!!.size.toString()
                    return
                }
                view.setBackgroundResource(R.drawable.selecteditem)
                selectedApps!!.add(app)
                selectedViews!!.add(sv)
                if (selectedApps!!.size == 1) {
                    findViewById<View>(R.id.nav_info_img).alpha = 1f
                    findViewById<View>(R.id.nav_info_img).isClickable = true
                } else {
                    findViewById<View>(R.id.nav_info_img).alpha = 0.4f
                    findViewById<View>(R.id.nav_info_img).isClickable = false
                }
                findViewById<TextView>(R.id.selected_text).text = selectedApps!!.size.toString()
            } else {
                try {
                    view.clearAnimation()
                    val packageName = app.getPackageName()!!
                    val className = app.getClassName()!!
                    launchApp(packageName, className)
                } catch (exception: Exception) {
                    showToast(getString(R.string.sorry_cant_launch_app))
                }
            }
        } catch (exception: Exception) {
            showToast(getString(R.string.sorry))
        }
    }

    /**
     * passwordView must be non-null. The lock view is cast according to patternMode, so the mode
     * must not change while an overlay is attached.
     */
    private fun disableLockInput() {
        if (patternMode) {
            val layout = passwordView!!.findViewById<View>(passwordViewId) as PatternLockLayout
            layout.stopFingerprintListening()
        } else {
            val layout = passwordView!!.findViewById<View>(passwordViewId) as PinLockView
            layout.stopFingerPrint()
        }
    }

    /**
     * Static state shared by every instance. callback belongs to the most recent
     * initLockCallbacks, and selectedViews is replaced on each new long-click selection.
     */
    companion object {
        private var callback: HideCallback? = null
        private var selectedViews: ArrayList<SelectedView>? = null

        /** The hidden content locks (AppSettings.isLoaded false) or unlocks (true). */
        fun notifyLocked() {
            AppSettings.isLoaded = false
            try {
                if (callback != null) {
                    callback!!.onLocked()
                }
            } catch (exception: Exception) {
                ErrorLogger.log(exception)
            }
        }

        fun notifyUnlocked() {
            AppSettings.isLoaded = true
            // isLoaded is already true before the callback runs, and an exception from the
            // callback is logged rather than passed to the lock view.
            try {
                if (callback != null) {
                    callback!!.onUnlocked()
                }
            } catch (exception: Exception) {
                ErrorLogger.log(exception)
            }
        }
    }
}
