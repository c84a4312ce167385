/*
 * A LinearLayout that shows a pattern-lock screen, checks the drawn pattern against a stored
 * string and can also listen for a fingerprint. Callers first call configure to store the
 * listener, the expected pattern, theme colors and flags, then call one setupPattern variant. Each
 * variant inflates the layout, sets margins and calls bindViews to wire the pattern listener, the
 * forgot-password click and the fingerprint view. A finished pattern flows from patternListener
 * into verifyPattern, which either reports unlock to the LockListener or marks the pattern wrong
 * and clears it; fingerprint callbacks share messageView and actionListener. Many methods use !!
 * on these fields, so calling them before configure and a setup method throws.
 */
package app.lock

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Vibrator
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.gl.dialog.R
import app.gl.dialog.ThemeManager
import g.app.gl.al.pattern.MaterialLockView
import g.app.gl.fingerprint.FingerPrintView
import app.icons.PackageUtils

class PatternLockLayout(context: Context) : LinearLayout(context), FingerPrintView.FingerPrintListener {

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    /**
     * Converts dp to pixels with the display density and truncates toward zero, so 10 dp at
     * density 2.75 gives 27.5 and then 27.
     */
    private fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    private var rootView: View? = null
    /**
     * Holds the pin string of the last completed pattern; verifyPattern resets it to "" after
     * every check.
     */
    private var enteredPattern: String? = null
    private var actionListener: LockListener? = null
    /**
     * Expected pattern set by configure and compared with == against the pin string the lock view
     * reports; while it is null, no reported pin can match.
     */
    private var correctPattern: String? = null
    private var vibrateOnError = false
    private var stealthMode = false
    private var accentColor = 0
    private var themeId = 0
    private var backgroundColor = 0
    private var messageView: TextView? = null
    private var patternView: MaterialLockView? = null
    private var fingerprintView: FingerPrintView? = null
    private var fingerprintEnabled = false
    /**
     * Top color of the fallback gradient; configure replaces it, and applyIconBackground falls
     * back to it when a sampled icon color is rejected.
     */
    private var defaultColor = -32768

    /**
     * Only onPatternDetected adds behavior; the other overrides just defer to the base class.
     */
    internal var patternListener: MaterialLockView.PatternListener = object : MaterialLockView.PatternListener() {
        override fun onPatternStart(pattern: List<MaterialLockView.Cell>, pin: String) {
            super.onPatternStart(pattern, pin)
        }

        override fun onPatternCleared() {
            super.onPatternCleared()
        }

        // The pin is stored before verifyPattern runs because verifyPattern reads the field rather
        // than taking an argument.
        override fun onPatternDetected(pattern: List<MaterialLockView.Cell>, pin: String) {
            enteredPattern = pin
            verifyPattern()
            super.onPatternDetected(pattern, pin)
        }

        override fun onPatternCellAdded() {
            super.onPatternCellAdded()
        }
    }

    /**
     * Tints the fingerprint icon red; nothing in this class removes the filter afterwards.
     */
    override fun showFingerPrintError() {
        fingerprintView!!.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
    }

    override fun shakeFingerPrint() {
        fingerprintView!!.startAnimation(AnimationUtils.loadAnimation(context, R.anim.errorpassword))
    }

    /**
     * Unlocks through the same listener callback as a correct pattern.
     */
    override fun onFingerPrintSucceeded() {
        actionListener!!.onUnlock()
    }

    override fun showFingerPrintMessage(errorCode: Int, message: String?) {
        messageView!!.visibility = View.VISIBLE
        // Only the no-permission code gets the localized string; any other code shows the supplied
        // message, and a null message shows as empty text.
        val text = if (errorCode == FingerPrintView.FingerPrintListener.noPermissionCode) context.getString(R.string.no_finger_permission) else message
        messageView!!.text = text ?: ""
    }

    /**
     * Needs messageView and patternView, so it may only run after bindViews.
     */
    fun applyThemeColors() {
        messageView!!.setTextColor(accentColor)
        patternView!!.setCircleColor(accentColor)
    }

