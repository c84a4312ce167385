package g.app.gl.al.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/** The on/off switch of the settings screens; setting isChecked in code also calls the listener. */
class MySwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwitchCompat(context, attrs)
