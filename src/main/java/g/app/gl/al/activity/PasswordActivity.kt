/*
 * Lets the user set, replace or delete two lock passwords, each kept as a single row of a type
 * flag and a secret: the locker password in the password table and the hidden password in
 * passwordhide. It also stores the security question in forgot and its answer in forgotans. If a
 * hidden password exists, onCreate shows a lock view first, and the settings are built only after
 * onUnlock or a correct forgot-password answer. The four buttons set the hidden flag, which later
 * routes the chosen type and the dialog's result to the right table. Most changes to the password
 * tables or lock preferences end in restartPasswordService, and onStop finishes the activity.
 */
package g.app.gl.al.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import app.icons.AppDatabase
import app.icons.CursorUtils
import app.gl.dialog.AppSettings
import app.gl.dialog.ForgotPasswordDialog
import app.gl.dialog.InfoBanner
import app.gl.dialog.MultiListDialog
import app.gl.dialog.PatternLockDialog
import app.gl.dialog.R
import app.gl.dialog.ThemeManager
import app.gl.dialog.YesNoDialog
import g.app.gl.locker.Passwordservice
import app.lock.LockListener
import app.lock.PatternLockLayout
import app.lock.PinLockView

/**
 * Settings screen for the app's lock passwords (the locker password and the
 * hidden password) and for the forgot-password question.
 *
 * When opened from the lock service, the lock view is shown first.
 */
