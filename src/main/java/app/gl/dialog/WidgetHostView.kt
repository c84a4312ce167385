package app.gl.dialog

import android.appwidget.AppWidgetHostView
import android.content.Context

/** The view of one widget on home or the dock. */
class WidgetHostView(context: Context) : AppWidgetHostView(context)
