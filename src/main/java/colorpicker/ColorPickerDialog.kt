package colorpicker

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import app.gl.dialog.R
import app.gl.dialog.ThemeManager

/**
 * Colour picker: hue, saturation, brightness and alpha sliders over a preview swatch. OK reports
 * the colour once to the listener; cancel reports nothing.
 */
class ColorPickerDialog internal constructor(
    context: Context, initialColor: Int, private val withAlpha: Boolean,
    private val report: (ColorPickerDialog, Int) -> Unit
) {
    constructor(context: Context, initialColor: Int, listener: ColorPickListener) :
        this(context, initialColor, true, { dialog, color -> listener.onColorPicked(dialog, color) })

    interface ColorPickListener {
        fun onColorPicked(dialog: ColorPickerDialog, color: Int)
    }

    private val view: View = LayoutInflater.from(context).inflate(R.layout.color_picker, null, false)
    private val bars = intArrayOf(R.id.color_picker_hue, R.id.color_picker_sat, R.id.color_picker_val, R.id.color_picker_alpha)
        .map { view.findViewById<SeekBar>(it) }
    private val preview: View = view.findViewById(R.id.color_picker_preview)
    private var updating = false
    private val dialog: AlertDialog

    /** The colour shown; opaque when the dialog has no alpha slider. */
    var color: Int = 0
        set(value) {
            field = if (withAlpha) value else value or -0x1000000
            preview.setBackgroundColor(field)
            // The sliders the user moves keep their place: black, grey or white have no one hue.
            if (updating) return
            val hsv = FloatArray(3)
            Color.colorToHSV(field, hsv)
            updating = true
            bars[0].progress = hsv[0].toInt()
            bars[1].progress = (hsv[1] * 255).toInt()
            bars[2].progress = (hsv[2] * 255).toInt()
            bars[3].progress = Color.alpha(field)
            updating = false
        }

    init {
        bars[0].max = 359
        bars[1].max = 255
        bars[2].max = 255
        bars[3].max = 255
        if (!withAlpha) view.findViewById<View>(R.id.color_picker_alpha_row).visibility = View.GONE
        color = initialColor
        val listener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (updating) return
                val hsv = floatArrayOf(bars[0].progress.toFloat(), bars[1].progress / 255f, bars[2].progress / 255f)
                updating = true
                color = Color.HSVToColor(bars[3].progress, hsv)
                updating = false
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        }
        for (bar in bars) bar.setOnSeekBarChangeListener(listener)
        dialog = AlertDialog.Builder(context, ThemeManager.dialogTheme()).setView(view)
            .setPositiveButton(R.string.alert_dia_name_ok) { _, _ -> report(this, color) }
            .setNegativeButton(R.string.alert_dia_name_cancel, null)
            .create()
    }

    fun show() = dialog.show()
}
