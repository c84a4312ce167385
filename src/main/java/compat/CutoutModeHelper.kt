package compat

import android.view.WindowManager
import androidx.annotation.RequiresApi

/** Keeps the API-28 display-cutout field in its own class; callers check the API level. */
object CutoutModeHelper {
    @RequiresApi(28)
    fun setCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
        params.layoutInDisplayCutoutMode = mode
    }
}
