/*
 * Checks how Settings turns stored preference strings into precisions and a text size, and how
 * Units scales values for each unit system. startWith() writes string preferences and then runs
 * AppStart.start(), so each test sees the values as they are read at start-up. Units keeps its
 * system across tests, so the @After hook switches back to metric. shown() builds an input field
 * outside any screen and reads the text it displays after a metric value is set.
 */
package nl.renvara.framedesignbase.Main

import android.widget.EditText
import androidx.preference.PreferenceManager
import app.design.Settings
import app.json.structure.Units
import model.LengthUnit
import nl.renvara.framedesignbase.AppStart
import nl.renvara.framedesignbase.EditInfo.LL_LabelInputAndDimension
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the settings rest on: precisions are read each from its own key and kept to 0..5; a text size that is no number gives the default; unit factors. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {

    @After
    fun metric() = Units.setUnits(LengthUnit.M_KN)

    private fun startWith(vararg prefs: Pair<String, String>) {
        val editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        for ((key, value) in prefs) editor.putString(key, value)
        // commit() writes at once, so the values are in place before start-up reads them.
        editor.commit()
        AppStart.start()
    }

    @Test
    fun eachPrecisionComesFromItsOwnKey() {
        // The two keys get different values, which shows that neither setting reads the other's
        // key.
        startWith("op_GeometryPrecisionDisplay" to "1", "op_GeometryPrecisionInput" to "4")
        assertEquals(1, Settings.geometryPrecisionDisplay)
        assertEquals(4, Settings.geometryPrecisionInput)
    }

    @Test
    fun precisionsAreClampedAndABadValueGivesZero() {
        // 9 is kept down to 5 and -3 up to 0, while x, which is no number, gives 0.
        startWith("op_GeometryPrecisionDisplay" to "9", "op_GeometryPrecisionInput" to "-3",
            "op_ForcesPrecisionDisplay" to "x", "op_ForcesPrecisionInput" to "7")
        assertEquals(5, Settings.geometryPrecisionDisplay)
        assertEquals(0, Settings.geometryPrecisionInput)
        // op_ForcesPrecisionDisplay, set to x, shows up in decimals as 0.
        assertEquals(0, Settings.decimals)
        assertEquals(5, Settings.forcesPrecisionInput)
    }

    @Test
    fun aTextSizeThatIsNoNumberGivesTheDefault() {
        startWith("op_defaultTextSize" to "large")
        // 10.0 is the size given when the stored text can't be parsed as a number.
        assertEquals(10.0, Settings.defaultTextSize, 0.0)
    }

    @Test
    fun feetAndKipsScaleLengthsForcesAndMoments() {
        Units.setUnits(LengthUnit.FT_KIPS)
        // format takes a metric value, a number of decimals and a unit label, and the label picks
        // the factor: 1 m shows as 3.281 ft, 10 kN as 2.248 kips and 1 kN·m as 0.738 kip·ft.
        assertEquals(3.281, Units.format(1.0, 3, "[ft]", false).toDouble(), 1e-9)
        assertEquals(2.248, Units.format(10.0, 3, "[kips]", false).toDouble(), 1e-9)
        assertEquals(0.738, Units.format(1.0, 3, "[kip.ft]", false).toDouble(), 1e-9)
        Units.setUnits(LengthUnit.M_KN)
        // Back in metric, kN values pass through unchanged.
        assertEquals(10.0, Units.format(10.0, 3, "[kN]", false).toDouble(), 1e-9)
    }

    /** An input field's text for [value] given in the metric [dimension], in the unit system in force. */
    private fun shown(dimension: String, value: Double): String {
        // The field is built in code with no layout attributes, and its child at index 1 is the
        // editable text read below.
        val input = LL_LabelInputAndDimension(RuntimeEnvironment.getApplication(), null)
        input.setDimension(dimension)
        input.setValue(value, true)
        return (input.getChildAt(1) as EditText).text.toString()
    }

    @Test
    fun inchPoundAndKilogramMetreFieldsScaleMillimetresAndNewtonsByTheirOwnFactors() {
        startWith("op_Unit" to "INCH_LB")
        // 25.4 mm shows as one inch and 1 m as 39.37 in, each with two decimals.
        assertEquals("1.00", shown("[mm]", 25.4))
        assertEquals("39.37", shown("[m]", 1.0))
        assertEquals("1.00", shown("[N]", 4.4482216))
        assertEquals("1.00", shown("[Nmm²]", 2869.8))
        assertEquals("224.81", shown("[kN]", 1.0))
        // Calling startWith again switches the system at start-up, with no @After reset in
        // between.
        startWith("op_Unit" to "M_KG")
        assertEquals("1.00", shown("[N]", 9.80665))
        // 9.80665 N shows as 1.00, and 1 kN shows as 101.97.
        assertEquals("101.97", shown("[kN]", 1.0))
        // a unit that Units does not convert, such as the angle, keeps its value
        assertEquals("0.50", Units.format(0.5, 2, Units.angleLabel, false))
    }
}
