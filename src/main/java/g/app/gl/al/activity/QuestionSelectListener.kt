/*
 * Reacts to spinner selections in the dialog built by PasswordActivity.forgotPattern, showing or
 * hiding the custom-question row and filling the activity's custom question field from the forgot
 * table.
 */
package g.app.gl.al.activity

import android.view.View
import android.widget.AdapterView
import app.icons.AppDatabase
import app.icons.CursorUtils
import app.gl.dialog.R

/**
 * Shows the custom-question row of the forgot-password dialog when the
 * custom question (index 4) is selected, filled with the saved question.
 */
class QuestionSelectListener(
    private val dialogView: View,
    private val activity: PasswordActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        if (pos == 4) {
            dialogView.findViewById<View>(R.id.forgot_qn_host).visibility = View.VISIBLE
            // Column 1 holds the custom text, which is empty when a preset question was saved, so
            // the field is then set to empty text.
            val pQuestion = AppDatabase.readDatabase().rawQuery("SELECT * FROM forgot", null)
            if (CursorUtils.hasRows(pQuestion) && pQuestion.moveToNext()) {
                activity.customQuestionField.setText(pQuestion.getString(1))
            }
            pQuestion.close()
        } else {
            dialogView.findViewById<View>(R.id.forgot_qn_host).visibility = View.GONE
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
