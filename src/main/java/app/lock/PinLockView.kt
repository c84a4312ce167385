/*
 * Builds a PIN keypad lock screen by inflating one layout into this vertical LinearLayout, and
 * reports unlocks and forgot-PIN taps to a LockListener. configure must run first: it stores the
 * expected PIN, the listener, the fallback colour and the theme colours that every init variant
 * and colour helper reads. Each init variant inflates the layout into passwordView, sets margins,
 * may colour the header and keys, and calls bindViews, which wires the keypad to onClick and may
 * start fingerprint listening. Key taps build up in messageText, and at four characters
 * checkPassword compares them with the stored PIN. Fingerprint success goes to the same listener.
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
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.gl.dialog.R
import app.gl.dialog.ThemeManager
import g.app.gl.fingerprint.FingerPrintView
import app.icons.PackageUtils

class PinLockView(context: Context) : LinearLayout(context),
    View.OnClickListener,
    FingerPrintView.FingerPrintListener {

    /**
     * Receives onUnlock from a matching PIN or fingerprint, and onForgotPassword from the forgot
     * link; it is dereferenced with !!, so configure must come before any interaction.
     */
    private var listener: LockListener? = null
    private var password: String? = null
    private var vibrateOnError = false

    private var passwordView: View? = null
    private var messageText: TextView? = null

    /**
     * Mirrors messageText; onClick re-reads it from the view before and after each key, so the
     * view's text is the real state.
     */
    private var input: String? = null
    private var textColor: Int = 0
    private var themeIndex: Int = 0
    private var backColor: Int = 0
    private var msgpass: TextView? = null

    private var finger_img: FingerPrintView? = null
    private var fingerPrintEnabled = false
    /**
     * Header gradient colour used by applyKeyBackground and whenever applyIcon rejects a sampled
     * icon colour; configure overwrites this default.
     */
    private var fallbackColor: Int = -32768

    init {
        setOrientation(VERTICAL)
        setGravity(Gravity.CENTER)
    }

    fun configure(
        listener: LockListener,
        password: String,
        themeIndex: Int,
        vibrateOnError: Boolean,
        unused: Boolean,
        fingerPrintEnabled: Boolean,
        fallbackColor: Int
    ) {
        this.listener = listener
        this.password = password
        this.vibrateOnError = vibrateOnError
        this.themeIndex = themeIndex
        this.fallbackColor = fallbackColor
        // The theme colours are read by position: index 0 becomes the view background and index 1
        // the text and key tint.
        val colors = ThemeManager.getThemeColors(themeIndex)
        this.backColor = colors[0]
        this.textColor = colors[1]
        this.fingerPrintEnabled = fingerPrintEnabled
    }

    override fun onClick(v: View) {
        input = messageText!!.text.toString()
        // Digit keys are Buttons and supply their label; the other keys supply their tag, which
        // must read exactly "clear" or "back" to be handled as commands.
        val value = if (v is Button) v.getText().toString() else v.getTag().toString()
        if (value == "clear") {
            messageText!!.setText("")
            input = ""
        } else if (value == "back") {
            // Backspace on an empty field does nothing; otherwise the last character of the text
            // captured at the top is dropped, e.g. "123" becomes "12".
            if (messageText!!.getText().toString() != "")
                messageText!!.setText(input!!.substring(0, input!!.length - 1))
        } else
            messageText!!.append(value)
        // Re-read after the edit so the length check sees the new text, e.g. "123" plus "4" gives
        // "1234" and triggers checkPassword.
        input = messageText!!.text.toString()
        // A PIN is four digits; check it as soon as it is complete
        if (input!!.length == 4) {
            checkPassword()
        }
    }

    /**
     * A match clears the field and reports onUnlock; a mismatch turns the text red, shakes it, may
     * vibrate, and schedules a reset after 200 ms.
     */
    fun checkPassword() {
        if (password == input) {
            messageText!!.setText("")
            input = ""
            listener!!.onUnlock()
            return
        }
        messageText!!.setTextColor(Color.RED)
        messageText!!.startAnimation(AnimationUtils.loadAnimation(context, R.anim.errorpassword))
        try {
            if (vibrateOnError) {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(200)
            }
            // The reset is posted to a handler from PackageUtils; if posting fails or anything in
            // this block throws, the text is cleared and recoloured at once, so the field does not
            // stay red.
            val action = Runnable { resetPasswordText() }
            val h = PackageUtils.instance.createHandler()
            if (!h.postDelayed(action, 200)) {
                messageText!!.setText("")
                messageText!!.setTextColor(textColor)
            }
        } catch (e: Exception) {
            messageText!!.setText("")
            messageText!!.setTextColor(textColor)
        }

        // Cleared after a failed attempt too, so the next key press starts a fresh entry.
        input = ""
    }

    private fun resetPasswordText() {
        messageText!!.setText("")
        messageText!!.setTextColor(textColor)
    }

    /**
     * Needs passwordView already inflated; the gradient runs from fallbackColor at the top to
     * transparent at the bottom.
     */
    fun applyKeyBackground() {
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(fallbackColor, Color.TRANSPARENT)
        )
        passwordView!!.findViewById<View>(R.id.hopen_clr_hlder).background = gradient
        // A strongly red header (red above 200, green and blue below 90) switches the forgot-PIN
        // text to white; e.g. 230,40,40 qualifies and 230,100,40 does not.
        if (Color.red(fallbackColor) > 200 && Color.green(fallbackColor) < 90 && Color.blue(
                fallbackColor
            ) < 90
        ) {
            passwordView!!.findViewById<TextView>(R.id.forgotpin).setTextColor(Color.WHITE)
        }
    }

    /**
     * Must run after inflation, because it resolves messageText and msgpass, which onClick,
     * checkPassword and applyTextColors dereference, and it points all twelve keys at onClick.
     */
    fun bindViews(act: FragmentActivity?, fingerPrint: Boolean) {
        messageText = passwordView!!.findViewById(R.id.textPassword)
        msgpass = passwordView!!.findViewById(R.id.msgpass)
        passwordView!!.findViewById<View>(R.id.button0).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button1).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button2).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button3).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button4).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button5).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button6).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button7).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button8).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.button9).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.buttonC).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.buttonB).setOnClickListener(this)
        passwordView!!.findViewById<View>(R.id.forgotpin).setOnClickListener {
            listener!!.onForgotPassword()
        }
        finger_img = passwordView!!.findViewById(R.id.hopen_finger_img)
        // Listening starts only when both the caller and configure allow it; finger_img is stored
        // in every case so startFingerPrint and stopFingerPrint can reach it later.
        if (fingerPrint && fingerPrintEnabled) {
            finger_img!!.startListening(act, this, textColor)
        }
    }

    /**
     * The casts require v to sit in a LinearLayout and the forgot-PIN view to sit in a
     * RelativeLayout; only the bottom and top margins are changed.
     */
    fun applyMargins(v: View, top: Int, bot: Int) {
        val params = v.layoutParams as LinearLayout.LayoutParams
        params.bottomMargin = bot
        v.layoutParams = params
        val lp = passwordView!!.findViewById<View>(R.id.forgotpin).layoutParams as RelativeLayout.LayoutParams
        lp.topMargin = top
        passwordView!!.findViewById<View>(R.id.forgotpin).layoutParams = lp
    }

    // Consume clicks on the parent container so they do nothing
    fun setParentListener(): Unit {
        // A detached view has no parent to guard; an attached one must be inside a LinearLayout,
        // or the cast throws.
        if (getParent() == null)
            return
        val parentLayout = getParent() as LinearLayout
        parentLayout.setOnClickListener { }
    }

    /**
     * Scales by the display density and truncates, e.g. 10 dp at density 2.0 gives 20 px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    override fun showFingerPrintError() {
        // SRC_ATOP tints only the icon's opaque pixels red.
        finger_img!!.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
    }

    override fun shakeFingerPrint() {
        finger_img!!.startAnimation(AnimationUtils.loadAnimation(context, R.anim.errorpassword))
    }

    override fun onFingerPrintSucceeded() {
        listener!!.onUnlock()
    }

    /**
     * The no-permission code replaces any supplied text with a local string, and a null text
     * leaves the line empty.
     */
    override fun showFingerPrintMessage(code: Int, txt: String?) {
        msgpass!!.visibility = View.VISIBLE
        var msg = txt
        if (code == FingerPrintView.FingerPrintListener.noPermissionCode)
            msg = context.getString(R.string.no_finger_permission)
        msgpass!!.setText(msg ?: "")
    }

    /**
     * Needs bindViews to have run; the back and clear keys are images, so they get a colour filter
     * instead of a text colour.
     */
    fun applyTextColors() {
        messageText!!.setTextColor(textColor)
        msgpass!!.setTextColor(textColor)
        passwordView!!.findViewById<Button>(R.id.button0).setTextColor(textColor)
        passwordView!!.findViewById<Button>(R.id.button1).setTextColor(textColor)
        passwordView!!.findViewById<Button>(R.id.button2).setTextColor(textColor)
        passwordView!!.findViewById<Button>(R.id.button3).setTextColor(textColor)
        passwordView!!.findViewById<Button>(R.id.button4).setTextColor(textColor)
        passwordView!!.findViewById<Button>(R.id.button5).setTextColor(textColor)
        passwordView!!.findViewById<Button>(R.id.button6).setTextColor(textColor)
        passwordView!!.findViewById<Button>(R.id.button7).setTextColor(textColor)
        passwordView!!.findViewById<Button>(R.id.button8).setTextColor(textColor)
        passwordView!!.findViewById<Button>(R.id.button9).setTextColor(textColor)
        passwordView!!.findViewById<ImageButton>(R.id.buttonB).setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
        passwordView!!.findViewById<ImageButton>(R.id.buttonC).setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Uses a fixed 10 dp bottom margin and no top margin, while the other variants take both
     * margins from the caller.
     */
    fun initWithFingerPrint(act: FragmentActivity) {
        passwordView = LayoutInflater.from(context).inflate(R.layout.hopen, null, false)
        addView(passwordView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        applyMargins(passwordView!!.findViewById(R.id.pattern), 0, dpToPx(10))
        setBackgroundColor(backColor)
        applyKeyBackground()
        bindViews(act,true)
        applyTextColors()
    }

    /**
     * Leaves the theme background, header gradient and text colours unapplied, and never starts
     * fingerprint listening.
     */
    fun initPlain(act: FragmentActivity?, top: Int, bot: Int) {
        passwordView = LayoutInflater.from(context).inflate(R.layout.hopen, null, false)
        addView(passwordView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        applyMargins(passwordView!!.findViewById(R.id.pattern), top, bot)
        bindViews(act,false)
    }

    fun initWithLockedImage(act: FragmentActivity, top: Int, bot: Int) {
        passwordView = LayoutInflater.from(context).inflate(R.layout.hopen, null, false)
        addView(passwordView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        applyMargins(passwordView!!.findViewById(R.id.pattern), top, bot)
        setBackgroundColor(backColor)
        applyKeyBackground()
        // Same themed setup as initWithFingerPrint, except that the margins come from the caller
        // and the header image is set to the lock drawable.
        passwordView!!.findViewById<ImageView>(R.id.hopenImageView).setImageResource(R.drawable.augl_locker)
        bindViews(act,true)
        applyTextColors()
    }

    fun initWithHiddenImage(act: FragmentActivity, top: Int, bot: Int) {
        passwordView = LayoutInflater.from(context).inflate(R.layout.hopen, null, false)
        addView(passwordView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        applyMargins(passwordView!!.findViewById(R.id.pattern), top, bot)
        setBackgroundColor(backColor)
        applyKeyBackground()
        passwordView!!.findViewById<View>(R.id.hopenImageView).visibility = View.GONE
        bindViews(act,true)
        applyTextColors()
    }

    /**
     * Colouring is left to applyIcon, which needs messageText from bindViews, so bindViews must
     * run first.
     */
    fun initWithIcon(act: FragmentActivity, showImg: Boolean, top: Int, bot: Int, icn: Drawable) {
        passwordView = LayoutInflater.from(context).inflate(R.layout.hopen, null, false)
        addView(passwordView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        applyMargins(passwordView!!.findViewById(R.id.pattern), top, bot)
        bindViews(act,true)
        applyIcon(showImg, icn)
    }

    fun applyIcon(showImg: Boolean, icn: Drawable?) {
        messageText!!.setText("")
        passwordView!!.findViewById<ImageView>(R.id.hopenImageView).setImageDrawable(icn)
        msgpass?.setText("")
        try {
            if (showImg) {
                // Take the header colour from the icon, falling back when it is too transparent, too bright or too dark
                val bitmap = Bitmap.createBitmap(icn!!.intrinsicWidth, icn.intrinsicHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                icn.setBounds(0, 0, icn.intrinsicWidth, icn.intrinsicHeight)
                icn.draw(canvas)
                canvas.save()
                var clr = fallbackColor
                try {
                    // Samples the pixel a quarter of the way across and down; an alpha below 200,
                    // or a failure while reading it, keeps fallbackColor.
                    clr = bitmap.getPixel(bitmap.width / 4, bitmap.height / 4)
                    if (Color.alpha(clr) < 200)
                        clr = fallbackColor
                } catch (e: Exception) {
                    clr = fallbackColor
                }
                // Rejects near-white and near-black samples: e.g. 250,240,230 sums to 720 and
                // falls back, while 40,80,160 sums to 280 and is kept.
                val rgbSum = Color.red(clr) + Color.green(clr) + Color.blue(clr)
                if (rgbSum > 665 || rgbSum < 100) {
                    clr = fallbackColor
                }
                val gradient = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(clr, Color.TRANSPARENT)
                )
                passwordView!!.findViewById<View>(R.id.hopen_clr_hlder).background = gradient
                if (Color.red(clr) > 200 && Color.green(clr) < 90 && Color.blue(clr) < 90) {
                    passwordView!!.findViewById<TextView>(R.id.forgotpin).setTextColor(Color.WHITE)
                }
                setBackgroundColor(backColor)
            } else {
                applyKeyBackground()
                setBackgroundColor(backColor)
            }
        } catch (e: Exception) {
            applyKeyBackground()
            setBackgroundColor(backColor)
        }

        applyTextColors()
    }

    /**
     * Does nothing until bindViews has found the fingerprint view, or when configure disabled
     * fingerprint.
     */
    fun startFingerPrint(act: FragmentActivity): Unit {
        if (finger_img != null && fingerPrintEnabled)
            finger_img!!.startListening(act, this, textColor)
    }

    /**
     * Ignores fingerPrintEnabled and stops listening whenever the view exists, so it can be paired
     * with any init variant.
     */
    fun stopFingerPrint(): Unit {
        if (finger_img != null)
            finger_img!!.stopListening()
    }
}
