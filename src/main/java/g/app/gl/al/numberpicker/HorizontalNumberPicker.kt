/*
 * Shows a value between two arrow views. Both arrows and sideways swipes call step, and step is
 * the only path that reports a change. The value setter clamps the value and shows it; the min and
 * max setters reassign the value so it is clamped again.
 */
package g.app.gl.al.numberpicker

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

/**
 * The horizontal number picker (columns): the value between a previous and a next arrow. Tapping
 * an arrow, or swiping sideways over the value, steps it; only these user changes are reported.
 */
class HorizontalNumberPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    interface ValueChangedListener {
        fun onValueChanged(picker: HorizontalNumberPicker, oldVal: Int, newVal: Int)
    }

    private val text = TextView(context)
    private val stepWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, resources.displayMetrics)
    private var listener: ValueChangedListener? = null
    /**
     * The x from which the next swipe step is measured.
     */
    private var lastX = 0f

    var wrapSelectorWheel = false
    var minValue = 0
        set(v) { field = v; value = value }
    var maxValue = 0
        set(v) { field = v; value = value }
    var value = 0
        set(v) {
            // maxOf keeps the range valid. With max below min, the value is min. Example: min 2,
            // max 9, setting 12 gives 9.
            field = v.coerceIn(minValue, maxOf(minValue, maxValue))
            text.text = field.toString()
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        text.gravity = Gravity.CENTER
        text.minWidth = stepWidth.toInt() * 2
        addView(arrow("\u2039", -1))
        addView(text)
        addView(arrow("\u203A", 1))
        value = 0
    }

    private fun arrow(sign: String, by: Int) = TextView(context).apply {
        text = sign
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        setPadding(stepWidth.toInt() / 2, 0, stepWidth.toInt() / 2, 0)
        setOnClickListener { step(by) }
    }

    private fun step(by: Int) {
        val old = value
        var next = old + by
        if (wrapSelectorWheel && next > maxValue) next = minValue
        if (wrapSelectorWheel && next < minValue) next = maxValue
        value = next
        if (value != old) listener?.onValueChanged(this, old, value)
    }

    fun setOnValueChangedListener(listener: ValueChangedListener?) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastX = event.x
            MotionEvent.ACTION_MOVE -> while (abs(event.x - lastX) >= stepWidth) {
                // A swipe to the left shows the next value, as a wheel turning that way would.
                val by = if (event.x < lastX) 1 else -1
                // lastX moves one step width per step, so the rest of the move carries over.
                // Example: a 70 px move to the left with 32 px steps makes 2 steps and carries 6
                // px.
                lastX -= by * stepWidth
                step(by)
            }
        }
        // Every touch is consumed, so the whole swipe stays with the picker.
        return true
    }
}
