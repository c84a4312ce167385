package app.dock;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.gl.dialog.AppSettings;

/**
 * One home, dock or home-folder item: a row of drag_drop_table (0 id, 1 pageid, 2 x, 3 y, 4 spanX,
 * 5 spanY, 6 pname, 7 cname, 8 label, 9 current_icon, 10 icon, 11 intent, 12 widgetid) and its
 * view. The component is AppSettings.folderKey for a folder, "!" + provider class for a widget,
 * "+" ... for a shortcut, else the activity class. Items are compared by identity.
 */
public class ItemInfo {
    private int id;
    private int pageId;
    private int cellX;
    private int cellY;
    private int targetCellX;
    private int targetCellY;
    private int originCellX;
    private int originCellY;
    private int spanX = 1;
    private int spanY = 1;
    private String packageName;
    private String component;
    private String title;
    private String label;
    private byte[] iconBytes;
    private byte[] fallbackIconBytes;
    private Drawable icon;
    private Drawable themedIcon;
    private String intentUri;
    private Intent intent;
    private int widgetId = -1;
    private View view;
    private boolean hidden;
    private String shortcutId;
    private int itemType;
    private int userType;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getPageId() { return pageId; }
    public void setPageId(int pageId) { this.pageId = pageId; }
    public int getCellX() { return cellX; }
    public void setCellX(int cellX) { this.cellX = cellX; }
    public int getCellY() { return cellY; }
    public void setCellY(int cellY) { this.cellY = cellY; }
    public int getTargetCellX() { return targetCellX; }
    public void setTargetCellX(int targetCellX) { this.targetCellX = targetCellX; }
    public int getTargetCellY() { return targetCellY; }
    public void setTargetCellY(int targetCellY) { this.targetCellY = targetCellY; }
    public int getOriginCellX() { return originCellX; }
    public void setOriginCellX(int originCellX) { this.originCellX = originCellX; }
    public int getOriginCellY() { return originCellY; }
    public void setOriginCellY(int originCellY) { this.originCellY = originCellY; }
    public int getSpanX() { return spanX; }
    public void setSpanX(int spanX) { this.spanX = spanX; }
    public int getSpanY() { return spanY; }
    public void setSpanY(int spanY) { this.spanY = spanY; }
    /** The package, "#userId$package" in another profile; a folder's page id for a home folder. */
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getComponent() { return component; }
    public void setComponent(String component) { this.component = component; }
    /** The stored custom label; null or AppSettings.overlayTag means the default label. */
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    /** The label shown. */
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    /** The user's icon (current_icon), preferred over the fallback. */
    public byte[] getIconBytes() { return iconBytes; }
    public void setIconBytes(byte[] iconBytes) { this.iconBytes = iconBytes; }
    /** The original icon (icon column). */
    public byte[] getFallbackIconBytes() { return fallbackIconBytes; }
    public void setFallbackIconBytes(byte[] fallbackIconBytes) { this.fallbackIconBytes = fallbackIconBytes; }
    public Drawable getIcon() { return icon; }
    public void setIcon(Drawable icon) { this.icon = icon; }
    public Drawable getThemedIcon() { return themedIcon; }
    public void setThemedIcon(Drawable themedIcon) { this.themedIcon = themedIcon; }
    public String getIntentUri() { return intentUri; }
    public void setIntentUri(String intentUri) { this.intentUri = intentUri; }
    public Intent getIntent() { return intent; }
    public void setIntent(Intent intent) { this.intent = intent; }
    /** The app-widget id of a widget item; -1 when unbound. */
    public int getWidgetId() { return widgetId; }
    public void setWidgetId(int widgetId) { this.widgetId = widgetId; }
    public View getView() { return view; }
    public void setView(View view) { this.view = view; }
    /** Whether the item's app is hidden. */
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public String getShortcutId() { return shortcutId; }
    public void setShortcutId(String shortcutId) { this.shortcutId = shortcutId; }
    public int getItemType() { return itemType; }
    public void setItemType(int itemType) { this.itemType = itemType; }
    public int getUserType() { return userType; }
    public void setUserType(int userType) { this.userType = userType; }

    /** The profile of the item's package, from its "#userId$" prefix; null for the own profile. */
    public Long getUserId() {
        return packageName == null ? null : AppSettings.INSTANCE.getUserIdFor(packageName);
    }
}
