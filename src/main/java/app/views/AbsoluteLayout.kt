/*
 * A FrameLayout whose child LayoutParams always carry top-start gravity, so only a child's margins
 * set where it sits.
 */
package app.views

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout

/** Places each child by the left and top margins of its LayoutParams. */
open class AbsoluteLayout(context: Context) : FrameLayout(context) {
    class LayoutParams(width: Int, height: Int) : FrameLayout.LayoutParams(width, height, Gravity.TOP or Gravity.START)
}
