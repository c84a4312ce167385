package colorpicker

import android.content.Context

/** Chooses an opaque colour (label and icon tints): the colour picker without its alpha slider. */
class ColorChooserDialog(context: Context, initialColor: Int, listener: ColorChooseListener) {
    interface ColorChooseListener {
        fun onColorChosen(dialog: ColorChooserDialog, color: Int)
    }

    private val picker = ColorPickerDialog(context, initialColor, false) { _, color -> listener.onColorChosen(this, color) }

    fun show() = picker.show()
}
