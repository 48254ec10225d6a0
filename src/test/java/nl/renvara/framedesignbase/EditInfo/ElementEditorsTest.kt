/*
 * Drives the beam, node, support and load editors the way the main surface opens them: a drag or
 * tap makes the app start an editor for a result, and opened reads that intent, builds the editor
 * from it and keeps it in launched. Fields are typed key by key. ok clicks the editor's OK, hands
 * RESULT_OK for launched back to the main screen, waits for the calculation and reads the work
 * file, so each check covers memory and file. opened overwrites launched whenever a nested node
 * editor or calculator opens, so those tests keep the beam editor's intent and put it back before
 * ok. Units is global, so the feet test restores metres in finally.
 */
package nl.renvara.framedesignbase.EditInfo

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.design.Settings.ElementType
import app.design.Settings.ForceType
import app.json.structure.Point
import app.json.structure.Units
import app.project.NodeStorage
import app.project.ProjectPaths
import app.vallerio.TStructure
import nl.renvara.framedesignbase.AppStart
import nl.renvara.framedesignbase.Main.AMain
import nl.renvara.framedesignbase.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import model.LengthUnit

/** The beam, node, support and load editors, opened as the surface opens them after an input. */
@RunWith(RobolectricTestRunner::class)
class ElementEditorsTest {
    private lateinit var main: AMain
    private lateinit var launched: Intent
    /**
     * Read on each use, so it always follows the current main.
     */
    private val s: TStructure get() = main.structure

    /**
     * Converts a model point to screen coordinates and sends a one-point drag, which acts as a
     * tap.
     */
    private fun tap(p: Point) = s.drawMain.toScreen(p).let { AppStart.drag(main, it.x.toFloat() to it.y.toFloat()) }

    /** The editor that [from] launched, started from the intent it sent. */
    private fun <T : Activity> opened(from: Activity, cls: Class<T>): T {
        // Pops the next intent started for a result and remembers it for the results that ok and
        // done send back.
        launched = shadowOf(from).nextStartedActivityForResult.intent
        assertEquals(cls.name, launched.component!!.className)
        return Robolectric.buildActivity(cls, launched).setup().get()
    }

    /** Types [text] key by key into the field, as a user does. */
    private fun type(a: Activity, id: Int, text: String) {
        val v = a.findViewById<View>(id)
        // A LL_LabelInputAndDimension holds its EditText as child 1, between the label and the
        // unit; any other id must be an EditText itself.
        val edit = if (v is LL_LabelInputAndDimension) v.getChildAt(1) as EditText else v as EditText
        edit.requestFocus()
        edit.setText("")
        for (c in text) edit.append(c.toString())
        // Fails if the field's own handling changed what was typed.
        assertEquals(text, edit.text.toString())
    }

    /** Done (the grid's OK key) in the node editor or the calculator hands its result to the beam editor. */
    private fun done(n: Activity, a: Activity) {
        click(n, R.id.grid_button_22)
        // launched is still the nested screen's intent here, since opened set it when that screen
        // opened.
        shadowOf(a).receiveResult(launched, shadowOf(n).resultCode, shadowOf(n).resultIntent)
    }

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    private fun shown(a: Activity, id: Int) = a.findViewById<LL_LabelInputAndDimension>(id).getValue(false, false)

    /** OK closes the editor; the main screen gets its result, saves, and the file is read back. */
    private fun ok(a: Activity, id: Int): TStructure {
        a.findViewById<View>(id).performClick()
        assertTrue(a.isFinishing)
        // The result carries no data; awaitCalculation lets the save finish before the file is
        // read.
        shadowOf(main).receiveResult(launched, Activity.RESULT_OK, null)
        s.awaitCalculation()
        return NodeStorage.loadStructure(File(ProjectPaths.workFilePath))!!
    }

    /** Starts the app on a new structure and drags [beams] beams, 2 m long, one under the other. */
    private fun startWithBeam(beams: Int = 1) {
        main = AppStart.start()
        for (i in 0 until beams) {
            // Drops the editor intent of the previous drag, so only the last beam's editor intent
            // is left for opened.
            if (i > 0) shadowOf(main).nextStartedActivityForResult
            // Each beam lies 200 pixels lower than the one before it.
            AppStart.drag(main, 100f to 300f + 200 * i, 200f to 300f + 200 * i, 300f to 300f + 200 * i)
        }
    }

