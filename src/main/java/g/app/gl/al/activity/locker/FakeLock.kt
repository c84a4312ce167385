/*
 * Shows a lock screen over a locked app, using either a pattern or a PIN view configured from the
 * launching intent's extras. onCreate exits at once if Passwordservice already reports an active
 * lock; otherwise it makes the window draw edge to edge, inflates the layout and publishes a
 * LockCallbacks object through the companion. It then reads and checks the extras and builds the
 * lock view through callback.showLock. The view carries PASSWORD_VIEW_ID, so onStart can find it
 * to start fingerprint listening and onStop/onDestroy can stop it, casting by usePattern.
 * Unlocking reports to Passwordservice.locker, while back or forgot-password sends the user to the
 * home screen.
 */
package g.app.gl.al.activity.locker

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import compat.CutoutModeHelper
import app.gl.dialog.ErrorLogger
import app.gl.dialog.R
import g.app.gl.al.activity.PasswordActivity
import g.app.gl.locker.Passwordservice
import lockscreen.LockCallbacks
import app.lock.LockListener
import app.lock.PatternLockLayout
import app.lock.PinLockView

class FakeLock : AppCompatActivity(), LockListener {

    private var packageName: String? = null
    private var usePattern = false
    private var useFinger = false
    private var defBkClr = 0
    private var password: String? = null
    private var bottomM = 0
    private var topM = 0
    private var hidePattern = false
    private var vibrate = false
    private var adaptive = false
    private var theme = 0
    private val PASSWORD_VIEW_ID = R.id.PASSWORD_VIEW_ID

