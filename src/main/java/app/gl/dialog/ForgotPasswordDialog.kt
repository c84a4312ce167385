/*
 * Shows a dialog that asks the stored security question and unlocks through a callback only when
 * the typed answer matches the stored one. The constructor does all the work in order. It opens
 * the database, reads the question from the forgot table and the answer from forgotans, closes the
 * database, wires the two buttons and shows the dialog. The needsCancelCallback flag is shared by
 * the buttons and the cancel listener. It decides whether a cancel also reports onCancelled, so a
 * correct answer reports only onAnswerCorrect.
 */
package app.gl.dialog

import android.app.AlertDialog
import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.icons.AppDatabase
import app.icons.CursorUtils
import app.gl.dialog.AppSettings as LauncherState

class ForgotPasswordDialog(context: Context, listener: ForgotPasswordListener) {
    private var dialog: AlertDialog? = null
    /**
     * The cancel listener reads this flag. True means every cancel also calls onCancelled. Only
     * the correct-answer path sets it to false, just before it cancels the dialog.
     */
    private var needsCancelCallback = false

    interface ForgotPasswordListener {
        fun onAnswerCorrect()
        fun onCancelled()
    }

    init {
        AppDatabase.open(context)
        val fView: View = LayoutInflater.from(context).inflate(R.layout.forgot_password, null, false)
        fView.findViewById<View>(R.id.forgot_qn).visibility = View.GONE
        fView.findViewById<View>(R.id.forgot_custom_qn).visibility = View.GONE
        fView.findViewById<View>(R.id.forgot_qn_host).visibility = View.VISIBLE
        needsCancelCallback = true
        // A THEME value of 0 counts as light and gives black text. Any other value gives white
        // text.
        val isLight = LauncherState.sharedPrefs.getInt("THEME", 0) == 0
        val textColor = if (isLight) Color.BLACK else Color.WHITE
        fView.findViewById<TextView>(R.id.forgot_custom_qn_hint).setTextColor(textColor)
        fView.findViewById<TextView>(R.id.forgot_ans_text).setTextColor(textColor)
        fView.findViewById<TextView>(R.id.forgot_title).setTextColor(textColor)
        fView.findViewById<TextView>(R.id.forgot_ans).setTextColor(textColor)
        fView.findViewById<TextView>(R.id.forgot_ans).hint = ""
        // Semi-transparent hint colour matching the text colour
        fView.findViewById<TextView>(R.id.forgot_ans).setHintTextColor(if (isLight) 0x90000000.toInt() else 0x90FFFFFF.toInt())
        fView.findViewById<TextView>(R.id.forgot_hint).setText(R.string.forgot_ans_case_s)
        val defaultQuestions = arrayOf<String>(
            context.getString(R.string.what_is_your_fav_clr),
            context.getString(R.string.your_fav_car),
            context.getString(R.string.your_fav_food),
            context.getString(R.string.your_dob),
            context.getString(R.string.custom_question)
        )
        // Only the first row is read. Column 0 is an index into defaultQuestions, and column 1
        // holds the custom text used when that index is 4. With no row, the first default question
        // is shown.
        var cur: Cursor = AppDatabase.database.rawQuery("SELECT * FROM forgot", null)
        if (CursorUtils.hasRows(cur) && cur.moveToNext()) {
            // Index 4 is the user's own question, stored in the second column
            if (cur.getInt(0) == 4) {
                var question = cur.getString(1)
                // A question without a trailing question mark gets " ?" added, so "Pet name"
                // becomes "Pet name ?".
                question = if (question.endsWith("?")) question else "$question ?"
                fView.findViewById<TextView>(R.id.forgot_custom_qn_hint).text = question
            } else {
                fView.findViewById<TextView>(R.id.forgot_custom_qn_hint).text =
                    defaultQuestions[cur.getInt(0)]
            }
        } else {
            fView.findViewById<TextView>(R.id.forgot_custom_qn_hint).text =
                defaultQuestions[0]
        }
        cur.close()
        // The answer is column 0 of the first forgotans row. With no row it stays empty, and an
        // empty answer makes every attempt fail.
        cur = AppDatabase.database.rawQuery("SELECT * FROM forgotans", null)
        var ans = ""
        if (CursorUtils.hasRows(cur) && cur.moveToNext()) {
            ans = cur.getString(0)
        }
        cur.close()
        // The database is closed before the dialog appears, so the OK handler only compares
        // against the captured finalAns.
        AppDatabase.close()
        fView.findViewById<View>(R.id.forgot_cancel).setOnClickListener {
            needsCancelCallback = true
            dialog!!.cancel()
        }
        val finalAns = ans
        fView.findViewById<View>(R.id.forgot_ok).setOnClickListener {
            val typed =
                fView.findViewById<TextView>(R.id.forgot_ans).text.toString()
            // Only the typed text is trimmed, and the match is case-sensitive. A stored "Blue"
            // matches " Blue " but not "blue".
            if (finalAns != "" && typed.trim()
                    .equals(finalAns)
            ) {
                listener.onAnswerCorrect()
                // The flag is cleared after onAnswerCorrect and before cancel, so the cancel
                // listener skips onCancelled.
                needsCancelCallback = false
                dialog!!.cancel()
            } else {
                // A wrong answer leaves the dialog open, empties the field and shows the
                // wrong-answer text as its hint.
                needsCancelCallback = true
                fView.findViewById<TextView>(R.id.forgot_ans).text = ""
                fView.findViewById<TextView>(R.id.forgot_ans).setHint(R.string.forgot_wrong_ans)
            }
        }
        dialog = AlertDialog.Builder(context, ThemeManager.dialogTheme()).setView(fView).create()
        dialog!!.setOnCancelListener {
            if (needsCancelCallback) {
                listener.onCancelled()
            }
        }
        dialog!!.show()
    }

    /**
     * Cancelling runs the cancel listener, so onCancelled is reported while needsCancelCallback is
     * still true.
     */
    fun dismiss() {
        if (dialog != null) {
            dialog!!.cancel()
        }
    }
}