    fun verifyPattern() {
        if (enteredPattern == correctPattern) {
            enteredPattern = ""
            actionListener!!.onUnlock()
        } else {
            patternView!!.setDisplayMode(MaterialLockView.DisplayMode.Wrong)
            try {
                if (vibrateOnError) (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(200L)
                // Clear the wrong pattern after a short delay, or at once if it can't be posted
                val posted = PackageUtils.instance.createHandler().postDelayed({
                    patternView!!.clearPattern()
                }, 200)
                // If the delayed clear could not be posted, the pattern is cleared at once so the
                // wrong pattern does not stay on screen.
                if (!posted) patternView!!.clearPattern()
            } catch (e: Exception) {
                // Any exception from vibrating or posting still clears the pattern.
                patternView!!.clearPattern()
            }
            enteredPattern = ""
        }
    }

    fun applyGradientBackground() {
        // The gradient runs from defaultColor at the top to transparent at the bottom.
        val gradient = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(defaultColor, Color.TRANSPARENT))
        rootView!!.findViewById<View>(R.id.hopen_clr_hlder).background = gradient
        // Strongly red colors turn the forgot text white; for example red 224, green 32, blue 32
        // passes all three tests.
        if (Color.red(defaultColor) > 200 && Color.green(defaultColor) < 90 && Color.blue(defaultColor) < 90) {
            rootView!!.findViewById<TextView>(R.id.forgotpin).setTextColor(Color.WHITE)
        }
    }

