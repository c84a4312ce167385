/*
 * Finds an app's icon in the installed icon pack chosen in prefs. The first request after the
 * chosen pack changes reads the pack's appfilter into a map from "package/class" to a drawable
 * name, and later calls reuse that map. getIcon looks the component up and loads the drawable at
 * the density chosen by ICONPACKICONFACTOR. appIcon falls back to the activity's own icon, and
 * every failure becomes null instead of an exception.
 */
package app.icons

import android.content.ComponentName
import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import app.gl.dialog.AppSettings
import org.xmlpull.v1.XmlPullParser

/**
 * Icons of the icon pack chosen in IconPack (prefs ICONPACK, ICONPACKPACKAGE, ICONPACKICONFACTOR).
 * A pack's res/xml/appfilter.xml maps components to its drawables:
 * `<item component="ComponentInfo{package/class}" drawable="name"/>`.
 */
object IconPackLoader {
    /** The density a pack's drawable is read at, by ICONPACKICONFACTOR (R.array.icon_size). */
    private val densities = intArrayOf(320, 480, 640)
    /**
     * Which pack filter belongs to. Both are replaced together inside the synchronized block.
     */
    private var loadedPack: String? = null
    private var filter: Map<String, String> = emptyMap()

    /** The chosen pack's icon for an app ("#userId$package" allowed), or null when none applies. */
    fun getIcon(context: Context, packageName: String, className: String): Drawable? {
        val prefs = AppSettings.sharedPrefs
        // With the pack setting off or no pack chosen, no pack icon is returned.
        if (!prefs.getBoolean("ICONPACK", false)) return null
        val pack = prefs.getString("ICONPACKPACKAGE", null) ?: return null
        return try {
            // Throws when the pack is not installed, and the catch turns that into null.
            val res = context.packageManager.getResourcesForApplication(pack)
            synchronized(this) {
                if (pack != loadedPack) {
                    // When readFilter throws, loadedPack is not updated, so the next call reads
                    // the filter again.
                    filter = readFilter(res, pack)
                    loadedPack = pack
                }
            }
            // The key matches those built by readFilter. For example, the component
            // "ComponentInfo{com.a/com.a.Main}" is stored as "com.a/com.a.Main", and the package
            // part of a "#userId$package" key is used to build it.
            val name = filter[AppSettings.splitUserKey(packageName)[1] + "/" + className] ?: return null
            val id = res.getIdentifier(name, "drawable", pack)
            // A name in the filter that the pack has no drawable for gives null.
            if (id == 0) return null
            // The factor is clamped to the densities array: 0 reads at 320, 1 at 480, and 5 is
            // clamped to 2, which reads at 640.
            val factor = prefs.getInt("ICONPACKICONFACTOR", 1).coerceIn(0, densities.size - 1)
            res.getDrawableForDensity(id, densities[factor], null)
        } catch (e: Exception) {
            null
        }
    }

    /** The launcher's icon for an app: the pack's, else the app's own; null if neither loads. */
    fun appIcon(context: Context, packageName: String, className: String): Drawable? =
        getIcon(context, packageName, className) ?: try {
            // Uses the plain package part of the key as well, so profile keys resolve to the app's
            // own component.
            context.packageManager.getActivityIcon(ComponentName(AppSettings.splitUserKey(packageName)[1]!!, className))
        } catch (e: Exception) {
            null
        }

    private fun readFilter(res: Resources, pack: String): Map<String, String> {
        val map = HashMap<String, String>()
        val id = res.getIdentifier("appfilter", "xml", pack)
        // A pack without appfilter.xml gives an empty map. It is still cached, so every app then
        // gets no pack icon.
        if (id == 0) return map
        val parser = res.getXml(id)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Only item start tags count. Other events and tags are skipped.
            if (parser.eventType != XmlPullParser.START_TAG || parser.name != "item") continue
            val component = parser.getAttributeValue(null, "component") ?: continue
            val drawable = parser.getAttributeValue(null, "drawable") ?: continue
            // "ComponentInfo{package/class}"
            val start = component.indexOf('{')
            val end = component.indexOf('}')
            // A component without both braces in order is ignored. A later item for the same
            // component replaces an earlier one.
            if (start >= 0 && end > start) map[component.substring(start + 1, end)] = drawable
        }
        parser.close()
        return map
    }
}
