/*
 * Starts the app through AppStart, draws a beam by dragging on its surface, opens screens from the
 * navigation drawer and checks what each edit leaves in the in-memory structure and in the work
 * file that NodeStorage writes. open drains the queue of started activities before picking a menu
 * item, so the intent it reads is the one that item sends. reloaded saves and loads the structure
 * back, so its checks also cover the file. The calculator tests press keys by id and read the
 * shown result, and the last test calls the JEval evaluator directly.
 */
package nl.renvara.framedesignbase.EditInfo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import app.project.NodeStorage
import app.project.ProjectPaths
import app.vallerio.TStructure
import net.sourceforge.jeval.EvaluationException
import nl.renvara.framedesignbase.AppStart
import nl.renvara.framedesignbase.Main.AMain
import nl.renvara.framedesignbase.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import kotlin.math.PI

/** The nodes table, multi-copy, scale, text and calculator screens, reached from the app's start. */
@RunWith(RobolectricTestRunner::class)
class EditScreensTest {

    @Before
    fun startsWithoutASavedStructure() {
        // Removes the whole work data folder, saved project included, before each test.
        File(ProjectPaths.workDataPath).deleteRecursively()
    }

    /** The app with one beam drawn from (100, 300) to (300, 300) on its surface. */
    private fun appWithBeam(): AMain {
        val main = AppStart.start()
        // Down, one move and up draw a single beam. Later checks count on exactly one beam and on
        // nodes[1] being its end.
        AppStart.drag(main, 100f to 300f, 200f to 300f, 300f to 300f)
        return main
    }

    /** Picks a menu item of the drawer and returns the screen it starts. */
    private fun <T : Activity> open(main: AMain, item: Int, screen: Class<T>): ActivityController<T> {
        // Each call pops one started intent, so the loop empties the queue of intents left over
        // from earlier steps.
        while (shadowOf(main).nextStartedActivity != null) Unit
        main.binding.navigationView.menu.performIdentifierAction(item, 0)
        return start(shadowOf(main).nextStartedActivity, screen)
    }

    private fun <T : Activity> start(intent: Intent, screen: Class<T>): ActivityController<T> {
        // The intent must name the expected class; component!! fails the test on an intent with no
        // component.
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup()
    }

    private fun reloaded(main: AMain): TStructure {
        NodeStorage.saveStructure(main.structure)
        // Reads back the file that saveStructure has just written; !! fails the test when nothing
        // can be loaded.
        return NodeStorage.loadStructure(File(ProjectPaths.workFilePath))!!
    }

