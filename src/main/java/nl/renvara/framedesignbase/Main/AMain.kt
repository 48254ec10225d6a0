/*
 * Builds the main screen from the drawer layout, registers the result launchers, applies the theme
 * and loads the last project. The structure is always read through the presenter, which is set
 * later by setStructurePresenter or by setPresenter, so drawing, menu commands and the Document
 * wrapper need a presenter in place first. A drawer item is dispatched to the presenter, an export
 * or another screen, and the surface is then redrawn. The ViewContract members give the presenter
 * the preferences, short hints, redraws and the unit title.
 */
package nl.renvara.framedesignbase.Main

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceManager
import app.contract.PresenterContract
import app.contract.ViewContract
import app.databinding.DrawerMainBinding
import app.design.Settings
import app.drawing.Beam2DDrawer
import app.drawing.SvgCanvas
import app.json.structure.BeamHtmlWriter
import app.json.structure.HtmlReport
import app.json.structure.Units
import app.presenter.StructurePresenter
import app.project.NodeStorage
import app.project.PrefKeys
import app.project.ProjectPaths
import app.project.ThemeState
import app.vallerio.TStructure
import nl.renvara.framedesignbase.BaseActivity
import nl.renvara.framedesignbase.Document
import nl.renvara.framedesignbase.MyApp
import nl.renvara.framedesignbase.R
import java.io.File

/**
 * The main screen: the structure drawn on the surface, edited by touch, and a navigation drawer
 * with the editing commands, the files and exports, and the other screens.
 */
class AMain : BaseActivity(), ViewContract {
    /**
     * Assigned at the start of onCreate; every member that touches the surface or drawer must run
     * after that.
     */
    lateinit var binding: DrawerMainBinding
    /**
     * A screen started through this launcher always leads to a recalculation, a save and a redraw
     * on return, whatever its result code, because the callback ignores the result.
     */
    lateinit var editLauncher: ActivityResultLauncher<Intent>
    lateinit var proLauncher: ActivityResultLauncher<Boolean>
    private lateinit var presenter: StructurePresenter
    /**
     * Wraps this activity; its getters read structure, so they only work once a presenter is set.
     */
    val document = Document(this)

