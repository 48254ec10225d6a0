/*
 * Tests the load case list, the load combination list and the results screen, opened from the main
 * menu as a user would. Each test starts the app, builds any structure it needs in code, and opens
 * a list screen from the intent the menu sent. The list's ListView is measured and laid out by
 * hand before every row lookup. A dialog's fields are filled in and confirmed by confirm. The
 * screen's result is then handed back to main, which recalculates. Results are checked twice: as
 * numbers from the calculation, and as texts the surface draws, so a label must match the computed
 * value.
 */
package nl.renvara.framedesignbase.LoadCases

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.ListFragment
import app.design.Settings
import app.json.structure.Units
import app.loadcases.LoadCasesFragment
import app.project.NodeStorage
import app.project.ProjectPaths
import app.vallerio.Beam
import app.vallerio.Combination
import app.vallerio.CombinationItem
import app.vallerio.FemSolver
import app.vallerio.Hinge
import app.vallerio.Node
import app.vallerio.TStructure
import app.vallerio.ValleRio
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import nl.renvara.framedesignbase.AppStart
import nl.renvara.framedesignbase.Main.AMain
import nl.renvara.framedesignbase.Main.AResults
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The load case and load combination lists and the results screen, used from the app's start as a user does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoadCasesAndResultsTest {

    /**
     * Runs the tasks posted to the main looper, such as list refreshes and dialog work.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A 6 m beam on a hinge and a roller; q = 10 kN/m on the given case gives M = qL²/8 = 45 kNm. */
    private fun beamUnder(structure: TStructure, case: FemSolver) {
        // The nodes at x = 0 and x = 6 give the span L = 6 m.
        val beam = Beam(structure, Node(structure, false).also { it.setXY(0.0, 0.0) }, Node(structure, false).also { it.setXY(6.0, 0.0) })
        Hinge(structure, beam).also { it.type = Settings.ElementType.stHinge; it.position = 0.0 }
        Hinge(structure, beam).also { it.type = Settings.ElementType.stHingeRoller; it.position = 1.0 }
        // The load starts at 0, runs over length 1 and has equal end values. It is a uniform q =
        // 10 along the beam, whose positions run from 0 to 1 as the two hinges show.
        ValleRio(beam, case).also { it.type = Settings.ForceType.ftDistributed; it.start = 0.0; it.length = 1.0; it.startValue = 10.0; it.endValue = 10.0 }
        // Fitting the view makes the drawn frame hold the beam and its labels.
        structure.fitToView()
    }

    /**
     * The largest moment as the surface labels it: the calculation's value at the diagram's sample
     * nearest to midspan, M(x) = factor·q·x·(L - x)/2 there (qL²/8 = 45 kNm at midspan).
     */
    private fun assertLargestMoment(main: AMain, factor: Double) {
        // minPosition is relative, so multiplying by 6 gives x in metres.
        val texts = drawnTexts(main)
        val moment = main.structure.loadCase!!.segments.single().result.moment
        val x = 6.0 * moment.minPosition
        // Sagging moments come out negative, hence the minus sign. At the sample x = 3 the value
        // is 10·3·3/2 = 45. At x = 2.9 it is 44.95, still inside the 0.5·factor tolerance below.
        assertEquals(factor * 10.0 * x * (6.0 - x) / 2, -moment.minValue, 1e-6)
        assertEquals(factor * 45.0, -moment.minValue, factor * 0.5)
        // The label must use the same formatting as the value, so a rounding mismatch fails here.
        assertTrue(texts.toString(), texts.contains(Settings.format(moment.minValue, Settings.decimals)))
    }

    /** The texts of one frame of the surface. */
    private fun drawnTexts(main: AMain): List<String> = AppStart.drawnTexts(main).map { it.first }

    /** Taps a menu item of the main screen and starts the screen that it asks for. */
    private fun <A : Activity> open(main: AMain, item: Int, type: Class<A>): Pair<Intent, A> {
        main.binding.navigationView.menu.performIdentifierAction(item, 0)
        val intent = shadowOf(main).nextStartedActivity
        // This checks that the menu item started exactly the expected screen. The intent is
        // returned so back can answer it.
        assertEquals(type.name, intent.component!!.className)
        return intent to Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The screen has closed: its result goes back to the main screen, which calculates and saves. */
    private fun back(main: AMain, intent: Intent, screen: Activity) {
        assertTrue(screen.isFinishing)
        // Only the result code goes back to main; the data is null.
        shadowOf(main).receiveResult(intent, shadowOf(screen).resultCode, null)
        main.structure.awaitCalculation()
        idle()
    }

    private fun list(screen: FragmentActivity): ListView {
        // The list and combination screens each hold exactly one ListFragment; single() fails
        // otherwise.
        val list = (screen.supportFragmentManager.fragments.single() as ListFragment).listView
        // The list is laid out by hand at 1080 × 1800, so it has child views. Each call lays it
        // out again, so the rows follow the adapter's latest data.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1800)
        return list
    }

    private fun row(screen: FragmentActivity, position: Int): View {
        val list = list(screen)
        // Positions are adapter positions. The child index subtracts the first visible one.
        return list.getChildAt(position - list.firstVisiblePosition)
    }

    private fun tapRow(screen: FragmentActivity, position: Int) {
        val list = list(screen)
        // Passing the adapter's own id keeps any listener that reads the id consistent with the
        // row.
        list.performItemClick(row(screen, position), position, list.adapter.getItemId(position))
    }

    private fun tick(screen: FragmentActivity, position: Int, icon: Int) {
        // Tapping the row's icon, rather than the row, is what ticks it and starts the action mode
        // used below.
        row(screen, position).findViewById<View>(icon).performClick()
    }

    /** Taps the add button; the list draws the new row under the dialog. */
    private fun add(screen: FragmentActivity) {
        val content = screen.findViewById<ViewGroup>(android.R.id.content)
        (0 until content.childCount).map { content.getChildAt(it) }.single { it is ExtendedFloatingActionButton }.performClick()
        idle()
        // The list is laid out again, so the new row exists as a child view.
        list(screen)
    }

    /** Fills the latest dialog's fields (null leaves one as it is) and confirms it. */
    private fun confirm(vararg fields: String?) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val view = shadowOf(dialog).view
        // The dialog's view is either a single EditText or a LinearLayout of EditTexts. Field i
        // fills edit i.
        val edits = if (view is LinearLayout) (0 until view.childCount).map { view.getChildAt(it) as EditText } else listOf(view as EditText)
        // A null argument leaves that field's text as the dialog set it.
        fields.forEachIndexed { i, text -> if (text != null) edits[i].setText(text) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun cases(main: AMain) = open(main, R.id.nav_load_cases, ALoadCasesActivity::class.java)

    private fun combinations(main: AMain) = open(main, R.id.nav_load_combinations, ALoadCombinationListActivity::class.java)

    /**
     * actionMode!! fails if no row is ticked. The ticked rows are what the action applies to.
     */
    private fun LoadCasesFragment.action(id: Int) = adapter.actionMode!!.menu.performIdentifierAction(id, 0)

    private fun caseList(screen: FragmentActivity) = screen.supportFragmentManager.fragments.single() as LoadCasesFragment

    /** The text that a row shows in the given view. */
    private fun shown(screen: FragmentActivity, position: Int, view: Int) = row(screen, position).findViewById<TextView>(view).text.toString()

    @Test
    fun addsALoadCase() {
        val main = AppStart.start()
        val (_, screen) = cases(main)
        add(screen)
        confirm("Wind")
        // A fresh structure holds one case, LC1, and the new case is appended after it.
        assertEquals(listOf("LC1", "Wind"), main.structure.loadCases.map { it.caseName })
        assertEquals("Wind", shown(screen, 1, R.id.case_name))
    }

    @Test
    fun addingACaseWhileOneIsTickedEndsTheSelection() {
        val main = AppStart.start()
        val (_, screen) = cases(main)
        tick(screen, 0, R.id.case_icon)
        // Cancelling the add dialog while a case is ticked must end the action mode.
        add(screen)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // no edit is offered with no case selected
        assertEquals(null, caseList(screen).adapter.actionMode)
    }

    @Test
    fun renamesALoadCase() {
        val main = AppStart.start()
        val (_, screen) = cases(main)
        tick(screen, 0, R.id.case_icon)
        caseList(screen).action(R.id.action_edit)
        confirm("Dead load")
        assertEquals("Dead load", main.structure.loadCases[0].caseName)
    }

    @Test
    fun deletesTheTickedCasesButNotTheBuiltInSelfWeight() {
        val main = AppStart.start()
        val structure = main.structure
        val selfWeight = FemSolver(structure, false).also { it.isSelfWeight = true }
        val wind = FemSolver(structure, false)
        val combination = Combination(structure)
        combination.items.add(CombinationItem().also { it.loadCase = wind })
        val (_, screen) = cases(main)
        tick(screen, 1, R.id.case_icon)
        tick(screen, 2, R.id.case_icon)
        // Rows 1 and 2 are the self-weight case and wind, both ticked. Only wind is deleted. The
        // combination's item that pointed to wind goes with it.
        caseList(screen).action(R.id.action_delete)
        assertEquals(listOf(structure.loadCases[0], selfWeight), structure.loadCases)
        assertTrue(combination.items.isEmpty())
    }

    @Test
    fun picksTheActiveCaseAndTheSurfaceDrawsItsResults() {
        val main = AppStart.start()
        val structure = main.structure
        val wind = FemSolver(structure, false)
        beamUnder(structure, wind)
        val (intent, screen) = cases(main)
        // Row 1 is wind, which becomes the active case. back then recalculates, so the surface
        // draws wind's moment at factor 1.
        tapRow(screen, 1)
        assertSame(wind, structure.loadCase)
        back(main, intent, screen)
        assertLargestMoment(main, 1.0)
    }

    @Test
    fun addsRenamesAndDeletesCombinations() {
        val main = AppStart.start()
        val (_, screen) = combinations(main)
        add(screen)
        // Confirming the proposed name unchanged must not be taken as a duplicate name.
        confirm(null)
        // keeping the name that a new combination gets is no duplicate
        assertEquals(null, org.robolectric.shadows.ShadowToast.getLatestToast())
        add(screen)
        confirm(null)
        assertEquals(listOf("Combi1", "Combi2"), main.structure.annotations.map { it.name })
        // the header row sits above the combinations
        tick(screen, 2, R.id.load_combination_icon)
        val fragment = screen.supportFragmentManager.fragments.single() as ALoadCombinationListFragment
        fragment.adap.actionMode!!.menu.performIdentifierAction(R.id.action_rename, 0)
        confirm("ULS")
        assertEquals(listOf("Combi1", "ULS"), main.structure.annotations.map { it.name })
        tick(screen, 1, R.id.load_combination_icon)
        // Row 1 is now Combi1. Deleting it leaves ULS.
        fragment.adap.actionMode!!.menu.performIdentifierAction(R.id.action_delete, 0)
        assertEquals(listOf("ULS"), main.structure.annotations.map { it.name })
        add(screen)
        confirm("SLS")
        // Header, ULS, SLS: the new combination is at row 2.
        assertEquals("SLS", shown(screen, 2, R.id.load_combination_name))
    }

    /** Taps a combination's row (the header row sits above them) and starts the cases screen that it asks for. */
    private fun openCombination(list: FragmentActivity, position: Int): FragmentActivity {
        tapRow(list, position)
        val intent = shadowOf(list).nextStartedActivity
        // The extra carries the combination's index, which is its row minus the header.
        assertEquals(position - 1, intent.getIntExtra(LoadCasesFragment.itemIdKey(), -1))
        return Robolectric.buildActivity(ALoadCasesActivity::class.java, intent).setup().get()
    }

    @Test
    fun aCombinationsRowOpensItsCasesToPutInAndTakeOut() {
        val main = AppStart.start()
        val structure = main.structure
        val selfWeight = FemSolver(structure, false).also { it.isSelfWeight = true }
        Combination(structure)
        val second = Combination(structure)
        val screen = openCombination(combinations(main).second, 2)
        // The cases screen opened for a combination shows that combination's name as its title.
        assertEquals("Combi2", screen.title)
        tapRow(screen, 0)
        tapRow(screen, 1)
        // Tapping row 0, then row 1, adds LC1 and then the self-weight case, with factors 1.5 and
        // 1.3.
        assertEquals(listOf(1.5, 1.3), second.items.map { it.factor })
        // Tapping a case that is already in the combination takes it out again.
        tapRow(screen, 0)
        assertEquals(listOf(selfWeight), second.items.map { it.loadCase })
        tick(screen, 1, R.id.case_icon)
        caseList(screen).action(R.id.action_edit)
        // The second field of the edit dialog is the factor.
        confirm(null, "2")
        assertEquals(2.0, second.items.single().factor, 0.0)
        // an empty factor falls back to 1.0, as for a single entry
        tick(screen, 1, R.id.case_icon)
        caseList(screen).action(R.id.action_edit)
        confirm(null, "")
        assertEquals(1.0, second.items.single().factor, 0.0)
    }

    @Test
    fun appliesACombinationAsTheActiveCaseWithItsResultsDrawn() {
        val main = AppStart.start()
        val structure = main.structure
        val live = structure.loadCases[0]
        beamUnder(structure, live)
        // Factor 2 on the loaded case doubles the midspan moment to 90 kNm.
        Combination(structure).items.add(CombinationItem().also { it.loadCase = live; it.factor = 2.0 })
        val (intent, list) = combinations(main)
        val screen = openCombination(list, 1)
        shadowOf(screen).clickMenuItem(R.id.action_apply)
        // After Apply, the active case is a case named after the combination, and it is not one of
        // the load cases.
        assertEquals("Combi1", structure.loadCase!!.caseName)
        assertFalse(structure.loadCases.contains(structure.loadCase))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
        // The list screen is finished by hand, because back requires the screen to be finishing.
        list.finish()
        back(main, intent, list)
        assertLargestMoment(main, 2.0)
    }

    @Test
    fun resultSwitchesChooseTheDiagramsAndAreSavedWithTheStructure() {
        val main = AppStart.start()
        beamUnder(main.structure, main.structure.loadCase!!)
        main.binding.navigationView.menu.performIdentifierAction(R.id.nav_results, 0)
        val screen = Robolectric.buildActivity(AResults::class.java, shadowOf(main).nextStartedActivity).setup()
        // Each switch is clicked once. Afterwards the moment is off and shear and reactions are
        // on.
        for (switch in listOf(R.id.switchSnapEnabled, R.id.switchShowFrame, R.id.switchShowProfiles)) {
            screen.get().findViewById<View>(switch).performClick()
        }
        // Closing the screen triggers a calculation and a save. The wait and the idle let both end
        // before the saved file is read.
        screen.pause().stop().destroy()
        main.structure.awaitCalculation()
        idle()
        val saved = NodeStorage.loadStructure(File(ProjectPaths.workFilePath))!!
        assertEquals(listOf(false, true, true), listOf(saved.showMoment, saved.showShear, saved.showReactions))
        // V = R = qL/2 = 30 kN
        val texts = drawnTexts(main)
        assertFalse(texts.toString(), texts.any { it.startsWith("M") })
        // Shear ends at ±30 kN, and each support's reaction label reads 30 kN with its unit.
        assertTrue(texts.toString(), texts.containsAll(listOf("V[kN]", "-30.00", "30.00", "30.00 [kN]")))
    }

    @Test
    fun theReactionOfAnImposedDeflectionIsDrawn() {
        val main = AppStart.start()
        val structure = main.structure
        // A 3 m beam, so L³ = 27 in the force below.
        val beam = Beam(structure, Node(structure, false).also { it.setXY(0.0, 0.0) }, Node(structure, false).also { it.setXY(3.0, 0.0) })
        Hinge(structure, beam).also { it.type = Settings.ElementType.stFixed; it.position = 0.0 }
        Hinge(structure, beam).also { it.type = Settings.ElementType.stImposedDeflection; it.position = 1.0; it.displacementX = 0.01; it.displacementZ = 0.0 }
        structure.fitToView()
        structure.showReactions = true
        structure.recalculateAsync()
        structure.awaitCalculation()
        // both supports take the force 3EI·δ/L³ that holds the cantilever's tip 10 mm aside
        val force = Units.format(3 * beam.effectiveRotationalStiffness * 0.01 / 27.0, Settings.decimals, Units.forceUnit, Settings.showUnitsInForces)
        val texts = drawnTexts(main)
        assertFalse(texts.toString(), texts.contains("OOPS"))
        // Exactly two labels carry this force, one for each support.
        assertEquals(texts.toString(), 2, texts.count { it == force })
    }

    @Test
    fun theDeflectionLabelShowsMillimetres() {
        val main = AppStart.start()
        beamUnder(main.structure, main.structure.loadCase!!)
        main.structure.showMoment = false
        main.structure.showDeflectionZ = true
        main.structure.recalculateAsync()
        main.structure.awaitCalculation()
        // 5qL⁴/384EI at midspan, in mm as the report gives it; the label is the sample nearest to it
        val mm = 5 * 10.0 * Math.pow(6.0, 4.0) / (384 * main.structure.beams.single().effectiveRotationalStiffness) * 1000
        val deflection = main.structure.loadCase!!.segments.single().result.deflectionZ
        // The diagram's minimum times its scale is the label value in mm. It lies within 1 mm of
        // the formula.
        assertEquals(mm, -deflection.minValue * deflection.scale, 1.0)
        val texts = drawnTexts(main)
        // The label uses two decimals, not Settings.decimals.
        assertTrue(texts.toString(), texts.contains(Settings.format(deflection.minValue * deflection.scale, 2)))
    }
}
