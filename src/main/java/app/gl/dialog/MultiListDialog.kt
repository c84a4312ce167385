/*
 * Builds themed AlertDialogs around one shared list layout, or a gesture-save layout. Each
 * secondary constructor inflates the view, colours it from shared preferences, attaches one of the
 * inner ArrayAdapter subclasses with a matching row handler, and stores the created dialog without
 * showing it, so the caller must call show. Row taps go to private handlers that do one of two
 * things. Either they cancel the dialog and report the position and the caller's which tag through
 * ItemListener, or they toggle a tick in place and record it in a list, in AccountPrefs or in
 * preferences. The adapters are inner classes because they read textColor, iconColor and
 * itemImages from the enclosing instance each time a row is bound, so those fields must be set
 * before the list is shown.
 */
package app.gl.dialog

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import java.util.ArrayList

/**
 * Themed list dialog. Each constructor builds a different kind of list and creates the dialog;
 * call [show] to display it.
 */
class MultiListDialog {

    /**
     * Assigned at the end of every constructor from buildDialog, which returns a non-null
     * AlertDialog, so the !! uses in show, dismiss and the handlers hold once any constructor has
     * returned.
     */
    private var dialog: AlertDialog? = null
    /**
     * Every handler that calls listener!! is wired only in a constructor that sets this field. The
     * backup/restore and advanced-options constructors leave it null and report through adListener
     * or preferences instead.
     */
    private var listener: ItemListener? = null
    /**
     * Both colours are read by the adapters' getView on every bind, so they must be set by
     * applyTheme, or directly in the gesture-save constructor, before the dialog is shown.
     */
    private var textColor = 0
    private var iconColor = 0
    /**
     * Row labels shared by the constructors, the setup methods and onAccountItemClick. The
     * icon-pack constructor leaves it null because AccountAdapter takes its own list.
     */
    private var items: Array<String>? = null
    /**
     * Drawable resource ids indexed by the same position as items. Only the constructors whose
     * adapters read it (SettingsAdapter, IconAdapter, HiddenOptionsAdapter) set it. It needs at
     * least as many entries as items, or getView throws at the first missing position.
     */
    private var itemImages: IntArray? = null

    // ─── Folder picker with drawable icons ───────────────────────────────────────────────────
    constructor(context: Context, listen: ItemListener, items: Array<String>, itemImages: Array<Drawable>, which: String) {
        // The drawables go straight to DrawableAdapter and are not kept in itemImages. A row tap
        // dismisses and reports the position with which; the cancel button cancels and calls
        // onClosed.
        this.listener = listen
        this.items = items

        val dialogView = LayoutInflater.from(context).inflate(R.layout.multiple_list_dialog, null)
        applyTheme(dialogView)
        dialogView.findViewById<TextView>(R.id.multiple_list_dialog_title).setText(R.string.folder)

        dialogView.findViewById<View>(R.id.multiple_list_dialog_cancel).setOnClickListener { v -> onFolderCancel(v) }

        val adapter = DrawableAdapter(context, itemImages, this.items!!)
        val mainView = dialogView.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        mainView.adapter = adapter
        mainView.setOnItemClickListener { parent, v, position, id -> onFolderItemClick(which, parent, v, position, id) }

        dialog?.cancel()
        // The dialog is only created here; nothing appears until the caller calls show.
        dialog = buildDialog(context, dialogView)
    }

    // ─── Integer-icon menu picker ────────────────────────────────────────────────────────────
    constructor(context: Context, listen: ItemListener, items: Array<String>, itemImages: IntArray, which: String) {
        // The icon ids go straight to MenuAdapter, so itemImages stays unset. No title text is set
        // in this form.
        this.listener = listen
        this.items = items

        val dialogView = LayoutInflater.from(context).inflate(R.layout.multiple_list_dialog, null)
        applyTheme(dialogView)

        // Hides the two parts of the shared layout that this plain menu form does not use; the
        // options picker below hides the same pair.
        dialogView.findViewById<View>(R.id.multiple_list_dialog_mt_host).visibility = View.GONE
        dialogView.findViewById<View>(R.id.multiple_list_dialog_selector).visibility = View.GONE

        val adapter = MenuAdapter(context, itemImages, this.items!!)
        val mainView = dialogView.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        // Removing the divider makes the menu rows sit flush against each other.
        mainView.setDivider(null)
        mainView.adapter = adapter
        mainView.setOnItemClickListener { parent, v, position, id -> onSettingsItemClick(which, parent, v, position, id) }

        dialog?.cancel()
        dialog = buildDialog(context, dialogView)
    }

