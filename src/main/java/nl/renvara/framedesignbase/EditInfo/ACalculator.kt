/*
 * Shows a button-driven expression calculator that another screen starts through
 * CalculatorContract with a caption and a start value, and that hands back a Double. Each
 * calculator button press goes through onClick, which edits the expression text at the cursor and
 * then calls evaluate. As a result, the result line and the enabled state of OK and Equal follow
 * the text after every press. Equal and OK save the evaluated expression both in shared
 * preferences and on the recall button's tag, and onCreate reads it back, so the last expression
 * survives a restart. OK returns a value only when that evaluation succeeded.
 */
package nl.renvara.framedesignbase.EditInfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContract
import androidx.preference.PreferenceManager
import nl.renvara.framedesignbase.BaseActivity
import nl.renvara.framedesignbase.EditInfo.CalculatorKeys as ViewIds
import app.databinding.ScrollButtonGridBinding
import net.sourceforge.jeval.Evaluator
import app.design.Settings

class ACalculator : BaseActivity(), View.OnClickListener {

    /**
     * One evaluator is reused for every evaluation of the expression text.
     */
    private var evaluator = Evaluator()
    /**
     * Set in onCreate, and every handler reads the views through it, so no handler may run before
     * onCreate.
     */
    private lateinit var binding: ScrollButtonGridBinding
    private lateinit var prefs: SharedPreferences
    /**
     * Preference key under which the last expression confirmed with Equal or OK is kept between
     * launches.
     */
    private val prevResultKey = "calculatorPrevResult"

    /**
     * Launch arguments: caption becomes the screen title and value is offered on the recall
     * button.
     */
    class Input(val caption: String, val value: Double)
    /**
     * Starts ACalculator with the extras its onCreate reads, and turns its reply into a Double.
     */
    class CalculatorContract: ActivityResultContract<Input, Double>() {
        override fun createIntent(context: Context, input: Input?): Intent {
            return Intent(context, ACalculator::class.java)
                .putExtra("caption", input?.caption)
                .putExtra("value", input?.value)
        }

        /**
         * Any finish other than RESULT_OK gives NaN, so callers test isNaN rather than a separate
         * flag. On RESULT_OK the result extra written by the OK button is read, again with NaN if
         * it is absent.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Double {
            var result: Double = Double.NaN
            if (resultCode == Activity.RESULT_OK) {
                result = intent!!.getDoubleExtra("result", Double.NaN)
            }
            return result
        }

    }

    /**
     * Returns the value of the expression text, or NaN when evaluation fails. The display glyphs π
     * and √( are first rewritten into the digits and the sqrt( form; the spaces keep inserted
     * digits apart from neighbouring ones. With equalButtonPushed the result replaces the
     * expression, and the text from before evaluation is saved for recall. Any exception, from the
     * evaluator or from parseNumber, puts the screen into the failed state.
     */
    private fun evaluate(equalButtonPushed: Boolean): Double {
        try {
            val oldTxt = binding.txtExpression.text.toString()

            // Replace specials
            var expression = oldTxt.replace("π", " 3.141592653589793 ")
            expression = expression.replace("√(", " sqrt(")

            // The evaluator returns its result as a string, which is shown unchanged and parsed to
            // a Double only at the end.
            var newTxt = evaluator.evaluate(expression)

            // Update result TextView
            binding.txtResult.text = newTxt
            if (equalButtonPushed) {
                // Display formatted result
                binding.txtExpression.setText(newTxt)
                // Moves the cursor to the end so the next button press appends after the result.
                binding.txtExpression.setSelection(binding.txtExpression.text.length)

                // Store this expression so that it can be retrieved
                binding.btnPrevResult.tag = oldTxt
                binding.btnPrevResult.visibility = View.VISIBLE

                // Store it also in preferences
                val editor = prefs.edit()
                editor.putString(prevResultKey, oldTxt)
                // apply writes the preference in the background, so pressing OK right after does
                // not wait for the write.
                editor.apply()

            }
            // Indicate a successful parsing
            binding.resultIndicator.setBackgroundColor(0xFF00FF00.toInt())
            // Enabling these again undoes an earlier failure; the OK handler relies on
            // btnOk.isEnabled to decide whether to return a value.
            binding.btnOk.isEnabled = true
            binding.btnEqual.isEnabled = true
            return Settings.parseNumber(newTxt)
        } catch (ex: Exception) {
            binding.resultIndicator.setBackgroundColor(0xFFFF0000.toInt())
            // Disabling OK here is what makes the OK handler skip setResult after a failed
            // evaluation.
            binding.btnOk.isEnabled = false
            binding.btnEqual.isEnabled = false
            binding.txtResult.text = "?"

            return Double.NaN
        }
    }

