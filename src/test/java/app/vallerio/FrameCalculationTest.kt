/*
 * Builds small frames in code from nodes, beams, supports and loads on a fresh TStructure, runs
 * the load case's calculate, and compares reactions, displacements and diagram values with
 * textbook beam formulas. The helpers node, support, supportedBeam, pointLoad and uniformLoad add
 * elements to the structure or to a given case, and positions along a beam are fractions from 0.0
 * at its start to 1.0 at its end. Results are read in two ways: from the solver vectors vectorF
 * and vectorU, with three entries per FEM node found by femIndex, or from the per-segment result
 * diagrams. Every test checks that calculate succeeds before it reads any result, except the
 * unstable one.
 */
package app.vallerio

import app.design.Settings
import app.drawing.Beam2DDrawer
import app.drawing.SvgCanvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs
import kotlin.math.hypot

/** The frame calculation, checked against hand results. */
class FrameCalculationTest {

    /** A structure on a drawer of a 800 x 600 screen of density 1, as the main screen gives it. */
    private fun newStructure(): TStructure = TStructure(true).also {
        // The drawer is given the structure it draws. The unstable test reads its error text
        // through drawMain's global, so every structure needs one.
        it.drawMain = Beam2DDrawer(it, 800, 600, 1f, SvgCanvas(it))
    }

    private fun node(structure: TStructure, x: Double, y: Double): Node =
        Node(structure, false).also { it.setXY(x, y) }

    /**
     * Position is a fraction of the beam, so 0.0 puts the support on the start node and 1.0 on the
     * end node.
     */
    private fun support(structure: TStructure, beam: Beam, type: Settings.ElementType, position: Double): Hinge =
        Hinge(structure, beam).also {
            it.type = type
            it.position = position
        }

    /**
     * Finds the first FEM node whose x lies within 1e-9 of x. All beams it is used on lie on y =
     * 0, so x alone picks the node. With no match it returns -1, and the vector reads that follow
     * then fail with an index error.
     */
    private fun femIndex(case: FemSolver, x: Double): Int =
        case.femNodes.indexOfFirst { abs(it.x - x) < 1e-9 }

    @Test
    fun simplySupportedBeamUnderUniformLoad() {
        val structure = newStructure()
        val span = 6.0
        val q = 10.0
        val beam = supportedBeam(structure, span)
        val case = structure.loadCase!!
        val load = ValleRio(beam, case)
        load.type = Settings.ForceType.ftDistributed
        load.start = 0.0
        // Start 0 and length 1 are fractions of the beam, so the load covers the whole 6 m span.
        load.length = 1.0
        load.startValue = q
        load.endValue = q
        structure.fitToView()

        assertTrue(case.message, case.calculate())

        for (x in listOf(0.0, span)) {
            val i = femIndex(case, x)
            // hypot of the x and y entries gives the reaction's size whatever its sign or
            // direction: 10 · 6 / 2 = 30 at each support.
            assertEquals(q * span / 2, hypot(case.vectorF[3 * i], case.vectorF[3 * i + 1]), 1e-6)
        }
        // The test expects redA's largest magnitude to be qL²/8 = 10 · 36 / 8 = 45.
        assertEquals(q * span * span / 8, beam.getFemResult(case).redA.maxAbs, 1e-3)
        // the shear is ∓qL/2 at the ends: it changes by the whole load qL over the span
        val shear = beam.getFemResult(case).redB
        assertEquals(q * span / 2, -shear.startValue, 1e-6)
        assertEquals(q * span / 2, shear.endValue, 1e-6)
    }

    @Test
    fun aColumnCarriesItsTopLoadAsNormalForce() {
        val structure = newStructure()
        val p = 8.0
        val column = Beam(structure, node(structure, 0.0, 0.0), node(structure, 0.0, 3.0))
        support(structure, column, Settings.ElementType.stFixed, 0.0)
        val load = ValleRio(column, structure.loadCase!!)
        load.type = Settings.ForceType.ftForce
        // Start 1.0 puts the force on the top node at (0, 3). With angle 0, the test expects the
        // whole 8 to appear as normal force.
        load.start = 1.0
        load.angle = 0.0
        load.startValue = p

        val case = structure.loadCase!!
        assertTrue(case.message, case.calculate())
        // N = P along the whole column; the end values are those of the diagram
        val normal = case.segments.single().result.normal
        // abs leaves the sign convention for compression unchecked; only the size 8 is compared.
        assertEquals(p, abs(normal.samples.first()), 1e-6)
        assertEquals(normal.samples.first(), normal.startValue, 1e-9)
        assertEquals(normal.samples.last(), normal.endValue, 1e-9)
    }

