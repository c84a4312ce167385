/*
 * Shows a themed dialog with a column picker, a row picker for the "home" and "view" types, and a
 * GridView preview of numbered cells sized by the type string. The constructor does all the work
 * in a fixed order: it computes cellSize for some types, configures the pickers and layout rules,
 * builds the first grid, shows the dialog and only then attaches the value listeners. Each later
 * picker change rebuilds the preview with a fresh adapter. Cell width and height pass through the
 * shared fields cachedSize and cellSize into one LayoutParams that the adapter creates lazily. The
 * OK button and the back key both end in onDialogCancelled, which reports the old and new sizes.
 */
package app.gl.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import g.app.gl.al.numberpicker.HorizontalNumberPicker
import g.app.gl.al.numberpicker.NumberPicker

/**
 * type selects the sizing and picker ranges: "home", "view", "viewges", "folder" and "dock" have
 * their own branches, and any other string takes the default branches.
 */
class GridPickerDialog(
    private val context: Context,
    private val type: String, private val initialRows: Int, private val initialColumns: Int,
    private val listener: ResultListener,
) {
    /**
     * rows and columns start from the initial values and then follow the pickers through the
     * change listeners.
     */
    private var rows: Int
    private var columns: Int
    private val columnPicker: HorizontalNumberPicker
    private val rowPicker: NumberPicker
    private val gridView: GridView?
    private val gridHost: LinearLayout
    /**
     * Pixel bounds from 80 dp and 180 dp: cellSizeMin caps the home/view cell height, and
     * cellSizeMax is split across columns for folder and dock, e.g. 360 px at density 2 gives 90
     * px per cell with 4 columns.
     */
    private val cellSizeMin: Int
    private val cellSizeMax: Int
    /**
     * cellSize becomes the cell height and cachedSize the cell width in the LayoutParams built by
     * GridItemAdapter.
     */
    private var cellSize = 0
    private var cachedSize = 0
    private var dialog: AlertDialog? = null

    /**
     * Each pair lists columns before rows: the old values first, then the new ones.
     */
    interface ResultListener {
        fun onSelected(oldcol: Int, oldrow: Int, cols: Int, rows: Int, type: String?)
    }

    /**
     * OK only cancels the dialog, so the result comes from the cancel listener; the back key also
     * cancels an AlertDialog and reports the same way.
     */
    private fun onOkClicked(btn: View) {
        dialog?.cancel()
    }

    private fun onDialogCancelled(dialog: DialogInterface?) {
        // The values are read from the pickers at the moment of cancel, not from the tracked
        // fields.
        rows = rowPicker.value
        columns = columnPicker.value
        listener.onSelected(initialColumns, initialRows, columns, rows, type)
    }

    /**
     * Scales by display density and truncates toward zero; at density 2.0, 80 dp gives 160 px.
     */
    private fun dpToPx(context: Context, dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources
                .displayMetrics
        ).toInt()
    }

    /**
     * Must run after cellSize is set, because the dock branch copies it into the GridView height.
     * The casts assume gridHost sits in a LinearLayout and columnPicker in a RelativeLayout; any
     * other parent throws ClassCastException.
     */
    private fun applyLayoutRules() {
        // These types fill the host width and center the column picker.
        if (type == "viewges" || type == "folder" || type == "dock") {
            var params = gridHost.layoutParams
            (params as LinearLayout.LayoutParams).width = ViewGroup.LayoutParams.MATCH_PARENT
            gridHost.layoutParams = params

            params = columnPicker.layoutParams
            (params as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_HORIZONTAL)
            columnPicker.layoutParams = params
        }
        // The dock preview height is fixed once to cellSize (cellSizeMax / 8); later rebuilds do
        // not change it.
        if (type == "dock") {
            var params = gridView!!.layoutParams
            (params as LinearLayout.LayoutParams).height = cellSize
            gridView.layoutParams = params
        }
    }

    class GridItemAdapter(list: ArrayList<String?>, gridPickerDialog: GridPickerDialog, context: Context) :
        ArrayAdapter<String?>(context, R.layout.grid_picker_item, list) {
        private val picker: GridPickerDialog

        init {
            picker = gridPickerDialog
        }

        /**
         * Each position is its own view type, so a recycled conView always comes from the same
         * position and needs no rebinding; N items declare N types.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        override fun getViewTypeCount(): Int {
            return super.getCount()
        }

        override fun getView(position: Int, conView: View?, parent: ViewGroup): View {
            var conView = conView
            if (conView == null) {
                val inflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                conView = inflater.inflate(R.layout.grid_picker_item, null, false)
                val item = conView
                    .findViewById<LinearLayout>(R.id.grid_picker_list_item)
                // The first cell inflated after buildGrid builds the LayoutParams and clears
                // layoutPending, so every later cell shares that one instance until the next
                // rebuild sets the flag again. For dock with 4 columns at density 2 that gives
                // width 360 / 4 = 90 px and height 360 / 8 = 45 px.
                if (this.picker.layoutPending) {
                    picker.itemLayoutParams = LinearLayout.LayoutParams(
                        this.picker.cachedSize,
                        this.picker.cellSize
                    )
                    picker.layoutPending = false
                }
                item.layoutParams = this.picker.itemLayoutParams
            }
            return conView!!
        }
    }

    /**
     * These initializers sit above the init block, so they run before it. Placed below it, they
     * would run after the first buildGrid, resetting layoutPending to false, and the adapter would
     * assign null layout params.
     */
    private var itemLayoutParams: LinearLayout.LayoutParams? = null
    private var layoutPending = false

    init {
        this.rows = this.initialRows
        this.columns = this.initialColumns

        this.cellSizeMin = dpToPx(this.context, 80)
        this.cellSizeMax = dpToPx(this.context, 180)

        // THEME 0 selects the light dialog theme and black OK text; any other value selects the
        // dark theme and white text.
        val theme = AppSettings.sharedPrefs.getInt("THEME", 0)

        val builder = AlertDialog.Builder(
            this.context, if (theme == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT else AlertDialog
                .THEME_DEVICE_DEFAULT_DARK
        )

        val root =
            LayoutInflater.from(this.context).inflate(R.layout.screen_grid, null, false)
        this.columnPicker = root.findViewById<HorizontalNumberPicker>(R.id.nocolumns)
        this.rowPicker = root.findViewById<NumberPicker>(R.id.norows)
        this.gridView = root.findViewById<GridView>(R.id.grid_picker_gridView)
        this.gridHost = root.findViewById<LinearLayout>(R.id.grid_picker_gridView_host)

        builder.setView(root)
        val btnOk = root.findViewById<Button>(R.id.grid_picker_ok)
        btnOk.setTextColor(if (theme == 0) Color.BLACK else Color.WHITE)
        btnOk.setOnClickListener { view -> this@GridPickerDialog.onOkClicked(view) }

        // cellSize must be set before setupPickers, whose applyLayoutRules copies it into the dock
        // height. At density 2, viewges gets 354 / 4 = 88 px (truncated) and dock gets 360 / 8 =
        // 45 px.
        if (type == "viewges") {
            cellSize = dpToPx(this.context, 177) / 4
        } else if (type == "dock") {
            cellSize = cellSizeMax / 8
        }
        setupPickers()
        this.buildGrid()

        this.dialog = builder.create()
        this.dialog?.setOnCancelListener { dialog -> this@GridPickerDialog.onDialogCancelled(dialog) }

        this.dialog?.show()

        // The listeners are attached after setupPickers has assigned the starting values, so those
        // assignments cannot reach refreshLayout through them.
        rowPicker.setOnValueChangedListener(object : NumberPicker.ValueChangedListener {
            override fun onValueChanged(picker: NumberPicker, oldVal: Int, newVal: Int) {
                this@GridPickerDialog.rows = newVal
                this@GridPickerDialog.refreshLayout()
            }
        })
        this.columnPicker.setOnValueChangedListener(object : HorizontalNumberPicker.ValueChangedListener {
            override fun onValueChanged(picker: HorizontalNumberPicker, oldVal: Int, newVal: Int) {
                this@GridPickerDialog.columns = newVal
                this@GridPickerDialog.refreshLayout()
            }
        })
    }

    /**
     * Rebuilds from scratch: it picks the item count and cell sizes by type, resizes the GridView
     * where needed and installs a new adapter. Setting layoutPending makes the next inflated cell
     * build fresh LayoutParams.
     */
    private fun buildGrid() {
        var iconHeight: Int
        var items: Int

        this.layoutPending = true
        // MATCH_PARENT is the item width unless a branch below sets a fixed one.
        this.cachedSize = ViewGroup.LayoutParams.MATCH_PARENT

        if (type == "home" || type == "view") {
            items = columns * rows
            // About 180 dp, less one dp per row, is shared among the rows and capped at
            // cellSizeMin; rows 4 at density 2 gives 352 / 4 = 88 px, under the 160 px cap. A rows
            // value of 0 throws ArithmeticException.
            iconHeight = dpToPx(this.context, 180 - this.rows) / this.rows
            if (iconHeight > this.cellSizeMin) {
                iconHeight = this.cellSizeMin
            }

            this.cellSize = iconHeight

            val lp = this.gridView!!.layoutParams as LinearLayout.LayoutParams
            lp.width = dpToPx(this.context, 160)
            this.gridView.layoutParams = lp
        } else if (type == "viewges") {
            items = columns
            this.cachedSize = this.cellSize
            val lp = this.gridView!!.layoutParams as LinearLayout.LayoutParams
            lp.width = this.cachedSize * this.columns
            this.gridView.layoutParams = lp
        } else if (type == "folder") {
            items = columns
            this.cellSize = cellSizeMax / this.columns
        } else if (type == "dock") {
            // The width is split here instead, and the height keeps the init-time cellSizeMax / 8.
            items = columns
            this.cachedSize = cellSizeMax / this.columns
        } else {
            // Gives rows × columns cells, each cellSize wide, in a GridView exactly columns cells
            // wide.
            items = columns * rows
            this.cachedSize = this.cellSize
            val lp = this.gridView!!.layoutParams as LinearLayout.LayoutParams
            lp.width = this.cachedSize * this.columns
            this.gridView.layoutParams = lp
        }

        val gridItemsText = ArrayList<String?>()

        // The labels are the indices 0 to items − 1, e.g. 12 labels for 3 columns × 4 rows.
        for (i in 0 until items) {
            gridItemsText.add(Integer.toString(i))
        }

        val adapter = GridItemAdapter(gridItemsText, this@GridPickerDialog, this.context)

        this.gridView!!.numColumns = columns
        this.gridView.adapter = adapter
    }

    private fun refreshLayout() {
        this.buildGrid()
    }

    /**
     * Sets the picker ranges by type with wrapping off: home and view use 3–10 for both pickers,
     * viewges 1–5 columns, dock 1–8 and any other type 3–10. Outside home and view the row picker
     * is hidden.
     */
    private fun setupPickers() {
        if (type == "home" || type == "view") {
            columnPicker.minValue = ABS_MIN_COLUMNS
            columnPicker.maxValue = ABS_MAX_COLUMNS
            columnPicker.wrapSelectorWheel = false

            rowPicker.minValue = ABS_MIN_ROWS
            rowPicker.maxValue = ABS_MAX_ROWS
            rowPicker.wrapSelectorWheel = false

            rowPicker.value = rows
            columnPicker.value = columns

            applyLayoutRules()
        } else if (type == "viewges") {
            rowPicker.visibility = View.GONE

            columnPicker.minValue = ABS_MIN_GES_COLUMNS
            columnPicker.maxValue = ABS_MAX_GES_COLUMNS
            columnPicker.wrapSelectorWheel = false

            columnPicker.value = columns

            applyLayoutRules()
        } else if (type == "dock") {
            rowPicker.visibility = View.GONE

            columnPicker.minValue = ABS_MIN_DOCK_COLUMNS
            columnPicker.maxValue = ABS_MAX_DOCK_COLUMNS
            columnPicker.wrapSelectorWheel = false

            columnPicker.value = columns

            applyLayoutRules()
        } else {
            rowPicker.visibility = View.GONE

            columnPicker.minValue = ABS_MIN_COLUMNS
            columnPicker.maxValue = ABS_MAX_COLUMNS
            columnPicker.wrapSelectorWheel = false

            columnPicker.value = columns

            applyLayoutRules()
        }
    }

    /**
     * These are the inclusive picker bounds that setupPickers applies.
     */
    companion object {
        val ABS_MIN_ROWS = 3
        val ABS_MAX_ROWS: Int = 10
        val ABS_MIN_COLUMNS = 3
        val ABS_MAX_COLUMNS: Int = 10


        val ABS_MIN_GES_COLUMNS = 1
        val ABS_MAX_GES_COLUMNS: Int = 5


        val ABS_MIN_DOCK_COLUMNS = 1
        val ABS_MAX_DOCK_COLUMNS: Int = 8
    }
}