    // ─── Titled choice list, optionally ticking the selected entry ──────────────────────────
    constructor(context: Context, listen: ItemListener, title: String, showTick: Boolean, selectedIndex: Int,
                items: Array<String>, itemImages: IntArray, which: String) {
        // This form keeps itemImages because SettingsAdapter reads icons from that field by
        // position. which both steers how SettingsAdapter draws icons and is handed back unchanged
        // to onItemSelected.
        this.listener = listen
        this.items = items
        this.itemImages = itemImages

        val dialogView = LayoutInflater.from(context).inflate(R.layout.multiple_list_dialog, null)
        val titleView = dialogView.findViewById<TextView>(R.id.multiple_list_dialog_title)
        titleView.text = title

        applyTheme(dialogView)
        dialogView.findViewById<View>(R.id.multiple_list_dialog_cancel).setOnClickListener { v -> onBackupCancel(v) }

        // showTick and selectedIndex together choose the one row ticked at bind time. With
        // showTick false, no row is ticked on bind or on tap.
        setupChoiceList(dialogView, context, showTick, selectedIndex, which)

        dialog?.cancel()
        dialog = buildDialog(context, dialogView)
    }

    // ─── Backup / Restore multi-select ───────────────────────────────────────────────────────
    constructor(context: Context, items: Array<String>, isBackup: Boolean, adListener: MultiSelectListener) {
        // No ItemListener is set. The result goes to adListener from onMultiSelectConfirm, which
        // passes the positions ticked while the dialog was open.
        this.items = items

        val dialogView = LayoutInflater.from(context).inflate(R.layout.multiple_list_dialog, null)
        dialogView.findViewById<TextView>(R.id.multiple_list_dialog_title).setText(
            if (isBackup) R.string.back_up else R.string.restore)

        val msgView = dialogView.findViewById<TextView>(R.id.multiple_list_dialog_msg)
        msgView.setText(if (isBackup) R.string.select_bkup else R.string.select_restore)

        applyTheme(dialogView)
        val btnCancel = dialogView.findViewById<Button>(R.id.multiple_list_dialog_cancel)
        // The cancel button is relabelled OK, and setupMultiSelectList turns it into the confirm
        // action, so closing through it still delivers the selection.
        btnCancel.setText(R.string.alert_dia_name_ok)

        // applyTheme has already filled textColor, which SelectableAdapter reads when rows are
        // bound.
        setupMultiSelectList(dialogView, context, adListener, isBackup)

        dialog?.cancel()
        dialog = buildDialog(context, dialogView)
    }

    // ─── Option list, with radio buttons for "gesture_search_choice" ────────────────────────
    constructor(context: Context, listen: ItemListener, items: Array<String>, selectedIndex: Int, which: String) {
        // RadioAdapter draws radio icons only when which is "gesture_search_choice". For any other
        // tag it hides the icon, and the list shows text only.
        this.listener = listen
        this.items = items

        val dialogView = LayoutInflater.from(context).inflate(R.layout.multiple_list_dialog, null)
        applyTheme(dialogView)

        dialogView.findViewById<View>(R.id.multiple_list_dialog_mt_host).visibility = View.GONE
        dialogView.findViewById<View>(R.id.multiple_list_dialog_selector).visibility = View.GONE

        val adapter = RadioAdapter(context, which, selectedIndex, this.items!!)
        val mainView = dialogView.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        mainView.setDivider(null)
        mainView.adapter = adapter
        // The handler orders its listener call and dismiss differently depending on which; see
        // onGestureSearchItemClick.
        mainView.setOnItemClickListener { parent, v, position, id -> onGestureSearchItemClick(which, parent, v, position, id) }

        dialog?.cancel()
        dialog = buildDialog(context, dialogView)
    }

