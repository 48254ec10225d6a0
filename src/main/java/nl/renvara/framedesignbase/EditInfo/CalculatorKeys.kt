/*
 * Gives the calculator's keys readable names twice: as view ids, which the click handler compares
 * against a clicked view's id, and as properties on ScrollButtonGridBinding, which return the
 * inflated views. The two sets share names, but their numbers come from different schemes, so the
 * same key has one number in R.id and another in the binding. The grid's non-key views (previous
 * result, result frame, result text and expression field) are named only on the binding side.
 */
package nl.renvara.framedesignbase.EditInfo

import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import app.databinding.ScrollButtonGridBinding
import nl.renvara.framedesignbase.R

/**
 * The calculator's names for the keys of scroll_button_grid, whose views have the ids
 * grid_button_N: the view ids that ACalculator's onClick tells apart, and below, the binding's
 * views under the same names.
 */
object CalculatorKeys {
    /**
     * Each value is read from R.id when the object is first used, and it names one key of
     * scroll_button_grid by its grid_button_N id; a click is matched by comparing the view's id
     * with these values.
     */
    val btnAdd = R.id.grid_button_1
    val btnBack = R.id.grid_button_2
    val btnClear = R.id.grid_button_3
    val btnClose = R.id.grid_button_4
    val btnCos = R.id.grid_button_5
    val btnDiv = R.id.grid_button_6
    val btnEqual = R.id.grid_button_7
    val btnExp = R.id.grid_button_8
    val btnInverse = R.id.grid_button_9
    val btnLog = R.id.grid_button_10
    val btnNum0 = R.id.grid_button_11
    val btnNum1 = R.id.grid_button_12
    val btnNum2 = R.id.grid_button_13
    val btnNum3 = R.id.grid_button_14
    val btnNum4 = R.id.grid_button_15
    val btnNum5 = R.id.grid_button_16
    val btnNum6 = R.id.grid_button_17
    val btnNum7 = R.id.grid_button_18
    val btnNum8 = R.id.grid_button_19
    val btnNum9 = R.id.grid_button_20
    val btnNumDot = R.id.grid_button_21
    val btnOk = R.id.grid_button_22
    val btnOpen = R.id.grid_button_23
    val btnPi = R.id.grid_button_24
    val btnSin = R.id.grid_button_25
    val btnSqrt = R.id.grid_button_26
    val btnSub = R.id.grid_button_27
    val btnTan = R.id.grid_button_28
    val btnMul = R.id.grid_button_29
}

/**
 * The binding's field numbers run one above the id numbers for the keys up to btnPi: btnAdd is
 * grid_button_1 as an id but button2 in the binding, and btnPi is grid_button_24 but button25.
 */
val ScrollButtonGridBinding.btnAdd: Button get() = button2
val ScrollButtonGridBinding.btnBack: Button get() = button3
val ScrollButtonGridBinding.btnClear: Button get() = button4
val ScrollButtonGridBinding.btnClose: Button get() = button5
val ScrollButtonGridBinding.btnCos: Button get() = button6
val ScrollButtonGridBinding.btnDiv: Button get() = button7
val ScrollButtonGridBinding.btnEqual: Button get() = button8
val ScrollButtonGridBinding.btnExp: Button get() = button9
val ScrollButtonGridBinding.btnInverse: Button get() = button10
val ScrollButtonGridBinding.btnLog: Button get() = button11
val ScrollButtonGridBinding.btnNum0: Button get() = button12
val ScrollButtonGridBinding.btnNum1: Button get() = button13
val ScrollButtonGridBinding.btnNum2: Button get() = button14
val ScrollButtonGridBinding.btnNum3: Button get() = button15
val ScrollButtonGridBinding.btnNum4: Button get() = button16
val ScrollButtonGridBinding.btnNum5: Button get() = button17
val ScrollButtonGridBinding.btnNum6: Button get() = button18
val ScrollButtonGridBinding.btnNum7: Button get() = button19
val ScrollButtonGridBinding.btnNum8: Button get() = button20
val ScrollButtonGridBinding.btnNum9: Button get() = button21
val ScrollButtonGridBinding.btnNumDot: Button get() = button22
val ScrollButtonGridBinding.btnOk: Button get() = button23
val ScrollButtonGridBinding.btnOpen: Button get() = button24
val ScrollButtonGridBinding.btnPi: Button get() = button25
/**
 * From here on the binding numbers run two above the id numbers, because imageButton26 takes the
 * number in between: btnSin is grid_button_25 as an id but button27 in the binding.
 */
val ScrollButtonGridBinding.btnSin: Button get() = button27
val ScrollButtonGridBinding.btnSqrt: Button get() = button28
val ScrollButtonGridBinding.btnSub: Button get() = button29
val ScrollButtonGridBinding.btnTan: Button get() = button30
val ScrollButtonGridBinding.btnMul: Button get() = button31
/**
 * These four views have no entry in CalculatorKeys, so a click handler cannot tell them apart by
 * these names; code reaches them only through the binding.
 */
val ScrollButtonGridBinding.btnPrevResult: ImageButton get() = imageButton26
val ScrollButtonGridBinding.resultIndicator: FrameLayout get() = frameLayout32
val ScrollButtonGridBinding.txtResult: TextView get() = textView33
val ScrollButtonGridBinding.txtExpression: EditText get() = editText34