    @Test
    fun beamLengthAndCustomStiffness() {
        startWithBeam()
        val a = opened(main, AChangeBeam::class.java)
        // The 200-pixel drag gives a 2.0 m length.
        assertEquals(2.0, shown(a, R.id.llLength), 1e-9)
        type(a, R.id.llLength, "3")
        type(a, R.id.llEA, "5000")
        type(a, R.id.llEI, "2000000000000")
        val read = ok(a, R.id.btn_ok)
        for (beam in listOf(s.beams[0], read.beams[0])) {
            assertEquals(3.0, beam.length, 1e-9)
            assertEquals(5.0, beam.effectiveAxialStiffness, 1e-9)
            // 5000 is stored as 5.0 (a factor of 1000) and 2·10¹² as 2000 (a factor of 10⁹).
            assertEquals(2000.0, beam.effectiveRotationalStiffness, 1e-6)
        }
        // Once a custom value is entered, the EA label changes to "EA (custom)".
        assertEquals("EA (custom)", (a.findViewById<LL_LabelInputAndDimension>(R.id.llEA).getChildAt(0) as TextView).text)
        assertTrue(s.selectedBeams.isEmpty())
    }

    @Test
    fun beamLabelAndVisibleStayWhenStiffnessOrProfileChange() {
        startWithBeam()
        val a = opened(main, AChangeBeam::class.java)
        val beamIntent = launched
        type(a, R.id.label_txt, "Girder A")
        click(a, R.id.visible_check)
        click(a, R.id.btn_profile)
        // The profile screen is opened and then cancelled; the label, the visibility and the
        // stiffnesses typed afterwards must all survive this.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        type(a, R.id.llEA, "5000")
        type(a, R.id.llEI, "2000000000000")
        launched = beamIntent
        val beam = ok(a, R.id.btn_ok).beams[0]
        assertEquals(listOf("Girder A", false), listOf(beam.label, beam.isVisible))
        assertEquals(5.0, beam.effectiveAxialStiffness, 1e-9)
        assertEquals(2000.0, beam.effectiveRotationalStiffness, 1e-6)
    }

    @Test
    fun longPressOnAFieldOpensTheCalculator() {
        startWithBeam()
        val a = opened(main, AChangeBeam::class.java)
        val beamIntent = launched
        // A long press on the EA field's EditText opens the calculator, titled with the field's
        // label.
        a.findViewById<LL_LabelInputAndDimension>(R.id.llEA).getChildAt(1).performLongClick()
        val calc = opened(a, ACalculator::class.java)
        assertEquals("EA", calc.title.toString())
        val k = CalculatorKeys
        for (key in listOf(k.btnNum2, k.btnMul, k.btnOpen, k.btnNum3, k.btnAdd, k.btnNum4, k.btnClose)) click(calc, key)
        done(calc, a)
        assertEquals(14.0, shown(a, R.id.llEA), 0.0)
        launched = beamIntent
        // The 14 taken from the calculator is stored as 0.014, the same factor of 1000 as 5000 to
        // 5.
        assertEquals(0.014, ok(a, R.id.btn_ok).beams[0].effectiveAxialStiffness, 1e-12)
    }

    @Test
    fun beamEndNodesThroughTheNodeEditor() {
        startWithBeam(2)
        val a = opened(main, AChangeBeam::class.java)
        // The editor comes from the second drag, so it shows the second beam.
        assertEquals("Beam #2", a.title)
        val beamIntent = launched
        click(a, R.id.btn_ss1)
        val n = opened(a, AChangeNode::class.java)
        // For a node that is not on a beam, row 3 is hidden.
        assertEquals(View.GONE, n.findViewById<View>(R.id.dimension_row_3).visibility)
        type(n, R.id.dimension_row_1, "1")
        type(n, R.id.dimension_row_2, "-1")
        done(n, a)
        // the new start lies on the first beam's end: the two beams now share that node
        assertEquals(3, s.nodes.size)
        assertTrue(s.beams[1].pi === s.beams[0].pj)
        // The start button shows the node number and its coordinates to two decimals.
        assertEquals("#2(1.00, -1.00)", a.findViewById<Button>(R.id.btn_ss1).text)
        click(a, R.id.btn_previous)
        assertEquals("Beam #1", a.title)
        launched = beamIntent
        val read = ok(a, R.id.btn_ok)
        assertEquals(3, read.nodes.size)
        // The shared node is kept as one object through save and load.
        assertTrue(read.beams[1].pi === read.beams[0].pj)
    }

