/*
 * Stores the chosen theme as an index into the theme string array, and shows that name as the
 * summary. A click opens a list dialog with the current index preselected. Index 2 needs the ISPRO
 * flag. A new choice is persisted, shown, kept in selectedIndex and announced by a broadcast to
 * this package.
 */
package g.app.gl.al.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.gl.dialog.AppSettings;
import app.gl.dialog.MultiListDialog;
import app.gl.dialog.R;
import app.gl.dialog.UpgradeDialog;

import kotlin.jvm.internal.Intrinsics;

public final class ThemePref extends ListPreference {
    private final String[] themeNames;
    /**
     * Starts at 0, so getPersistedInt falls back to the first theme when nothing is stored.
     */
    private int selectedIndex;

    public ThemePref(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.themeNames = context.getResources().getStringArray(R.array.theme);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int defaultValue) {
        return a.getInteger(defaultValue, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        selectedIndex = getPersistedInt(selectedIndex);
        setSummary(themeNames[selectedIndex]);
    }

    @Override
    // When click, this pref shows a dialog for theme choice selection
    protected void onClick() {
        int[] icons = new int[]{
                R.drawable.ic_theme_white_18dp,// Prepares array
                R.drawable.ic_theme_black_18dp,
                R.drawable.ic_theme_black_18dp
        };
        Context context = getContext();
        new MultiListDialog(context, new MultiListDialog.ItemListener() {
            @Override
            public void onItemSelected(MultiListDialog dialog, int which, String whichone) {
                // Picking the current theme does nothing, so no broadcast is sent and no
                // recreation happens.
                if (which == selectedIndex) {
                    return; //Nothing changed
                } else if (which == 2 &&
                        !AppSettings.INSTANCE.getSharedPrefs().getBoolean("ISPRO",
                                false)) {
                    Context context = ThemePref.this.getContext();
                    Intrinsics.checkNotNullExpressionValue(context, "context");
                    // The stored theme stays unchanged, and selectedIndex keeps the old value.
                    new UpgradeDialog(context);
                } else {
                    // A change listener can veto the change before anything is persisted.
                    // selectedIndex is updated last, so the next dialog preselects the new choice.
                    if (!callChangeListener(which)) return;
                    persistInt(which);
                    notifyChanged();
                    ThemePref.this.setSummary(themeNames[which]);
                    selectedIndex = which;
                    // The open settings screens recreate themselves with the new theme.
                    getContext().sendBroadcast(new Intent("g.app.gl.al.THEME_CHANGED").setPackage(getContext().getPackageName()));
                }
            }

            @Override
            public void onClosed(MultiListDialog dialog) {
            }
        }, getContext().getString(R.string.theme), true, selectedIndex,
                themeNames, icons, "theme").show();
    }
}
