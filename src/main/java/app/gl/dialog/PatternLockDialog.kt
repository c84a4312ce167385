/*
 * Collects a new lock secret twice, either as a 4-digit PIN typed on a keypad or as a drawn
 * pattern, and passes it to a PinConfirmListener once a later entry matches the first. show must
 * run first: it fills the lateinit fields, resets the attempt state and builds one of the two
 * dialogs. Keypad clicks and pattern detection both feed the shared input string into
 * handleComplete, which counts attempts and hands off to processStep. processStep stores the first
 * entry, reports a match, or signals a mismatch with vibration and a delayed reset. A match does
 * not close the dialog; dismiss cancels it.
 */
package app.gl.dialog

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import g.app.gl.al.pattern.MaterialLockView
import app.icons.PackageUtils

class PatternLockDialog : View.OnClickListener {
    private var dialog: AlertDialog? = null
    private var dialogView: View? = null
    private lateinit var listener: PinConfirmListener
    private lateinit var context: Context
    private lateinit var passwordView: TextView
    private lateinit var messageView: TextView
    /**
     * input holds the entry in progress; firstInput holds the first counted entry, against which
     * every later one is compared.
     */
    private var input: String = ""
    private var firstInput: String = ""
    private var accentColor: Int = 0
    private lateinit var lockView: MaterialLockView
    /**
     * Counts entries that reached processStep; rejected short patterns are not counted.
     */
    private var attempts = 0
    private var margin = 0

    /**
     * A pattern string shorter than 4 characters is rejected without counting an attempt. The
     * message becomes confirm_pattern_crctly once a first entry exists, and pattern_have_4_dig
     * before that. PIN input always arrives here with exactly 4 characters.
     */
    private fun handleComplete() {
        if (patternMode && input.length < 4) {
            messageView.setText(if (attempts >= 1) R.string.confirm_pattern_crctly else R.string.pattern_have_4_dig)
            lockView.clearPattern()
            return
        }

        attempts++
        processStep()
    }

    // The first entry is remembered; every later entry has to match it.
    private fun processStep() {
        if (attempts == 1) {
            if (!patternMode) {
                messageView.setText(R.string.confirm_pin)
                // Clears the typed digits so the confirming entry starts from an empty field.
                passwordView.text = ""
            } else messageView.setText(R.string.confirm_pattern)
            firstInput = input
        } else if (attempts >= 2) {
            if (input == firstInput) {
                // success
                listener.onPinConfirmed(input)
                return
            }

            if (!patternMode) {
                messageView.setText(R.string.confirm_pin_crctly)
                passwordView.setTextColor(Color.RED)
            } else {
                messageView.setText(R.string.confirm_pattern_crctly)
                lockView.setDisplayMode(MaterialLockView.DisplayMode.Wrong)
            }

            // If vibrating or posting the delayed reset throws, the entry is reset at once instead
            // of after 200 ms.
            try {
                vibrateError()
            } catch (e: Exception) {
                if (!patternMode) {
                    passwordView.text = ""
                    passwordView.setTextColor(accentColor)
                } else lockView.clearPattern()
            }
        } else return
        // Reached after the first entry and after a mismatch, so the next entry starts empty; a
        // match returns earlier and leaves input as entered.
        input = ""
    }

    /**
     * onPatternDetected copies the pattern string into input and runs the same completion path as
     * a fourth PIN digit; the other overrides only call the base class.
     */
    private val patternListener: MaterialLockView.PatternListener =
        object : MaterialLockView.PatternListener() {
            override fun onPatternDetected(pattern: List<MaterialLockView.Cell?>, str: String) {
                input = str
                handleComplete()
                super.onPatternDetected(pattern, str)
            }

            override fun onPatternStart(
                pattern: MutableList<MaterialLockView.Cell?>,
                str: String,
            ) {
                super.onPatternStart(pattern, str)
            }

            override fun onPatternCleared() {
                super.onPatternCleared()
            }

            override fun onPatternReset() {
                super.onPatternReset()
            }
        }

    /**
     * Vibrates for 200 ms and schedules resetInput after the same delay, so the red text or Wrong
     * display stays while the vibration runs.
     */
    private fun vibrateError() {
        val vibratorService = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibratorService.vibrate(200)
        PackageUtils.instance.createHandler().postDelayed({ this.resetInput() }, 200)
    }

    private fun resetInput() {
        if (!patternMode) {
            passwordView.text = ""
            passwordView.setTextColor(accentColor)
        } else lockView.clearPattern()
    }

    private var patternMode = false