    // ─── "Save gesture" dialog showing the gesture image ────────────────────────────────────
    constructor(context: Context, listen: ItemListener, items: Array<String>, itemImages: IntArray,
                gestureImage: Bitmap, which: String) {
        // Inflates a different layout from every other constructor. That layout must still hold
        // the cancel button and list view ids used below, because setupIconList looks up the list
        // by the shared id.
        this.listener = listen
        this.items = items
        this.itemImages = itemImages

        val dialogView = LayoutInflater.from(context).inflate(R.layout.save_gesture_alert, null)
        val viewHost = dialogView.findViewById<ImageView>(R.id.save_gesture_img)
        viewHost.setImageBitmap(gestureImage)

        // Themes only the background and the cancel button, without calling applyTheme, which
        // uses title and message views unconditionally. textColor and iconColor must still be set
        // here because IconAdapter reads them.
        textColor = AppSettings.sharedPrefs.getInt("DALERTTXTCLR", Color.BLACK)
        iconColor = AppSettings.sharedPrefs.getInt("DALERTICCLR", Color.BLACK)
        val btnColor = AppSettings.sharedPrefs.getInt("DALERTBTNCLR", 0xff1198e6.toInt())
        val bgColor = AppSettings.sharedPrefs.getInt("DALERTBKCLR", Color.WHITE)
        dialogView.setBackgroundColor(bgColor)
        val btnCancel = dialogView.findViewById<Button>(R.id.multiple_list_dialog_cancel)
        btnCancel.setTextColor(btnColor)

        // The only button closes the dialog and reports onClosed; choosing a row goes through
        // onIconItemClick instead.
        dialogView.findViewById<View>(R.id.multiple_list_dialog_cancel).setOnClickListener { v -> onGestureSaveClick(v) }

        setupIconList(dialogView, context, which)

        dialog?.cancel()
        dialog = buildDialog(context, dialogView)
    }

    // ─── Advanced options with toggles stored in preferences ────────────────────────────────
    constructor(context: Context, items: Array<String>, itemImages: IntArray) {
        // No listener is involved. Each tap writes its toggle straight to shared preferences, and
        // the OK button only cancels, so there is nothing to report back.
        this.items = items
        this.itemImages = itemImages

        val dialogView = LayoutInflater.from(context).inflate(R.layout.multiple_list_dialog, null)
        dialogView.findViewById<TextView>(R.id.multiple_list_dialog_title).setText(R.string.menu_advanced)
        dialogView.findViewById<TextView>(R.id.multiple_list_dialog_msg).setText(R.string.can_open_via_or_show)

        applyTheme(dialogView)
        val btnCancel = dialogView.findViewById<Button>(R.id.multiple_list_dialog_cancel)
        btnCancel.setText(R.string.alert_dia_name_ok)
        dialogView.findViewById<View>(R.id.multiple_list_dialog_cancel).setOnClickListener { v -> onDialogCancel(v) }

        // setupHiddenOptions builds a fixed four-slot check array. items may therefore hold at
        // most four entries, or HiddenOptionsAdapter throws at position four, and itemImages needs
        // at least as many entries as items.
        setupHiddenOptions(dialogView, context)

        dialog?.cancel()
        dialog = buildDialog(context, dialogView)
    }

    // ─── Icon pack picker ────────────────────────────────────────────────────────────────────
    constructor(context: Context, listen: ItemListener, accounts: List<AccountItem>,
                selectedIndex: Int, which: String) {
        // items stays null in this form. AccountAdapter draws each label and icon from its
        // AccountItem, and selectedIndex marks the ticked row.
        this.listener = listen

        val dialogView = LayoutInflater.from(context).inflate(R.layout.multiple_list_dialog, null)
        applyTheme(dialogView)

        val title = dialogView.findViewById<TextView>(R.id.multiple_list_dialog_title)
        title.setText(R.string.icon_pack)

        dialogView.findViewById<View>(R.id.multiple_list_dialog_cancel).setOnClickListener { v -> onMenuCancel(v) }

        val adapter = AccountAdapter(context, accounts, selectedIndex)
        val mainView = dialogView.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        mainView.adapter = adapter
        // The handler ignores the row contents and reports only the position and which, so the
        // caller maps the position back to its own accounts list.
        mainView.setOnItemClickListener { parent, v, position, id -> onMenuItemClick(which, parent, v, position, id) }

        dialog?.cancel()
        dialog = buildDialog(context, dialogView)
    }

    // ─── Gmail account picker ────────────────────────────────────────────────────────────────
    constructor(context: Context, listen: ItemListener, items: Array<String>) {
        // Ticks are saved per account name through AccountPrefs as they are tapped, so the OK
        // button only cancels. onItemSelected fires only for the add-account entry.
        this.listener = listen
        this.items = items

        val dialogView = LayoutInflater.from(context).inflate(R.layout.multiple_list_dialog, null)
        val titleView = dialogView.findViewById<TextView>(R.id.multiple_list_dialog_title)
        titleView.setText(R.string.gmail)

        val msgView = dialogView.findViewById<TextView>(R.id.multiple_list_dialog_msg)
        msgView.setText(R.string.select_gmail_account)

        applyTheme(dialogView)
        val btnCancel = dialogView.findViewById<Button>(R.id.multiple_list_dialog_cancel)
        btnCancel.setText(R.string.alert_dia_name_ok)

        dialogView.findViewById<View>(R.id.multiple_list_dialog_cancel).setOnClickListener { v -> onAccountCancel(v) }

        setupAccountList(dialogView, context)

        dialog?.cancel()
        dialog = buildDialog(context, dialogView)
    }