    @Test
    fun nodeMovesAlongItsBeamAndStepsThroughTheNodes() {
        startWithBeam(2)
        val node = s.beams[1].pi
        // Nothing in the app puts a node on a beam yet, so the test does.
        node.beam = s.beams[0]
        val a = opened(main, AChangeBeam::class.java)
        val beamIntent = launched
        click(a, R.id.btn_ss1)
        val n = opened(a, AChangeNode::class.java)
        // For a node on a beam, row 1 is hidden and row 3 takes its place along the beam.
        assertEquals(View.GONE, n.findViewById<View>(R.id.dimension_row_1).visibility)
        type(n, R.id.dimension_row_3, "0.5")
        click(n, R.id.image_button_2)
        // 0.5 on the 2 m first beam is stored as the fraction 0.25, which moves the node to (-0.5,
        // -1.0).
        assertEquals(0.25, node.distance, 1e-9)
        assertEquals(listOf(-0.5, -1.0), listOf(node.x, node.y))
        assertEquals("Node #2", n.title)
        // image_button_1 steps forward to the next node.
        click(n, R.id.image_button_1)
        assertEquals("Node #3", n.title)
        done(n, a)
        launched = beamIntent
        assertEquals(listOf(-0.5, -1.0), ok(a, R.id.btn_ok).nodes[2].let { listOf(it.x, it.y) })
    }

    @Test
    fun supportTypePlaceAngleSpringsAndImposedDeflections() {
        startWithBeam()
        // Drops the beam editor's intent from the drag, so the next opened reads the support
        // editor's intent.
        shadowOf(main).nextStartedActivityForResult
        s.clearSelection()
        val beam = s.beams[0]
        main.getController().applySupport(ElementType.stHinge)
        // In hinge mode, a tap a quarter along the beam places a support and opens its editor.
        tap(beam.pointAt(0.25))
        var a = opened(main, AChangeSupport::class.java)
        // The test expects spinner position 8 to end as stSpring and position 7 as
        // stImposedDeflection.
        a.findViewById<Spinner>(R.id.spSupportType).setSelection(8)
        // 1.5 m on the 2 m beam is stored as position 0.75, and 45 degrees as PI/4.
        type(a, R.id.cc_supportLocation, "1.5")
        type(a, R.id.cc_supportRotation, "45")
        type(a, R.id.cc_SupportSpringStiffnessX, "100")
        type(a, R.id.cc_SupportSpringStiffnessZ, "200")
        type(a, R.id.cc_SupportSpringStiffnessPhi, "300")
        ok(a, R.id.btnOk)
        main.getController().applySupport(ElementType.stHinge)
        tap(beam.pointAt(0.5))
        a = opened(main, AChangeSupport::class.java)
        a.findViewById<Spinner>(R.id.spSupportType).setSelection(7)
        assertEquals("[mm]", a.findViewById<TextView>(R.id.tvUnitDisplacementZ).text)
        // Typed in mm, so 5 is stored as 0.005; the rotation of 2 is typed in degrees.
        type(a, R.id.etDisplacementZ, "5")
        type(a, R.id.etRotation, "2")
        // Previous steps back to the first support and shows its values.
        click(a, R.id.btnPrevious)
        assertEquals(1.5, shown(a, R.id.cc_supportLocation), 1e-9)
        assertEquals(45.0, shown(a, R.id.cc_supportRotation), 1e-9)
        val read = ok(a, R.id.btnOk)
        for (h in listOf(s.hinges, read.hinges)) {
            assertEquals(ElementType.stSpring, h[0].type)
            assertEquals(0.75, h[0].position, 1e-9)
            assertEquals(Math.PI / 4, h[0].localAngle, 1e-9)
            assertEquals(listOf(100.0, 200.0, 300.0), listOf(h[0].stiffnessX, h[0].stiffnessZ, h[0].stiffnessPhi))
            assertEquals(ElementType.stImposedDeflection, h[1].type)
            assertEquals(0.005, h[1].displacementZ, 1e-12)
            assertEquals(Math.toRadians(2.0), h[1].rotation, 1e-9)
            // Nothing was typed for x, and the test expects 10E+4, that is 100000.
            assertEquals(10E+4, h[1].displacementX, 0.0)
        }
        assertTrue(s.hinges.all { it.enabled })
    }

