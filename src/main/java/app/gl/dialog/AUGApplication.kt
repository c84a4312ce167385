package app.gl.dialog

import android.app.Application
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import app.icons.AppDatabase

/**
 * The application: sets up the prefs, the database and the process receivers, and holds the
 * AppWidgetManager and the AppWidgetHost that make the home's widget views.
 */
open class AUGApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppSettings.initPrefsAndLauncherApps(this)
        AppSettings.augRepo = AppStats(this)
        AppDatabase.open(this)
        appWidgetManager = AppWidgetManager.getInstance(this)
        appWidgetHost = object : AppWidgetHost(this, HOST_ID) {
            override fun onCreateView(context: Context, appWidgetId: Int, appWidget: AppWidgetProviderInfo?): AppWidgetHostView =
                WidgetHostView(context)
        }
        ReceiverRegistrar.INSTANCE.register(this)
    }

    companion object {
        private const val HOST_ID = 1024
        lateinit var appWidgetManager: AppWidgetManager
        lateinit var appWidgetHost: AppWidgetHost
    }
}