    private fun showPatternDialog() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.hopen_pattern, null, false)

        lockView = dialogView!!.findViewById(R.id.pattern)

        val pp = lockView.layoutParams as LinearLayout.LayoutParams
        pp.bottomMargin = this.margin
        lockView.layoutParams = pp

        dialogView!!.findViewById<View>(R.id.hopenImageView)
            .setVisibility(View.GONE)
        messageView = dialogView!!.findViewById(R.id.msgpass)
        messageView.setVisibility(View.VISIBLE)
        dialogView!!.findViewById<View>(R.id.forgotpin)
            .setVisibility(View.GONE)

        messageView.setText(R.string.draw_new_pattern)
        lockView.setInStealthMode(false)
        lockView.setTactileFeedbackEnabled(true)
        lockView.setCircleColor(accentColor)
        lockView.setOnPatternListener(this.patternListener)

        // A white accent selects the dark device theme; any other accent selects the light one.
        val builder =
            AlertDialog.Builder(context, if (accentColor == Color.WHITE) AlertDialog.THEME_DEVICE_DEFAULT_DARK else AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        this.dialog = builder.create()
        dialog!!.setView(dialogView)
        dialog!!.show()
    }

    /**
     * Inflates the keypad layout, sets margin as the container's top margin and the pattern view's
     * bottom margin, and routes all twelve keys to onClick.
     */
    private fun showPinDialog() {
        dialogView = LayoutInflater.from(context).inflate(R.layout.hopen, null, false)
        passwordView = dialogView!!.findViewById(R.id.textPassword)
        (dialogView!!.findViewById<View>(R.id.hopenImageView)).visibility =
            View.GONE
        messageView = dialogView!!.findViewById(R.id.msgpass)
        messageView.setVisibility(View.VISIBLE)

        var pp = dialogView!!.findViewById<View>(R.id.hopen_container).layoutParams
        (pp as RelativeLayout.LayoutParams).topMargin = this.margin
        dialogView!!.findViewById<View>(R.id.hopen_container).layoutParams = pp

        dialogView!!.findViewById<View>(R.id.forgotpin)
            .setVisibility(View.GONE)

        pp = dialogView!!.findViewById<View>(R.id.pattern).layoutParams
        (pp as LinearLayout.LayoutParams).bottomMargin = this.margin
        dialogView!!.findViewById<View>(R.id.pattern).layoutParams = pp

        messageView.setText(R.string.enter_new_pin)

        (dialogView!!.findViewById<View>(R.id.button0)).setOnClickListener(this)
        (dialogView!!.findViewById<View>(R.id.button1)).setOnClickListener(this)
        (dialogView!!.findViewById<View>(R.id.button2)).setOnClickListener(this)
        (dialogView!!.findViewById<View>(R.id.button3)).setOnClickListener(this)
        (dialogView!!.findViewById<View>(R.id.button4)).setOnClickListener(this)
        (dialogView!!.findViewById<View>(R.id.button5)).setOnClickListener(this)
        (dialogView!!.findViewById<View>(R.id.button6)).setOnClickListener(this)
        (dialogView!!.findViewById<View>(R.id.button7)).setOnClickListener(this)
        (dialogView!!.findViewById<View>(R.id.button8)).setOnClickListener(this)
        (dialogView!!.findViewById<View>(R.id.button9)).setOnClickListener(this)
        (dialogView!!.findViewById<View>(R.id.buttonC)).setOnClickListener(this)
        (dialogView!!.findViewById<View>(R.id.buttonB)).setOnClickListener(this)

        // Tints the two image keys with the accent colour using SRC_ATOP.
        dialogView!!.findViewById<ImageButton>(R.id.buttonB).setColorFilter(
            accentColor,
            PorterDuff.Mode.SRC_ATOP
        )
        dialogView!!.findViewById<ImageButton>(R.id.buttonC).setColorFilter(
            accentColor,
            PorterDuff.Mode.SRC_ATOP
        )

        val builder =
            AlertDialog.Builder(context, if (accentColor == Color.WHITE) AlertDialog.THEME_DEVICE_DEFAULT_DARK else AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        this.dialog = builder.create()
        dialog!!.setView(dialogView)
        dialog!!.show()
    }

    fun dismiss() {
        // Does nothing before the first show; the same instance can start over with another show
        // call.
        if (this.dialog != null) this.dialog!!.cancel()
    }

    interface PinConfirmListener {
        fun onPinConfirmed(pass: String)
    }

    /**
     * Must run before any input arrives, because it fills the lateinit fields the handlers use. A
     * second call replaces the stored dialog and starts the entry over.
     */
    fun show(
        context: Context,
        listener: PinConfirmListener,
        isPattern: Boolean,
        accentColor: Int,
        backgroundColor: Int,
        margin: Int,
    ) {
        this.listener = listener
        this.context = context
        this.accentColor = accentColor
        this.backgroundColor = backgroundColor
        this.margin = margin

        this.patternMode = isPattern
        attempts = 0
        firstInput = ""
        input = ""

        if (isPattern) showPatternDialog()
        else showPinDialog()
    }

    private var backgroundColor = 0

    /**
     * Digit keys are Buttons and are named by their text; ImageButton is not a Button subclass, so
     * the clear and back keys are named by their tag. input is re-read from the field after every
     * edit, and completion fires exactly at 4 characters: three digits and then a fourth reach
     * handleComplete.
     */
    override fun onClick(view: View) {
        input = passwordView.text.toString()
        var name: String? = null
        if (view is Button) name = view.text.toString()
        else name = view.tag.toString()

        if (name == "clear") {
            // clear
            passwordView.text = ""
            input = ""
        } else if (name == "back") {
            // back
            if ((passwordView.text.toString() != "")) {
                // Drops the last character; the emptiness check keeps substring from getting an
                // end index of −1.
                input = input.substring(0, input.length - 1)
                passwordView.text = input
            }
        } else passwordView.append(name)
        input = passwordView.text.toString()
        if (input.length == 4) handleComplete()
    }
}
