/*
 * Adapts the platform NumberPicker's value-change callback to ValueChangedListener, which receives
 * this subclass instead of the base widget.
 */
package g.app.gl.al.numberpicker

import android.content.Context
import android.util.AttributeSet

/** The vertical number wheel (rows); reports the values the user scrolls to. */
class NumberPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : android.widget.NumberPicker(context, attrs) {
    interface ValueChangedListener {
        fun onValueChanged(picker: NumberPicker, oldVal: Int, newVal: Int)
    }

    fun setOnValueChangedListener(listener: ValueChangedListener) {
        // Inside the lambda, this is the picker, not the listener. Setting a listener replaces the
        // one set earlier, because the platform widget holds only one.
        setOnValueChangedListener(OnValueChangeListener { _, oldVal, newVal -> listener.onValueChanged(this, oldVal, newVal) })
    }
}