    @Test
    fun cantileverWithEndLoad() {
        val structure = newStructure()
        val length = 3.0
        val p = 5.0
        val beam = Beam(structure, node(structure, 0.0, 0.0), node(structure, length, 0.0))
        support(structure, beam, Settings.ElementType.stFixed, 0.0)
        val case = structure.loadCase!!
        val load = ValleRio(beam, case)
        load.type = Settings.ForceType.ftForce
        load.start = 1.0
        load.startValue = p

        assertTrue(case.message, case.calculate())

        val fixed = femIndex(case, 0.0)
        // The third entry at the fixed node is checked against the clamping moment P·L = 5 · 3 =
        // 15.
        assertEquals(p * length, abs(case.vectorF[3 * fixed + 2]), 1e-6)
        val tip = femIndex(case, length)
        val ei = beam.effectiveRotationalStiffness
        // Tip deflection P·L³/(3EI) = 5 · 27 / (3EI) = 45/EI, compared with an absolute tolerance
        // of 1e-9.
        assertEquals(p * length * length * length / (3 * ei), abs(case.vectorU[3 * tip + 1]), 1e-9)
    }

    @Test
    fun aSegmentHingedAtItsStartTurnsThereAsACantileverTip() {
        // fixed at both ends with an internal hinge in the middle: each half is a cantilever of
        // length a under q, whose tip turns by qa³/6EI
        val structure = newStructure()
        val a = 3.0
        val q = 10.0
        val middle = node(structure, a, 0.0)
        val left = Beam(structure, node(structure, 0.0, 0.0), middle)
        val right = Beam(structure, middle, node(structure, 2 * a, 0.0))
        support(structure, left, Settings.ElementType.stFixed, 0.0)
        // Position 0.0 on the right beam puts the internal hinge on the shared middle node, which
        // releases the rotation between the halves.
        support(structure, right, Settings.ElementType.stInternalHinge, 0.0)
        support(structure, right, Settings.ElementType.stFixed, 1.0)
        val case = structure.loadCase!!
        uniformLoad(left, case, q)
        uniformLoad(right, case, q)

        assertTrue(case.message, case.calculate())
        val rotation = case.segments.single { it.parentBeam === right }.result.rotation
        // The first sample of the right segment is at the hinge: 10 · 27 / (6EI) = 45/EI.
        assertEquals(q * a * a * a / (6 * right.effectiveRotationalStiffness), abs(rotation.samples.first()), 1e-9)
    }

    @Test
    fun aBarPinnedOntoACantileverTipRunsFromTheTipToItsMovedSupport() {
        // a bar under q, pinned onto a cantilever's tip and onto a support that moves 10 mm along
        // its own axis, across the bar
        val structure = newStructure()
        val tip = node(structure, 3.0, 0.0)
        val cantilever = Beam(structure, node(structure, 0.0, 0.0), tip)
        val bar = Beam(structure, tip, node(structure, 6.0, 0.0))
        support(structure, cantilever, Settings.ElementType.stFixed, 0.0)
        support(structure, bar, Settings.ElementType.stInternalHinge, 0.0)
        support(structure, bar, Settings.ElementType.stInternalHinge, 1.0)
        // The imposed support sits on the bar's far node and is given a 0.01 displacement along
        // its own x axis and none along z.
        support(structure, bar, Settings.ElementType.stImposedDeflection, 1.0).also { it.displacementX = 0.01; it.displacementZ = 0.0 }
        val case = structure.loadCase!!
        uniformLoad(bar, case, 10.0)

        assertTrue(case.message, case.calculate())
        val tipDeflection = case.segments.single { it.parentBeam === cantilever }.result.deflectionZ.samples.last()
        val deflection = case.segments.single { it.parentBeam === bar }.result.deflectionZ
        // Across the pinned joint the deflection stays continuous: the bar starts at the
        // cantilever tip's deflection.
        assertEquals(tipDeflection, deflection.samples.first(), 1e-12)
        // The bar's last sample is the imposed 0.01 itself, so the support's x displacement shows
        // up directly as deflectionZ.
        assertEquals(0.01, deflection.samples.last(), 1e-12)
    }

    @Test
    fun everyUtilizationTakesTheSafetyFactor() {
        val structure = newStructure()
        structure.safetyFactor = 1.5
        val beam = supportedBeam(structure)
        val case = structure.loadCase!!
        pointLoad(beam, case, 10.0)

        assertTrue(case.message, case.calculate())
        val result = case.segments.first().result
        val fy = beam.material.yieldStrength
        for (k in result.totalStress.samples.indices) {
            // Each check sample is 1.5 · |stress| / fy. For example, a moment stress of 100 with
            // fy = 300 gives 0.5.
            assertEquals(1.5 * abs(result.momentStress.samples[k]) / fy, result.momentCheck.samples[k], 1e-12)
            // Unlike the moment check, the total check keeps the sign of totalStress.
            assertEquals(1.5 * result.totalStress.samples[k] / fy, result.totalCheck.samples[k], 1e-12)
        }
    }

