/*
 * Checks the icon pack screen and the icon choice on the home screen against fake packs. Each fake
 * pack returns a Resources subclass from ShadowPackageManager.resources and is found through a
 * main intent in the THEMES category. getXml serves an appfilter through Appfilter. Other resource
 * lookups fall back to the launcher's own drawables, so a mapped name such as "tick" resolves to
 * R.drawable.tick and the shown icon can be compared by resource id. The tests cover choosing a
 * pack and going back to the default, listing a pack whose label is styled text, and the switch
 * that chooses between a dynamic calendar icon and the pack's icon.
 */
package g.app.gl.al.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.content.res.TypedArray
import android.content.res.XmlResourceParser
import android.os.Bundle
import android.util.AttributeSet
import android.util.Xml
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import app.dock.ItemInfo
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import g.app.gl.al.TestApps
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPackageManager
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class IconPackTest {
    /** An appfilter.xml as the pack's compiled xml resource would read. */
    class Appfilter(xml: String, private val p: XmlPullParser = Xml.newPullParser().apply { setInput(StringReader(xml)) },
                    a: AttributeSet = Xml.asAttributeSet(p)) : XmlResourceParser, XmlPullParser by p, AttributeSet by a {
        // Closing has nothing to release, since the parser reads an in-memory string.
        override fun close() {}
        // XmlPullParser and AttributeSet both declare the attribute getters below, so Kotlin
        // requires an explicit override. Each one reads from the pull parser, which holds the
        // current tag's attributes.
        override fun getAttributeCount() = p.attributeCount
        override fun getAttributeName(index: Int): String = p.getAttributeName(index)
        override fun getAttributeValue(index: Int): String = p.getAttributeValue(index)
        override fun getAttributeValue(namespace: String?, name: String): String? = p.getAttributeValue(namespace, name)
        override fun getPositionDescription(): String = p.positionDescription
        override fun getAttributeNamespace(index: Int): String = p.getAttributeNamespace(index)
    }

    @Test
    fun aChosenPacksIconReplacesTheAppsIconAndTheDefaultRestoresIt() {
        val app = RuntimeEnvironment.getApplication()
        // commit writes the preferences at once, so the screen built below reads them.
        AppSettings.sharedPrefs.edit().clear().putInt("COLUMNNO", 1).commit()
        // The pack "com.example.pack" uses the launcher's own drawables; its appfilter maps Mail to "tick".
        val own = app.resources
        @Suppress("DEPRECATION")
        ShadowPackageManager.resources["com.example.pack"] = object : Resources(own.assets, own.displayMetrics, own.configuration) {
            override fun getIdentifier(name: String, defType: String?, defPackage: String?) =
                if (defType == "xml") 1 else own.getIdentifier(name, defType, app.packageName)
            override fun getXml(id: Int): XmlResourceParser =
                Appfilter("<resources><item component=\"ComponentInfo{com.example.mail/com.example.mail.Main}\" drawable=\"tick\"/></resources>")
        }
        val packInfo = ApplicationInfo().apply { packageName = "com.example.pack" }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.pack"; applicationInfo = packInfo })
        // The THEMES category is the intent the screen queries to list packs. The label "Pack" is
        // what the list shows.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory("org.adw.launcher.THEMES"), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.pack"; name = "com.example.pack.Main"; nonLocalizedLabel = "Pack"; applicationInfo = packInfo }
        })
        // Kept as a reference, so going back to the default can be checked as the very same
        // Drawable instance.
        val ownIcon = app.getDrawable(R.drawable.aug_launcher)
        AppSettings.appList = mutableListOf(AppDetail().apply {
            packageName = "com.example.mail"; className = "com.example.mail.Main"; label = "Mail"; icon = ownIcon
        })
        val screen = Robolectric.buildActivity(IconPack::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // The preview is the icon view of the first grid cell, which shows Mail, the only app in
        // appList.
        val preview = screen.findViewById<GridView>(R.id.icon_pack_grid).getChildAt(0).findViewById<ImageView>(R.id.item_app_icon)

        // Opens the selector on the preview and clicks a row. It then polls up to 200 times,
        // sleeping 10 ms and idling the main looper each time (about 2 s at most), and stops as
        // soon as the progress host is GONE.
        fun choose(row: Int) {
            screen.showSelector(preview)
            val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.multiple_list_dialog_listview)
            ShadowLooper.idleMainLooper()
            list.performItemClick(list.getChildAt(row), row, row.toLong())
            val progress = screen.findViewById<View>(R.id.progress_host)
            for (i in 0 until 200) {
                if (progress.visibility == View.GONE) break
                Thread.sleep(10)
                ShadowLooper.idleMainLooper()
            }
        }
        // Row 1 is the fake pack, and row 0 is the default icons.
        choose(1)
        assertEquals("com.example.pack", AppSettings.sharedPrefs.getString("ICONPACKPACKAGE", ""))
        // The preview now shows the pack's "tick" drawable, resolved through the launcher's own
        // resources.
        assertEquals(R.drawable.tick, shadowOf(preview.drawable).createdFromResId)
        choose(0)
        assertSame(ownIcon, preview.drawable)
    }

    @Test
    fun aPackWhoseLabelIsStyledTextIsListedByItsLabel() {
        val app = RuntimeEnvironment.getApplication()
        // The pack's activity label is a string resource with styling, read as a Spanned.
        val own = app.resources
        @Suppress("DEPRECATION")
        ShadowPackageManager.resources["com.example.pack"] = object : Resources(own.assets, own.displayMetrics, own.configuration) {
            // Every text lookup returns bold "Pack" as a SpannedString, so the label read through
            // labelRes is styled text.
            override fun getText(id: Int): CharSequence = android.text.SpannedString(android.text.Html.fromHtml("<b>Pack</b>", 0))
        }
        val packInfo = ApplicationInfo().apply { packageName = "com.example.pack" }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.pack"; applicationInfo = packInfo })
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory("org.adw.launcher.THEMES"), ResolveInfo().apply {
            // A labelRes instead of nonLocalizedLabel makes the label load through the pack's
            // getText.
            activityInfo = ActivityInfo().apply { packageName = "com.example.pack"; name = "com.example.pack.Main"; labelRes = 1; applicationInfo = packInfo }
        })
        AppSettings.appList = mutableListOf()
        val screen = Robolectric.buildActivity(IconPack::class.java).setup().get()
        // A plain View is enough to open the selector, since no grid icon is needed here.
        screen.showSelector(View(app))
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.multiple_list_dialog_listview)
        // Row 1 is the pack. Its label equals the plain String "Pack", so the styling is dropped.
        assertEquals("Pack", (list.adapter.getItem(1) as app.gl.dialog.AccountItem).label)
    }

    @Test
    fun aDynamicCalendarShowsTodaysIconWithTheSwitchOnAndThePacksIconWithItOff() {
        val app = RuntimeEnvironment.getApplication()
        val calendar = TestApps.component("com.example.calendar", "com.example.calendar.Main")
        // The metadata value 7 names the typed array that obtainTypedArray below treats as the day
        // icon array.
        TestApps.install(calendar.packageName, calendar.className, "Calendar", Bundle().apply { putInt("com.google.android.calendar.dynamic_icons", 7) })
        TestApps.install("com.example.icons", "com.example.icons.Main", "Icons")
        // Resolving the calendar category to this activity marks it as the calendar app.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALENDAR)
            .addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply { activityInfo = app.packageManager.getActivityInfo(calendar, 0) })
        // Both packages read the launcher's own drawables: the pack maps the calendar to "tick"; day icon array 7 is
        // "back" today and "forward" on other days.
        val own = app.resources
        // DAY_OF_MONTH runs from 1, so on the 5th the day icon is at index 4, matching today - 1
        // below.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        val res = object : Resources(own.assets, own.displayMetrics, own.configuration) {
            override fun getIdentifier(name: String, defType: String?, defPackage: String?) =
                if (defType == "xml") 1 else own.getIdentifier(name, defType, app.packageName)
            override fun getXml(id: Int): XmlResourceParser =
                Appfilter("<resources><item component=\"ComponentInfo{${calendar.flattenToString()}}\" drawable=\"tick\"/></resources>")
            override fun obtainTypedArray(id: Int) = object : TypedArray(this) {
                // Only array 7 at today's index gives "back"; every other index or array gives
                // "forward". So "back" on screen proves the current day was chosen.
                override fun getResourceId(index: Int, defValue: Int) = if (id == 7 && index == today - 1) R.drawable.back else R.drawable.forward
                override fun recycle() {}
            }
        }
        @Suppress("DEPRECATION")
        ShadowPackageManager.resources.putAll(mapOf("com.example.icons" to res, calendar.packageName to res))
        AppSettings.sharedPrefs.edit().putBoolean("STARTHELPERCOMPLETED", true).putBoolean("ICONPACK", true)
            .putString("ICONPACKPACKAGE", "com.example.icons").putBoolean("SHOULDSHOWDYNAMICICON", true).commit()
        TestApps.storeItem(0, 0, 0, calendar.packageName, calendar.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Reads the resource id of the icon held in the tag of the first view on page 0.
        fun homeIcon() = shadowOf((home.pages[0].getChildAt(0).tag as ItemInfo).icon).createdFromResId
        assertEquals(R.drawable.back, homeIcon())
        // Icon pack screen: the "Always show dynamic calendar icons" switch goes off.
        Robolectric.buildActivity(IconPack::class.java).setup().get().toggleForceDynamic(View(app))
        ShadowLooper.idleMainLooper()
        // With the switch off, the calendar shows the pack's mapped icon instead of today's icon.
        assertEquals(R.drawable.tick, homeIcon())
    }
}
