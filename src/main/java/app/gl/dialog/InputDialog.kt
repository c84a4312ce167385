/*
 * Builds an AlertDialog around the input_dialog layout and fills its title, label, text and hint.
 * The OK button asks the listener and closes only on true, while Cancel always closes. setFilters
 * and showError change the same views, so they work before or after show.
 */
package app.gl.dialog

import android.app.AlertDialog
import android.content.Context
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/**
 * Asks for one line of text. OK hands the text to the listener, which returns true to close the
 * dialog or calls showError and returns false to keep it open.
 */
class InputDialog(context: Context, private val listener: InputListener, text: String, label: String, title: String, hint: String) {
    interface InputListener {
        fun onInput(input: String): Boolean
    }

    // The view takes the dialog's theme, so its text and buttons read on the dialog's background.
    private val builder = AlertDialog.Builder(context, ThemeManager.dialogTheme())
    private val view: View = LayoutInflater.from(builder.context).inflate(R.layout.input_dialog, null, false)
    private val input: EditText = view.findViewById(R.id.input_dialog_text)
    private val error: TextView = view.findViewById(R.id.input_dialog_error)
    /**
     * The dialog is created before init, because the OK and Cancel click handlers there refer to
     * it.
     */
    private val dialog: AlertDialog = builder.setView(view).create()

    init {
        view.findViewById<TextView>(R.id.input_dialog_title).text = title
        view.findViewById<TextView>(R.id.input_dialog_label).text = label
        input.setText(text)
        input.hint = hint
        view.findViewById<Button>(R.id.input_dialog_ok).setOnClickListener {
            // On false the dialog stays open and the text is kept, so the user can correct it.
            if (listener.onInput(input.text.toString())) dialog.dismiss()
        }
        view.findViewById<Button>(R.id.input_dialog_cancel).setOnClickListener { dialog.dismiss() }
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    fun setFilters(filters: Array<InputFilter>) {
        // Replaces every filter on the field, so callers pass all they need at once, for example a
        // length limit.
        input.filters = filters
    }

    fun showError(message: String) {
        error.text = message
        // Nothing here hides the error again once it is shown.
        error.visibility = View.VISIBLE
    }
}