    @Test
    fun beamWithoutSupportsGivesTheUnstableError() {
        val structure = newStructure()
        val beam = Beam(structure, node(structure, 0.0, 0.0), node(structure, 4.0, 0.0))
        val case = structure.loadCase!!
        // The load keeps its default type; only its value is set, and it must not be zero.
        ValleRio(beam, case).startValue = 1.0

        assertFalse(case.calculate())
        // The failure is reported through the message, which must equal the app's
        // unstable-calculation text.
        assertEquals(structure.drawMain.getGlobal().getString(model.ErrorKeys.error_calculation_unstable), case.message)
    }

    /** A simply supported beam: a hinge at its start, a roller at its end. */
    private fun supportedBeam(structure: TStructure, span: Double = 4.0): Beam {
        val beam = Beam(structure, node(structure, 0.0, 0.0), node(structure, span, 0.0))
        support(structure, beam, Settings.ElementType.stHinge, 0.0)
        support(structure, beam, Settings.ElementType.stHingeRoller, 1.0)
        return beam
    }

    private fun pointLoad(beam: Beam, case: FemSolver, p: Double) = ValleRio(beam, case).also {
        it.type = Settings.ForceType.ftForce
        it.start = 0.5
        it.startValue = p
    }

    private fun uniformLoad(beam: Beam, case: FemSolver, q: Double) = ValleRio(beam, case).also {
        it.type = Settings.ForceType.ftDistributed
        it.start = 0.0
        it.length = 1.0
        it.startValue = q
        it.endValue = q
    }

    private fun verticalReactions(case: FemSolver): Double =
        listOf(0.0, 4.0).sumOf { x -> femIndex(case, x).let { hypot(case.vectorF[3 * it], case.vectorF[3 * it + 1]) } }

    @Test
    fun aCombinationCarriesTheFactoredLoadsOfItsCases() {
        val structure = newStructure()
        val beam = supportedBeam(structure)
        val dead = structure.loadCase!!
        // A second case on the same structure; the combination below takes loads from both cases.
        val live = FemSolver(structure, false)
        pointLoad(beam, dead, 10.0)
        pointLoad(beam, live, 4.0)
        val combination = Combination(structure)
        combination.items.add(CombinationItem().also { it.loadCase = dead; it.factor = 1.35 })
        combination.items.add(CombinationItem().also { it.loadCase = live; it.factor = 1.5 })

        // Builds a new case from the items. Expected total: 1.35 · 10 + 1.5 · 4 = 13.5 + 6 = 19.5.
        val combined = combination.toLoadCase()
        assertTrue(combined.message, combined.calculate())
        assertEquals(1.35 * 10.0 + 1.5 * 4.0, verticalReactions(combined), 1e-6)
        // the source cases keep their own loads
        assertEquals(10.0, dead.loads.single().startValue, 0.0)
    }

    @Test
    fun selfWeightLoadsEveryBeamWithItsWeight() {
        val structure = newStructure()
        val beam = supportedBeam(structure)
        val case = structure.loadCase!!
        // No loads are added; the only load is the beam's own weight.
        case.isSelfWeight = true

        assertTrue(case.message, case.calculate())
        // The test expects the reactions to sum to massPerLength times the 4 m span, with no
        // further factor applied.
        assertEquals(beam.massPerLength() * 4.0, verticalReactions(case), 1e-6)
    }

    @Test
    fun anImposedDeflectionBendsACantilever() {
        val structure = newStructure()
        val length = 3.0
        val beam = Beam(structure, node(structure, 0.0, 0.0), node(structure, length, 0.0))
        support(structure, beam, Settings.ElementType.stFixed, 0.0)
        // the support's own axes: x along the support, which points down, z across it
        support(structure, beam, Settings.ElementType.stImposedDeflection, 1.0).also {
            it.displacementX = 0.01
            it.displacementZ = 0.0
        }
        val case = structure.loadCase!!

        assertTrue(case.message, case.calculate())
        val fixed = femIndex(case, 0.0)
        val ei = beam.effectiveRotationalStiffness
        // the force that holds the tip 10 mm aside is 3EI·δ/L³, the moment at the support 3EI·δ/L²
        assertEquals(3 * ei * 0.01 / (length * length), abs(case.vectorF[3 * fixed + 2]), 1e-6)
    }
}