    /**
     * Puts the recall tag back into the editor and evaluates it without storing it again. The tag
     * holds the last stored expression, or the passed start value.
     */
    private fun recallPrevious(view: View) {
        // Set text
        binding.txtExpression.setText(binding.btnPrevResult.tag.toString())
        binding.txtExpression.setSelection(binding.txtExpression.length())

        // Evaluate the expression
        evaluate(false)
    }

    /**
     * Handles every calculator button except recall, telling them apart by view id. × and ÷ in the
     * caption become * and / so the inserted text matches what the evaluator is given. The cursor
     * position is read before any edit. Every branch ends with evaluate(false), so even after
     * Equal the shown result is evaluated once more without touching the stored expression.
     */
    override fun onClick(view: View) {
        var insertString = ""
        var caption = (view as Button).text.toString()
        caption = caption.replace('÷', '/')
        caption = caption.replace('×', '*')

        val cursorIndex = binding.txtExpression.selectionStart
        val id = view.id

        when (id) {
            ViewIds.btnNum0, ViewIds.btnNum1, ViewIds.btnNum2, ViewIds.btnNum3, ViewIds.btnNum4, ViewIds.btnNum5, ViewIds.btnNum6, ViewIds.btnNum7, ViewIds.btnNum8, ViewIds.btnNum9, ViewIds.btnNumDot, ViewIds.btnAdd, ViewIds.btnSub,
            ViewIds.btnMul, ViewIds.btnDiv, ViewIds.btnOpen, ViewIds.btnClose, ViewIds.btnPi ->
                insertString = caption
            // The tag holds the inverse state as a Boolean, set to false in onCreate, and the cast
            // fails without that. Only the captions change, but function buttons insert their
            // caption, so the next press inserts asin( instead of sin(.
            ViewIds.btnInverse -> {
                // Switch between Sin/Cos/Tan and inverse functions
                val newstate = !(binding.btnInverse.tag as Boolean)
                binding.btnInverse.tag = newstate
                binding.btnSin.text = if (newstate) "asin"  else "sin"
                binding.btnCos.text = if (newstate) "acos"  else "cos"
                binding.btnTan.text = if (newstate) "atan"  else "tan"
            }
            // Functions are inserted with an opening bracket, so sin becomes sin(, and the user
            // adds the argument and the closing bracket.
            ViewIds.btnSin, ViewIds.btnCos, ViewIds.btnTan, ViewIds.btnSqrt, ViewIds.btnExp, ViewIds.btnLog ->
                insertString = caption + "("
            ViewIds.btnEqual ->
                evaluate(true)
            ViewIds.btnClear ->
                binding.txtExpression.setText("")
            ViewIds.btnBack -> {
                // Backspace button
                try {
                    // Removes the character before the cursor. With 12+3 and the cursor at 2, the
                    // text becomes 1+3 and the cursor moves to 1. With the cursor at 0,
                    // substring(0, -1) throws, and the catch leaves the text unchanged.
                    binding.txtExpression.setText(StringBuilder()
                        .append(binding.txtExpression.text.toString().substring(0, cursorIndex - 1))
                        .append(binding.txtExpression.text.toString().substring(cursorIndex))
                        .toString())
                    // Restore cursor position
                    binding.txtExpression.setSelection(cursorIndex - 1)
                } catch (ignored: Exception) {
                }
            }
            ViewIds.btnOk -> {
                // OK button
                val newValue = evaluate(true)
                if (binding.btnOk.isEnabled) {
                    setResult(Activity.RESULT_OK, intent.putExtra("result", newValue))
                    finish()
                }
            }
        }

        // For example, with 1+2 and the cursor at 3, pressing × gives 1+2* and places the cursor
        // at 4, just after the inserted text.
        if (insertString != "") {
            // Insert this string into the text area
            // Insert the expression at current cursor position
            binding.txtExpression.setText(StringBuilder()
                .append(binding.txtExpression.text.toString().substring(0, cursorIndex))
                .append(insertString)
                .append(binding.txtExpression.text.toString().substring(cursorIndex))
                .toString())

            binding.txtExpression.setSelection(cursorIndex + insertString.length)
        }
        // Evaluate the current expression
        evaluate(false)
    }

