package app.gl.dialog;

import android.appwidget.AppWidgetProviderInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetProviderLister {
    public static final WidgetProviderLister INSTANCE = new WidgetProviderLister();

    private WidgetProviderLister() {
        /* no-op */
    }

    /**
     * Returns one package name per installed widget provider, so a package with several providers
     * appears several times. Returns an empty list if the provider query throws.
     */
    public final List getWidgetPackageNames() {
        ArrayList packageNames = new ArrayList();
        List<AppWidgetProviderInfo> providers;
        try {
            providers = AUGApplication.Companion.getAppWidgetManager().getInstalledProviders();
            Intrinsics.checkNotNullExpressionValue(providers, "mAppWidgetManager.installedProviders");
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
}
