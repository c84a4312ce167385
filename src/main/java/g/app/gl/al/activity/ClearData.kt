/*
 * Lets the user wipe chosen kinds of data: the owner and guest pictures, the app-locker data, and
 * the other stored settings. When the passwordhide table holds a password, a pattern or PIN lock
 * screen is shown first, and onUnlock swaps in the checkbox layout. The forgot-password path leads
 * to PasswordActivity instead. clearData turns the ticked boxes into calls to clearAllData,
 * clearPreferences, clearImages and AppDatabase.deleteLockerData, then either closes the screen or
 * relaunches the app through restartProcess. Each preference reset reads a fixed set of keys, such
 * as ISPRO, BECOMEFREE and INSTALLTIMEMLS, before the clear and writes them back afterwards.
 */
package g.app.gl.al.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import app.icons.AppDatabase
import app.gl.dialog.AppSettings
import app.gl.dialog.ForgotPasswordDialog
import app.gl.dialog.R
import app.gl.dialog.ThemeManager
import app.gl.dialog.YesNoDialog
import g.app.gl.locker.Passwordservice
import app.lock.LockListener
import app.lock.PatternLockLayout
import app.lock.PinLockView
import java.io.File

/**
 * Implements LockListener so the embedded lock views can report unlock and forgot-password events
 * here.
 */
class ClearData : AppCompatActivity(), LockListener {
    private var userImageBox: CheckBox? = null
    private var lockerBox: CheckBox? = null
    private var otherBox: CheckBox? = null
    /**
     * Set from the passwordhide row in onCreate; an empty savedPassword means no lock screen is
     * shown.
     */
    private var usePattern = false
    private var savedPassword = ""

    /**
     * Full wipe used when every box is ticked. It snapshots the keys that must survive, clears
     * everything, writes back only those keys, and wipes the database including password data
     * before relaunching. Unlike clearPreferences, it does not carry over OWNERIMG, GUESTIMG or
     * PASSWORDINITIALIZED.
     */
    private fun clearAllData() {
        val preferences = AppSettings.sharedPrefs
        val starthelper = preferences.getBoolean("STARTHELPERCOMPLETED", false)
        val becomePro = AppSettings.sharedPrefs.getBoolean("ISPRO", false)
        val becomeFree = AppSettings.sharedPrefs.getBoolean("BECOMEFREE", false)
        val installtimemls = AppSettings.sharedPrefs.getLong("INSTALLTIMEMLS", 0)

        val editor = AppSettings.sharedPrefs.edit()
        editor.clear()
        // commit writes synchronously, so the cleared state is on disk before restartProcess may
        // end the process with System.exit.
        editor.commit()

        val editor2 = AppSettings.sharedPrefs.edit()
        editor2.putBoolean("STARTHELPERCOMPLETED", starthelper)
        if (becomePro) editor2.putBoolean("ISPRO", true)
        // Pro status wins: with ISPRO true and BECOMEFREE true, BECOMEFREE is written as false.
        editor2.putBoolean("BECOMEFREE", !becomePro && becomeFree)
        editor2.putBoolean("RESET", true)
        // A zero install time counts as not recorded, so the key is left absent.
        if (installtimemls > 0L) editor2.putLong("INSTALLTIMEMLS", installtimemls)
        editor2.commit()
        editor2.commit()

        AppDatabase.clearStorage(this@ClearData, true)

        try {
            // Deletion failures are ignored; the image flags are already gone with the clear.
            var file = File(filesDir.toString() + "/ownerimg")
            if (file.exists()) file.delete()
            file = File(filesDir.toString() + "/guestimg")
            if (file.exists()) file.delete()
        } catch (e: Exception) {
        }

        stopService(Intent(this, Passwordservice::class.java))
        restartProcess()
    }

    private fun clearImages() {
        // Flags are reset before the files are deleted, so even if a delete fails the pictures are
        // no longer marked as present.
        val editor = AppSettings.sharedPrefs.edit()
        editor.putBoolean("OWNERIMG", false)
        editor.putBoolean("GUESTIMG", false)
        editor.commit()

        try {
            var file = File(filesDir.toString() + "/ownerimg")
            if (file.exists()) file.delete()
            file = File(filesDir.toString() + "/guestimg")
            if (file.exists()) file.delete()
        } catch (e: Exception) {
        }
    }

