package app.gl.dialog;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * An entry of the drawer, a folder or a picker: an app (package and class), a drawer folder
 * (package = folder id, class = AppSettings.folderKey), a shortcut or a launcher action (class =
 * the action string). A package of another profile is written "#userId$package".
 */
public class AppDetail {
    private String packageName;
    private String className;
    private String label;
    private String defaultLabel;
    private Drawable icon;
    private boolean proOnly;
    private boolean hasCustomIcon;
    private Long userId;
    private String folder;
    private String activityName;
    private int id;
    private String tag;
    private int page;
    private int position;
    private byte[] iconBytes;
    private int account;
    private String intent;
    private Integer tint;
    private Integer textColor;
    private View view;

    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }

    /** The package without the "#userId$" prefix of another profile. */
    public String getRealPackageName() {
        return packageName == null ? null : AppSettings.INSTANCE.splitUserKey(packageName).get(1);
    }

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDefaultLabel() { return defaultLabel; }
    public void setDefaultLabel(String defaultLabel) { this.defaultLabel = defaultLabel; }
    public Drawable getIcon() { return icon; }
    public void setIcon(Drawable icon) { this.icon = icon; }
    public boolean isProOnly() { return proOnly; }
    public void setProOnly(boolean proOnly) { this.proOnly = proOnly; }
    public boolean getHasCustomIcon() { return hasCustomIcon; }
    public void setHasCustomIcon(boolean hasCustomIcon) { this.hasCustomIcon = hasCustomIcon; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    /** The id of the drawer folder that holds this entry, or null. */
    public String getFolder() { return folder; }
    public void setFolder(String folder) { this.folder = folder; }
    public String getActivityName() { return activityName; }
    public void setActivityName(String activityName) { this.activityName = activityName; }
    /** The drag_drop_table row id of an item in a home folder. */
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    /** Where the entry comes from, for example AppSettings.homeTag. */
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }
    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }
    public byte[] getIconBytes() { return iconBytes; }
    public void setIconBytes(byte[] iconBytes) { this.iconBytes = iconBytes; }
    /** The unread count shown on the icon. */
    public int getAccount() { return account; }
    public void setAccount(int account) { this.account = account; }
    /** A shortcut's intent URI. */
    public String getIntent() { return intent; }
    public void setIntent(String intent) { this.intent = intent; }
    public Integer getTint() { return tint; }
    public void setTint(Integer tint) { this.tint = tint; }
    public Integer getTextColor() { return textColor; }
    public void setTextColor(Integer textColor) { this.textColor = textColor; }
    public View getView() { return view; }
    public void setView(View view) { this.view = view; }
}