    /**
     * Uses fixed margins: 0 for the forgot button's top and 10 dp under the pattern view.
     */
    fun setupPattern(activity: FragmentActivity) {
        // Each setup variant adds a new child view, so only one of them should be called per
        // instance.
        rootView = LayoutInflater.from(context).inflate(R.layout.hopen_pattern, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        patternView = rootView!!.findViewById(R.id.pattern)
        applyMargins(patternView!!, 0, dpToPx(10))
        // The theme background goes on this layout itself, while the gradient goes on the inner
        // holder view.
        setBackgroundColor(backgroundColor)
        applyGradientBackground()
        rootView!!.findViewById<View>(R.id.hopenImageView).visibility = View.GONE
        bindViews(activity, true)
        applyThemeColors()
    }

    fun setupPatternWithMargins(activity: FragmentActivity, topMargin: Int, bottomMargin: Int) {
        rootView = LayoutInflater.from(context).inflate(R.layout.hopen_pattern, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        patternView = rootView!!.findViewById(R.id.pattern)
        applyMargins(patternView!!, topMargin, bottomMargin)
        setBackgroundColor(backgroundColor)
        applyGradientBackground()
        rootView!!.findViewById<View>(R.id.hopenImageView).visibility = View.GONE
        bindViews(activity, true)
        applyThemeColors()
    }

    /**
     * Must run before any setup method, because setup reads backgroundColor, accentColor,
     * stealthMode and fingerprintEnabled from here; the theme colors array supplies the background
     * at index 0 and the accent at index 1.
     */
    fun configure(
        listener: LockListener,
        password: String,
        theme: Int,
        vibrate: Boolean,
        stealth: Boolean,
        fingerprint: Boolean,
        defaultClr: Int
    ) {
        actionListener = listener
        correctPattern = password
        vibrateOnError = vibrate
        themeId = theme
        defaultColor = defaultClr
        val colors = ThemeManager.getThemeColors(theme)
        backgroundColor = colors[0]
        accentColor = colors[1]
        stealthMode = stealth
        fingerprintEnabled = fingerprint
    }

    /**
     * The fingerprint view is looked up even when listening is not started, so
     * startFingerprintListening can start it later; listening starts here only when both
     * withFingerprint and fingerprintEnabled are true.
     */
    fun bindViews(activity: FragmentActivity?, withFingerprint: Boolean) {
        messageView = rootView!!.findViewById(R.id.msgpass)
        patternView!!.setInStealthMode(stealthMode)
        patternView!!.isTactileFeedbackEnabled = vibrateOnError
        patternView!!.setOnPatternListener(patternListener)
        rootView!!.findViewById<View>(R.id.forgotpin).setOnClickListener { actionListener!!.onForgotPassword() }
        fingerprintView = rootView!!.findViewById(R.id.hopen_finger_img)
        if (withFingerprint && fingerprintEnabled) {
            fingerprintView!!.startListening(activity, this, accentColor)
        }
    }

    /**
     * Skips background, gradient and theme colors, and never starts fingerprint listening.
     */
    fun setupPatternNoListener(activity: FragmentActivity?, topMargin: Int, bottomMargin: Int) {
        rootView = LayoutInflater.from(context).inflate(R.layout.hopen_pattern, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        patternView = rootView!!.findViewById(R.id.pattern)
        applyMargins(patternView!!, topMargin, bottomMargin)
        bindViews(activity, false)
    }

    fun setupPatternWithLockerImage(activity: FragmentActivity, topMargin: Int, bottomMargin: Int) {
        rootView = LayoutInflater.from(context).inflate(R.layout.hopen_pattern, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        patternView = rootView!!.findViewById(R.id.pattern)
        applyMargins(patternView!!, topMargin, bottomMargin)
        setBackgroundColor(backgroundColor)
        applyGradientBackground()
        rootView!!.findViewById<ImageView>(R.id.hopenImageView).setImageResource(R.drawable.augl_locker)
        bindViews(activity, true)
        applyThemeColors()
    }

    fun setupPatternWithIcon(
        activity: FragmentActivity,
        iconBackground: Boolean,
        topMargin: Int,
        bottomMargin: Int,
        icon: Drawable
    ) {
        rootView = LayoutInflater.from(context).inflate(R.layout.hopen_pattern, null, false)
        addView(rootView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        patternView = rootView!!.findViewById(R.id.pattern)
        applyMargins(patternView!!, topMargin, bottomMargin)
        bindViews(activity, true)
        // applyIconBackground sets the background and theme colors for this variant.
        applyIconBackground(iconBackground, icon)
    }

    /**
     * Tints the header from the icon's own color when iconBackground is set; any failure falls
     * back to the default gradient.
     */
    fun applyIconBackground(iconBackground: Boolean, icon: Drawable?) {
        var applied = false
        // Also clears any drawn pattern and the message text, so the screen starts fresh.
        patternView!!.clearPattern()
        rootView!!.findViewById<ImageView>(R.id.hopenImageView).setImageDrawable(icon)
        messageView?.text = ""
        if (iconBackground) {
            try {
                // A null icon, or one without a positive intrinsic size, throws here and drops to
                // the catch, leaving applied false.
                val bitmap = Bitmap.createBitmap(icon!!.intrinsicWidth, icon.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
                icon.draw(canvas)
                canvas.save()
                // Sample the icon's color; translucent pixels fall back to the default color
                var pixelColor = try {
                    // Samples one pixel at a quarter of the width and height; a 192 by 192 icon is
                    // read at (48, 48).
                    val px = bitmap.getPixel(bitmap.width / 4, bitmap.height / 4)
                    if (Color.alpha(px) < 200) defaultColor else px
                } catch (ignored: Exception) {
                    defaultColor
                }
                // Near-white or near-black samples fall back to the default color
                val luminance = Color.red(pixelColor) + Color.green(pixelColor) + Color.blue(pixelColor)
                // The channel sum ranges from 0 to 765; for example (240, 230, 220) sums to 690,
                // counts as near-white and is replaced.
                if (luminance > 665 || luminance < 100) pixelColor = defaultColor
                val gradient = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(pixelColor, Color.TRANSPARENT))
                rootView!!.findViewById<View>(R.id.hopen_clr_hlder).background = gradient
                if (Color.red(pixelColor) > 200 && Color.green(pixelColor) < 90 && Color.blue(pixelColor) < 90) {
                    rootView!!.findViewById<TextView>(R.id.forgotpin).setTextColor(Color.WHITE)
                }
                setBackgroundColor(backgroundColor)
                applied = true
            } catch (ignored: Exception) {
            }
        }
        // applied stays false when iconBackground is off or any step above threw.
        if (!applied) {
            applyGradientBackground()
            setBackgroundColor(backgroundColor)
        }
        applyThemeColors()
    }

    /**
     * topMargin goes on the forgot button's top, not on the given view; the casts throw unless the
     * view sits in a LinearLayout and the forgot button in a RelativeLayout.
     */
    fun applyMargins(view: View, topMargin: Int, bottomMargin: Int) {
        val lp = view.layoutParams as LayoutParams
        lp.bottomMargin = bottomMargin
        view.layoutParams = lp
        val forgotButton = rootView!!.findViewById<View>(R.id.forgotpin)
        val rlp = forgotButton.layoutParams as RelativeLayout.LayoutParams
        rlp.topMargin = topMargin
        rootView!!.findViewById<View>(R.id.forgotpin).layoutParams = rlp
    }

    /**
     * The cast throws ClassCastException when the parent is not a LinearLayout.
     */
    fun setParentListener() {
        if (parent != null) {
            // Swallow clicks on the parent with a no-op listener
            (parent as LinearLayout).setOnClickListener { }
        }
    }

    /**
     * Restarts listening, for example after stopFingerprintListening; does nothing before
     * bindViews or when fingerprint is disabled.
     */
    fun startFingerprintListening(fragmentActivity: FragmentActivity) {
        if (fingerprintView != null && fingerprintEnabled) {
            fingerprintView!!.startListening(fragmentActivity, this, accentColor)
        }
    }

    /**
     * Does nothing if bindViews has not run yet.
     */
    fun stopFingerprintListening() {
        fingerprintView?.stopListening()
    }
}
