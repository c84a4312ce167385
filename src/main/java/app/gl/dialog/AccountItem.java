package app.gl.dialog;

import android.graphics.drawable.Drawable;

/** A package entry of a chooser list (icon packs): package, class, label and icon. */
public class AccountItem {
    private String packageName;
    private String className;
    private String label;
    private Drawable icon;
    private Long userId;
    private boolean disabled;

    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public Drawable getIcon() { return icon; }
    public void setIcon(Drawable icon) { this.icon = icon; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }
}
