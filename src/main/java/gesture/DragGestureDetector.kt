/*
 * Turns a multi-finger touch stream into per-move focus offsets for an OnDragListener. ACTION_DOWN
 * asks onDragBegin whether to track the gesture. Each ACTION_MOVE sets focusDelta and calls
 * onDrag, and ACTION_UP or ACTION_CANCEL ends a tracked gesture with onDragEnd. lastX and lastY
 * hold the baseline between events.
 */
package gesture

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent

/**
 * Tracks the focus of a touch (the mean of its pointers) and reports on each move how far it went
 * since the last move the listener consumed. A pointer going down or up moves the baseline without
 * a jump, so it runs beside a ScaleGestureDetector.
 */
class DragGestureDetector(@Suppress("UNUSED_PARAMETER") context: Context, private val listener: OnDragListener) {
    interface OnDragListener {
        fun onDragBegin(detector: DragGestureDetector): Boolean = true
        fun onDrag(detector: DragGestureDetector): Boolean
        fun onDragEnd(detector: DragGestureDetector) {}
    }

    open class SimpleOnDragListener : OnDragListener {
        override fun onDrag(detector: DragGestureDetector): Boolean = false
    }

    /** The focus movement of the current move event. */
    val focusDelta = PointF()
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    fun onTouchEvent(event: MotionEvent): Boolean {
        // On ACTION_POINTER_UP the lifting pointer is still in the event, so it is left out of the
        // mean. With fingers at x=0 and x=100 the focus is 50. When the second finger lifts, the
        // baseline becomes 0 at once, so the next move does not jump by 50.
        val leaving = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        var sumX = 0f
        var sumY = 0f
        var count = 0
        for (i in 0 until event.pointerCount) {
            if (i == leaving) continue
            sumX += event.getX(i)
            sumY += event.getY(i)
            count++
        }
        val x = sumX / count
        val y = sumY / count
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = x
                lastY = y
                dragging = listener.onDragBegin(this)
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                lastX = x
                lastY = y
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                focusDelta.set(x - lastX, y - lastY)
                // A false return keeps the old baseline, so the offset grows until it is accepted:
                // three 3px moves report 3, 6 and 9.
                if (listener.onDrag(this)) {
                    lastX = x
                    lastY = y
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) listener.onDragEnd(this)
                dragging = false
            }
        }
        return true
    }
}
