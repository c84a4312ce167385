package g.app.gl.al.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.gl.dialog.AppSettings;
import app.gl.dialog.MultiListDialog;
import app.gl.dialog.R;
import app.gl.dialog.UpgradeDialog;

import kotlin.jvm.internal.Intrinsics;

/**
 * Stores the chosen theme as an integer index, and the summary is themeNames at that index.
 */
public final class ThemePref extends ListPreference {
    private final String[] themeNames;
    private int selectedIndex;

    public ThemePref(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
        String[] stringArray = context.getResources().getStringArray(R.array.theme);
        Intrinsics.checkNotNullExpressionValue(stringArray,
                "context.resources.getStringArray(R.array.theme)");
        this.themeNames = stringArray;
    }

    @Override
    protected Object T(TypedArray a, int defaultValue) {
        Intrinsics.checkNotNullParameter(a, "a");
        // The default attribute is read as an integer and falls back to 0 when it is absent.
        return a.getInteger(defaultValue, 0);
    }

    @Override
    protected void Z(Object defaultValue) {
        selectedIndex = t(selectedIndex);
        // The index is used directly, so a stored value outside themeNames throws.
        x0(themeNames[selectedIndex]);
    }

    @Override
    // When click, this pref shows a dialog for theme choice selection
    protected void Q() {
        int[] arrayList;
        // Icons line up with themeNames by position, and the third entry reuses the black icon.
        arrayList = new int[]{
                R.drawable.ic_theme_white_18dp,// Prepares array
                R.drawable.ic_theme_black_18dp,
                R.drawable.ic_theme_black_18dp
        };
        Context context = i();
        Intrinsics.checkNotNullExpressionValue(context, "context");
        new MultiListDialog(context, new MultiListDialog.ItemListener() {
            @Override
            public void onItemSelected(MultiListDialog dialog, int which, String whichone) {
                Intrinsics.checkNotNullParameter(dialog, "dialog");
                Intrinsics.checkNotNullParameter(whichone, "whichone");
                // Picking the current theme writes nothing.
                if (which == selectedIndex) {
                    return; //Nothing changed
                } else if (which == 2 &&
                        !AppSettings.INSTANCE.getSharedPrefs().getBoolean("ISPRO",
                                false)) {
                    Context context = ThemePref.this.i();
                    Intrinsics.checkNotNullExpressionValue(context, "context");
                    new UpgradeDialog(context);
                } else {
                    if (!b(which)) return;
                    e0(which);
                    J();
                    ThemePref.this.x0(themeNames[which]);
                    // selectedIndex is updated last, after the new value and label are set.
                    selectedIndex = which;
                }
            }

            @Override
            public void onCancelled(MultiListDialog dialog) {
            }
        }, i().getString(R.string.theme), true, selectedIndex,
                themeNames, arrayList, "theme").show();
    }
}