    /**
     * Clears preferences but restores the account keys and both image flags. PASSWORDINITIALIZED
     * survives only when includePassword is false, and the same flag tells clearStorage whether to
     * drop password data. It does not relaunch by itself; the callers decide that.
     */
    private fun clearPreferences(includePassword: Boolean) {
        val starthelper = AppSettings.sharedPrefs.getBoolean("STARTHELPERCOMPLETED", false)
        val becomePro = AppSettings.sharedPrefs.getBoolean("ISPRO", false)
        val becomeFree = AppSettings.sharedPrefs.getBoolean("BECOMEFREE", false)
        val installtimemls = AppSettings.sharedPrefs.getLong("INSTALLTIMEMLS", 0)
        val passInit = AppSettings.sharedPrefs.getBoolean("PASSWORDINITIALIZED", false)
        val ownerImg = AppSettings.sharedPrefs.getBoolean("OWNERIMG", false)
        val guestImg = AppSettings.sharedPrefs.getBoolean("GUESTIMG", false)

        val editor = AppSettings.sharedPrefs.edit()
        editor.clear()
        editor.commit()

        val editor2 = AppSettings.sharedPrefs.edit()
        editor2.putBoolean("STARTHELPERCOMPLETED", starthelper)
        if (becomePro) editor2.putBoolean("ISPRO", true)
        var newBecomeFree = becomeFree
        // Same rule as in clearAllData: pro status forces BECOMEFREE to false.
        if (becomePro) newBecomeFree = false
        editor2.putBoolean("RESET", true)
        if (!includePassword) editor2.putBoolean("PASSWORDINITIALIZED", passInit)
        editor2.putBoolean("BECOMEFREE", newBecomeFree)
        if (installtimemls > 0L) editor2.putLong("INSTALLTIMEMLS", installtimemls)
        editor2.putBoolean("OWNERIMG", ownerImg)
        editor2.putBoolean("GUESTIMG", guestImg)
        editor2.commit()

        AppDatabase.clearStorage(this@ClearData, includePassword)
        stopService(Intent(this@ClearData, Passwordservice::class.java))
    }

    private fun showNextScreen() {
        if (savedPassword.isEmpty()) {
            showClearLayout()
        } else showPasswordView()
    }

    private fun openHelpDialog() {
        // A correct answer leaves this screen through onBackPressed and opens PasswordActivity
        // with the forgotted extra; cancelling closes AppDatabase.
        ForgotPasswordDialog(this, object : ForgotPasswordDialog.ForgotPasswordListener {
            override fun onCancelled() {
                AppDatabase.close()
            }

            override fun onAnswerCorrect() {
                onBackPressed()
                startPasswordActivity()
            }
        })
    }

