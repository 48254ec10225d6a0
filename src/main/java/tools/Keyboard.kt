package tools

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.project.PrefKeys

/** The soft keyboard for a dialog's text field: shown when the dialog opens, hidden when it closes. */
object Keyboard {
    fun show(editText: EditText) {
        // focusAndShowKeyboard is a member extension of PrefKeys, hence the with.
        with(PrefKeys) { editText.focusAndShowKeyboard() }
    }

    fun hide(editText: EditText) {
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags 0: hides even an explicitly shown keyboard.
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }
}
