/*
 * Shows a one-button alert from the message_box layout as soon as it is constructed, and reports
 * the message resource id to an OnChoiceListener when the box is closed by its button or by a
 * timeout. The constructor inflates the view, picks the icon tint and host visibility from the
 * message id, fills in the texts, then creates and shows the dialog. When a positive timeout is
 * given it posts a delayed task on the handler. The button removes that task before closing the
 * box, and the task itself reports only while the dialog is still showing.
 */
package app.gl.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import app.icons.PackageUtils

/**
 * When message is non-null it replaces the text of messageRes on screen, but messageRes still
 * selects the icon styling and is the value passed to the listener.
 */
class MessageBox(
    context: Context,
    iconRes: Int,
    messageRes: Int,
    buttonTextRes: Int,
    listener: OnChoiceListener,
    message: String?,
    autoDismissSeconds: Int,
) {
    private val autoDismissTask: Runnable
    private val handler: Handler = PackageUtils.instance.createHandler()

    private var dialog: AlertDialog? = null

    init {
        // Closes the box and reports the message once the timeout has passed.
        autoDismissTask = Runnable {
            // The isShowing check keeps the listener quiet if the box was already closed through
            // dismiss() from outside, because that path leaves this task queued.
            if (dialog != null && dialog!!.isShowing) {
                this@MessageBox.dismiss()
                listener.onChoice(messageRes)
            }
        }

        val alert = AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        val inflater = LayoutInflater.from(context)
        val alertDialogView = inflater.inflate(R.layout.message_box, null, false)
        alert.setView(alertDialogView)

        alertDialogView.findViewById<ImageView>(R.id.message_box_img)
            .setImageResource(iconRes)

        // Both groups get a 0xFF303030 tint (-0xcfcfd0). Only messages in isBackupMessage also hide
        // the msg_box_augl_host view.
        if (this.isNoticeMessage(messageRes))
            alertDialogView.findViewById<ImageView>(R.id.message_box_img)
                .setColorFilter(-0xcfcfd0, PorterDuff.Mode.SRC_ATOP)
        else if (this.isBackupMessage(messageRes)) {
            alertDialogView.findViewById<ImageView>(R.id.message_box_img)
                .setColorFilter(-0xcfcfd0, PorterDuff.Mode.SRC_ATOP)
            alertDialogView.findViewById<View>(R.id.msg_box_augl_host).visibility = View.GONE
        }

        if (message != null)
            alertDialogView.findViewById<TextView>(R.id.message_box_msg).text = message
        else
            alertDialogView.findViewById<TextView>(R.id.message_box_msg).setText(messageRes)

        alertDialogView.findViewById<Button>(R.id.message_box_btn).setText(buttonTextRes)

        alertDialogView.findViewById<Button>(R.id.message_box_btn).setOnClickListener {
            // Taking the pending timeout off the handler first means it cannot run later for a box
            // that is already gone.
            handler.removeCallbacks(autoDismissTask)
            this@MessageBox.dismiss()
            listener.onChoice(messageRes)
        }

        this.dismiss()
        dialog = alert.create()
        dialog!!.show()

        if (autoDismissSeconds > 0)
            // Seconds become milliseconds, so 5 gives 5000 ms. Zero or a negative value posts
            // nothing, and the box then stays open until the button is pressed.
            handler.postDelayed(autoDismissTask, (autoDismissSeconds * 1000).toLong())
    }

    private fun isBackupMessage(msgId: Int): Boolean {
        return msgId == R.string.rstr_error_file_corrupted
                || msgId == R.string.bkup_error_file_size_max
                || msgId == R.string.rstr_error_file_size_max
                || msgId == R.string.rstr_error_valid_version
                || msgId == R.string.rstr_error_unknown
                || msgId == R.string.bkup_need_storage_permission
                || msgId == R.string.bkup_error
                || msgId == R.string.rstr_success
                || msgId == R.string.bkup_saved_file
    }

    private fun isNoticeMessage(msgId: Int): Boolean {
        return (msgId == R.string.no_ges_detected_file_empty
                || msgId == R.string.no_ges_detected_is_media_mounted
                || msgId == R.string.make_a_password_description
                || msgId == R.string.free_trial_ends
                || msgId == R.string.goto_gesture_list_first)
    }

    /**
     * Calls cancel rather than dismiss, so a cancel listener on the dialog would also run. Any
     * exception from it is swallowed, and it does nothing while dialog is still null.
     */
    fun dismiss() {
        try {
            dialog?.cancel()
        } catch (ignore: Exception) {
        }
    }

    fun setCancelable(cancelable: Boolean) {
        dialog?.setCancelable(cancelable)
    }

    /**
     * Replaces whatever dismiss listener the dialog had. Because cancel also dismisses, this
     * listener runs after both the button and the timeout close the box.
     */
    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
        dialog?.setOnDismissListener(onDismissListener)
    }

    /**
     * which receives the message resource id the box was built with, not a button index.
     */
    interface OnChoiceListener {
        fun onChoice(which: Int)
    }
}
