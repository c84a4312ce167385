package g.app.gl.al.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Thin subclass of the androidx switch. Each constructor forwards to its super constructor.
 */
public final class SwitchPreference extends androidx.preference.SwitchPreference {
    public SwitchPreference(Context context) {
        super(context);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
