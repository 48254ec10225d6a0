package nl.renvara.framedesignbase.EditInfo

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.preference.PreferenceManager
import app.design.Settings
import app.json.structure.Units
import nl.renvara.framedesignbase.R
import kotlin.math.abs

/**
 * A labelled number input with its unit: label, number field and unit text in one row. Values go
 * in and out in the model's units; the field shows them in the unit system in force, converted by
 * the factor that [Units.format] applies to the unit.
 */
class LL_LabelInputAndDimension(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun interface OnValueChangedListener {
        fun onValueChanged(newValue: Double)
    }

    private val label = TextView(context)
    private val input = EditText(context)
    private val unit = TextView(context)
    /**
     * The key for both the unit label and the conversion factor.
     */
    private var metricDimension = ""
    private var listener: OnValueChangedListener? = null
    /**
     * True while the code writes the field, so the watcher does not take that text as typing.
     */
    private var settingText = false
    /**
     * Set by typing and cleared by setValue. While it is false, getValue returns the value as it
     * was set.
     */
    private var valueChanged = false
    /**
     * Set by typing and cleared by getValue. While it is true, setValue leaves the field alone.
     */
    private var unread = false
    /**
     * NaN until the first setValue; getValue then reads the typed text.
     */
    private var shownValue = Double.NaN

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Signed and decimal, so negative values and fractions can be typed.
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(unit, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        val a = context.obtainStyledAttributes(attrs, R.styleable.LL_LabelInputAndDimension)
        label.text = a.getString(R.styleable.LL_LabelInputAndDimension_label) ?: ""
        setDimension(a.getString(R.styleable.LL_LabelInputAndDimension_dimension) ?: "")
        // The typed array must be recycled once its attributes are read.
        a.recycle()
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (settingText) return
                valueChanged = true
                unread = true
                // Text that is no number, such as "-" or empty, still counts as a change but
                // reaches no listener.
                val value = typedNumber ?: return
                listener?.onValueChanged(value)
            }
        })
        // A long press opens the calculator with the label and the value; a result goes in as if typed.
        input.setOnLongClickListener {
            (context as ComponentActivity).activityResultRegistry.register("calculator", ACalculator.CalculatorContract()) { result ->
                if (!result.isNaN()) input.setText(result.toString())
            }.launch(ACalculator.Input(label.text.toString(), typedNumber ?: 0.0))
            true
        }
    }

    fun setMyLabel(text: String) {
        label.text = text
    }

    /** The unit, given in the metric form ("[kN]"); the field shows the unit system in force. */
    fun setDimension(dimension: String) {
        metricDimension = dimension
        unit.text = displayDimension()
    }

    private fun displayDimension(): String = when (metricDimension) {
        "[m]" -> Units.lengthLabel
        "[mm]" -> Units.millimeterLabel
        "[mm²]" -> Units.squareMillimeterLabel
        "[mm³]" -> Units.cubicMillimeterLabel
        "[mm⁴]" -> Units.quarticMillimeterLabel
        "[N]" -> Units.forceLabel
        "[Nmm²]" -> Units.momentLabel
        "[kN]" -> Units.kiloForceLabel
        "[kNm]" -> Units.kiloMomentLabel
        "[kN/m]" -> Units.lineLoadLabel
        "[1/°C]" -> Units.thermalExpansionLabel
        "[°C]" -> Units.temperatureLabel
        "[MPa]" -> Units.stressLabel
        "[kN/m³]" -> Units.unitWeightLabel
        "[kNm/rad]" -> Units.rotationalStiffnessLabel
        else -> metricDimension
    }

    /**
     * The factor from the model's unit to the shown one; 1 for a unit that Units does not convert.
     * An angle is kept in radians and shown in degrees.
     */
    private fun factor(): Double {
        // 180/π ≈ 57.2958, so 0.5 rad shows as 28.65°.
        if (metricDimension == "[°]") return 180.0 / Math.PI
        // Formatting 1.0 gives the factor itself: a result of "1000" gives 1000.
        val f = Units.format(1.0, 15, displayDimension(), false).toDouble()
        // A zero result would make getValue divide by zero, so 1 is used instead.
        return if (f == 0.0) 1.0 else f
    }

    /** The number typed in the field (a decimal comma read as a point), or null for other text. */
    private val typedNumber: Double?
        get() = input.text.toString().replace(",", ".").toDoubleOrNull()

    /**
     * Lengths in metres use the geometry precision; every other unit uses the forces precision.
     */
    private fun digits(): Int =
        if (metricDimension == "[m]") Settings.geometryPrecisionInput else Settings.forcesPrecisionInput

    /**
     * Shows [value], converted to the unit system in force when [convertUnits] is set. An entry
     * typed in and not read yet is kept, so refreshing a form after a change in another field does
     * not undo it; so is a field being typed in that already holds the value, so a listener that
     * shows the value it was just given does not undo the typing.
     */
    fun setValue(value: Double, convertUnits: Boolean) {
        if (unread) return
        val shown = if (convertUnits) value * factor() else value
        val typed = typedNumber
        // The tolerance is relative, 1e-9 of the shown value; a shown 0 needs a typed 0 exactly.
        if (input.hasFocus() && typed != null && abs(typed - shown) <= 1e-9 * abs(shown)) return
        shownValue = shown
        // The flag must be set before setText, whose watcher runs during the call.
        settingText = true
        input.setText(Settings.formatNumber(shown, digits()))
        settingText = false
        // The watcher skipped this text, so the field counts as untouched again.
        valueChanged = false
    }

    /**
     * The number in the field, back in the model's unit when [convertUnits] is set; the entry
     * counts as read from then on. When [saveToSettings] is set, the entry is also kept as this
     * field's preference. An entry that is not a number gives 0.
     */
    fun getValue(convertUnits: Boolean, saveToSettings: Boolean): Double {
        // Cleared even when the entry is no number and 0 comes back.
        unread = false
        val text = input.text.toString()
        // An entry that the user has not touched gives back the value as it was set, not as the
        // field rounds it for showing.
        val entered = if (!valueChanged && !shownValue.isNaN()) shownValue else typedNumber ?: 0.0
        // The raw text is stored, in the shown unit and with any comma, under the view's resource
        // entry name; a view without an id saves nothing.
        if (saveToSettings && id != NO_ID) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(resources.getResourceEntryName(id), text).apply()
        }
        // Dividing undoes the multiplication in setValue: 90° / 57.2958 = 1.5708 rad.
        return if (convertUnits) entered / factor() else entered
    }

    fun getInputValue(convertUnits: Boolean, saveToSettings: Boolean): Double = getValue(convertUnits, saveToSettings)

    fun readValue(convertUnits: Boolean, saveToSettings: Boolean): Double = getValue(convertUnits, saveToSettings)

    /** True when the user has typed in the field since its value was last set. */
    fun getValueChanged(): Boolean = valueChanged

    /**
     * Null removes the listener; there is only one at a time.
     */
    fun setOnvalueChangedListener(listener: OnValueChangedListener?) {
        this.listener = listener
    }
}