    private fun type(screen: Activity, id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    @Test
    fun nodesTableEditsCoordinates() {
        val main = appWithBeam()
        val controller = open(main, R.id.nav_nodes, ANodesEdit::class.java)
        // The test expects the third row of the table to edit nodes[1], with cells 2 and 4 as its
        // x and y.
        val row = controller.get().findViewById<TableLayout>(R.id.nodesTable).getChildAt(2) as TableRow
        // typed key by key at the cursor, as a user does
        for ((cell, text) in listOf(2 to "2.5", 4 to "-1.5")) {
            val edit = row.getChildAt(cell) as EditText
            edit.setText("")
            // Inserting at the cursor one character at a time passes each key through the field's
            // text handling, unlike a single setText.
            for (c in text) edit.text.insert(edit.selectionStart, c.toString())
        }
        // Pausing and stopping the screen is enough to get the values into both the structure and
        // the saved file.
        controller.pause().stop()
        val node = main.structure.nodes[1]
        assertEquals(2.5, node.x, 1e-9)
        assertEquals(-1.5, node.y, 1e-9)
        val saved = NodeStorage.loadStructure(File(ProjectPaths.workFilePath))!!.nodes[1]
        assertEquals(2.5, saved.x, 1e-9)
        assertEquals(-1.5, saved.y, 1e-9)
    }

    @Test
    fun multiCopyMakesNCopiesAtAnOffset() {
        val main = appWithBeam()
        val middle = main.structure.drawMain.toScreen(main.structure.beams[0].pointAt(0.5))
        // A single-point drag at the beam's screen middle acts as a tap and selects the beam.
        AppStart.drag(main, middle.x.toFloat() to middle.y.toFloat())
        assertEquals(1, main.structure.selectedBeams.size)
        val copy = open(main, R.id.nav_multi_copy, AMultiCopyBeam::class.java).get()
        // an offset whose parts cancel out still copies
        type(copy, R.id.form_edit_text_1, "1.5")
        type(copy, R.id.form_edit_text_2, "-1.5")
        type(copy, R.id.form_edit_text_3, "3")
        copy.findViewById<View>(R.id.form_button).performClick()
        assertTrue(copy.isFinishing)
        val beams = main.structure.beams
        assertEquals(4, beams.size)
        // The third copy lies three offsets away: 3 · 1.5 = 4.5 in x and 3 · -1.5 = -4.5 in y.
        assertEquals(beams[0].pi.x + 4.5, beams[3].pi.x, 1e-9)
        assertEquals(beams[0].pj.y - 4.5, beams[3].pj.y, 1e-9)
        // The copy leaves nothing selected, and the reload shows the copies were saved.
        assertTrue(main.structure.selectedBeams.isEmpty())
        assertEquals(4, reloaded(main).beams.size)
    }

    @Test
    fun scaleMultipliesXAndY() {
        val main = appWithBeam()
        val before = main.structure.nodes.map { it.x to it.y }
        val scale = open(main, R.id.nav_scale, AScaleStructure::class.java).get()
        type(scale, R.id.scaleXInput, "2")
        type(scale, R.id.scaleYInput, "0.5")
        // the factors have no unit: feet do not change them
        app.json.structure.Units.setUnits(model.LengthUnit.FT_KIPS)
        try {
            scale.findViewById<View>(R.id.scaleButton).performClick()
        } finally {
            // Units is global, so metres are restored even when the click throws, leaving later
            // tests unaffected.
            app.json.structure.Units.setUnits(model.LengthUnit.M_KN)
        }
        val after = reloaded(main).nodes
        for (i in before.indices) {
            assertEquals(before[i].first * 2, main.structure.nodes[i].x, 1e-9)
            // x is checked in memory and y in the reloaded file, which covers both sides.
            assertEquals(before[i].second * 0.5, after[i].y, 1e-9)
        }
    }

    @Test
    fun tappedTextOpensItsEditor() {
        val main = AppStart.start()
        // Text mode is picked from the menu; the tap that follows places a text and asks for its
        // editor with a result.
        main.binding.navigationView.menu.performIdentifierAction(R.id.nav_text, 0)
        AppStart.drag(main, 400f to 500f)
        val controller = start(shadowOf(main).nextStartedActivityForResult.intent, AChangeAnnotation::class.java)
        val edit = controller.get()
        type(edit, R.id.editAnnotationX, "2")
        type(edit, R.id.editAnnotationY, "-1")
        // Typed in degrees and stored in radians: 90 becomes PI/2.
        type(edit, R.id.editAnnotationAngle, "90")
        type(edit, R.id.editAnnotationText, "Span A")
        edit.findViewById<View>(R.id.btnOk).performClick()
        controller.pause().stop()
        assertNull(main.structure.selectedText)
        val text = NodeStorage.loadStructure(File(ProjectPaths.workFilePath))!!.texts.single()
        assertEquals("Span A", text.label)
        assertEquals(2.0, text.x, 1e-9)
        assertEquals(-1.0, text.y, 1e-9)
        assertEquals(PI / 2, text.angle, 1e-9)
    }

    private fun press(calc: ACalculator, vararg keys: Int) = keys.forEach { calc.findViewById<View>(it).performClick() }

    private fun result(calc: ACalculator) = calc.findViewById<TextView>(R.id.grid_text).text.toString()

    @Test
    fun calculatorHandsTheValueBack() {
        val calc = open(AppStart.start(), R.id.nav_calculator, ACalculator::class.java).get()
        val k = CalculatorKeys
        // √(16) shows as "4.0".
        press(calc, k.btnSqrt, k.btnNum1, k.btnNum6, k.btnClose)
        assertEquals("4.0", result(calc))
        // 2·(3+4) = 14; OK finishes the screen and parseResult reads 14.0 from its result intent.
        press(calc, k.btnClear, k.btnNum2, k.btnMul, k.btnOpen, k.btnNum3, k.btnAdd, k.btnNum4, k.btnClose, k.btnOk)
        assertTrue(calc.isFinishing)
        val value = ACalculator.CalculatorContract().parseResult(shadowOf(calc).resultCode, shadowOf(calc).resultIntent)
        assertEquals(14.0, value, 0.0)
    }

    @Test
    fun calculatorRefusesAnExpressionItCannotParse() {
        val calc = open(AppStart.start(), R.id.nav_calculator, ACalculator::class.java).get()
        val k = CalculatorKeys
        press(calc, k.btnNum2, k.btnMul, k.btnOpen, k.btnNum3, k.btnAdd)
        // With the bracket left open, the display shows "?" and both OK and equals are disabled.
        assertEquals("?", result(calc))
        assertFalse(calc.findViewById<View>(k.btnOk).isEnabled)
        assertFalse(calc.findViewById<View>(k.btnEqual).isEnabled)
        press(calc, k.btnOk)
        // A click on the disabled OK does not finish the screen.
        assertFalse(calc.isFinishing)
        press(calc, k.btnNum4, k.btnClose)
        assertTrue(calc.findViewById<View>(k.btnOk).isEnabled)
        // A cancelled result with no intent parses as NaN.
        assertTrue(ACalculator.CalculatorContract().parseResult(Activity.RESULT_CANCELED, null).isNaN())
    }

    @Test
    fun evaluatorThrowsOnWhatItCannotParse() {
        for (bad in listOf("", "2*(3+", "3)", "--2", "abc")) {
            try {
                net.sourceforge.jeval.Evaluator().evaluate(bad)
                // Thrown inside the try, but the catch takes only EvaluationException, so this
                // error fails the test.
                throw AssertionError("evaluated: $bad")
            } catch (expected: EvaluationException) {
            }
        }
    }
}
