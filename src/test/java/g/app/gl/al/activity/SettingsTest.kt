/*
 * Robolectric tests for SettingsActivity and its GLsettings sections. They check that each entry
 * starts the right screen with the right extras. They check that the theme and Swipe_pref
 * preferences write prefs and the swipe table, and that pro-only choices open the upgrade dialog
 * when ISPRO is unset. Each test begins with the default shared prefs and an empty swipe table.
 * Helpers open a section through the "which" extra, locate the preference fragment at
 * android.R.id.content, click rows of the latest dialog, and read the swipe table back as "key
 * package class" strings.
 */
package g.app.gl.al.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.widget.AbsListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import app.gl.dialog.AppDetail
import app.gl.dialog.AppSettings
import app.gl.dialog.R
import app.gl.dialog.ShortcutItem
import app.icons.AppDatabase
import g.app.gl.al.preference.Swipe_pref
import g.app.gl.al.preference.ThemePref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use reads the current AppSettings.sharedPrefs, which freshState replaces
     * before each test.
     */
    private val prefs get() = AppSettings.sharedPrefs

    @Before
    fun freshState() {
        // Resets AppSettings to the default prefs file, so a prefs object that an earlier test
        // installed cannot carry over.
        AppSettings.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(app)
        // A null where-clause deletes every row, so swipeRows() starts empty.
        AppDatabase.database.delete("swipe", null, null)
    }

    /**
     * The "which" extra selects the section GLsettings shows; setup() takes the activity through
     * create, start and resume so its fragment exists.
     */
    private fun section(which: String): GLsettings =
        Robolectric.buildActivity(GLsettings::class.java, Intent(app, GLsettings::class.java).putExtra("which", which)).setup().get()

    private fun fragment(activity: AppCompatActivity) =
        activity.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat

    /**
     * The !! makes a missing key fail at once, at the lookup, rather than later at the first use.
     */
    private fun <T : Preference> find(activity: AppCompatActivity, key: String): T = fragment(activity).findPreference<T>(key)!!

    /** Clicks every entry that starts a screen and describes what each one started. */
    private fun startedScreens(activity: Activity, group: PreferenceGroup): List<String> = (0 until group.preferenceCount).flatMap {
        val p = group.getPreference(it)
        // Recurses into categories, so nested entries are collected in the order the screen lists
        // them.
        if (p is PreferenceGroup) startedScreens(activity, p)
        else if (p.intent?.component == null) emptyList()
        else {
            p.performClick()
            // nextStartedActivity removes the recorded start from the queue, so each click is
            // paired with the intent that click produced.
            val i = shadowOf(activity).nextStartedActivity
            // Extras are sorted by key so the text is stable; for example, an intent to GLsettings
            // with which=look becomes "GLsettings which=look".
            val extras = i.extras?.keySet()?.sorted()?.joinToString("") { k -> " $k=" + i.extras!!.get(k) } ?: ""
            listOf(i.component!!.className.substringAfterLast('.') + extras)
        }
    }

    private fun pickRow(row: Int, listId: Int = R.id.multiple_list_dialog_listview) {
        val list = ShadowDialog.getLatestDialog().findViewById<AbsListView>(listId)
        // Idling lets the dialog's list create its child views, since getChildAt(row) returns null
        // before layout.
        ShadowLooper.idleMainLooper()
        // The row number serves as position and as item id.
        list.performItemClick(list.getChildAt(row), row, row.toLong())
    }

    /**
     * The upgrade dialog is recognised by the latest dialog being shown with a title equal to
     * R.string.aug_l_pro.
     */
    private fun upgradeDialogShown() = ShadowDialog.getLatestDialog().isShowing &&
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.yes_no_alert_title)?.text == app.getString(R.string.aug_l_pro)

    private fun swipeRows(): List<String> = AppDatabase.database.rawQuery("SELECT * FROM swipe", null).use { c ->
        generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getString(1)} ${c.getString(2)}" else null }.toList()
    }

    @Test
    fun everyScreenEntryStartsItsActivityWithItsExtras() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val root = fragment(settings).preferenceScreen
        // Not the default home and not pro: the default-home and get-pro entries show, the thanks does not.
        assertNotNull(root.findPreference("Notdefault"))
        assertNotNull(root.findPreference("AUGLPROPREF"))
        assertNull(root.findPreference("ThankPro"))
        // The expected order is the screen's own order, because startedScreens walks the
        // preference tree depth-first.
        assertEquals(listOf("GLsettings which=look", "GLsettings which=app_drawer", "GLsettings which=home", "GLsettings which=folder",
            "GLsettings which=gestures", "Hidden", "LockActivity", "PasswordActivity", "BackUpRestore", "ClearData", "Help which=0"),
            startedScreens(settings, root))
        root.findPreference<Preference>("OPENSOURCE")!!.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // With pro, the thanks replaces the get-pro entry.
        prefs.edit().putBoolean("ISPRO", true).commit()
        val proRoot = fragment(Robolectric.buildActivity(SettingsActivity::class.java).setup().get()).preferenceScreen
        assertNotNull(proRoot.findPreference("ThankPro"))
        assertNull(proRoot.findPreference("AUGLPROPREF"))
        // ISPRO is removed so the section checks below run without pro.
        prefs.edit().remove("ISPRO").commit()

        // The start lists of all five sections are concatenated in this order; a section whose
        // entries start nothing adds no elements.
        val sections = listOf("look", "app_drawer", "home", "folder", "gestures").flatMap { section(it).let { a -> startedScreens(a, fragment(a).preferenceScreen) } }
        assertEquals(listOf("WallpaperSet which=OWNER", "WallpaperSet which=GUEST",
            "SizeSettings TYPE=view", "AppDrawerBackground", "IconPack",
            "SizeSettings TYPE=home", "SizeSettings TYPE=dock", "WallpaperSet",
            "SizeSettings TYPE=folder",
            "CreateNewGesture", "SizeSettings TYPE=viewges"), sections)
    }

    @Test
    fun aChosenThemeIsStoredAsAnIntAndAnnouncedButBlackNeedsPro() {
        val look = section("look")
        val theme = find<ThemePref>(look, "THEME")
        theme.performClick()
        // Row 1 is stored as the int 1 under THEME, and the summary becomes entry 1 of
        // R.array.theme.
        pickRow(1)
        assertEquals(1, prefs.getInt("THEME", 0))
        assertEquals(app.resources.getStringArray(R.array.theme)[1], theme.summary)
        // broadcastIntents keeps every broadcast the application sent, so any one with the
        // theme-changed action satisfies the check.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "g.app.gl.al.THEME_CHANGED" })
        theme.performClick()
        // Without ISPRO, row 2 opens the upgrade dialog instead, and THEME keeps the earlier value
        // 1.
        pickRow(2)
        assertTrue(upgradeDialogShown())
        assertEquals(1, prefs.getInt("THEME", 0))
    }

    @Test
    fun anAppBoundToSwipeUpWritesTheRowAndBothPrefsAndClearResetsThem() {
        // A single app in the list, so row 0 of the app picker is Mail.
        AppSettings.appList = mutableListOf(AppDetail().apply { label = "Mail"; packageName = "com.example.mail"; className = "com.example.mail.Main" })
        val swipeUp = find<Swipe_pref>(section("gestures"), "swipeup")
        swipeUp.performClick()
        pickRow(0) // the first action
        pickRow(0) // open an app or folder
        pickRow(0, R.id.applisthomegeslistview)
        assertEquals(listOf("swipeup com.example.mail com.example.mail.Main"), swipeRows())
        // The gesture key holds the label, and the same key plus "cna" holds the class name.
        assertEquals("Mail", prefs.getString("swipeup", null))
        assertEquals("com.example.mail.Main", prefs.getString("swipeupcna", null))
        // The summary numbers the first and second actions; the unset second action reads None.
        assertEquals("1. Mail\n2. None", swipeUp.summary)

        swipeUp.performClick()
        pickRow(0)
        // Row 3 of the action menu clears: the swipe row is deleted, and both prefs become the
        // string "None" rather than being removed.
        pickRow(3) // clear
        assertEquals(emptyList<String>(), swipeRows())
        assertEquals("None", prefs.getString("swipeup", null))
        assertEquals("None", prefs.getString("swipeupcna", null))
    }

    @Test
    fun aTwoKeyOrTheSecondActionWithoutProOpensTheUpgradeDialogAndSavesNothing() {
        val gestures = section("gestures")
        // swipeup2 opens the upgrade dialog on the first click, before any action menu.
        find<Swipe_pref>(gestures, "swipeup2").performClick()
        assertTrue(upgradeDialogShown())
        ShadowDialog.getLatestDialog().dismiss()
        find<Swipe_pref>(gestures, "swipedown").performClick()
        // Choosing the second action of swipedown also needs pro, so it stops at the upgrade
        // dialog.
        pickRow(1) // the second action
        assertTrue(upgradeDialogShown())
        assertEquals(emptyList<String>(), swipeRows())
        // Neither the two-key gesture nor the second swipedown action may have written its "cna"
        // pref.
        assertFalse(prefs.contains("swipeup2cna") || prefs.contains("swipedownsecondcna"))
    }

    @Test
    fun aShortcutFromItsConfigActivityIsSavedAsTheGesturesBinding() {
        val gestures = section("gestures")
        AppSettings.recentItems = mutableListOf()
        find<Swipe_pref>(gestures, "swipeleft").performClick()
        pickRow(0)
        pickRow(2) // run a shortcut: the picker opens even with no shortcut sources
        // The picker's title view being shown is the evidence that the shortcut picker opened.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.widget_prev_original_title).isShown)
        val item = ShortcutItem().apply { label = "Call"; componentName = ComponentName("com.example.dial", "com.example.dial.MakeShortcut") }
        // Calls the widget handler as a tap in the picker would, passing the gesture key and the
        // preference to update.
        GLsettings.instance!!.getWidgetHandler()!!.onWidgetPicked(item, "swipeleft", find(gestures, "swipeleft"))
        // A picked shortcut source is started for a result with ACTION_CREATE_SHORTCUT on its own
        // component.
        val request = shadowOf(gestures).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.intent.action)
        assertEquals("com.example.dial.MakeShortcut", request.intent.component!!.className)
        val target = Intent(Intent.ACTION_CALL).setPackage("com.example.dial")
        // Returns the shortcut intent and name the way a shortcut config activity does.
        shadowOf(gestures).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, target).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call mum"))
        // For a shortcut, the row stores the target's package and the intent as toUri(0) where an
        // app's class name would go; the pref keeps the returned name.
        assertEquals(listOf("swipeleft com.example.dial " + target.toUri(0)), swipeRows())
        assertEquals("Call mum", prefs.getString("swipeleft", null))
    }

    @Test
    fun clearingTheSecondActionKeepsTheFirst() {
        // ISPRO lets the second action be set without the upgrade dialog.
        prefs.edit().putBoolean("ISPRO", true).commit()
        AppSettings.appList = mutableListOf(AppDetail().apply { label = "Mail"; packageName = "com.example.mail"; className = "com.example.mail.Main" })
        val swipeUp = find<Swipe_pref>(section("gestures"), "swipeup")
        // Action 0 and then action 1 are each bound to Mail through the same three dialogs.
        for (action in 0..1) {
            swipeUp.performClick()
            pickRow(action)
            pickRow(0) // open an app or folder
            pickRow(0, R.id.applisthomegeslistview)
        }
        assertEquals("1. Mail\n2. Mail", swipeUp.summary)
        swipeUp.performClick()
        pickRow(1)
        pickRow(3) // clear
        // Clearing action 1 leaves the first action's swipe row and its "swipeup" pref untouched;
        // only the summary's second line changes.
        assertEquals(listOf("swipeup com.example.mail com.example.mail.Main"), swipeRows())
        assertEquals("Mail", prefs.getString("swipeup", null))
        assertEquals("1. Mail\n2. None", swipeUp.summary)
    }
}
