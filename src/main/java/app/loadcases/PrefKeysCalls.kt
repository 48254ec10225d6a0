package app.loadcases

import android.widget.EditText
import app.project.PrefKeys

// The load case list calls PrefKeys' keyboard helpers as PrefKeys.showKeyboard(field); they are
// extensions of EditText inside PrefKeys.

fun PrefKeys.showKeyboard(editText: EditText) = editText.showKeyboard()

fun PrefKeys.focusAndShowKeyboard(editText: EditText) = editText.focusAndShowKeyboard()
