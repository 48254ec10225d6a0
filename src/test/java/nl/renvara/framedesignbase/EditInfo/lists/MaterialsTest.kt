/*
 * Tests the materials list and the material editor through the helpers in ListScreens. Each test
 * starts the app with one selected beam, opens the materials screen from the main menu, and then
 * taps rows, action-bar items and the Add button. Assertions check two things: the structure's
 * decorations list, which is where these screens keep their Material objects, and the text the
 * list rows draw. The editor is built from the intent that the list started last. Its result
 * reaches the list only through receiveResult.
 */
package nl.renvara.framedesignbase.EditInfo.lists

import android.app.Activity
import android.graphics.Typeface
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.vallerio.Material
import nl.renvara.framedesignbase.EditInfo.AMaterialInfo
import nl.renvara.framedesignbase.EditInfo.AMaterials
import nl.renvara.framedesignbase.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The materials list and the material editor, from the main menu. */
@RunWith(RobolectricTestRunner::class)
class MaterialsTest {
    /**
     * JUnit makes a new instance for each test, so these initialisers rebuild the app and the
     * screen before every test. The order of the fields matters: open needs main, and list needs
     * the started screen.
     */
    private val main = startWithBeam()
    private val structure = main.structure
    private val screen = open(main, R.id.nav_materials, AMaterials::class.java)
    private val materials = screen.get()
    private val list = materials.findViewById<ListView>(R.id.list_view)

    /**
     * row idles the main looper first, so the adapter's pending layout has been done before the
     * cell's text is read.
     */
    private fun text(position: Int, id: Int) = row(list, position).findViewById<TextView>(id).text.toString()

    /**
     * Add appends the new material at the end of decorations and starts the editor on it. That
     * makes last() the new material, and next(materials, ...) picks up the editor.
     */
    private fun addMaterial(): Material {
        addButton(materials).performClick()
        return structure.decorations.last()
    }

    @Test
    fun listShowsTheMaterialsWithUnits() {
        // There is one row per decoration. On a fresh start that is the single default material,
        // S235.
        assertEquals(structure.decorations.size, list.count)
        assertEquals("S235", text(0, R.id.itemGrade))
        assertEquals("210000.00", text(0, R.id.itemModulus))
        assertEquals("[MPa]", text(0, R.id.itemModulusUnit))
        assertEquals("235.00", text(0, R.id.itemYieldStrength))
    }

    @Test
    fun addOpensTheEditorOnNewS235() {
        val added = addMaterial()
        assertEquals("NewS235", added.grade)
        val info = next(materials, AMaterialInfo::class.java).get()
        assertEquals("NewS235", info.findViewById<EditText>(R.id.materialGrade).text.toString())
        // Row 1 is the material just added, which no beam uses. Its grade is drawn in italic. A
        // row whose typeface is null counts as style 0.
        assertEquals(Typeface.ITALIC, row(list, 1).findViewById<TextView>(R.id.itemGrade).typeface?.style ?: 0)
    }

    @Test
    fun duplicateCopiesTheValuesAndOpensTheCopy() {
        // Changing the first material before duplicating shows that the copy takes the current
        // values, not the defaults.
        structure.decorations[0].yieldStrength = 355.0
        longTap(list, 0)
        action(materials, R.id.duplicate)
        // With one material in the list, the copy lands at index 1, right after its source.
        val copy = structure.decorations[1]
        assertEquals("S235(copy)", copy.grade)
        assertEquals(355.0, copy.yieldStrength, 0.0)
        val info = next(materials, AMaterialInfo::class.java).get()
        assertEquals("S235(copy)", info.findViewById<EditText>(R.id.materialGrade).text.toString())
    }

    @Test
    fun editChangesTheMaterialAndTheListShowsIt() {
        longTap(list, 0)
        action(materials, R.id.edit)
        val a = next(materials, AMaterialInfo::class.java).get()
        a.findViewById<EditText>(R.id.materialGrade).setText("S355")
        val values = listOf(R.id.materialEmod to 200000.0, R.id.materialFyd to 355.0, R.id.materialWeight to 77.0,
            R.id.materialThermalExpansion to 0.00001)
        type(a, values)
        // Save writes the typed values into the Material object the structure holds, and sets
        // RESULT_OK.
        a.findViewById<TextView>(R.id.buttonSave).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val m = structure.decorations[0]
        // The four typed numbers, in order, become modulus, yieldStrength, density and
        // thermalExpansion.
        assertEquals(values.map { it.second }, listOf(m.modulus, m.yieldStrength, m.density, m.thermalExpansion))
        // The list is stopped before the result arrives and restarted after it, as when the editor
        // covered it. The rows checked below must therefore come from that result-and-resume path.
        screen.pause().stop()
        shadowOf(materials).receiveResult(a.intent, Activity.RESULT_OK, null)
        screen.restart().start().resume()
        assertEquals("S355", text(0, R.id.itemGrade))
        assertEquals("355.00", text(0, R.id.itemYieldStrength))
    }

    @Test
    fun deleteRemovesAnUnusedMaterialOnly() {
        val added = addMaterial()
        // Row 1 is the new, unused material, so delete is visible. Removing it takes the list back
        // to one row.
        longTap(list, 1)
        assertTrue(actionMode(materials).menu.findItem(R.id.delete).isVisible)
        action(materials, R.id.delete)
        assertFalse(added in structure.decorations)
        assertEquals(1, list.count)

        // Row 0 is the beam's material: delete is hidden, and performing it anyway leaves both the
        // structure and the list at one material.
        longTap(list, 0)
        assertFalse(actionMode(materials).menu.findItem(R.id.delete).isVisible)
        action(materials, R.id.delete)
        assertEquals(1, structure.decorations.size)
    }

    @Test
    fun selectOccurrencesSelectsTheBeamsThatUseIt() {
        // Clearing first proves that the selection afterwards comes from the action and not from
        // the drag in startWithBeam.
        structure.clearSelection()
        tap(list, 0)
        action(materials, R.id.selectOccurrences)
        assertEquals(structure.beams, structure.selectedBeams)
        assertTrue(materials.isFinishing)
    }

    @Test
    fun tapAssignsTheMaterialToTheSelectedBeams() {
        val added = addMaterial()
        // A plain tap, with the beam still selected, assigns the material to it, sets RESULT_OK
        // and finishes the screen.
        tap(list, 1)
        assertSame(added, structure.beams[0].material)
        assertEquals(Activity.RESULT_OK, shadowOf(materials).resultCode)
        assertTrue(materials.isFinishing)
    }

    @Test
    fun anEmptyGradeKeepsTheGradeAndAGoneMaterialClosesTheEditor() {
        addMaterial()
        val info = next(materials, AMaterialInfo::class.java).get()
        // Saving an empty grade keeps the grade the material had.
        info.findViewById<EditText>(R.id.materialGrade).setText("")
        info.findViewById<TextView>(R.id.buttonSave).performClick()
        assertEquals("NewS235", structure.decorations[1].grade)
        // Index 5 points past the two materials, so the editor finishes as soon as it is set up.
        val gone = Robolectric.buildActivity(AMaterialInfo::class.java, info.intent.putExtra("materialIndex", 5)).setup().get()
        assertTrue(gone.isFinishing)
    }
}