    private fun startPasswordActivity() {
        val intent = Intent(this, PasswordActivity::class.java)
        val bundle = Bundle()
        bundle.putString("forgotted", "opened")
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Builds the pattern lock at run time inside the password_view container; resetPasswordView
     * later finds it by PASSWORD_VIEW_ID to stop fingerprint listening.
     */
    private fun showPatternView() {
        setContentView(R.layout.password_view)
        val patternLockView = PatternLockLayout(this)
        patternLockView.id = R.id.PASSWORD_VIEW_ID
        // Settings come straight from preferences; here vibration defaults to false and
        // HIDEPATTERN is honoured.
        patternLockView.configure(
            this,
            savedPassword,
            AppSettings.sharedPrefs.getInt("THEME", 0),
            AppSettings.sharedPrefs.getBoolean("VIBRATEPATTERN", false),
            AppSettings.sharedPrefs.getBoolean("HIDEPATTERN", false),
            AppSettings.sharedPrefs.getBoolean("FINGER_LOCK", true),
            AppSettings.sharedPrefs.getInt("DEF_LOCKERBKCLR", -32768)
        )
        patternLockView.setupPattern(this)
        val parent = findViewById<LinearLayout>(R.id.password_view)
        parent.addView(patternLockView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        patternLockView.setParentListener()
    }

    private fun showPinView() {
        setContentView(R.layout.password_view)
        val pinLockView = PinLockView(this)
        pinLockView.id = R.id.PASSWORD_VIEW_ID
        // Unlike the pattern view, vibration defaults to true and the hide option is passed as
        // false.
        pinLockView.configure(
            this,
            savedPassword,
            AppSettings.sharedPrefs.getInt("THEME", 0),
            AppSettings.sharedPrefs.getBoolean("VIBRATEPATTERN", true),
            false,
            AppSettings.sharedPrefs.getBoolean("FINGER_LOCK", true),
            AppSettings.sharedPrefs.getInt("DEF_LOCKERBKCLR", -32768)
        )
        pinLockView.initWithFingerPrint(this)
        val parent = findViewById<LinearLayout>(R.id.password_view)
        parent.addView(pinLockView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        pinLockView.setParentListener()
    }

    private fun restartProcess() {
        // Without launcher callbacks the screen just closes. Otherwise it starts the package's
        // launch activity as the root of a fresh task and ends the process with System.exit(0), so
        // all in-memory state, including static settings, is rebuilt on the next start.
        if (AppSettings.launcherCallbacks == null) {
            finish()
            return
        }

        val i = packageManager
            .getLaunchIntentForPackage(packageName)
        startActivity(Intent.makeRestartActivityTask(i!!.component))
        System.exit(0)
    }

    private fun showClearLayout() {
        // Stops any fingerprint listening on the lock view before it is replaced; must run before
        // clearData, which reads the three checkboxes bound here.
        resetPasswordView()

        setContentView(R.layout.clear_data)

        userImageBox = findViewById<CheckBox>(R.id.user_image_cbox)
        lockerBox = findViewById<CheckBox>(R.id.locker_cbox)
        otherBox = findViewById<CheckBox>(R.id.other_cbox)

        val clearButton = findViewById<View>(R.id.clear_data_btn)
        clearButton.setBackgroundResource(
            ThemeManager.buttonBackground
        )
    }

    private fun showPasswordView() {
        if (usePattern) showPatternView()
        else showPinView()
    }

    private fun applyWindowTheme() {
        ThemeManager.applyTo(this)
    }

    private fun resetPasswordView() {
        // Does nothing unless the lock container is on screen; usePattern picks which view type to
        // look up, matching the one showPasswordView added.
        if (findViewById<View>(R.id.password_view) == null) return
        if (usePattern) {
            val patternLockView = findViewById<View>(R.id.password_view).findViewById<PatternLockLayout>(R.id.PASSWORD_VIEW_ID)
            patternLockView.stopFingerprintListening()
        } else {
            val pinLockView = findViewById<View>(R.id.password_view).findViewById<PinLockView>(R.id.PASSWORD_VIEW_ID)
            pinLockView.stopFingerPrint()
        }
    }

    override fun onUnlock() {
        showClearLayout()
    }

    fun clearData(v: View) {
        // With no box ticked, only an informational dialog with a no-op listener appears and
        // nothing is cleared.
        if (!userImageBox!!.isChecked && !lockerBox!!.isChecked && !otherBox!!.isChecked) {
            val listener = SelectOneListener()
            YesNoDialog(
                this,
                listener,
                getString(R.string.select_one),
                getString(R.string.clear_data),
                "clear_data"
            ).show()
            return
        }

        val listener = object : YesNoDialog.DialogListener {
            override fun onResult(dialog: YesNoDialog, _ok: Boolean, whichone: String) {
                if (_ok) {
                    val isOwner = userImageBox!!.isChecked
                    val isLocker = lockerBox!!.isChecked
                    val isOther = otherBox!!.isChecked

                    // All three boxes map to the full wipe, which relaunches by itself.
                    if (isOwner && isLocker && isOther) {
                        clearAllData()
                        return
                    }

                    var needToRestart = false

                    // Locker plus settings, without images, becomes one preference reset that also
                    // drops password data, followed by a relaunch.
                    if (isLocker && isOther) {
                        clearPreferences(true)
                        restartProcess()
                        return
                    }

                    // Locker data alone needs no restart, but the service is stopped so it drops
                    // the cleared list. If only this box is ticked, the screen just closes.
                    if (isLocker) {
                        AppDatabase.deleteLockerData(this@ClearData)
                        stopService(Intent(this@ClearData, Passwordservice::class.java))
                    }

                    // clearImages runs before clearPreferences, so the OWNERIMG and GUESTIMG
                    // values written back are already false; e.g. images plus settings ends with
                    // both flags false and a relaunch.
                    if (isOwner) {
                        clearImages()
                        needToRestart = true
                    }

                    if (isOther) {
                        clearPreferences(false)
                        needToRestart = true
                    }

                    // A relaunch follows whenever images or settings were cleared.
                    if (needToRestart) restartProcess()
                    else finish()
                }
            }
        }

        YesNoDialog(
            this,
            listener,
            getString(R.string.clear_data),
            getString(R.string.are_you_sure),
            "clear_data",
            AppSettings.sharedPrefs
        ).show()
    }

    override fun onCreate(bundle: Bundle?) {
        // Must run before the theme and the settings reads below.
        AppSettings.initPrefsAndLauncherApps(this)
        setTheme(ThemeManager.currentTheme())
        super.onCreate(bundle)

        // The database is opened only to read the stored lock and is closed again below.
        AppDatabase.open(this@ClearData)
        val cur = AppDatabase.database.rawQuery("SELECT * FROM passwordhide", null)
        if (cur.count <= 0) {
            savedPassword = ""
            showNextScreen()
        } else {
            // Column 0: pattern flag, column 1: stored password
            while (cur.moveToNext()) {
                usePattern = cur.getInt(0) != 0
                savedPassword = cur.getString(1)

                // Runs for each row, so if several rows exist the last one decides the screen and
                // the lock settings.
                showNextScreen()
            }
        }

        cur.close()
        AppDatabase.close()

        // Applied after showNextScreen has set the content view.
        applyWindowTheme()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        // Stops fingerprint listening whenever the screen leaves view; with the clear layout
        // showing this does nothing.
        resetPasswordView()
        super.onStop()
    }

    override fun onForgotPassword() {
        openHelpDialog()
    }

    /**
     * The select-one dialog only informs, so its result is ignored.
     */
    private class SelectOneListener : YesNoDialog.DialogListener {
        override fun onResult(dialog: YesNoDialog, _ok: Boolean, whichone: String) {
        }
    }
}
