package app.gl.dialog

import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import g.app.gl.al.activity.HomeActivity
import g.app.gl.al.drag.WidgetHost
import app.dock.ItemInfo

/**
 * Shows option popups as a full-screen overlay on hostLayout. Each popup is placed next to the
 * touched item with a pointer arrow aimed at the item's centre.
 */
class OptionDialog(private val context: Context, private val hostLayout: RelativeLayout,
                   private val homeActivity: HomeActivity, private val screenWidth: Int, private val screenHeight: Int) {

    private var dialogView: ViewGroup? = null
    private var animate = true

    /**
     * Nothing happens during a drag, since the popup's options are drop targets. Otherwise, with
     * animation off, the popup is removed at once, and with animation on, the exit animation plays
     * only when isBusy() is true.
     */
    fun hideWithAnimation() {
        if (!animate && !homeActivity.isDragActive()) {
            dismiss()
            return
        }

        try {

            if (homeActivity.isDragActive()) {
                // drag in progress
                return
            }

            if (homeActivity.isBusy()) {
                if(dialogView == null)
                    return

                // The in-transition flag and the disabled view block input until onAnimationEnd
                // calls dismiss, which clears them.
                homeActivity.setInTransition(true)
                dialogView!!.isEnabled = false

                // The tag holds the exit animation id stored by the show methods. A missing tag
                // throws on the cast and lands in the catch below.
                val animation = AnimationUtils.loadAnimation(homeActivity, dialogView!!.tag as Int)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {

                    }

                    override fun onAnimationEnd(animation: Animation) {
                        dismiss()
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
                dialogView!!.findViewById<View>(R.id.for_animation).startAnimation(animation)
            }
        } catch (e: Exception) {
            // Any failure clears the busy and transition flags, so the launcher is not left
            // blocked.
            ErrorLogger.log(e)
            homeActivity.setInTransition(false)
            homeActivity.setBusy(false)
        }
    }

    /**
     * Clears busy, in-transition and the gesture flag before removing the view. A removal failure
     * is ignored and dialogView is nulled regardless.
     */
    fun dismiss() {
        homeActivity.setInTransition(false)
        homeActivity.setBusy(false)
        homeActivity.setGestureActive(false)
        try {
            hostLayout.removeView(dialogView)
        } catch (ignored: Exception) {

        }
        dialogView = null

    }

    /**
     * which is "homefolder", "drawerfolder" or "dragLayout". Any other value keeps the layout's
     * default option visibility.
     */
    fun showDragOptions(which: String, drawRect:Rect, dragImg: AppDetail) {

        // get theme
        val lightTheme = AppSettings.sharedPrefs.getInt("THEME", 0) == 0

        animate = AppSettings.isAnimationOn()

        // get dialog_view

        dialogView = LayoutInflater.from(context).inflate(
                if(lightTheme) R.layout.drag_n_drop_options else R.layout.drag_n_drop_options_black, null, false) as ViewGroup
        // add it to hostLayout
        hostLayout.addView(dialogView,
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT))

        // find option type visibility
        // option includes : remove, folder

        var showRemoveOption = false

        when(which) {
            "homefolder", "drawerfolder" -> {
                // inside a folder on home or in drawer

                // remove option is visible
                showRemoveOption = true

                // if inside folder, hide folder option
                if(HomeActivity.isFolderId(AppSettings.searchQuery!!)) {
                    showRemoveOption = true
                    dialogView!!.findViewById<View>(R.id.folder_drag).visibility = View.GONE

                    // but, if the item to be dragged itself is the folder itself, hide remove option
                    if(dragImg.className == AppSettings.folderKey) {
                        showRemoveOption = false
                        dialogView!!.findViewById<View>(R.id.hide_drag).visibility = View.GONE
                    }
                }
            }
            "dragLayout" -> {
                // remove option is visible & folder option is hidden
                showRemoveOption = true
                dialogView!!.findViewById<View>(R.id.folder_drag).visibility = View.GONE

                // but, if the item to be dragged itself is the folder itself, hide remove option
                if(dragImg.className == AppSettings.folderKey) {
                    showRemoveOption = false
                    dialogView!!.findViewById<View>(R.id.hide_drag).visibility = View.GONE
                }

            }
        }

        if(showRemoveOption) {
            dialogView!!.findViewById<View>(R.id.drag_n_drop_option_remove).visibility = View.VISIBLE
        }

        // Items whose key starts with the shortcut prefix never offer the hide option. A null key
        // throws here.
        if(dragImg.className!!.startsWith(AppSettings.shortcutPrefix)) {
            dialogView!!.findViewById<View>(R.id.hide_drag).visibility = View.GONE
        }

        // get the dialog layout view
        val host = dialogView!!.findViewById<LinearLayout>(R.id.drag_n_drop_option_host)

        // The cast requires drag_n_drop_option_host to sit directly in a RelativeLayout.
        val params  = host.layoutParams as RelativeLayout.LayoutParams

        // based on point drag occurred, show options
        // if there is no room above, show below
        // else show above

        val x = drawRect.centerX()
        // 95dp with the remove row, 47dp without. This height decides whether the popup fits above
        // the item.
        val optionHeight = HomeActivity.scaleDp(if (showRemoveOption) 95 else 47)

        val dialogWidth = HomeActivity.scaleDp(200)
        val dialogHalfWidth = HomeActivity.scaleDp(100)

        val y = drawRect.top + drawRect.height()/2

        // place dialog in proper position
        // below gesture point
        // for right end elements, left position should not go beyond screen
        // while pivot should be in middle of view

        val margin = HomeActivity.scaleDp(10)

        val pointerMargin: Int
        var leftPos: Int
        var topPos: Int
        // show top
        val highReach = (HomeActivity.getStatusBarHeight() + optionHeight) > y

        // for golden triangle
        val goldenSpacing = HomeActivity.scaleDp(24)


        // Left half: the popup starts 24dp left of x, clamped to 0. Exact centre: centred on x.
        // Right half: it ends 24dp right of x, clamped to the screen edge. pointerMargin is the
        // pointer's offset from the popup's left edge. At density 1 with screenWidth 1080 and x =
        // 1070: leftPos = 1070 - 200 + 24 = 894, clamped to 880, and pointerMargin = 1070 - 880 -
        // 6 = 184.
        if (x < screenWidth / 2) {

            leftPos = x - goldenSpacing
            // make sure left pos is positive
            if (leftPos < 0) {
                leftPos = 0
            }
            pointerMargin = x - leftPos - HomeActivity.scaleDp(6)
        } else if (x == screenWidth / 2) {

            leftPos = x - dialogHalfWidth

            pointerMargin = dialogHalfWidth - HomeActivity.scaleDp(6)

        } else {
            // place left

            leftPos = x - dialogWidth + goldenSpacing
            // make sure right pos is before screen end
            if (leftPos > screenWidth - dialogWidth) {
                leftPos = screenWidth - dialogWidth
            }
            pointerMargin = x - leftPos - HomeActivity.scaleDp(6)

        }


        // highReach is true when status bar plus popup height exceeds the item's vertical centre.
        // For example, 24 + 95 > 100, so the popup goes below the item with the top pointer.
        if (highReach) {
            // Starting 10dp above the item's bottom makes the pointer overlap the item.
            // bottomLimit keeps the popup above the navigation bar.
            topPos = drawRect.bottom - margin
            val bottomLimit = screenHeight - optionHeight - HomeActivity.getNavigationBarHeight()
            if (topPos >= bottomLimit) {
                // prevent dialog from escaping screen
                topPos = bottomLimit
            }
        } else {
            // place above the item

            topPos = drawRect.top - optionHeight + margin
            // When placed above the item, the popup never starts under the status bar.
            if (topPos <= HomeActivity.getStatusBarHeight()) {
                topPos = HomeActivity.getStatusBarHeight()
            }
        }

        // Only the left and top margins position the popup inside the full-screen overlay.
        params.setMargins(leftPos, topPos, 0, 0)
        host.layoutParams = params

        // get proper pointer border
        val pointerView = dialogView!!.findViewById<View>(
                if(highReach) R.id.drag_n_drop_option_top_pointer else R.id.drag_n_drop_option_bottom_pointer
        )

        pointerView.visibility = View.VISIBLE
        val lParam = pointerView.layoutParams as LinearLayout.LayoutParams
        lParam.leftMargin = pointerMargin
        pointerView.layoutParams = lParam

        // add animation

        if(animate) {
            // The tag records the matching exit animation for hideWithAnimation. The entry
            // animation comes from the same side.
            dialogView!!.setTag(if (highReach) R.anim.option_dialog_to_top else R.anim.option_dialog_to_bottom)
            dialogView!!.findViewById<View>(R.id.for_animation).startAnimation(
                    AnimationUtils.loadAnimation(context,
                            if (highReach) R.anim.option_dialog_from_top else R.anim.option_dialog_from_bottom))
        }

        // mark busy while options are shown
        homeActivity.setBusy(true)

        homeActivity.setGestureActive(true)

    }


    fun showWidgetOptions(drawRect:Rect, wi: ItemInfo){

        // get theme
        val lightTheme = AppSettings.sharedPrefs.getInt("THEME", 0) == 0

        animate = AppSettings.isAnimationOn()

        // get dialog_view
        dialogView = LayoutInflater.from(context).inflate(
                if(lightTheme) R.layout.widget_dialog else R.layout.widget_dialog_black, null, false) as ViewGroup

        // add it to hostLayout
        hostLayout.addView(dialogView,
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT))

        // elements
        val config = dialogView!!.findViewById<Button>(R.id.configure_widget)
        val open = dialogView!!.findViewById<Button>(R.id.info_widget)
        val remove = dialogView!!.findViewById<Button>(R.id.remove_widget)
        val padding = dialogView!!.findViewById<Button>(R.id.padding_widget)
        val resize = dialogView!!.findViewById<Button>(R.id.resize_widget)

        var showConfigure = false

        // The info button is hidden for widgets from this app's own package.
        val isOwnWidget = wi.getPackageName() == context.packageName
        if(isOwnWidget) {
            open.visibility = View.GONE
        }
        else {
            open.setOnClickListener { view ->
                showWidgetInfo(wi, view)
            }
        }


        // Checking if the Build version is P
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            //getting the available features for widget
            // widget can be configured if properties has widget_features property set

            val widhost = wi.view
            // widgetFeatures needs API 28. Child 0 of the WidgetHost must be the WidgetHostView.
            // Configure shows when widgetFeatures has the reconfigurable bit.
            if(widhost is WidgetHost) {
                val hostView = widhost.getChildAt(0)
                if(hostView is WidgetHostView) {
                    // A widget whose provider is gone has no info, and no features.
                    val widgetFeatures = hostView.getAppWidgetInfo()?.widgetFeatures ?: 0
                    val reconfigure = (widgetFeatures and AppWidgetProviderInfo.WIDGET_FEATURE_RECONFIGURABLE) != 0
                    if(reconfigure)  {
                        showConfigure = true

                        config.visibility = View.VISIBLE
                        config.setOnClickListener { view ->
                            configureWidget(wi, hostView, view)
                        }
                    }
                }
            }
        }
        // remove, padding and resize options
        remove.setOnClickListener { view -> removeWidget(wi, view) }


        padding.setOnClickListener { view -> changeWidgetPadding(wi, view) }

        resize.setOnClickListener { view -> resizeWidget(wi, view) }

        val x = drawRect.centerX()
        // Own widget 149dp, other widgets 197dp, plus 48dp with configure or 2dp without. A
        // foreign reconfigurable widget gets 197 + 48 = 245dp.
        val optionHeight = HomeActivity.scaleDp((if (isOwnWidget) 149 else 197) + (if (showConfigure) 48 else 2))
        val dialogWidth = HomeActivity.scaleDp(115)
        // Integer half of 115dp, used to centre the popup when x is exactly mid-screen.
        val dialogHalfWidth = HomeActivity.scaleDp(57)

        // place dialog in proper position
        // below gesture point
        // for right end elements, left position should not go beyond screen
        // while pivot should be in middle of view
        val margin = HomeActivity.scaleDp(10)

        // pointerMargin is the pointer's left offset, aligning its tip with x in the same way as
        // in showDragOptions.
        val pointerMargin: Int
        var leftPos: Int
        var topPos: Int
        // show top
        val y = drawRect.top + drawRect.height()/2

        val highReach = (HomeActivity.getStatusBarHeight() + optionHeight) > y

        // for golden triangle
        val goldenSpacing = HomeActivity.scaleDp(24)


        if (x < screenWidth / 2) {

            leftPos = x - goldenSpacing
            // make sure left pos is positive
            leftPos = if (leftPos < 0) 0 else leftPos
            pointerMargin = x - leftPos - HomeActivity.scaleDp(6)
        } else if (x == screenWidth / 2) {

            leftPos = x - dialogHalfWidth

            pointerMargin = dialogHalfWidth - HomeActivity.scaleDp(6)

        } else {
            // place left

            leftPos = x - dialogWidth + goldenSpacing
            // make sure right pos is before screen end
            if (leftPos > screenWidth - dialogWidth) {
                leftPos = screenWidth - dialogWidth
            }
            pointerMargin = x - leftPos - HomeActivity.scaleDp(6)

        }


        if (highReach) {
            topPos = drawRect.bottom - margin
            val bottomLimit = screenHeight - optionHeight - HomeActivity.getNavigationBarHeight()
            if (topPos >= bottomLimit) {
                // prevent dialog from escaping screen
                topPos = bottomLimit
            }
        } else {
            // place above the item
            topPos = drawRect.top - optionHeight + margin
            topPos = if (topPos <= HomeActivity.getStatusBarHeight()) HomeActivity.getStatusBarHeight() else topPos
        }

        val host = dialogView!!.findViewById<LinearLayout>(R.id.widget_dialog_host)
        val params  = host.layoutParams as RelativeLayout.LayoutParams
        params.setMargins(leftPos, topPos, 0, 0)
        host.layoutParams = params

        // get proper pointer border
        val pointerView = dialogView!!.findViewById<View>(
                if(highReach) R.id.widget_top_pointer else R.id.widget_bottom_pointer
        )

        pointerView.visibility = View.VISIBLE

        val lParam = pointerView.layoutParams as LinearLayout.LayoutParams
        lParam.leftMargin = pointerMargin
        pointerView.layoutParams = lParam

        // add animation

        if(animate) {
            dialogView!!.setTag(if(highReach) R.anim.option_dialog_to_top else R.anim.option_dialog_to_bottom)
            dialogView!!.findViewById<View>(R.id.for_animation).startAnimation(
                    AnimationUtils.loadAnimation(homeActivity,
                            if(highReach) R.anim.option_dialog_from_top else R.anim.option_dialog_from_bottom))
        }

        // mark busy while options are shown
        homeActivity.setBusy(true)

        homeActivity.setGestureActive(true)
    }

    /**
     * The popup is removed before the item details open.
     */
    private fun showWidgetInfo(wi: ItemInfo, view: View) {
        dismiss()
        AppSettings.openDragItemDetails(wi)
    }

    /**
     * The cast holds because this is only reached from the configure listener, which passes the
     * already type-checked hostView.
     */
    private fun configureWidget(wi: ItemInfo, widget: View, view: View) {
        homeActivity.reconfigureWidget(wi,widget as WidgetHostView)
    }

    private fun removeWidget(wi: ItemInfo, view: View) {
        homeActivity.removeWidget(wi)
    }

    private fun changeWidgetPadding(wi: ItemInfo, view: View) {
        homeActivity.toggleWidgetPadding(wi)
    }

    private fun resizeWidget(wi: ItemInfo, view: View) {
        homeActivity.startWidgetResize(wi)
    }

}
