/*
 * Checks the mail-accounts choice in the home section of GLsettings against Google accounts added
 * through the AccountManager shadow. chooseAccounts opens the section, adds each named account
 * with the service_mail feature and clicks the MAIL_ACCOUNTS preference. That fetches the accounts
 * and shows a list dialog, whose rows tapRow clicks. The stored choice is read back through
 * AccountPrefs. The tests cover storing two picked accounts, opening the account picker when no
 * account exists or the add row is tapped, and clearing the choice with a toast when the fetch
 * fails.
 */
package g.app.gl.al.activity

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.widget.ListView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.gl.dialog.AccountPrefs
import app.gl.dialog.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MailAccountsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The "which" extra set to "home" opens the home section, which holds the mail-accounts entry.
     */
    private fun homeSettings(): GLsettings =
        Robolectric.buildActivity(GLsettings::class.java, Intent(app, GLsettings::class.java).putExtra("which", "home")).setup().get()

    /** Opens the home section of the settings, with these mail accounts, and clicks its mail-accounts entry. */
    private fun chooseAccounts(vararg names: String): GLsettings {
        val settings = homeSettings()
        val accounts = shadowOf(AccountManager.get(settings))
        // Each account gets the service_mail feature, which the fetch filters by.
        for (name in names) Account(name, "com.google").let { accounts.addAccount(it); accounts.setFeatures(it, arrayOf("service_mail")) }
        // The preference fragment sits in the activity's content view.
        val fragment = settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        fragment.findPreference<Preference>("MAIL_ACCOUNTS")!!.performClick()
        ShadowLooper.idleMainLooper()
        return settings
    }

    private fun tapRow(position: Int) {
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.multiple_list_dialog_listview)
        // The row view comes from the adapter rather than getChildAt, so the click works before
        // the dialog's list is laid out.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads the class of the last activity started for a result.
     */
    private fun startedAccountPicker(settings: GLsettings) =
        shadowOf(settings).nextStartedActivityForResult.intent.component!!.className

    @Test
    fun choosingTwoAccountsStoresBoth() {
        chooseAccounts("a@example.com", "b@example.com", "c@example.com")
        tapRow(0)
        tapRow(2)
        // Closing with cancel keeps rows 0 and 2, a and c, in list order.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.multiple_list_dialog_cancel).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("a@example.com", "c@example.com"), AccountPrefs.getAccounts())
    }

    @Test
    fun aFetchWithNoAccountsClearsTheChoiceAndOpensTheAccountPicker() {
        AccountPrefs.setAccounts("old@example.com")
        val settings = chooseAccounts()
        // With no account, the old choice is cleared and the picker opens.
        assertEquals(listOf<String>(), AccountPrefs.getAccounts())
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", startedAccountPicker(settings))
    }

    @Test
    fun aFailedFetchClearsTheChoiceAndSaysSo() {
        AccountPrefs.setAccounts("old@example.com")
        val settings = homeSettings()
        // The next AccountManager response fails, so the fetch fails.
        shadowOf(AccountManager.get(settings)).setAuthenticationErrorOnNextResponse(true)
        settings.chooseMailAccounts()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf<String>(), AccountPrefs.getAccounts())
        assertEquals(app.getString(R.string.no_mail_account_chosen), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theAddAccountRowOnlyOpensTheAccountPicker() {
        AccountPrefs.setAccounts("a@example.com")
        val settings = chooseAccounts("a@example.com", "b@example.com")
        // With two accounts in rows 0 and 1, row 2 is the add-account row.
        tapRow(2)
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", startedAccountPicker(settings))
        assertNull(ShadowToast.getLatestToast())
        // Tapping it neither shows a toast nor changes the stored choice.
        assertEquals(listOf("a@example.com"), AccountPrefs.getAccounts())
    }
}
