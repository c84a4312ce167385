package g.app.gl.al.drag

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The frame of one widget on home or the dock; its child 0 is the WidgetHostView. */
class WidgetHost(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
