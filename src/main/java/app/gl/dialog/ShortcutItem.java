/*
 * Mutable holder for one picker entry: its label, component, icon, optional LauncherActivityInfo,
 * an enabled flag and its span in grid cells. Spans start at 1 and enabled starts at true.
 * ShortcutLister sets enabled to false, both listers set the spans, and no setter checks its
 * value.
 */
package app.gl.dialog;

import android.content.ComponentName;
import android.content.pm.LauncherActivityInfo;
import android.graphics.drawable.Drawable;

public final class ShortcutItem {
    private String label;
    private ComponentName componentName;
    private Drawable icon;
    /**
     * Stays null unless ShortcutLister fills it on API 26 and up.
     */
    private LauncherActivityInfo activityInfo;
    private boolean enabled = true;
    /**
     * Counts grid cells; WidgetProviderLister keeps these between 1 and the home grid size.
     */
    private int spanX = 1;
    private int spanY = 1;

    public final LauncherActivityInfo getActivityInfo() {
        return this.activityInfo;
    }

    public final int getSpanX() {
        return this.spanX;
    }

    public final int getSpanY() {
        return this.spanY;
    }

    public final Drawable getIcon() {
        return this.icon;
    }

    public final String getLabel() {
        return this.label;
    }

    public final ComponentName getComponentName() {
        return this.componentName;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setActivityInfo(LauncherActivityInfo activityInfo) {
        this.activityInfo = activityInfo;
    }

    public final void setSpanX(int spanX) {
        this.spanX = spanX;
    }

    public final void setSpanY(int spanY) {
        this.spanY = spanY;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setComponentName(ComponentName componentName) {
        this.componentName = componentName;
    }

}
