/*
 * Turns touch events into strokes of one android.gesture.Gesture. Moves add points and extend the
 * drawn path. On lift, the points become a stroke of the shared gesture, and the report runnable
 * is posted after fadeOffset. A new touch down cancels that post, so strokes keep adding up until
 * a pause lets report hand over the gesture and clear the drawing.
 */
package app.gl.dialog

import android.content.Context
import android.gesture.Gesture
import android.gesture.GesturePoint
import android.gesture.GestureStroke
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Records what the user draws. Each touch from down to up is one stroke, drawn in the gesture
 * colour with the HOMEGESWIDTH stroke width. A stroke that starts within [fadeOffset] ms of the
 * last one joins the same gesture; after that pause the gesture goes to the [GestureListener] and
 * the drawing is cleared. A gesture is never reported as null.
 */
class HomeGestureOverlay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface GestureListener {
        fun onGesturePerformed(overlay: HomeGestureOverlay, gesture: Gesture?)
    }

    /**
     * Milliseconds between a lift and the report. With 420, a stroke that starts 300 ms after the
     * last lift joins the same gesture, while a 500 ms pause reports the first one alone.
     */
    var fadeOffset = 420L
    private var listener: GestureListener? = null
    private var gesture: Gesture? = null
    private val points = ArrayList<GesturePoint>()
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.YELLOW
        strokeWidth = LayoutDefaults.getHomeGestureWidth().toFloat()
    }
    private val report = Runnable {
        // The gesture and the path are cleared before the listener runs, so a listener that reacts
        // by drawing starts on an empty overlay. When no stroke was kept, done is null and nothing
        // is reported.
        val done = gesture
        gesture = null
        path.reset()
        invalidate()
        if (done != null) listener?.onGesturePerformed(this, done)
    }

    fun setGestureListener(listener: GestureListener) {
        this.listener = listener
    }

    fun setGestureColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps the pending gesture open so that this stroke is added to it.
                removeCallbacks(report)
                points.clear()
                points.add(GesturePoint(event.x, event.y, event.eventTime))
                // The path is not reset here, so earlier strokes stay drawn until report clears
                // them.
                path.moveTo(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> {
                points.add(GesturePoint(event.x, event.y, event.eventTime))
                path.lineTo(event.x, event.y)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A cancelled touch adds no final point.
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    points.add(GesturePoint(event.x, event.y, event.eventTime))
                    path.lineTo(event.x, event.y)
                }
                // A stroke of one point, such as a tap, is dropped. The list is copied because
                // points is cleared on the next line.
                if (points.size > 1) (gesture ?: Gesture().also { gesture = it }).addStroke(GestureStroke(ArrayList(points)))
                points.clear()
                // The report is posted even when no stroke was kept, which still clears the
                // drawing.
                postDelayed(report, fadeOffset)
            }
        }
        invalidate()
        // Returning true on ACTION_DOWN is what makes the view get the moves and the lift that
        // follow.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }
}