class PasswordActivity : AppCompatActivity(), YesNoDialog.DialogListener, LockListener,
    PatternLockDialog.PinConfirmListener {

    /**
     * True only while the screen was opened by the lock service; it turns off fingerprint on the
     * lock view and makes cancelling the forgot-password dialog close the activity.
     */
    private var fromService = false
    private var usePattern = false               // true for a pattern, false for a PIN
    /**
     * Secret of the hidden password, read in onCreate and handed to the lock view;
     * loadHiddenPassword reloads it before copying it into the locker table.
     */
    private var savedPassword = ""
    /**
     * Last value returned by the new-password dialog, written by savePassword to whichever table
     * hidden points at.
     */
    private var newPassword: String? = null
    private lateinit var questionSpinner: Spinner
    private lateinit var answerField: EditText
    /**
     * Internal rather than private because QuestionSelectListener fills it with the saved custom
     * question.
     */
    internal lateinit var customQuestionField: EditText
    private var forgotDialog: AlertDialog? = null
    private var hidden = false                   // is the hidden-password being edited?
    private var vibratePattern = false
    /**
     * Mirrors the USESAMEPASS preference: when true, the locker table holds a copy of the hidden
     * password and the locker buttons are disabled.
     */
    private var useSamePass = false
    /**
     * True when passwordhide has no row; it disables the hidden delete button and the use-same
     * checkbox.
     */
    private var hiddenDisabled = false
    /**
     * True when the password table is empty, which keeps the locker delete button disabled.
     */
    private var noPassword = false
    private lateinit var useSameCheck: CheckBox

    private var forgotPasswordDialog: ForgotPasswordDialog? = null
    private var newPasswordDialog: PatternLockDialog? = null
    private var choiceDialog: MultiListDialog? = null
    private lateinit var infoDialog: InfoBanner
    private var confirmDialog: YesNoDialog? = null

    // Id given to the lock view so it can be found again.
    private val viewId = R.id.PASSWORD_VIEW_ID

    /**
     * Preferences and the theme are set up before super.onCreate so the theme applies to the first
     * layout, and the database opened here is closed in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppSettings.initPrefsAndLauncherApps(this)
        setTheme(ThemeManager.currentTheme())
        super.onCreate(savedInstanceState)
        ThemeManager.applyTo(this)
        AppDatabase.open(this)

        // Column 0 is the type flag (1 pattern, 0 PIN) and column 1 the secret, the same layout
        // saveHiddenPassword inserts. With no row there is nothing to unlock, so the settings open
        // directly.
        val pc = AppDatabase.writeDatabase().rawQuery("SELECT * FROM passwordhide", null)
        if (CursorUtils.isEmpty(pc)) {
            hiddenDisabled = true
            pc.close()
        } else {
            if (pc.moveToNext()) {
                hiddenDisabled = false
                usePattern = pc.getInt(0) == 1
                savedPassword = pc.getString(1)
            }
            pc.close()
            // With no extras the lock view is shown and the settings appear only after unlocking.
            // "fromService" also opens the forgot-password dialog, and only "opened" goes straight to
            // the settings.
            val b = intent.extras
            if (b == null) {
                fromService = false
                showLockView()
                return
            }
            if (b.getString("forgotted") != "opened") {
                if (b.getString("forgotted") == "fromService") {
                    fromService = true
                    showLockView()
                    showForgotPasswordDialog()
                }
                return
            }
            fromService = false
        }
        showMainView()
    }

    private fun showMainView() {
        setContentView(R.layout.password_main)

        val host = findViewById<RelativeLayout>(R.id.password_host)
        val pcg = AppDatabase.writeDatabase().rawQuery("SELECT * FROM password", null)
        // Only zero or non-zero matters here, since saveLockerPassword keeps at most one row.
        noPassword = pcg.count == 0
        pcg.close()

        // Must run after setContentView, since it looks the button up in the new layout.
        setHiddenDeleteEnabled(!hiddenDisabled)

        val view = layoutInflater.inflate(R.layout.info_alert_dialog, null, false) as ViewGroup
        infoDialog = InfoBanner(this@PasswordActivity, host, view)

        vibratePattern = AppSettings.sharedPrefs.getBoolean("VIBRATEPATTERN", false)
        useSamePass = AppSettings.sharedPrefs.getBoolean("USESAMEPASS", false)
        useSameCheck = findViewById<CheckBox>(R.id.password_use_same)
        val patternHide = findViewById<CheckBox>(R.id.pattern_hide)
        val patternVibrate = findViewById<CheckBox>(R.id.pattern_vibrate)

        patternHide.isChecked = AppSettings.sharedPrefs.getBoolean("HIDEPATTERN", false)
        patternVibrate.isChecked = vibratePattern

        // The fingerprint setting is only shown if a sensor is available on the device.
        if (AppSettings.sharedPrefs.getBoolean("FINGER_SENSOR_AVAILABLE", true)) {
            findViewById<View>(R.id.fingerprint_setting_host).visibility = View.VISIBLE
            val finger = findViewById<CheckBox>(R.id.fingerprint_setting)
            finger.isChecked = AppSettings.sharedPrefs.getBoolean("FINGER_LOCK", true)
            finger.setOnCheckedChangeListener { _, isChecked ->
                val editor = AppSettings.sharedPrefs.edit()
                editor.putBoolean("FINGER_LOCK", isChecked)
                editor.apply()
                // The same flag is also stored as text in augutils, apart from the preference.
                AppDatabase.writeDatabase()
                    .execSQL("UPDATE augutils SET value=" + (if (isChecked) "'true'" else "'false'") + " WHERE name='finger'")
                restartPasswordService()
            }
        }

        val forOwnerOnly = findViewById<CheckBox>(R.id.for_owner_only)
        forOwnerOnly.isChecked = AppSettings.sharedPrefs.getBoolean("FOR_OWNER_ONLY", false)
        forOwnerOnly.setOnCheckedChangeListener { _, isChecked ->
            AppSettings.sharedPrefs.edit().putBoolean("FOR_OWNER_ONLY", isChecked).apply()
            // The service reads the owner table, and stops itself when it holds 1: that is only
            // so in a profile that is not the owner's, where the owner's apps stay locked.
            val otherProfile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !(getSystemService(USER_SERVICE) as android.os.UserManager).isSystemUser
            AppDatabase.writeDatabase().execSQL("UPDATE owner SET no=?", arrayOf<Any>(if (isChecked && otherProfile) 1 else 0))
            restartPasswordService()
        }

        // Runs before the checkbox listener is attached below, so setting isChecked from the
        // stored state here does not save anything or copy a password.
        refreshOptions()

        // Turning this on copies the hidden password into the locker table through
        // loadHiddenPassword; turning it off leaves the copied row in place and only re-enables
        // the locker buttons.
        useSameCheck.setOnCheckedChangeListener { _, isChecked ->
            useSamePass = isChecked
            val editor = AppSettings.sharedPrefs.edit()
            editor.putBoolean("USESAMEPASS", useSamePass)
            editor.apply()
            loadHiddenPassword()
            refreshOptions()
        }

        // The hidden-pattern flag is written to every row of passwordpattern, as is the vibration
        // flag below.
        patternHide.setOnCheckedChangeListener { _, isChecked: Boolean ->
            val editor = AppSettings.sharedPrefs.edit()
            editor.putBoolean("HIDEPATTERN", isChecked)
            AppDatabase.writeDatabase().execSQL("UPDATE passwordpattern SET hidep=" + (if (isChecked) 1 else 0))
            editor.apply()
            restartPasswordService()
        }

        patternVibrate.setOnCheckedChangeListener { _, isChecked: Boolean ->
            vibratePattern = isChecked
            val editor = AppSettings.sharedPrefs.edit()
            editor.putBoolean("VIBRATEPATTERN", vibratePattern)
            editor.apply()
            AppDatabase.writeDatabase().execSQL("UPDATE passwordpattern SET vibra=" + (if (vibratePattern) 1 else 0))
            restartPasswordService()
        }

        // On the first visit no security question exists yet, so the forgot dialog is forced:
        // outside touches don't close it, and any dismiss before the answer is saved finishes the
        // activity.
        if (!AppSettings.sharedPrefs.getBoolean("PASSWORDINITIALIZED", false)) {
            forgotPattern(null)
            // forgotPattern has just created and shown forgotDialog, so the non-null assertion
            // holds here.
            forgotDialog!!.setCanceledOnTouchOutside(false)
            forgotDialog!!.setOnDismissListener {
                if (!AppSettings.sharedPrefs.getBoolean("PASSWORDINITIALIZED", false)) {
                    finish()
                }
            }
        }
        AppSettings.sharedPrefs.edit().putBoolean("PASSWORDVISITED", true).apply()
    }

    /**
     * Closes any open forgot or confirm dialog before opening a new confirmation; the answer comes
     * back through onResult, with hidden still telling which password to remove.
     */
    private fun deletePassword() {
        if (forgotDialog != null) forgotDialog!!.cancel()
        if (confirmDialog != null) confirmDialog!!.dismiss()
        confirmDialog = YesNoDialog(this, this, "Delete ?", "Remove Password ?", "delete_password", AppSettings.sharedPrefs)
        confirmDialog!!.show()
    }

    /**
     * When the hidden password is deleted and useSamePass is on, the locker row is a copy of it
     * and is deleted too. After any confirmed delete, every row of locked gets no=0 and the
     * service restarts.
     */
    override fun onResult(dialog: YesNoDialog, yes: Boolean, item: String) {
        if (!yes) return
        if (hidden) {
            hiddenDisabled = true
            setHiddenDeleteEnabled(false)
            AppSettings.sharedPrefs.edit().putBoolean("VALID_PASSWORD", false).apply()
            if (useSamePass) {
                useSamePass = false
                noPassword = true
                val editor = AppSettings.sharedPrefs.edit()
                editor.putBoolean("USESAMEPASS", useSamePass)
                editor.apply()
                AppDatabase.writeDatabase().execSQL("DELETE FROM password")
            }
            // Runs after hiddenDisabled becomes true, which unchecks and disables the use-same
            // checkbox.
            refreshOptions()
            AppDatabase.writeDatabase().execSQL("DELETE FROM passwordhide")
        } else {
            noPassword = true
            setLockerDeleteEnabled(false)
            AppDatabase.writeDatabase().execSQL("DELETE FROM password")
        }
        AppDatabase.readDatabase().execSQL("UPDATE locked SET no=0")
        showMessage(getString(R.string.locker_is_off))
        restartPasswordService()
    }

    /**
     * Derives every button state from useSamePass, noPassword and hiddenDisabled. Example: hidden
     * password set, useSamePass true and a locker row present give locker delete and new both
     * disabled, and the checkbox checked and enabled.
     */
    private fun refreshOptions() {
        setLockerDeleteEnabled(!useSamePass && !noPassword)
        setLockerNewEnabled(!useSamePass)
        // Changing isChecked here fires the checkbox listener when the state differs, which saves
        // the preference and calls refreshOptions again; the second pass finds nothing to change.
        // With no hidden password, this turns useSamePass off.
        useSameCheck.isChecked = !hiddenDisabled && useSamePass
        useSameCheck.isEnabled = !hiddenDisabled
        useSameCheck.alpha = (if (hiddenDisabled) 0.5f else 1f)
    }

    private fun setLockerDeleteEnabled(enabled: Boolean) {
        findViewById<View>(R.id.locker_delete_password).isEnabled = enabled
        findViewById<View>(R.id.locker_delete_password).alpha = (if (enabled) 1f else 0.5f)
    }

    private fun setLockerNewEnabled(enabled: Boolean) {
        findViewById<View>(R.id.locker_new_password).isEnabled = enabled
        findViewById<View>(R.id.locker_new_password).alpha = (if (enabled) 1f else 0.5f)
    }

    private fun setHiddenDeleteEnabled(enabled: Boolean) {
        findViewById<View>(R.id.hided_delete_password).isEnabled = enabled
        findViewById<View>(R.id.hided_delete_password).alpha = (if (enabled) 1f else 0.5f)
    }

    /**
     * These four handlers only set hidden before sharing one flow, so the later save or delete
     * uses passwordhide when it is true and password otherwise.
     */
    fun locker_new_password(view: View) {
        hidden = false
        chooseNewPasswordType()
    }

    fun hided_new_password(view: View) {
        hidden = true
        chooseNewPasswordType()
    }

    fun locker_delete_password(view: View) {
        hidden = false
        deletePassword()
    }

    fun hided_delete_password(view: View) {
        hidden = true
        deletePassword()
    }

    /**
     * The chosen position sets usePattern, which showNewPasswordDialog passes on and the save step
     * stores as the type flag.
     */
    private fun chooseNewPasswordType() {
        val types = arrayOf(getString(R.string.pattern), getString(R.string.pin))
        if (choiceDialog != null) choiceDialog!!.dismiss()
        choiceDialog = MultiListDialog(this, object : MultiListDialog.ItemListener {
            override fun onItemSelected(dialog: MultiListDialog, position: Int, selection: String) {
                // Position 0 is the pattern and 1 the PIN, matching the order of types.
                usePattern = position == 0
                showNewPasswordDialog()
            }

            override fun onClosed(dialog: MultiListDialog) {}
        }, types, 0, "password")
        choiceDialog!!.show()
    }

    /**
     * The activity is passed as listener, and the entered value returns through onPinConfirmed.
     * Theme 0 gets Color.BLACK and the first of the two numbers; any other theme gets Color.WHITE
     * and the second.
     */
    private fun showNewPasswordDialog() {
        newPasswordDialog = PatternLockDialog()
        newPasswordDialog!!.show(
            this, this, usePattern,
            (if (AppSettings.sharedPrefs.getInt("THEME", 0) == 0) Color.BLACK else Color.WHITE),
            (if (AppSettings.sharedPrefs.getInt("THEME", 0) == 0) -394759 else -13224394),
            dpToPx(10)
        )
    }

    fun showMessage(msg: String) {
        infoDialog.showMessage(msg)
    }

    override fun onPinConfirmed(newPassword: String) {
        this.newPassword = newPassword
        savePassword()
    }

    /**
     * hidden, set by the button that opened the flow, picks the table.
     */
    private fun savePassword() {
        if (hidden) saveHiddenPassword() else saveLockerPassword()
    }

    /**
     * Delete then insert keeps the table at one row, with the type flag 1 for a pattern and 0 for
     * a PIN.
     */
    private fun saveLockerPassword() {
        AppDatabase.writeDatabase().execSQL("DELETE FROM password")
        AppDatabase.writeDatabase().execSQL(
            "INSERT INTO password VALUES(?,?)",
            arrayOf<Any>(if (usePattern) 1 else 0, newPassword.toString())
        )
        noPassword = false
        restartPasswordService()
        setLockerDeleteEnabled(true)
        newPasswordDialog?.dismiss()
        showMessage(getString(R.string.password_set_success))
    }

    private fun saveHiddenPassword() {
        AppDatabase.writeDatabase().execSQL("DELETE FROM passwordhide")
        AppDatabase.writeDatabase().execSQL(
            "INSERT INTO passwordhide VALUES(?,?)",
            arrayOf<Any>(if (usePattern) 1 else 0, newPassword.toString())
        )
        // VALID_PASSWORD is set here and cleared when the hidden password is deleted.
        AppSettings.sharedPrefs.edit().putBoolean("VALID_PASSWORD", true).apply()
        hiddenDisabled = false
        // With useSamePass on, this copies the new hidden password into the locker table and
        // restarts the service.
        loadHiddenPassword()
        refreshOptions()
        setHiddenDeleteEnabled(true)
        newPasswordDialog?.dismiss()
        showMessage(getString(R.string.password_set_success))
    }

    /**
     * Stops before starting, so a fresh instance starts after the tables and preferences have been
     * written. On API 26 and later it is started as a foreground service.
     */
    private fun restartPasswordService() {
        stopService(Intent(this, Passwordservice::class.java))
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(Intent(this, Passwordservice::class.java))
        } else {
            startService(Intent(this, Passwordservice::class.java))
        }
    }

    /**
     * usePattern and savedPassword, read from passwordhide in onCreate, pick the view and what it
     * is configured with.
     */
    private fun showLockView() {
        if (usePattern) showPatternView() else showPinView()
    }

    private fun showPatternView() {
        setContentView(R.layout.password_view)
        val patternLock = PatternLockLayout(this)
        patternLock.id = viewId
        // Fingerprint is passed as off while fromService, whatever FINGER_LOCK holds. The PIN view
        // below gets the same settings, except a fixed false where this one gets HIDEPATTERN.
        patternLock.configure(
            this, savedPassword,
            AppSettings.sharedPrefs.getInt("THEME", 0),
            AppSettings.sharedPrefs.getBoolean("VIBRATEPATTERN", false),
            AppSettings.sharedPrefs.getBoolean("HIDEPATTERN", false),
            if (fromService) false else AppSettings.sharedPrefs.getBoolean("FINGER_LOCK", true),
            AppSettings.sharedPrefs.getInt("DEF_LOCKERBKCLR", -32768)
        )
        patternLock.setupPatternWithMargins(this, 0, dpToPx(10))
        val parent = findViewById<LinearLayout>(R.id.password_view)
        parent.addView(patternLock, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        patternLock.setParentListener()
    }

    private fun showPinView() {
        setContentView(R.layout.password_view)
        val pinLayout = PinLockView(this)
        pinLayout.id = viewId
        pinLayout.configure(
            this, savedPassword,
            AppSettings.sharedPrefs.getInt("THEME", 0),
            AppSettings.sharedPrefs.getBoolean("VIBRATEPATTERN", false),
            false,
            if (fromService) false else AppSettings.sharedPrefs.getBoolean("FINGER_LOCK", true),
            AppSettings.sharedPrefs.getInt("DEF_LOCKERBKCLR", -32768)
        )
        pinLayout.initWithHiddenImage(this, 0, dpToPx(10))
        val parent = findViewById<LinearLayout>(R.id.password_view)
        parent.addView(pinLayout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        pinLayout.setParentListener()
    }

    /**
     * Stops fingerprint listening on the lock view found by viewId. The cast follows usePattern,
     * so that flag must still match the view shown, as it does when onUnlock calls this before the
     * settings replace the layout.
     */
    private fun resetLockView() {
        if (usePattern) {
            (findViewById<View>(R.id.password_view).findViewById<View>(viewId) as PatternLockLayout).stopFingerprintListening()
        } else {
            (findViewById<View>(R.id.password_view).findViewById<View>(viewId) as PinLockView).stopFingerPrint()
        }
    }

    override fun onForgotPassword() {
        showForgotPasswordDialog()
    }

    /**
     * LockListener callback for a successful unlock; the fingerprint listener is stopped before
     * setContentView drops the lock view.
     */
    override fun onUnlock() {
        resetLockView()
        showMainView()
    }

    /**
     * Cancelling closes the activity only when it was opened from the service, and a correct
     * answer leads to the settings just like an unlock.
     */
    private fun showForgotPasswordDialog() {
        forgotPasswordDialog = ForgotPasswordDialog(this, object : ForgotPasswordDialog.ForgotPasswordListener {
            override fun onCancelled() {
                if (fromService) finish()
            }

            override fun onAnswerCorrect() {
                fromService = false
                resetLockView()
                showMainView()
            }
        })
    }

    /**
     * Acts only while useSamePass is on. It reads the hidden row into savedPassword and usePattern
     * and replaces the locker row with a copy, or leaves the locker table empty when there is no
     * hidden row. Example: a hidden PIN "1234" gives the locker row (0, "1234") and noPassword
     * false. Exceptions from these queries are caught and ignored.
     */
    private fun loadHiddenPassword() {
        try {
            if (useSamePass) {
                savedPassword = ""
                val pc = AppDatabase.writeDatabase().rawQuery("SELECT * FROM passwordhide", null)
                if (pc.moveToNext()) {
                    usePattern = pc.getInt(0) == 1
                    savedPassword = pc.getString(1)
                }
                pc.close()
                AppDatabase.writeDatabase().execSQL("DELETE FROM password")
                if (savedPassword.length > 0) {
                    noPassword = false
                    AppDatabase.writeDatabase().execSQL(
                        "INSERT INTO password VALUES(?,?)",
                        arrayOf<Any>(if (usePattern) 1 else 0, savedPassword))
                }
                restartPasswordService()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Builds the security-question dialog, prefilled from forgot and forgotans. It serves both the
     * forgotPattern view callback and the forced first-visit setup, and reopening it cancels the
     * earlier instance.
     */
    fun forgotPattern(view: View?) {
        val builder = AlertDialog.Builder(
            this,
            if (AppSettings.sharedPrefs.getInt("THEME", 0) == 0) AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
            else AlertDialog.THEME_DEVICE_DEFAULT_DARK
        )
        val inflater = layoutInflater
        val content = inflater.inflate(R.layout.forgot_password, null, false)
        questionSpinner = content.findViewById<Spinner>(R.id.forgot_qn)
        answerField = content.findViewById<EditText>(R.id.forgot_ans)
        customQuestionField = content.findViewById<EditText>(R.id.forgot_custom_qn)

        content.findViewById<View>(R.id.forgot_cancel).setOnClickListener { forgotDialog!!.cancel() }

        content.findViewById<View>(R.id.forgot_ok).setOnClickListener { _: View? ->
            val answer = answerField.getText().toString().trim { it <= ' ' }
            if (answer == "" || answer.length <= 3 || answer.length >= 21) return@setOnClickListener
            // Index 4 is the custom question: its trimmed text must be 10 to 50 characters and is
            // saved with the index. Preset questions store only the index, with empty text.
            if (questionSpinner.getSelectedItemPosition() == 4) {
                val qn = customQuestionField.getText().toString().trim { it <= ' ' }
                if (qn == "" || qn.length <= 9 || qn.length >= 51) return@setOnClickListener
                AppDatabase.readDatabase().execSQL("DELETE FROM forgot")
                AppDatabase.readDatabase().execSQL(
                    "INSERT INTO forgot VALUES(?,?)",
                    arrayOf<Any>(questionSpinner.getSelectedItemPosition(), qn)
                )
            } else {
                AppDatabase.readDatabase().execSQL("DELETE FROM forgot")
                AppDatabase.readDatabase().execSQL("INSERT INTO forgot VALUES(" + questionSpinner.getSelectedItemPosition() + ",'')")
            }
            AppDatabase.readDatabase().execSQL("DELETE FROM forgotans")
            AppDatabase.readDatabase().execSQL(
                "INSERT INTO forgotans VALUES(?)",
                arrayOf<Any>(answerField.getText().toString().trim { it <= ' ' })
            )
            // Saved before the dialog is cancelled, so the first-visit dismiss listener finds it
            // true and keeps the activity open.
            AppSettings.sharedPrefs.edit().putBoolean("PASSWORDINITIALIZED", true).commit()
            forgotDialog!!.cancel()
        }

        // Positions are what forgot stores, so this order must stay: index 4 has to remain the
        // custom question, which QuestionSelectListener and the OK handler check.
        val list = arrayOf(
            getString(R.string.what_is_your_fav_clr),
            getString(R.string.your_fav_car),
            getString(R.string.your_fav_food),
            getString(R.string.your_dob),
            getString(R.string.custom_question)
        )
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, list)
        questionSpinner.setAdapter(adapter)

        // Only the answer is prefilled here; the custom question text is filled by the listener
        // when index 4 is selected.
        val pc = AppDatabase.readDatabase().rawQuery("SELECT * FROM forgotans", null)
        if (CursorUtils.hasRows(pc) && pc.moveToNext()) {
            answerField.setText(pc.getString(0))
        }
        pc.close()

        // Attached before setSelection, so restoring the saved index also triggers it.
        questionSpinner.onItemSelectedListener = QuestionSelectListener(content, this)

        // With no saved row, the first preset question is selected.
        val pQuestion = AppDatabase.readDatabase().rawQuery("SELECT * FROM forgot", null)
        questionSpinner.setSelection(
            if (CursorUtils.hasRows(pQuestion) && pQuestion.moveToNext()) pQuestion.getInt(0) else 0
        )
        pQuestion.close()

        builder.setView(content)

        if (forgotDialog != null) forgotDialog!!.cancel()
        forgotDialog = builder.create()
        forgotDialog!!.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish(); true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Leaving the screen closes every dialog, stops fingerprint listening and finishes the
     * activity, so returning starts again from onCreate and its lock view.
     */
    override fun onStop() {
        super.onStop()
        dismissDialogs()
        finish()
    }

    override fun onBackPressed() {
        finish()
    }

    private fun dismissDialogs() {
        if (forgotDialog != null) forgotDialog!!.cancel()
        if (confirmDialog != null) confirmDialog!!.dismiss()
        newPasswordDialog?.dismiss()
        choiceDialog?.dismiss()
        // resetLockView runs only when a password_view container is found, as it is after
        // showLockView.
        if (findViewById<View>(R.id.password_view) != null) {
            resetLockView()
        }
    }

    /**
     * Closes the database that onCreate opened.
     */
    override fun onDestroy() {
        AppDatabase.close()
        super.onDestroy()
    }

    /**
     * Converts density-independent pixels to pixels, truncating: 10 dp at density 2.625 gives
     * 26.25, returned as 26.
     */
    private fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
}