    /**
     * Builds the view, restores the recall target and wires up the buttons. Listeners are attached
     * only at the end, so binding and prefs are set before any handler can run.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        binding = ScrollButtonGridBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Get Shared Preferences manager
        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // Initialize variables
        binding.btnInverse.tag = false
        binding.txtExpression.setText("")
        binding.txtResult.text = ""

        if (intent.hasExtra("caption")) {
            this.title = intent.getStringExtra("caption")
        }

        // Initialize Previous Result with the stored preference value
        binding.btnPrevResult.tag = prefs.getString(prevResultKey, "")
        // An empty stored string means nothing was ever confirmed, so the recall button is hidden
        // but keeps its place in the layout.
        binding.btnPrevResult.visibility = if (binding.btnPrevResult.tag == "") View.INVISIBLE else View.VISIBLE
        binding.btnPrevResult.setOnClickListener {view -> recallPrevious(view)}

        // If an initial value is passed, make it available as the previous result
        if (intent.hasExtra("value")) {
            // A passed value replaces the stored expression as the recall target, so the button
            // shows even when nothing is stored.
            binding.btnPrevResult.tag = intent.getDoubleExtra("value",Double.NaN).toString()
            binding.btnPrevResult.visibility = View.VISIBLE
        }

        // All the remaining buttons share onClick; the recall button has its own listener above.
        binding.btnNum0.setOnClickListener(this)
        binding.btnNum1.setOnClickListener(this)
        binding.btnNum2.setOnClickListener(this)
        binding.btnNum3.setOnClickListener(this)

        binding.btnNum4.setOnClickListener(this)
        binding.btnNum5.setOnClickListener(this)
        binding.btnNum6.setOnClickListener(this)
        binding.btnNum7.setOnClickListener(this)

        binding.btnNum8.setOnClickListener(this)
        binding.btnNum9.setOnClickListener(this)
        binding.btnNumDot.setOnClickListener(this)
        binding.btnAdd.setOnClickListener(this)

        binding.btnSub.setOnClickListener(this)
        binding.btnMul.setOnClickListener(this)
        binding.btnDiv.setOnClickListener(this)
        binding.btnEqual.setOnClickListener(this)

        binding.btnClear.setOnClickListener(this)
        binding.btnBack.setOnClickListener(this)
        binding.btnSin.setOnClickListener(this)
        binding.btnCos.setOnClickListener(this)

        binding.btnTan.setOnClickListener(this)
        binding.btnSqrt.setOnClickListener(this)
        binding.btnExp.setOnClickListener(this)
        binding.btnLog.setOnClickListener(this)

        binding.btnInverse.setOnClickListener(this)
        binding.btnPi.setOnClickListener(this)
        binding.btnOpen.setOnClickListener(this)
        binding.btnClose.setOnClickListener(this)

        binding.btnOk.setOnClickListener(this)
    }
}
