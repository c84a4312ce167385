/*
 * Builds a two-button confirm dialog from the yes_no_alert_dialog layout and reports the user's
 * choice through DialogListener. Each of the three constructors inflates the layout, styles it,
 * wires both buttons and stores an AlertDialog in dialog, which show, dismiss and setCancelable
 * then act on. Either button cancels the dialog first, then calls onResult with true for OK or
 * false for cancel. The call also passes back the which key given at construction, so one listener
 * can tell several dialogs apart.
 */
package app.gl.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

class YesNoDialog {
    /**
     * Set by every constructor and read by the click handlers when a button is pressed.
     */
    private var listener: DialogListener? = null
    private var dialog: AlertDialog? = null

    /**
     * Styles the view from stored preference colours, using the given default when a key is
     * absent, and sets no message or title text, so the layout's own text shows.
     */
    constructor(context: Context, listener: DialogListener, which: String, sp: SharedPreferences) {
        this.listener = listener
        val view = LayoutInflater.from(context).inflate(R.layout.yes_no_alert_dialog, null, false)
        val textColor = sp.getInt("DALERTTXTCLR", Color.BLACK)
        val buttonColor = sp.getInt("DALERTBTNCLR", -15623962)
        val titleColor = sp.getInt("DALERTTITLECLR", -32768)

        view.setBackgroundColor(sp.getInt("DALERTBKCLR", Color.WHITE))

        view.findViewById<TextView>(R.id.yes_no_alert_msg).setTextColor(textColor)
        view.findViewById<TextView>(R.id.yes_no_alert_title).setTextColor(titleColor)
        view.findViewById<Button>(R.id.yes_no_alert_ok).setTextColor(buttonColor)
        view.findViewById<Button>(R.id.yes_no_alert_cancel).setTextColor(buttonColor)

        // These lambdas call onResult directly instead of going through the private handlers, with
        // the same cancel-then-notify order.
        view.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener {
            dialog!!.cancel()
            this.listener!!.onResult(this, true, which)
        }
        view.findViewById<View>(R.id.yes_no_alert_cancel).setOnClickListener {
            dialog!!.cancel()
            this.listener!!.onResult(this, false, which)
        }
        if (dialog != null)
            dialog!!.cancel()
        dialog = AlertDialog.Builder(context).setView(view).create()
    }

