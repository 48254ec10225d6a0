/*
 * Round-trips a portal frame through NodeStorage and checks that every part comes back, that undo
 * restores the state saved before the last change, and that the solved frame renders to HTML, SVG
 * and a formula page. frame() builds the fixture each test starts from. saveAndLoad writes it with
 * saveStructure and reads it back from ProjectPaths.workFilePath, so the load test depends on
 * saveStructure writing there.
 */
package app.json.structure

import app.design.Settings
import app.drawing.SvgCanvas
import app.project.NodeStorage
import app.project.ProjectPaths
import app.vallerio.Beam
import app.vallerio.Combination
import app.vallerio.CombinationItem
import app.vallerio.FemSolver
import app.vallerio.Hinge
import app.vallerio.Material
import app.vallerio.Node
import app.vallerio.Section
import app.vallerio.Support
import app.vallerio.TStructure
import app.vallerio.ValleRio
import model.LengthUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Saving and loading structure files, undo, and the HTML and SVG exports. */
@RunWith(RobolectricTestRunner::class)
class StructureFileTest {

    /** A portal frame with every kind of part, as the editors would leave it. */
    private fun frame(): TStructure {
        // The assertions below expect 4 nodes, 3 beams, 3 hinges and 2 load cases from this
        // builder, so each part made with s as its first argument must end up in s's lists.
        val s = TStructure(true)
        fun node(x: Double, y: Double) = Node(s, false).also { it.setXY(x, y) }
        val steel = Material(s).also { it.grade = "S355"; it.name = "steel.xml"; it.yieldStrength = 355.0 }
        val profile = Section(s).also { it.name = "IPE200"; it.area = 2850.0; it.inertiaStrong = 1.943e7 }
        // The portal's corners: a and d on the ground 5 apart, b and c at height 3, so left and
        // right are the columns and top is the 5-long girder.
        val a = node(0.0, 0.0); val b = node(0.0, 3.0); val c = node(5.0, 3.0); val d = node(5.0, 0.0)
        val left = Beam(s, a, b)
        // Only the girder gets a material, a profile and a label, which lets the load test
        // recognise it as beams[1] by creation order.
        val top = Beam(s, b, c).also { it.material = steel; it.profile = profile; it.label = "girder" }
        val right = Beam(s, c, d)
        // One hinge of each of three types, with the spring at position 1.0 and stiffness 500, so
        // the sorted type list and the stiffness check after loading cover all three.
        Hinge(s, left).also { it.type = Settings.ElementType.stFixed }
        Hinge(s, right).also { it.type = Settings.ElementType.stSpring; it.position = 1.0; it.stiffnessZ = 500.0 }
        Hinge(s, top).also { it.type = Settings.ElementType.stInternalHinge; it.position = 0.5 }
        // The structure starts with the dead load case; the FemSolver built on s becomes the
        // second, wind, so after loading loadCases[0] is dead and loadCases[1] is wind.
        val dead = s.loadCase!!
        ValleRio(top, dead).also { it.type = Settings.ForceType.ftDistributed; it.start = 0.0; it.length = 1.0; it.startValue = 4.0; it.endValue = 6.0 }
        val wind = FemSolver(s, false)
        ValleRio(left, wind).also { it.type = Settings.ForceType.ftForce; it.start = 1.0; it.startValue = 2.0; it.angle = 0.0 }
        ValleRio(top, wind).also { it.type = Settings.ForceType.ftTemperature; it.start = 0.0; it.length = 1.0; it.startTemperature = 30.0; it.endTemperature = 10.0 }
        Combination(s).also { combi ->
            combi.items.add(CombinationItem().also { it.loadCase = dead; it.factor = 1.35 })
            combi.items.add(CombinationItem().also { it.loadCase = wind; it.factor = 1.5 })
        }
        Support(s).also { it.label = "portal"; it.setXY(2.5, 4.0); it.angle = 0.5 }
        s.showShear = true
        s.showMomentStress = true
        return s
    }

    private fun saveAndLoad(s: TStructure): TStructure {
        NodeStorage.saveStructure(s)
        return NodeStorage.loadStructure(File(ProjectPaths.workFilePath))!!
    }

    @Test
    fun aSavedStructureLoadsBackWithAllItsParts() {
        val loaded = saveAndLoad(frame())

        assertEquals(4, loaded.nodes.size)
        assertEquals(3, loaded.beams.size)
        // Beams come back in creation order, so left, top, right puts the girder second.
        val top = loaded.beams[1]
        assertEquals("girder", top.label)
        assertEquals("IPE200", top.profile.name)
        assertEquals("S355", top.material.grade)
        assertEquals("steel.xml", top.material.name)
        // Hinge order after loading is not asserted, so the types are sorted by ordinal before
        // comparing.
        assertEquals(listOf(Settings.ElementType.stFixed, Settings.ElementType.stInternalHinge, Settings.ElementType.stSpring),
            loaded.hinges.map { it.type }.sortedBy { it.ordinal })
        assertEquals(500.0, loaded.hinges.first { it.type == Settings.ElementType.stSpring }.stiffnessZ, 0.0)
        assertEquals(2, loaded.loadCases.size)
        val distributed = loaded.loadCases[0].loads.single()
        assertEquals(6.0, distributed.endValue, 0.0)
        assertEquals(30.0, loaded.loadCases[1].loads.first { it.type == Settings.ForceType.ftTemperature }.startTemperature, 0.0)
        assertEquals(listOf(1.35, 1.5), loaded.annotations.single().items.map { it.factor })
        // Identity, not equality: loading must relink the combination item to the loaded wind case
        // object itself.
        assertTrue(loaded.annotations.single().items[1].loadCase === loaded.loadCases[1])
        assertEquals("portal", loaded.texts.single().label)
        // the display switches come back under the names they are kept under
        assertTrue(loaded.showShear)
        assertTrue(loaded.showMomentStress)
    }

    @Test
    fun undoGoesBackToTheStateBeforeTheLastChange() {
        val s = frame()
        NodeStorage.saveStructure(s)
        // A fourth beam, the diagonal from a to c, is saved, so undo must return the three-beam
        // state saved just before it.
        Beam(s, s.nodes[0], s.nodes[2])
        NodeStorage.saveStructure(s)

        assertEquals(3, NodeStorage.undoLastChange()!!.beams.size)
    }

    @Test
    fun reportAndPicturesOfASolvedStructure() {
        val s = frame()
        // Every load case must solve before the report is checked; a failing case's message
        // becomes the assertion message.
        for (case in s.loadCases) assertTrue(case.message, case.calculate())

        val html = HtmlReport.toHtml(s)
        for (part in listOf("<h2>Beams</h2>", "IPE200", "S355", "LC1", "css/pretty.css")) {
            assertTrue(part, html.contains(part))
        }
        assertTrue(html.contains("<svg"))
        val svg = SvgCanvas.picture(s)
        assertTrue(svg.startsWith("<svg") && svg.contains("<line"))
        val formulas = BeamHtmlWriter.toHtml(s.beams, s.loadCases[0])
        assertTrue(formulas.contains("l_{beam}"))
        // in feet and kips the girder's EA, 598500 kN, shows in the pounds of its column
        Units.setUnits(LengthUnit.FT_KIPS)
        try {
            assertTrue(HtmlReport.toHtml(s).contains(Settings.formatNumber(5.985e8 * 0.224809, Settings.valueUnit)))
        } finally {
            Units.setUnits(LengthUnit.M_KN)
        }
    }
}