    // ─── Folder picker ───────────────────────────────────────────────────────────────────────
    private fun onFolderCancel(view: View) {
        // Dialog.cancel also triggers the dismiss listener, so a listener from setDismissListener
        // runs as well as onClosed.
        dialog!!.cancel()
        listener!!.onClosed(this)
    }

    private fun onFolderItemClick(which: String, parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Closes first, then reports the tapped position together with the tag given to the
        // constructor.
        dismiss()
        listener!!.onItemSelected(this, position, which)
    }

    // ─── Builders ────────────────────────────────────────────────────────────────────────────
    private fun buildDialog(context: Context, dialogView: View): AlertDialog {
        // No title, message or buttons are set on the builder; everything visible comes from the
        // inflated view.
        return AlertDialog.Builder(context).setView(dialogView).create()
    }

    private fun setupMultiSelectList(dialogView: View, context: Context, adListener: MultiSelectListener, isBackup: Boolean) {
        // ids is captured by both lambdas below. The row handler adds and removes positions, and
        // the confirm handler passes this same list on, so it reflects every toggle made before
        // OK.
        val ids = ArrayList<Int>()
        val adapter = SelectableAdapter(context, items!!)
        val mainView = dialogView.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        mainView.adapter = adapter
        mainView.setOnItemClickListener { parent, v, position, id -> toggleItemChecked(ids, parent, v, position, id) }
        dialogView.findViewById<View>(R.id.multiple_list_dialog_cancel).setOnClickListener { v ->
            onMultiSelectConfirm(adListener, ids, isBackup, v) }
    }

    // Ticks or unticks a row and keeps the list of selected positions in step.
    private fun toggleItemChecked(selected: MutableList<Int>, parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The row's tick drawable is the only record of its state, with null meaning unticked.
        // selected.remove(position) removes the value, not an index, because Kotlin's
        // MutableList.remove takes an element. Example: ticking rows 3 then 1 gives [3, 1];
        // unticking 3 leaves [1].
        val checker = view.findViewById<ImageView>(R.id.multi_list_dia_CheckBox)
        if (checker.drawable != null) {
            checker.setImageDrawable(null)
            selected.remove(position)
        } else {
            checker.setImageResource(R.drawable.tick)
            selected.add(position)
        }
    }

    private fun onMultiSelectConfirm(adListener: MultiSelectListener, selected: List<Int>, isBackup: Boolean, view: View) {
        // The list arrives in tap order, not sorted. The which argument is "backup" or "restore",
        // chosen by the constructor flag.
        dialog!!.cancel()
        adListener.onMultiSelected(this, selected, if (isBackup) "backup" else "restore")
    }

    private fun setupAccountList(dialogView: View, context: Context) {
        val entries = items!!
        // One flag per entry, read once here. CheckAdapter consults only this snapshot when
        // binding, while later taps update the row view and AccountPrefs directly.
        val checks = BooleanArray(entries.size)
        for (i in entries.indices) {
            checks[i] = AccountPrefs.isSelected(entries[i])
        }
        val adapter = CheckAdapter(context, checks, entries)
        val mainView = dialogView.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        mainView.adapter = adapter
        mainView.setOnItemClickListener { parent, v, position, id -> onAccountItemClick(context, parent, v, position, id) }
    }

    private fun setupHiddenOptions(dialogView: View, context: Context) {
        // Slot i maps to preference key i. onHiddenOptionClick uses the same position-to-key
        // order, so the two lists must stay aligned.
        val checks = BooleanArray(4)
        checks[0] = AppSettings.sharedPrefs.getBoolean("HIDEDOPENGEST", false)
        checks[1] = AppSettings.sharedPrefs.getBoolean("HIDEDOPENSWIPE", false)
        checks[2] = AppSettings.sharedPrefs.getBoolean("HIDEDSHOWWIDGET", false)
        checks[3] = AppSettings.sharedPrefs.getBoolean("HIDEDHIDEMENU", false)
        val adapter = HiddenOptionsAdapter(context, checks, items!!)
        val mainView = dialogView.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        mainView.adapter = adapter
        mainView.setOnItemClickListener { parent, v, position, id -> onHiddenOptionClick(parent, v, position, id) }
    }

