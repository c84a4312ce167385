/*
 * Stores the view style as an index into the view_style string array, and shows that name as the
 * summary. A click opens a list dialog with the current index preselected. Any new pick that the
 * change listener accepts is persisted and shown.
 */
package g.app.gl.al.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.gl.dialog.MultiListDialog;
import app.gl.dialog.R;

public final class ViewStylePref extends ListPreference {
    private final String[] styleNames;
    private int selectedIndex;

    public ViewStylePref(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.styleNames = context.getResources().getStringArray(R.array.view_style);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int defaultValue) {
        return a.getInteger(defaultValue, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // selectedIndex starts at 0, so the first style is used when nothing is stored.
        selectedIndex = getPersistedInt(selectedIndex);
        setSummary(styleNames[selectedIndex]);
    }

    @Override
    protected void onClick() {
        int[] icons = new int[]{
                R.drawable.ic_swap_horizontal_circle_black_24dp,// Prepares array
                R.drawable.ic_swap_vertical_circle_black_24dp
        };
        Context context = getContext();
        new MultiListDialog(context, new MultiListDialog.ItemListener() {
            @Override
            public void onItemSelected(MultiListDialog dialog, int which, String whichone) {
                // Unlike ThemePref, picking the current style is not skipped, so it is persisted
                // again.
                if (!callChangeListener(which)) return;
                persistInt(which);
                notifyChanged();
                setSummary(styleNames[which]);
                selectedIndex = which;
            }

            @Override
            public void onClosed(MultiListDialog dialog) {
            }
        }, getContext().getString(R.string.view_style),
                true, selectedIndex, styleNames, icons, "viewstyle").show();
    }
}
