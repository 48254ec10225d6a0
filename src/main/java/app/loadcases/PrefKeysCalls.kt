package app.loadcases

import android.widget.EditText
import app.project.PrefKeys

// The load case list calls PrefKeys' keyboard helper as PrefKeys.focusAndShowKeyboard(field); it
// is an extension of EditText inside PrefKeys.
fun PrefKeys.focusAndShowKeyboard(editText: EditText) = editText.focusAndShowKeyboard()