    @Test
    fun loadSizeAndPlaceForEachType() {
        startWithBeam()
        // Drops the beam editor's intent from the drag, so the first opened reads the load
        // editor's intent.
        shadowOf(main).nextStartedActivityForResult
        val beam = s.beams[0]
        val entries = listOf(
            ForceType.ftForce to listOf(R.id.forceSize to "10", R.id.forceLocation to "0.5"),
            ForceType.ftMoment to listOf(R.id.forceSize to "7", R.id.forceLocation to "1.5"),
            ForceType.ftDistributed to listOf(R.id.forceSize to "15", R.id.forceLocation to "0.5", R.id.forceLength to "1"),
            ForceType.ftTemperature to listOf(R.id.tempTop to "20", R.id.tempBottom to "-10", R.id.tempRoom to "15",
                R.id.forceLocation to "0", R.id.forceLength to "2"),
            ForceType.ftElongation to listOf(R.id.elongation to "2", R.id.forceLocation to "1", R.id.forceLength to "1"))
        var read: TStructure? = null
        for ((kind, fields) in entries) {
            s.clearSelection()
            main.getController().applyForce(kind)
            // Each load is placed by a tap at 0.8 along the beam, and the typed location then
            // moves it.
            tap(beam.pointAt(0.8))
            val a = opened(main, AChangeForceSize::class.java)
            for ((id, text) in fields) type(a, id, text)
            if (kind == ForceType.ftElongation) {
                click(a, R.id.previousForce)
                // Stepping back from the elongation shows the temperature load's top value of 20.
                assertEquals(20.0, shown(a, R.id.tempTop), 1e-9)
                // from the temperature back to the distributed load: its size shows again
                click(a, R.id.previousForce)
                assertEquals(View.VISIBLE, a.findViewById<View>(R.id.forceSize).visibility)
            }
            read = ok(a, R.id.saveForce)
        }
        for (loads in listOf(s.loadCase!!.loads, read!!.loadCase!!.loads)) {
            // Places typed in metres are stored as fractions of the 2 m beam: 0.5 becomes 0.25 and
            // 1.5 becomes 0.75. The elongation of 2 is stored as 0.002.
            assertEquals(listOf(10.0, 0.25), listOf(loads[0].startValue, loads[0].start))
            assertEquals(listOf(7.0, 0.75), listOf(loads[1].startValue, loads[1].start))
            // a uniform load stays uniform when its start value is changed
            assertEquals(listOf(15.0, 15.0, 0.25, 0.5), listOf(loads[2].startValue, loads[2].endValue, loads[2].start, loads[2].length))
            assertEquals(listOf(20.0, -10.0, 0.0, 1.0), listOf(loads[3].tempTop, loads[3].tempBottom, loads[3].start, loads[3].length))
            assertEquals(listOf(0.002, 0.5, 0.5), listOf(loads[4].elongation, loads[4].start, loads[4].length))
        }
        // The test expects the case's scale to be saved as 15.
        assertEquals(15.0, read!!.loadCase!!.scale, 0.0)
        // a tap on a load opens its editor; next steps to the following load
        tap(beam.pointAt(0.25))
        val a = opened(main, AChangeForceSize::class.java)
        // The tap at 0.25 opens the force placed there, whose size is 10; next then shows the
        // moment of 7.
        assertEquals(10.0, shown(a, R.id.forceSize), 0.0)
        click(a, R.id.nextForce)
        assertEquals(7.0, shown(a, R.id.forceSize), 0.0)
    }

    @Test
    fun inputsShowTheUnitSystemInForce() {
        Units.setUnits(LengthUnit.FT_KIPS)
        try {
            val input = LL_LabelInputAndDimension(RuntimeEnvironment.getApplication(), null)
            input.setDimension("[m]")
            input.setValue(2.0, true)
            // In feet the unit shows as [ft], and 2 m shows as 6.56, which is 2 / 0.3048 rounded
            // to two decimals.
            assertEquals("[ft]", (input.getChildAt(2) as TextView).text)
            assertEquals("6.56", (input.getChildAt(1) as EditText).text.toString())
            (input.getChildAt(1) as EditText).setText("3.281")
            assertEquals(1.0, input.getValue(true, false), 1e-12)
        } finally {
            Units.setUnits(LengthUnit.M_KN)
        }
    }

    @Test
    fun editorsCloseWithoutASelection() {
        main = AppStart.start()
        // Each editor is built from a plain intent with nothing selected, and must finish in
        // onCreate.
        for (cls in listOf(AChangeBeam::class.java, AChangeSupport::class.java, AChangeForceSize::class.java))
            // Android goes from a finish in onCreate straight to onDestroy
            assertTrue(Robolectric.buildActivity(cls, Intent(main, cls)).create().get().isFinishing)
    }
}