    private fun setupIconList(dialogView: View, context: Context, which: String) {
        // Icons come from the itemImages field rather than a parameter, so the gesture-save
        // constructor sets that field first.
        val adapter = IconAdapter(context, items!!)
        val mainView = dialogView.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        mainView.adapter = adapter
        mainView.setOnItemClickListener { parent, v, position, id -> onIconItemClick(which, parent, v, position, id) }
    }

    private fun setupChoiceList(dialogView: View, context: Context, showTick: Boolean, selectedIndex: Int, which: String) {
        // items!! relies on the constructor having assigned items before this call.
        val adapter = SettingsAdapter(context, which, showTick, selectedIndex, items!!)
        val mainView = dialogView.findViewById<ListView>(R.id.multiple_list_dialog_listview)
        mainView.adapter = adapter
        mainView.setOnItemClickListener { parent, v, position, id -> onChoiceItemClick(showTick, which, parent, v, position, id) }
    }

    /**
     * textColor and iconColor are kept in fields because the adapters read them every time a row
     * is bound, so this must run before the list is shown. The title and message views are taken as
     * TextView without a null check, so the inflated layout must contain both.
     */
    private fun applyTheme(dialogView: View) {
        textColor = AppSettings.sharedPrefs.getInt("DALERTTXTCLR", Color.BLACK)
        iconColor = AppSettings.sharedPrefs.getInt("DALERTICCLR", Color.BLACK)
        // These defaults apply only when the key is missing. The hex literals are ARGB with full
        // alpha and are Long in Kotlin, so toInt() turns them into the signed Int the colour APIs
        // expect.
        val btnColor = AppSettings.sharedPrefs.getInt("DALERTBTNCLR", 0xff1198e6.toInt())
        val titleColor = AppSettings.sharedPrefs.getInt("DALERTTITLECLR", 0xffff8000.toInt())
        val bgColor = AppSettings.sharedPrefs.getInt("DALERTBKCLR", Color.WHITE)
        dialogView.setBackgroundColor(bgColor)
        val btnCancel = dialogView.findViewById<Button>(R.id.multiple_list_dialog_cancel)
        btnCancel.setTextColor(btnColor)
        dialogView.findViewById<TextView>(R.id.multiple_list_dialog_msg).setTextColor(textColor)
        dialogView.findViewById<TextView>(R.id.multiple_list_dialog_title).setTextColor(titleColor)
    }

    /**
     * Uses cancel rather than dismiss, and cancel still ends in a dismiss, so a listener from
     * setDismissListener runs.
     */
    fun dismiss() { dialog!!.cancel() }

    fun setDismissListener(listener: DialogInterface.OnDismissListener) {
        // Every constructor sets dialog, so the listener always attaches; it can be set before or
        // after show.
        dialog?.setOnDismissListener(listener)
    }

    /**
     * Each instance builds exactly one dialog in its constructor; this only displays it.
     */
    fun show() { dialog!!.show() }

    // ─── List adapters ───────────────────────────────────────────────────────────────────────

