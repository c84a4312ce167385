package compat

import android.view.WindowManager

/** Sets how a window lays out around the display cutout (API 28+). */
object CutoutModeHelper {
    fun setCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
        params.layoutInDisplayCutoutMode = mode
    }
}
