/*
 * Runs the main screen as a user would under Robolectric and checks the structure model after each
 * gesture or menu command. Gestures go through AppStart.drag(), where one point acts as a tap and
 * several as a drag, and menu() picks a drawer item and then idles the main looper. Screen points
 * are computed from the model with drawMain.toScreen(), so taps land on beam points at any zoom.
 * Most tests start from startWithBeam() and add supports, loads and more beams to it, reading
 * results only after recalculateAsync() and awaitCalculation().
 */
package nl.renvara.framedesignbase

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.preference.PreferenceManager
import app.common.Geometry
import app.design.Settings
import app.drawing.Beam2DDrawer
import app.vallerio.Beam
import app.vallerio.TStructure
import nl.renvara.framedesignbase.EditInfo.AChangeBeam
import nl.renvara.framedesignbase.EditInfo.AMultiCopyBeam
import nl.renvara.framedesignbase.Main.AMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.PI
import kotlin.math.hypot

/** The main screen's touch handling and its menu commands, used as a user would. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private fun menu(main: AMain, id: Int) {
        main.binding.navigationView.menu.performIdentifierAction(id, 0)
        // Menu actions may post work to the main looper, and running it here lets the test check
        // the result right away.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A tap on the screen point of [beam], by default the only one, at [ratio] of its length. */
    private fun tapOnBeam(main: AMain, ratio: Double, beam: Beam = main.structure.beams.single()) {
        // pointAt takes a ratio of the beam's length from pi, 0.0 at the start and 1.0 at the end,
        // and gives a model point that toScreen turns into pixels.
        val point = main.structure.drawMain.toScreen(beam.pointAt(ratio))
        AppStart.drag(main, point.x.toFloat() to point.y.toFloat())
    }

    /** A hinge at the only beam's start and a hinge roller at its end, from the drawer's menu. */
    private fun simplySupport(main: AMain) {
        // Each support is a menu pick followed by a tap, at the beam's start for the hinge and at
        // its end for the roller.
        for ((support, end) in listOf(R.id.nav_support_hinge to 0.0, R.id.nav_support_hinge_roller to 1.0)) {
            menu(main, support)
            tapOnBeam(main, end)
        }
    }

    /** A new beam from (100, 300) to (300, 300) on the screen; its editor, opened after input, is passed over. */
    private fun startWithBeam(): AMain {
        val main = AppStart.start()
        AppStart.drag(main, 100f to 300f, 200f to 300f, 300f to 300f)
        // Drawing a beam starts its editor; reading the recorded intent here clears it, so a
        // test's next nextStartedActivity is its own.
        shadowOf(main).nextStartedActivity
        return main
    }

    @Test
    fun aTapSelectsABeamAndOpensItsEditorWhenThePreferenceSaysSo() {
        val main = startWithBeam()
        // Clearing first means the tap starts with nothing selected.
        main.structure.clearSelection()
        tapOnBeam(main, 0.5)
        assertEquals(main.structure.beams, main.structure.selectedBeams)
        // With the default preference, the tap also opens the beam editor.
        assertEquals(AChangeBeam::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // With op_alwaysShowBeamAfterInput off, a second tap on the selected beam opens nothing
        // and leaves no beam selected.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("op_alwaysShowBeamAfterInput", false).commit()
        tapOnBeam(main, 0.5)
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(main.structure.selectedBeams.isEmpty())
    }

    @Test
    fun pinchZoomsAndADragInMoveModePans() {
        val main = startWithBeam()
        val surface = AppStart.surface(main)
        // scaleRefValue is shared and static, so it is read before the gesture to compare against
        // afterwards.
        val scale = Beam2DDrawer.scaleRefValue
        val time = SystemClock.uptimeMillis()
        fun pointers(action: Int, spread: Float): MotionEvent {
            val ids = Array(2) { MotionEvent.PointerProperties().also { p -> p.id = it } }
            // Two pointers at y 400, at x 200 minus and plus spread; with spreads of 50, 100 and
            // 150 they are 100, 200 and 300 px apart.
            val coords = Array(2) { MotionEvent.PointerCoords().also { c -> c.x = 200f + (if (it == 0) -spread else spread); c.y = 400f } }
            return MotionEvent.obtain(time, time, action, 2, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
        // A single pointer goes down first, at x 150, and the moves that follow carry two
        // pointers.
        surface.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 150f, 400f, 0))
        for (spread in listOf(50f, 100f, 150f)) surface.onTouchEvent(pointers(MotionEvent.ACTION_MOVE, spread))
        // The scale is expected to end near twice its value before the pinch, within 5 percent.
        assertEquals(scale * 2, Beam2DDrawer.scaleRefValue, scale * 0.05)

        menu(main, R.id.nav_move)
        assertEquals(TStructure.EditMode.MOVE, main.structure.editMode)
        val origin = main.structure.drawMain.originX
        // In move mode, a horizontal drag shifts the view origin and adds no beam.
        AppStart.drag(main, 100f to 600f, 200f to 600f, 300f to 600f)
        assertNotEquals(origin, main.structure.drawMain.originX, 1e-9)
        assertEquals(1, main.structure.beams.size)
    }

    @Test
    fun menuCommandsChangeTheStructure() {
        val main = startWithBeam()
        val beam = main.structure.beams.single()

        menu(main, R.id.nav_support_hinge)
        tapOnBeam(main, 0.0)
        assertEquals(1, beam.supports.size)
        menu(main, R.id.nav_load_distributed)
        tapOnBeam(main, 0.5)
        // The load case holds the loads of all beams, so those on this beam are counted by
        // identity.
        assertEquals(1, main.structure.loadCase!!.loads.count { it.beam === beam })

        main.structure.clearSelection()
        // beside the load: a tap on a load selects the load
        tapOnBeam(main, 0.25)
        // pi is held by reference, so after the reverse the same point object must be the beam's
        // end.
        val start = beam.pi
        menu(main, R.id.nav_reverse_beam)
        assertTrue(beam.pj === start)

        // The tap at 0.25 selected the beam, so delete removes it.
        menu(main, R.id.nav_delete)
        assertTrue(main.structure.beams.isEmpty())

        // Undo brings the deleted beam back.
        menu(main, R.id.nav_undo)
        assertEquals(1, main.structure.beams.size)
    }

    @Test
    fun exportsAreWrittenBesideTheStructure() {
        val main = startWithBeam()
        simplySupport(main)
        menu(main, R.id.nav_export_html)
        menu(main, R.id.nav_export_svg)
        menu(main, R.id.nav_screenshot)
        // All four outputs go to workDataPath and are read there by file name.
        val folder = app.project.ProjectPaths.workDataPath
        val report = File(folder + "report.html").readText()
        assertTrue(report.contains("<h1>Geometry</h1>"))
        // the bending check's u.c. follows the four values of the σM row
        assertEquals(6, Regex("<td").findAll(Regex("&sigma;<sub>M</sub>.*?</tr>").find(report)!!.value).count())
        // The formulas file is expected to show the beam length with two decimals, as
        // Settings.format gives it.
        val length = Settings.format(main.structure.beams.single().length, 2)
        assertTrue(File(folder + "formulas.html").readText().contains("l_{beam} = $length"))
        assertTrue(File(folder + "structure.svg").readText().startsWith("<svg"))
        assertTrue(File(folder + "screenshot.png").exists())
        // None of the exports closes the main screen.
        assertFalse(main.isFinishing)
    }

    @Test
    fun aNewBeamEndsOnTheSnapPointOfAnother() {
        val main = startWithBeam()
        // Three snap points are stored, and applySetting(false) makes the screen read them.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt(app.project.PrefKeys.snapPointsKey, 3).commit()
        main.applySetting(false)
        val first = main.structure.beams.single()
        val quarter = main.structure.drawMain.toScreen(first.pointAt(0.25))
        // drawn from above down to a few pixels beside the quarter of the first beam
        AppStart.drag(main, quarter.x + 5f to quarter.y - 200f, quarter.x + 5f to quarter.y - 100f, quarter.x + 5f to quarter.y + 3f)
        val second = main.structure.beams.last()
        // With three snap points the quarter point is one of them, and the end, released a few
        // pixels off, is placed exactly on it.
        assertEquals(first.pointAt(0.25).x, second.pj.x, 1e-9)
        assertEquals(first.pointAt(0.25).y, second.pj.y, 1e-9)
    }

    @Test
    fun copyAndMultiCopyGiveEachCopyTheBeamsOwnLoads() {
        val main = startWithBeam()
        val beam = main.structure.beams.single()
        menu(main, R.id.nav_load_force)
        tapOnBeam(main, 0.25)
        menu(main, R.id.nav_load_moment)
        tapOnBeam(main, 0.75)
        // A second, parallel beam at y 600 becomes the copy target and gets its own force at
        // mid-span.
        AppStart.drag(main, 100f to 600f, 200f to 600f, 300f to 600f)
        val target = main.structure.beams.last()
        menu(main, R.id.nav_load_force)
        tapOnBeam(main, 0.5, target)
        val case = main.structure.loadCase!!
        // Loads are compared as a set of type and start ratio, so neither their order nor their
        // values matter.
        fun loadsOf(b: Beam) = case.loads.filter { it.beam === b }.map { it.type to it.start }.toSet()
        val own = loadsOf(beam)
        assertEquals(2, own.size)

        main.structure.clearSelection()
        tapOnBeam(main, 0.5, beam)
        menu(main, R.id.nav_copy)
        tapOnBeam(main, 0.1, target)
        // Copy adds the source's two loads to the target, beside the target's own force at 0.5.
        assertEquals(own + (Settings.ForceType.ftForce to 0.5), loadsOf(target))

        tapOnBeam(main, 0.5, beam)
        menu(main, R.id.nav_multi_copy)
        // The multi-copy form is built from the intent that the menu recorded.
        val copy = Robolectric.buildActivity(AMultiCopyBeam::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The checks below show field 2 as the y step between copies (here -1) and field 3 as
        // their count (here 2).
        copy.findViewById<android.widget.EditText>(R.id.form_edit_text_2).setText("-1")
        copy.findViewById<android.widget.EditText>(R.id.form_edit_text_3).setText("2")
        copy.findViewById<android.widget.CheckBox>(R.id.form_check_box_2).isChecked = true
        copy.findViewById<android.view.View>(R.id.form_button).performClick()
        val copies = main.structure.beams.drop(2)
        assertEquals(2, copies.size)
        for ((i, c) in copies.withIndex()) {
            assertEquals(beam.pi.y - (i + 1), c.pi.y, 1e-9)
            assertEquals(own, loadsOf(c))
        }
        // 2 loads on the source, 3 on the target and 2 on each of the 2 copies make 9.
        assertEquals(2 + 3 + 2 * 2, case.loads.size)
    }

    @Test
    fun aMultiCopysLengthFollowsItsDraggedEnd() {
        val main = startWithBeam()
        tapOnBeam(main, 0.5)
        menu(main, R.id.nav_multi_copy)
        val copy = Robolectric.buildActivity(AMultiCopyBeam::class.java, shadowOf(main).nextStartedActivity).setup().get()
        copy.findViewById<android.widget.EditText>(R.id.form_edit_text_2).setText("-2")
        copy.findViewById<android.widget.EditText>(R.id.form_edit_text_3).setText("1")
        copy.findViewById<android.view.View>(R.id.form_button).performClick()
        val beam = main.structure.beams.last()
        val length = beam.length
        val end = main.structure.drawMain.toScreen(beam.pj)
        // Dragging the copy's end node 100 px to the right moves pj.
        AppStart.drag(main, end.x.toFloat() to end.y.toFloat(), end.x.toFloat() + 50f to end.y.toFloat(), end.x.toFloat() + 100f to end.y.toFloat())
        assertEquals(Geometry.distance(beam.pi, beam.pj), beam.length, 1e-9)
        // Besides matching the distance between its ends, the length must differ from before the
        // drag, so it is not a value left from the copy.
        assertNotEquals(length, beam.length, 1e-9)
    }

    @Test
    fun aTextTurnsByItsHandleAndMovesByItsBody() {
        val main = AppStart.start()
        menu(main, R.id.nav_text)
        // A tap with the text tool places a single text.
        AppStart.drag(main, 200f to 300f)
        val text = main.structure.texts.single()
        val place = Pair(text.x, text.y)
        // The handle point lies 40 lengths of unitScale from the text's anchor, turned a quarter
        // turn about it.
        val handle = main.structure.drawMain.toScreen(Geometry.rotate(text, text.x + Beam2DDrawer.unitScale * 40.0, text.y, PI / 2))
        // from the handle to the right of the text: a quarter turn clockwise, in place
        AppStart.drag(main, handle.x.toFloat() to handle.y.toFloat(), 300f to 250f, 400f to 300f)
        // The drag leaves the angle at -PI/2 and the anchor where it was.
        assertEquals(-PI / 2, text.angle, 1e-9)
        assertEquals(place, Pair(text.x, text.y))
        val body = main.structure.drawMain.toScreen(text)
        // A drag that starts on the anchor moves the text 200 px down and keeps its angle.
        AppStart.drag(main, body.x.toFloat() to body.y.toFloat(), body.x.toFloat() to body.y.toFloat() + 100f, body.x.toFloat() to body.y.toFloat() + 200f)
        assertNotEquals(place.second, text.y, 1e-9)
        assertEquals(-PI / 2, text.angle, 1e-9)
    }

    @Test
    fun trimCutsTheTappedEndAtTheOtherBeam() {
        val main = startWithBeam()
        val beam = main.structure.beams.single()
        val start = Pair(beam.pi.x, beam.pi.y)
        // A vertical beam at screen x 350 crosses the line of the first beam beyond its end at x
        // 300.
        AppStart.drag(main, 350f to 200f, 350f to 300f, 350f to 400f)
        val other = main.structure.beams.last()
        // near the end of the beam, beside its end node
        tapOnBeam(main, 0.85, beam)
        menu(main, R.id.nav_trim)
        tapOnBeam(main, 0.5, other)
        // The tapped end goes to the other beam's x while the start stays, and here that end lies
        // past the old one.
        assertEquals(start, Pair(beam.pi.x, beam.pi.y))
        assertEquals(other.pi.x, beam.pj.x, 1e-9)
        // The beam is horizontal, so its length is the x distance from the unchanged start to the
        // other beam.
        assertEquals(other.pi.x - start.first, beam.length, 1e-9)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aNewStructureTakesBeamsAndLoads() {
        val main = AppStart.start()
        menu(main, R.id.nav_new_structure)
        AppStart.drag(main, 100f to 300f, 200f to 300f, 300f to 300f)
        // Native graphics mode gives the snapshot real pixels; the file is written under target/.
        AppStart.snapshot(main, File("target/new-structure.png"))
        simplySupport(main)
        menu(main, R.id.nav_load_distributed)
        tapOnBeam(main, 0.5)
        val case = main.structure.loadCase!!
        assertEquals(1, case.loads.size)
        // An empty message and a non-empty list of segments show that the calculation produced
        // results.
        assertEquals("", case.message)
        assertFalse(case.segments.isEmpty())
    }

    @Test
    fun aBeamEndingOnAnotherBeamIsJoinedToIt() {
        val main = startWithBeam()
        // With one snap point, the middle of the beam is where the second beam will end.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt(app.project.PrefKeys.snapPointsKey, 1).commit()
        main.applySetting(false)
        val lower = main.structure.beams.single()
        // Both ends of the lower beam get a hinge; neither gets a roller.
        for (end in listOf(0.0, 1.0)) {
            menu(main, R.id.nav_support_hinge)
            tapOnBeam(main, end)
        }
        val middle = main.structure.drawMain.toScreen(lower.pointAt(0.5))
        // Drawn from above down to just beside the middle, the upper beam ends on the lower one
        // and stands upright on it.
        AppStart.drag(main, middle.x + 5f to middle.y - 200f, middle.x + 5f to middle.y - 100f, middle.x + 5f to middle.y + 3f)
        val upper = main.structure.beams.last()
        menu(main, R.id.nav_load_force)
        // The force goes on the upper beam's start, which is its free top end.
        tapOnBeam(main, 0.0, upper)
        // The value is set to 10 by hand and the case is recalculated, so the check below can use
        // P = 10.
        main.structure.selectedForce!!.startValue = 10.0
        main.structure.recalculateAsync()
        main.structure.awaitCalculation()

        val case = main.structure.loadCase!!
        assertEquals("", case.message)
        // a side force P at height h: each hinge takes P/2 across and P·h/L along the beam's normal
        val h = upper.length
        for (x in listOf(lower.pi.x, lower.pj.x)) {
            // Each hinge's FEM node is found by its x, and vectorF holds three entries per node
            // with x and y first.
            val i = case.femNodes.indexOfFirst { Math.abs(it.x - x) < 1e-9 }
            // With P = 10, each reaction is hypot(5, 10·h/L); for example, h = 2 and L = 4 give
            // hypot(5, 5) ≈ 7.07.
            assertEquals(hypot(5.0, 10.0 * h / lower.length), hypot(case.vectorF[3 * i], case.vectorF[3 * i + 1]), 1e-6)
        }
    }

    /** As in the drawer's menu: hinge, hinge roller, then q = 10 kN/m over the whole beam, with M and δz shown. */
    @Test
    fun aSaggingBeamsDiagramLabelsLieOneDiagramHeightBelowIt() {
        val main = startWithBeam()
        simplySupport(main)
        menu(main, R.id.nav_load_distributed)
        tapOnBeam(main, 0.5)
        // The load is set to span the whole beam, with start 0 and length 1 as ratios, at 10 at
        // both ends.
        main.structure.selectedForce!!.also { it.start = 0.0; it.length = 1.0; it.startValue = 10.0; it.endValue = 10.0 }
        main.structure.showDeflectionZ = true
        main.structure.recalculateAsync()
        main.structure.awaitCalculation()
        val drawer = main.structure.drawMain
        // drawnTexts pairs each drawn label with its screen y, which is compared with the beam's y
        // below.
        val texts = AppStart.drawnTexts(main).toMap()
        // every value is ≤ 0, so the largest magnitude spans one diagram height below the beam
        val beamY = drawer.toScreen(main.structure.beams.single().pointAt(0.5)).y
        // One diagram height in pixels is loadScale model units measured along y through toScreen.
        val height = drawer.toScreen(0.0, 0.0).y - drawer.toScreen(0.0, drawer.loadScale).y
        val results = main.structure.loadCase!!.segments.map { it.result }
        val moment = results.minOf { it.moment.minValue }
        // Deflection is multiplied by its own scale before formatting, the same as its label.
        val deflection = results.minOf { it.deflectionZ.minValue * it.deflectionZ.scale }
        for (label in listOf(Settings.format(moment, Settings.decimals), Settings.format(deflection, 2))) {
            // Each label's y must lie one height below the beam, within 20 percent of that height.
            assertEquals(texts.toString(), height.toFloat(), texts.getValue(label) - beamY, height * 0.2f)
        }
    }
}