    @SuppressLint("ViewHolder")
    inner class DrawableAdapter(context: Context, val drawables: Array<Drawable>, val lables: Array<String>)
        : ArrayAdapter<String>(context, R.layout.multi_list_dia_item, lables) {

        /**
         * Scratch references overwritten on every getView call; they keep no state between rows.
         */
        private var labelView: TextView? = null
        private var iconView: ImageView? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A reused convertView is only relabelled and re-iconed, so any other state the row
            // carries stays as it was.
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.multi_list_dia_item, null, false)
            labelView = row.findViewById(R.id.multi_list_dia_TextView)
            iconView = row.findViewById(R.id.multi_list_dia_ImageView)
            labelView!!.text = lables[position]
            labelView!!.setTextColor(textColor)
            iconView!!.setImageDrawable(drawables[position])
            // Only the first row's icon is tinted with iconColor; the other rows keep their
            // drawable's own colours.
            if (position == 0) iconView!!.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
            return row
        }

        /**
         * Giving each position its own view type means ListView hands back as convertView only the
         * row it built earlier for that same position. With 5 items, the types are 0 to 4. maxOf
         * keeps the count at least 1, which ListView requires even for an empty list.
         */
        override fun getViewTypeCount(): Int = maxOf(count, 1)
        override fun getItemViewType(position: Int): Int = position
    }

    @SuppressLint("ViewHolder")
    inner class MenuAdapter(context: Context, val resdrawable: IntArray, val lables: Array<String>)
        : ArrayAdapter<String>(context, R.layout.multi_list_dia_menu, lables) {

        private var labelView: TextView? = null
        private var iconView: ImageView? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.multi_list_dia_menu, null, false)
            labelView = row.findViewById(R.id.multi_list_dia_TextView)
            iconView = row.findViewById(R.id.multi_list_dia_ImageView)
            labelView!!.text = lables[position]
            labelView!!.setTextColor(textColor)
            iconView!!.setImageResource(resdrawable[position])
            // Icons here are tinted with textColor, not iconColor, so they match the label colour.
            iconView!!.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
            return row
        }

        override fun getViewTypeCount(): Int = maxOf(count, 1)
        override fun getItemViewType(position: Int): Int = position
    }

    @SuppressLint("ViewHolder")
    inner class SettingsAdapter(context: Context, val which: String, val showImage: Boolean, val checkItemLocation: Int,
                                val lables: Array<String>)
        : ArrayAdapter<String>(context, R.layout.multi_list_dia_item, lables) {

        private var labelView: TextView? = null
        private var iconView: ImageView? = null
        private var checkView: ImageView? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.multi_list_dia_item, null, false)
            labelView = row.findViewById(R.id.multi_list_dia_TextView)
            iconView = row.findViewById(R.id.multi_list_dia_ImageView)
            checkView = row.findViewById(R.id.multi_list_dia_CheckBox)
            labelView!!.text = lables[position]
            labelView!!.setTextColor(textColor)
            // For these three tags the icon is hidden and itemImages is never read, so the array
            // may be shorter for them.
            if (which == "icon_clarity" || which == "position" || which == "dock_item") {
                iconView!!.visibility = View.GONE
            } else {
                iconView!!.setImageResource(itemImages!![position])
            }
            // "theme" and "foldericno" icons keep their own colours. For the three hidden-icon
            // tags the filter lands on a gone view and has no visible effect.
            if (which != "theme" && which != "foldericno") {
                iconView!!.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
            }
            // This only sets the tick and never clears it, relying on per-position recycling to
            // keep other rows' checks empty.
            if (showImage && position == checkItemLocation) {
                checkView!!.setImageResource(R.drawable.tick)
            }
            return row
        }

        override fun getViewTypeCount(): Int = maxOf(count, 1)
        override fun getItemViewType(position: Int): Int = position
    }

    @SuppressLint("ViewHolder")
    inner class SelectableAdapter(context: Context, val lables: Array<String>)
        : ArrayAdapter<String>(context, R.layout.multi_list_dia_item, lables) {

        private var labelView: TextView? = null
        private var checkView: ImageView? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.multi_list_dia_item, null, false)
            labelView = row.findViewById(R.id.multi_list_dia_TextView)
            val iconView = row.findViewById<ImageView>(R.id.multi_list_dia_ImageView)
            // The icon is hidden and the check view is left untouched, so ticks come only from
            // toggleItemChecked and stay on the recycled row.
            iconView.visibility = View.GONE
            checkView = row.findViewById(R.id.multi_list_dia_CheckBox)
            labelView!!.text = lables[position]
            labelView!!.setTextColor(textColor)
            return row
        }

        override fun getViewTypeCount(): Int = maxOf(count, 1)
        override fun getItemViewType(position: Int): Int = position
    }

    @SuppressLint("ViewHolder")
    inner class IconAdapter(context: Context, val lables: Array<String>)
        : ArrayAdapter<String>(context, R.layout.multi_list_dia_item, lables) {

        private var labelView: TextView? = null
        private var iconView: ImageView? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.multi_list_dia_item, null, false)
            labelView = row.findViewById(R.id.multi_list_dia_TextView)
            iconView = row.findViewById(R.id.multi_list_dia_ImageView)
            labelView!!.text = lables[position]
            labelView!!.setTextColor(textColor)
            // itemImages!! needs the field set, which the gesture-save constructor does before
            // setupIconList.
            iconView!!.setImageResource(itemImages!![position])
            iconView!!.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
            return row
        }

        override fun getViewTypeCount(): Int = maxOf(count, 1)
        override fun getItemViewType(position: Int): Int = position
    }

    @SuppressLint("ViewHolder")
    inner class HiddenOptionsAdapter(context: Context, private val check: BooleanArray, val lables: Array<String>)
        : ArrayAdapter<String>(context, R.layout.multi_list_dia_item, lables) {

        private var labelView: TextView? = null
        private var iconView: ImageView? = null
        private var checkView: ImageView? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.multi_list_dia_item, null, false)
            labelView = row.findViewById(R.id.multi_list_dia_TextView)
            iconView = row.findViewById(R.id.multi_list_dia_ImageView)
            checkView = row.findViewById(R.id.multi_list_dia_CheckBox)
            labelView!!.text = lables[position]
            labelView!!.setTextColor(textColor)
            iconView!!.setImageResource(itemImages!![position])
            iconView!!.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
            // check is the snapshot taken in setupHiddenOptions. Later toggles change preferences
            // and the row's drawable but not this array.
            if (check[position]) checkView!!.setImageResource(R.drawable.tick)
            return row
        }

        override fun getViewTypeCount(): Int = maxOf(count, 1)
        override fun getItemViewType(position: Int): Int = position
    }

    @SuppressLint("ViewHolder")
    inner class CheckAdapter(context: Context, private val check: BooleanArray, val lables: Array<String>)
        : ArrayAdapter<String>(context, R.layout.multi_list_dia_item, lables) {

        private var labelView: TextView? = null
        private var checkView: ImageView? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.multi_list_dia_item, null, false)
            labelView = row.findViewById(R.id.multi_list_dia_TextView)
            val iconView = row.findViewById<ImageView>(R.id.multi_list_dia_ImageView)
            iconView.visibility = View.GONE
            checkView = row.findViewById(R.id.multi_list_dia_CheckBox)
            labelView!!.text = lables[position]
            labelView!!.setTextColor(textColor)
            // Ticks rows whose AccountPrefs flag was set when the dialog was built;
            // onAccountItemClick keeps the drawable in step afterwards.
            if (check[position]) checkView!!.setImageResource(R.drawable.tick)
            return row
        }

        override fun getViewTypeCount(): Int = maxOf(count, 1)
        override fun getItemViewType(position: Int): Int = position
    }

    @SuppressLint("ViewHolder")
    inner class AccountAdapter(context: Context, private val accounts: List<AccountItem>,
                               private val selectedIndex: Int)
        : ArrayAdapter<AccountItem>(context, R.layout.multi_list_dia_item, accounts) {

        private var labelView: TextView? = null
        private var iconView: ImageView? = null
        private var checkView: ImageView? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.multi_list_dia_item, null, false)
            labelView = row.findViewById(R.id.multi_list_dia_TextView)
            iconView = row.findViewById(R.id.multi_list_dia_ImageView)
            checkView = row.findViewById(R.id.multi_list_dia_CheckBox)
            labelView!!.text = accounts[position].label
            labelView!!.setTextColor(textColor)
            iconView!!.setImageDrawable(accounts[position].icon)
            // A selectedIndex outside the list, such as -1, leaves every row unticked.
            if (position == selectedIndex) checkView!!.setImageResource(R.drawable.tick)
            return row
        }

        override fun getViewTypeCount(): Int = maxOf(count, 1)
        override fun getItemViewType(position: Int): Int = position
    }

    @SuppressLint("ViewHolder")
    inner class RadioAdapter(context: Context, val which: String, val selectedIndex: Int, val lables: Array<String>)
        : ArrayAdapter<String>(context, R.layout.multi_list_dia_menu, lables) {

        private var labelView: TextView? = null
        private var iconView: ImageView? = null

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.multi_list_dia_menu, null, false)
            labelView = row.findViewById(R.id.multi_list_dia_TextView)
            iconView = row.findViewById(R.id.multi_list_dia_ImageView)
            labelView!!.text = lables[position]
            labelView!!.setTextColor(textColor)
            if (which == "gesture_search_choice") {
                // setColorFilter(int) tints with SRC_ATOP using a fixed colour here, not the
                // preference icon colour.
                iconView!!.setColorFilter(0xffff8000.toInt())
                iconView!!.setImageResource(
                    if (position == selectedIndex)
                        R.drawable.radio_button_active
                    else
                        R.drawable.radio_button_inactive
                )
            } else {
                // Any other tag gives a text-only row.
                iconView!!.visibility = View.GONE
            }
            return row
        }

        override fun getViewTypeCount(): Int = maxOf(count, 1)
        override fun getItemViewType(position: Int): Int = position
    }

    // ─── Click handlers ──────────────────────────────────────────────────────────────────────

    private fun onGestureSaveClick(view: View) {
        // The gesture-save form's button: cancel, then onClosed. The image itself is not passed
        // back.
        dialog!!.cancel()
        listener!!.onClosed(this)
    }

    private fun onGestureSearchItemClick(which: String, parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // For this tag the listener runs while the dialog is still showing, and it is dismissed
        // afterwards. Every other tag dismisses first, as the other item handlers do.
        if (which == "gesture_search_choice") {
            listener!!.onItemSelected(this, position, which)
            dismiss()
        } else {
            dismiss()
            listener!!.onItemSelected(this, position, which)
        }
    }

    private fun onIconItemClick(which: String, parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Dismisses, then reports the tapped row with the constructor's which tag.
        dismiss()
        listener!!.onItemSelected(this, position, which)
    }

    /**
     * Preferences are already written on each tap, so closing needs no further step.
     */
    private fun onDialogCancel(view: View) { dialog!!.cancel() }

    private fun onHiddenOptionClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The editor is obtained up front, so the fall-through branch below applies it even though
        // nothing was put.
        val editor = AppSettings.sharedPrefs.edit()
        val pref = AppSettings.sharedPrefs
        // Positions past 3 get no key, and the run block applies the empty editor and returns,
        // leaving the row unchanged.
        val key: String? = when (position) {
            0 -> "HIDEDOPENGEST"
            1 -> "HIDEDOPENSWIPE"
            2 -> "HIDEDSHOWWIDGET"
            3 -> "HIDEDHIDEMENU"
            else -> null
        } ?: run { editor.apply(); return }
        val checker = view.findViewById<ImageView>(R.id.multi_list_dia_CheckBox)
        // The toggle follows the stored preference, not the row's drawable. Example: tapping row 1
        // while "HIDEDOPENSWIPE" is false shows a tick and stores true.
        if (pref.getBoolean(key, false)) {
            checker.setImageDrawable(null)
            editor.putBoolean(key, false)
            editor.apply()
        } else {
            checker.setImageResource(R.drawable.tick)
            editor.putBoolean(key, true)
            editor.apply()
        }
    }

    /**
     * AccountPrefs already holds each toggle, so OK only closes.
     */
    private fun onAccountCancel(view: View) { dialog!!.cancel() }

    private fun onAccountItemClick(context: Context, parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val entries = items!!
        // The entry is recognised by comparing its label with the localised string resource.
        // Tapping it closes the dialog and reports "chooseAccount" rather than toggling.
        if (entries[position] == context.getString(R.string.add_account_not_listed_here)) {
            dismiss()
            listener!!.onItemSelected(this, position, "chooseAccount")
            return
        }
        // The drawable's presence decides the toggle, and the new state is written at once under
        // the account name.
        val checker = view.findViewById<ImageView>(R.id.multi_list_dia_CheckBox)
        if (checker.drawable != null) {
            checker.setImageDrawable(null)
            AccountPrefs.setSelected(entries[position], false)
        } else {
            checker.setImageResource(R.drawable.tick)
            AccountPrefs.setSelected(entries[position], true)
        }
    }

    private fun onSettingsItemClick(which: String, parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Used by the integer-icon menu form: dismiss, then report.
        dismiss()
        listener!!.onItemSelected(this, position, which)
    }

    private fun onMenuItemClick(which: String, parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Used by the icon-pack form. The position indexes the accounts list passed to that
        // constructor.
        dismiss()
        listener!!.onItemSelected(this, position, which)
    }

    private fun onMenuCancel(view: View) {
        // The icon-pack form's cancel: cancel, then onClosed.
        dialog!!.cancel()
        listener!!.onClosed(this)
    }

    private fun onChoiceItemClick(showTick: Boolean, which: String, parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The tick is drawn just before dismissal, so it is visible only briefly and other rows
        // are not cleared.
        if (showTick) {
            view.findViewById<ImageView>(R.id.multi_list_dia_CheckBox).setImageResource(R.drawable.tick)
        }
        dismiss()
        listener!!.onItemSelected(this, position, which)
    }

    private fun onBackupCancel(view: View) {
        // The titled-choice form's cancel: cancel, then onClosed.
        dialog!!.cancel()
        listener!!.onClosed(this)
    }

    // ─── Listener interfaces ─────────────────────────────────────────────────────────────────

    interface ItemListener {
        /**
         * position is the row index. which is the tag given to the constructor, except for
         * "chooseAccount" from the Gmail picker.
         */
        fun onItemSelected(dialog: MultiListDialog, position: Int, which: String)
        /**
         * Called only from the cancel buttons of the folder, titled-choice, gesture-save and
         * icon-pack forms, never after a row tap.
         */
        fun onClosed(dialog: MultiListDialog)
    }

    interface MultiSelectListener {
        /**
         * ids holds the ticked positions in tap order. which is "backup" or "restore".
         */
        fun onMultiSelected(dialog: MultiListDialog, ids: List<Int>, which: String)
    }
}
