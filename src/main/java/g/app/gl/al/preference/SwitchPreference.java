package g.app.gl.al.preference;

import android.content.Context;
import android.util.AttributeSet;

import kotlin.jvm.internal.Intrinsics;

/**
 * Thin subclass of the androidx switch. Each constructor forwards to its super constructor and
 * requires a non-null context, plus non-null attrs where attrs is passed.
 */
public final class SwitchPreference extends androidx.preference.SwitchPreference {
    public SwitchPreference(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
    }
}