    /**
     * Uses fixed light styling instead of stored colours. Here which also chooses the button
     * labels.
     */
    constructor(
        context: Context, listener: DialogListener,
        msg: String,
        title: String, which: String
    ) {
        this.listener = listener
        val view = LayoutInflater.from(context).inflate(R.layout.yes_no_alert_dialog, null, false)
        view.setBackgroundColor(Color.WHITE)
        view.findViewById<TextView>(R.id.yes_no_alert_msg).text = msg
        view.findViewById<TextView>(R.id.yes_no_alert_title).text = title

        // For example, which = "unread" labels OK with got_it and hides cancel, so the buttons can
        // only report true. An unlisted key such as "no_usage_stats" falls to else and gets
        // give_permission.
        when (which) {
            "admin_approve" -> view.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.activate)
            "free_trial" -> view.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.goto_gesture_list)
            "wallpaper_permission", "no_draw_overlay", "wallpaper_permission_allow" -> view.findViewById<Button>(
                R.id.yes_no_alert_ok
            ).setText(R.string.give_permission)
            "set_passwords", "make_password" -> view.findViewById<Button>(R.id.yes_no_alert_ok).setText(
                R.string.set_password
            )
            "wallpaper_exit", "unread", "clear_data", "widget_picker", "wallpaper_not_exit" -> {
                view.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.got_it)
                view.findViewById<View>(R.id.yes_no_alert_cancel).visibility = View.GONE
            }
            "accessibility" -> view.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.enable)
            else -> view.findViewById<Button>(R.id.yes_no_alert_ok).setText(R.string.give_permission)
        }
        // Every dialog gets the default cancel label here. The next when must come after this
        // line, or its exit label would be overwritten.
        view.findViewById<Button>(R.id.yes_no_alert_cancel).setText(R.string.alert_dia_name_cancel)

        // For "no_usage_stats", OK reads give_permission and cancel reads exit.
        when (which) {
            "wallpaper_permission", "no_draw_overlay", "set_passwords", "wallpaper_permission_allow", "no_usage_stats" -> view.findViewById<Button>(
                R.id.yes_no_alert_cancel
            ).setText(R.string.exit)
        }
        view.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener { onOkAccepted(this, which, it) }
        view.findViewById<View>(R.id.yes_no_alert_cancel).setOnClickListener { onCancelDeclined(this, which, it) }

        if (dialog != null)
        dialog!!.cancel()
        dialog = AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setView(view).create()
    }

    /**
     * Takes title before msg, while the other text constructor takes msg before title. Both are
     * Strings, so swapped arguments compile and simply swap the texts.
     */
    constructor(context: Context, listener: DialogListener, title: String, msg: String, which: String, sp: SharedPreferences) {
        this.listener = listener
        val view = LayoutInflater.from(context).inflate(R.layout.yes_no_alert_dialog, null, false)
        val textColor = sp.getInt("DALERTTXTCLR", Color.BLACK)
        val buttonColor = sp.getInt("DALERTBTNCLR", -15623962)
        val titleColor = sp.getInt("DALERTTITLECLR", -32768)

        view.setBackgroundColor(sp.getInt("DALERTBKCLR", Color.WHITE))

        view.findViewById<TextView>(R.id.yes_no_alert_msg).setTextColor(textColor)
        view.findViewById<TextView>(R.id.yes_no_alert_msg).text = msg
        view.findViewById<TextView>(R.id.yes_no_alert_title).text = title
        view.findViewById<TextView>(R.id.yes_no_alert_title).setTextColor(titleColor)
        view.findViewById<Button>(R.id.yes_no_alert_ok).setTextColor(buttonColor)
        view.findViewById<Button>(R.id.yes_no_alert_cancel).setTextColor(buttonColor)

        view.findViewById<View>(R.id.yes_no_alert_ok).setOnClickListener { onOkSelected(this, which, it) }

        view.findViewById<View>(R.id.yes_no_alert_cancel).setOnClickListener { onCancelSelected(this, which, it) }

        if (dialog != null)
        dialog!!.cancel()
        dialog = AlertDialog.Builder(context).setView(view).create()
    }

    /**
     * Closes through cancel(), the same call the buttons use, and sends no onResult.
     */
    fun dismiss() {
        dialog!!.cancel()
    }

    /**
     * When true, back or outside taps can close the dialog, and no cancel listener is set here, so
     * onResult is not called in that case.
     */
    fun setCancelable(cancelable: Boolean) {
        dialog!!.setCancelable(cancelable)
    }

    /**
     * The dialog is closed before the listener runs. The it argument is this same YesNoDialog.
     */
    private fun onOkAccepted(it: YesNoDialog, which: String, view: View) {
        dialog!!.cancel()
        listener!!.onResult(it, true, which)
    }

    private fun onCancelDeclined(it:YesNoDialog, which: String, view: View) {
        dialog!!.cancel()
        listener!!.onResult(it, false, which)
    }

    private fun onOkSelected(it:YesNoDialog, which: String, view: View) {
        dialog!!.cancel()
        listener!!.onResult(it, true, which)
    }

    private fun onCancelSelected(it:YesNoDialog, which: String, view: View) {
        dialog!!.cancel()
        listener!!.onResult(it, false, which)
    }

    /**
     * Requires construction to have finished, since dialog is only assigned at the end of each
     * constructor.
     */
    fun show() {
        dialog!!.show()
    }

    /**
     * value is true for the OK button and false for cancel, and which echoes the constructor's
     * key.
     */
    interface DialogListener {
        fun onResult(dialog: YesNoDialog, value: Boolean, which: String)
    }
}