    /**
     * Reading this before presenter is assigned throws UninitializedPropertyAccessException,
     * because presenter is lateinit.
     */
    val structure: TStructure
        get() = presenter.structure

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DrawerMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        MyApp.mainActivity = this
        binding.mainSurface.myActivity = this
        // An editor changes the structure in place: it is calculated again, saved and redrawn.
        editLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            structure.recalculateAsync()
            NodeStorage.saveStructure(structure)
            binding.mainSurface.invalidate()
        }
        // No screen of the app is limited to Pro, so a reward earned in the offer is not kept.
        proLauncher = registerForActivityResult(PurchaseOrRewardVideo.RewardVideoContract()) { }
        ThemeState.applyThemePreference()
        PrefKeys.loadLastProject(this)
        // The drawer closes first; the return value of onNavigationItem tells the view whether the
        // item was handled.
        binding.navigationView.setNavigationItemSelectedListener { item ->
            binding.drawerLayout.closeDrawers()
            onNavigationItem(item)
        }
    }

    fun getController(): StructurePresenter = presenter

    fun getModel(): Document = document

    fun model(): Document = document

    /** Shows a structure: it gets a drawer that paints on this screen's surface. */
    fun setStructurePresenter(structurePresenter: StructurePresenter) {
        presenter = structurePresenter
        val surface = binding.mainSurface
        val metrics = resources.displayMetrics
        // Before the first layout pass the surface reports width 0, so the display size stands in:
        // on a 1080-pixel-wide display the drawer is created 1080 wide.
        val width = if (surface.width > 0) surface.width else metrics.widthPixels
        val height = if (surface.height > 0) surface.height else metrics.heightPixels
        // The FrameRenderer given here is what renderer() later looks for in canvasDrawer, so the
        // show*Editor calls depend on this line.
        structure.drawMain = Beam2DDrawer(structure, width, height, metrics.density, FrameRenderer(structure))
        // Loaded after the drawer exists.
        presenter.loadSettings()
    }

    /** A setting has changed: it is loaded again and, for a full load, so is the theme. */
    fun applySetting(fullLoad: Boolean) {
        presenter.loadSettings()
        if (fullLoad) ThemeState.applyThemePreference()
        binding.mainSurface.invalidate()
    }

    /**
     * The cast is safe, so when canvasDrawer is not a FrameRenderer this returns null and the
     * show*Editor methods do nothing.
     */
    private fun renderer(): FrameRenderer? = structure.drawMain.canvasDrawer as? FrameRenderer

    fun showBeamEditor() {
        renderer()?.showBeamEditor()
    }

    fun showSupportEditor() {
        renderer()?.showSupportEditor()
    }

    fun showForceEditor() {
        // A selected text is edited in the text editor; the surface sends it here with the loads.
        if (structure.selectedText != null) {
            editLauncher.launch(Intent(this, nl.renvara.framedesignbase.EditInfo.AChangeAnnotation::class.java))
            return
        }
        renderer()?.showForceEditor()
    }

    fun showDefaultMenu() {
        binding.drawerLayout.openDrawer(Gravity.START)
    }

    private fun onNavigationItem(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_support_hinge -> presenter.applySupport(Settings.ElementType.stHinge)
            R.id.nav_support_fixed -> presenter.applySupport(Settings.ElementType.stFixed)
            R.id.nav_support_fixed_roller -> presenter.applySupport(Settings.ElementType.stFixedRoller)
            R.id.nav_support_internal_hinge -> presenter.applySupport(Settings.ElementType.stInternalHinge)
            R.id.nav_support_hinge_roller -> presenter.applySupport(Settings.ElementType.stHingeRoller)
            R.id.nav_support_inspection_point -> presenter.applySupport(Settings.ElementType.stExtraFemLoc)
            R.id.nav_support_imposed_deflection -> presenter.applySupport(Settings.ElementType.stImposedDeflection)
            R.id.nav_support_spring -> presenter.applySupport(Settings.ElementType.stSpring)
            R.id.nav_support_fixed_free -> presenter.applySupport(Settings.ElementType.stFixedFree)
            R.id.nav_load_force -> presenter.applyForce(Settings.ForceType.ftForce)
            R.id.nav_load_moment -> presenter.applyForce(Settings.ForceType.ftMoment)
            R.id.nav_load_distributed -> presenter.applyForce(Settings.ForceType.ftDistributed)
            R.id.nav_load_temperature -> presenter.applyForce(Settings.ForceType.ftTemperature)
            R.id.nav_load_elongation -> presenter.applyForce(Settings.ForceType.ftElongation)
            R.id.nav_text -> presenter.switchToText()
            R.id.nav_trim -> presenter.enterTrimMode()
            R.id.nav_select_rectangle -> presenter.resetSelection()
            // Toggles move mode: choosing the item while in MOVE sets NONE, and choosing it in any
            // other mode sets MOVE.
            R.id.nav_move -> presenter.setMoveMode(
                if (structure.editMode == TStructure.EditMode.MOVE) TStructure.EditMode.NONE else TStructure.EditMode.MOVE
            )
            R.id.nav_copy -> presenter.copyToBeam()
            R.id.nav_delete -> presenter.deleteSelection()
            R.id.nav_reverse_beam -> presenter.reverseSelectedBeam()
            R.id.nav_undo -> presenter.restoreFromView()
            R.id.nav_new_structure -> PrefKeys.createNewStructure(this)
            R.id.nav_export_html -> {
                // Both files are written under the same work data path; the formulas file is
                // skipped when there is no active load case.
                export("report.html", HtmlReport.toHtml(structure))
                // beside it, the formulas of each beam in the active load case
                structure.loadCase?.let { export("formulas.html", BeamHtmlWriter.toHtml(structure.beams, it)) }
            }
            R.id.nav_export_svg -> export("structure.svg", SvgCanvas.picture(structure))
            R.id.nav_screenshot -> {
                val path = ProjectPaths.workDataPath + "screenshot.png"
                // A toast confirms the save only when saveScreenshot returns true; a failed save
                // shows nothing.
                if (binding.mainSurface.saveScreenshot(path))
                    Toast.makeText(this, getString(R.string.exportSaved, path), Toast.LENGTH_LONG).show()
            }
            // screens of the edit dialogs (nodes, scale, multi-copy, text, calculator)
            R.id.nav_nodes -> startActivity(Intent(this, nl.renvara.framedesignbase.EditInfo.ANodesEdit::class.java))
            R.id.nav_scale -> startActivity(Intent(this, nl.renvara.framedesignbase.EditInfo.AScaleStructure::class.java))
            R.id.nav_multi_copy -> startActivity(Intent(this, nl.renvara.framedesignbase.EditInfo.AMultiCopyBeam::class.java))
            R.id.nav_calculator -> startActivity(Intent(this, nl.renvara.framedesignbase.EditInfo.ACalculator::class.java))
            // Materials and profiles go through editLauncher because they change the structure;
            // screens opened with startActivity do not trigger a recalculation or a save on
            // return.
            R.id.nav_materials -> editLauncher.launch(Intent(this, nl.renvara.framedesignbase.EditInfo.AMaterials::class.java))
            R.id.nav_profiles -> editLauncher.launch(Intent(this, nl.renvara.framedesignbase.EditInfo.AProfiles::class.java))
            //
            // screens of the load cases and load combinations, and the results
            R.id.nav_load_cases -> editLauncher.launch(
                Intent(this, nl.renvara.framedesignbase.LoadCases.ALoadCasesActivity::class.java)
                    .putExtra(app.loadcases.LoadCasesFragment.itemIdKey(), -1)
            )
            R.id.nav_load_combinations -> editLauncher.launch(
                Intent(this, nl.renvara.framedesignbase.LoadCases.ALoadCombinationListActivity::class.java)
            )
            R.id.nav_results -> startActivity(Intent(this, AResults::class.java))
            //
            // screens of the projects
            R.id.nav_projects -> startActivity(Intent(this, nl.renvara.framedesignbase.Project.AFileProjectListActivity::class.java))
            //
            // screens of about, wizard, snap points, settings and the pro offer
            R.id.nav_about -> startActivity(Intent(this, AAbout::class.java))
            R.id.nav_wizard -> startActivity(Intent(this, AWizard::class.java))
            R.id.nav_snap_points -> startActivity(Intent(this, ASnapPoints::class.java))
            R.id.nav_settings -> startActivity(Intent(this, ASettings::class.java))
            R.id.nav_pro -> proLauncher.launch(true)
            //
            else -> return false
        }
        // Runs after every handled item; the else branch returns false first, so an unknown item
        // does not redraw.
        binding.mainSurface.invalidate()
        return true
    }

    /** Writes an export next to the structure's data file. */
    private fun export(fileName: String, content: String) {
        val path = ProjectPaths.workDataPath + fileName
        // The result of mkdirs is not checked: it returns false when the folder already exists,
        // and a real failure shows up as a failed write.
        File(ProjectPaths.workDataPath).mkdirs()
        // The toast appears only when writeText reports success; a failed write stays silent.
        if (ProjectPaths.writeText(path, content))
            Toast.makeText(this, getString(R.string.exportSaved, path), Toast.LENGTH_LONG).show()
    }

    // ===== ViewContract =====

    override fun setPresenter(presenter: PresenterContract) {
        // A presenter of any other type throws ClassCastException here.
        this.presenter = presenter as StructurePresenter
    }

    /**
     * Fetched anew on each read, so a preference changed elsewhere is seen at once.
     */
    private val preferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    override fun getBoolean(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    /**
     * This overloads Context.getString by its parameter types; calls with a resource id, as in the
     * hints, still reach Android's method. A null from the preferences is replaced by the default.
     */
    override fun getString(key: String, default: String): String = preferences.getString(key, default) ?: default

    override fun getInt(key: String, default: Int): Int = preferences.getInt(key, default)

    private fun hint(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun showForceHint() = hint(getString(R.string.hintForce))

    override fun showForceError() = hint(getString(R.string.hintNoLoadCase))

    override fun showCopyHint() = hint(getString(R.string.hintCopy))

    override fun showSupportHint(type: Settings.ElementType) {
        // The map covers the nine support types that the drawer offers; for any other type
        // getValue throws NoSuchElementException.
        val names = mapOf(
            Settings.ElementType.stHinge to R.string.menu_support_hinge,
            Settings.ElementType.stFixed to R.string.menu_support_fixed,
            Settings.ElementType.stFixedRoller to R.string.menu_support_fixed_roller,
            Settings.ElementType.stInternalHinge to R.string.menu_support_internal_hinge,
            Settings.ElementType.stHingeRoller to R.string.menu_support_hinge_roller,
            Settings.ElementType.stExtraFemLoc to R.string.menu_support_inspection_point,
            Settings.ElementType.stImposedDeflection to R.string.menu_support_imposed_deflection,
            Settings.ElementType.stSpring to R.string.menu_support_spring,
            Settings.ElementType.stFixedFree to R.string.menu_support_fixed_free
        )
        // The menu name is lowercased before it is inserted, so for stHinge the text of
        // menu_support_hinge goes into hintSupport in lower case.
        hint(getString(R.string.hintSupport, getString(names.getValue(type)).lowercase()))
    }

    override fun showTextHint() = hint(getString(R.string.hintText))

    override fun showTrimHint() = hint(getString(R.string.hintTrim))

    override fun showResetHint() = hint(getString(R.string.hintReset))

    override fun showMoveHint(mode: TStructure.EditMode) {
        // Only entering MOVE shows a hint; a switch to any other mode is silent.
        if (mode == TStructure.EditMode.MOVE) hint(getString(R.string.hintMove))
    }

    override fun refresh() {
        binding.mainSurface.invalidate()
    }

    /** The unit system in force shows in the title. */
    override fun applyUnit() {
        // The length label follows the app name after a space, so the title changes whenever the
        // unit system changes.
        title = getString(R.string.app_name) + " " + Units.lengthLabel
    }

    /**
     * Hands the presenter the structure from before the last change, or null when NodeStorage
     * returns none.
     */
    override fun loadStructure(): TStructure? = NodeStorage.undoLastChange()
}