    /**
     * Builds the pattern view with the locked app's icon, trying three sources in turn: the icon
     * resource from its package info, then getApplicationIcon, then the system default activity
     * icon. After this chain drawable is set, and password and packageName were checked in
     * onCreate, which is what the !! operators rely on.
     */
    private fun addPatternView() {
        var drawable: Drawable? = null
        val pm = packageManager
        try {
            val info = pm.getPackageInfo(packageName!!, 0)
            val appIcon = info.applicationInfo
            drawable = pm.getDrawable(packageName!!, appIcon.icon, null)
        } catch (e: Exception) {
        }
        if (drawable == null) {
            try {
                drawable = packageManager.getApplicationIcon(packageName!!)
            } catch (e: Exception) {
                drawable = pm.defaultActivityIcon
            }
        }

        val patternLockLayout = PatternLockLayout(this)
        // The fixed id is how onStart and removePasswordView find this view again inside
        // password_view.
        patternLockLayout.id = PASSWORD_VIEW_ID

        // Configure the pattern lock
        patternLockLayout.configure(
            this,
            password!!,
            theme,
            vibrate,
            hidePattern,
            useFinger,
            defBkClr
        )

        // Setup pattern with app icon
        patternLockLayout.setupPatternWithIcon(this, adaptive, topM, bottomM, drawable!!)

        // Add the lock view to the locker layout
        val lockerLayout = findViewById<LinearLayout>(R.id.password_view)
        lockerLayout.addView(
            patternLockLayout,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        // Called only after the view has been added to the layout.
        patternLockLayout.setParentListener()
    }

    /**
     * Same icon lookup and layout steps as addPatternView, but builds a PinLockView.
     */
    private fun addPinView() {

        var drawable: Drawable? = null
        val pm = packageManager
        try {
            val info = pm.getPackageInfo(packageName!!, 0)
            val appIcon = info.applicationInfo
            drawable = pm.getDrawable(packageName!!, appIcon.icon, null)
        } catch (e: Exception) {
        }

        if (drawable == null) {
            try {
                drawable = packageManager.getApplicationIcon(packageName!!)
            } catch (e: Exception) {
                drawable = pm.defaultActivityIcon
            }
        }

        val pinLock = PinLockView(this)
        pinLock.id = PASSWORD_VIEW_ID
        pinLock.configure(
            this,
            password!!,
            theme,
            vibrate,
            false,
            useFinger,
            defBkClr,
        )
        // The PIN view is always configured with false where the pattern view takes hidePattern.
        pinLock.initWithIcon(this, adaptive, topM, bottomM, drawable!!)
        val lockerLayout = findViewById<LinearLayout>(R.id.password_view)
        lockerLayout.addView(
            pinLock,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        pinLock.setParentListener()

    }

    /**
     * usePattern picks the view type here and later picks the cast in onStart and
     * removePasswordView, so it must not change once the view is added.
     */
    private fun addLock() {
        if (usePattern) addPatternView()
        else addPinView()
    }

    /**
     * Home is opened before the password screen, so closing that screen does not lead back to the
     * locked app.
     */
    override fun onForgotPassword() {
        goHome()
        openForgotPassword()
        finish()
    }

    /**
     * Unlocking is the only path that reports a dismissal (with true) to the locker service.
     */
    override fun onUnlock() {
        Passwordservice.locker.onFakeLockDismissed(true)
        finish()
    }

    /**
     * Back never returns to the app behind the lock; it goes home and closes this screen.
     */
    override fun onBackPressed() {
        goHome()
        finish()
    }

    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate to remove the open animation.
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
        // Only one lock is shown at a time; a second launch closes itself before any window setup.
        if (Passwordservice.isLockActive) {
            finish()
            return
        }

            // On API 30 and up the window stops fitting system windows and gets transparent bars;
            // older versions use FLAG_LAYOUT_INSET_DECOR instead.
            if (Build.VERSION.SDK_INT >= 30) {
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                window
                    .setDecorFitsSystemWindows(false)
                window
                    .navigationBarColor =
                    resources.getColor(
                        R.color.transparent_fake,
                        null,
                    )
                window
                    .statusBarColor =
                    resources.getColor(
                        R.color.transparent_fake,
                        null,
                    )
            } else {
                window.addFlags(
                    WindowManager
                        .LayoutParams
                        .FLAG_LAYOUT_NO_LIMITS
                        or WindowManager
                        .LayoutParams
                        .FLAG_LAYOUT_INSET_DECOR,
                )
            }


        // Lets content reach into the short-edge display cutout on API 28 and up.
        if (Build.VERSION.SDK_INT >= 28) {
            CutoutModeHelper.setCutoutMode(
                window.attributes,
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            )
        }
        // Must come before showLock, since addLock looks up R.id.password_view in this layout.
        setContentView(R.layout.password_view)
        // Published through the companion so other code can show or dismiss this lock; it is
        // cleared again in onDestroy. onFakeLockDismissed and onActivityReady are ignored here.
        callback = object : LockCallbacks {
            override fun showLock() {
                addLock()
            }

            override fun hideLock(animate: Boolean) {
                finish()
            }

            override fun onFakeLockDismissed(animate: Boolean) {
            }

            override fun onActivityReady(activity: FragmentActivity, listen: Boolean) {
            }
        }

        // get extras
        adaptive = intent.getBooleanExtra("Adaptive", true)
        hidePattern = intent.getBooleanExtra("Hipdep", false)
        theme = intent.getIntExtra("theme", 0)
        password = intent.getStringExtra("password")
        // With no extra the pattern view is used; useFinger, vibrate and hidePattern default to
        // off.
        usePattern = intent.getBooleanExtra("pattern", true)
        useFinger = intent.getBooleanExtra("useFinger", false)
        defBkClr = intent.getIntExtra("defBkClr", -0x8000)
        packageName = intent.getStringExtra("pname")
        vibrate = intent.getBooleanExtra("vibrate", false)
        bottomM = intent.getIntExtra("bottomM", 0)
        topM = intent.getIntExtra("topM", 0)

        // end extras
        if (password?.isEmpty() != false) {
            finish()
            return
        }
        if (packageName == null) {
            finish()
            return
        }
        // callback was assigned above, so the !! holds here.
        callback!!.showLock()
    }


    /**
     * Fingerprint listening is stopped and the shared callback cleared, so no other code reaches a
     * destroyed activity through it.
     */
    override fun onDestroy() {
        removePasswordView()
        callback = null
        super.onDestroy()
    }

    /**
     * If no lock view exists, for example after an early finish, findViewById returns null, the
     * cast throws, and the error is logged instead of crashing.
     */
    override fun onStart() {
        super.onStart()
        try {
            if (usePattern) {
                val pv =
                    findViewById<View>(R.id.password_view).findViewById<View>(PASSWORD_VIEW_ID)
                (pv as PatternLockLayout).startFingerprintListening(this)
            } else {
                val pv =
                    findViewById<View>(R.id.password_view).findViewById<View>(PASSWORD_VIEW_ID)
                (pv as PinLockView).startFingerPrint(this)
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /**
     * Stops fingerprint listening whenever the screen is hidden; onDestroy may run the same stop
     * again.
     */
    override fun onStop() {
        removePasswordView()
        super.onStop()
    }

    private fun removePasswordView() {
        try {
            // Skips the lookup when the layout was never inflated, as with the early returns in
            // onCreate.
            if (findViewById<View>(R.id.password_view) == null) return
            if (usePattern) {
                val pv =
                    findViewById<View>(R.id.password_view).findViewById<View>(PASSWORD_VIEW_ID)
                (pv as PatternLockLayout).stopFingerprintListening()
            } else {
                val pv =
                    findViewById<View>(R.id.password_view).findViewById<View>(PASSWORD_VIEW_ID)
                (pv as PinLockView).stopFingerPrint()
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    private fun goHome() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        // NEW_TASK lets the home screen start as its own task.
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }

    private fun openForgotPassword() {
        val forgotIntent = Intent(this, PasswordActivity::class.java)
        val bundle = Bundle()
        bundle.putString("forgotted", "fromService")
        forgotIntent.putExtras(bundle)
        // NO_HISTORY keeps the password screen out of the back stack; the "forgotted" extra
        // carries "fromService".
        forgotIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(forgotIntent)
    }

    companion object {
        /**
         * The private setter means only this activity assigns the callback.
         */
        var callback: LockCallbacks? = null
            private set
    }
}
