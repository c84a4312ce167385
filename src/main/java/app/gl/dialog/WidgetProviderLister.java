/*
 * Reads the installed app widget providers from the application's AppWidgetManager.
 * getWidgetPackageNames returns one package name per provider, so names can repeat, and returns an
 * empty list if the manager throws. getWidgetItems turns each provider into a ShortcutItem whose
 * span is its minimum size measured in home cells.
 */
package app.gl.dialog;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WidgetProviderLister {
    public static final WidgetProviderLister INSTANCE = new WidgetProviderLister();

    private WidgetProviderLister() {
        /* no-op */
    }

    public final List getWidgetPackageNames() {
        ArrayList packageNames = new ArrayList();
        List<AppWidgetProviderInfo> providers;
        try {
            providers = AUGApplication.Companion.getAppWidgetManager().getInstalledProviders();
        } catch (Exception ignored) {
            return packageNames;
        }
        if (providers.isEmpty()) {
            return packageNames;
        }
        Iterator provider = providers.iterator();
        while (provider.hasNext()) {
            packageNames.add(((AppWidgetProviderInfo) provider.next()).provider.getPackageName());
        }
        return packageNames;
    }

    /**
     * One picker item per installed widget provider: its label, icon and provider, and the home
     * cells its minimum size takes (HOMETXTWIDTH wide, HOMEIMGHEIGHT + HOMETXTHEIGHT high, at most
     * the grid).
     */
    public final List<ShortcutItem> getWidgetItems(Context context) {
        List<ShortcutItem> items = new ArrayList<>();
        SharedPreferences prefs = AppSettings.INSTANCE.getSharedPrefs();
        // A home cell's height in pixels; its width comes from the HOMETXTWIDTH preference.
        int cellHeight = prefs.getInt("HOMEIMGHEIGHT", 50) + prefs.getInt("HOMETXTHEIGHT", 20);
        for (AppWidgetProviderInfo info : AUGApplication.Companion.getAppWidgetManager().getInstalledProviders()) {
            ShortcutItem item = new ShortcutItem();
            item.setLabel(info.loadLabel(context.getPackageManager()));
            item.setIcon(info.loadIcon(context, 0));
            item.setComponentName(info.provider);
            item.setSpanX(cells(info.minWidth, prefs.getInt("HOMETXTWIDTH", 70), prefs.getInt("HOMECOLUMNNO", 4)));
            item.setSpanY(cells(info.minHeight, cellHeight, prefs.getInt("HOMEROWNO", 5)));
            items.add(item);
        }
        return items;
    }

    /** The cells of the given size that px takes, from 1 to max. */
    private static int cells(int px, int cell, int max) {
        // Rounds up, then clamps. Example: px 250 with cell 70 and max 4 gives (250+69)/70 = 4; px
        // 0 gives 1; a cell of 0 throws ArithmeticException.
        return Math.max(1, Math.min(max, (px + cell - 1) / cell));
    }
}
