/*
 * Connects a ViewContract to a TStructure model. Most editing actions set a pending type or mode
 * on the structure, then show a hint only while the view's "op_showHints" flag is true, which
 * defaults to true. restoreFromView refills every model list in place from a loaded copy, and
 * loadSettings copies view preferences into the global Settings, clamping precision values to
 * 0..5. deleteSelection removes whatever is selected and then saves through NodeStorage.
 */
package app.presenter

import app.vallerio.TStructure
import app.contract.PresenterContract
import app.contract.ViewContract
import app.vallerio.Extent as Rect
import app.project.NodeStorage
import app.json.structure.Units
import app.design.Settings
import model.LengthUnit

/**
 * structure is a var from the contract, so each method works on whatever structure is assigned at
 * the moment it is called.
 */
class StructurePresenter(private val view: ViewContract, override var structure: TStructure) : PresenterContract {

    /**
     * The presenter registers itself with the view during construction, so the view can call back
     * into it before any other method runs.
     */
    init {
        view.setPresenter(this)
    }

    /**
     * showForces is turned on even when the current load case is missing from loadCases; in that
     * case only an error is shown and no pending force is set.
     */
    override fun applyForce(typeForce: Settings.ForceType) {
        Settings.showForces = true

        if(structure.loadCases.contains(structure.loadCase)) {
            structure.clearSelection()
            structure.pendingForceType = typeForce
            if (view.getBoolean("op_showHints", true)) {
                view.showForceHint()
            }
        }else {
            view.showForceError()
        }
    }

    override fun copyToBeam() {
        structure.copyMode = TStructure.CopyMode.COPY_TO_BEAM
        if (view.getBoolean("op_showHints", true)) {
            view.showCopyHint()
        }
    }

    /**
     * Unlike applyForce, this has no load-case check, and the support type is stored as
     * pendingHingeType.
     */
    override fun applySupport(stSupportType: Settings.ElementType) {
        Settings.showSupports = true
        structure.clearSelection()
        structure.pendingHingeType = stSupportType
        if (view.getBoolean("op_showHints", true)) {
            view.showSupportHint(stSupportType)
        }
    }

    override fun switchToText() {
        structure.pendingCreateType = Settings.CreateType.atText
        if (view.getBoolean("op_showHints", true)) {
            view.showTextHint()
        }
    }

    /**
     * The view is refreshed right after the mode changes, before any hint appears.
     */
    override fun enterTrimMode() {
        structure.editMode = TStructure.EditMode.TRIM
        view.refresh()
        if (view.getBoolean("op_showHints", true)) {
            view.showTrimHint()
        }
    }

    /**
     * The selection rectangle becomes zero-sized at the origin, then select mode returns to
     * rectangle selection; the hint check between these steps does not touch the structure.
     */
    override fun resetSelection() {
        structure.selectionRect = Rect(0.0,0.0,0.0,0.0)
        if (view.getBoolean("op_showHints", true)) {
            view.showResetHint()
        }
        structure.selectMode = TStructure.SelectMode.SM_RECTANGLE
    }

    /**
     * If the view returns null, only clearSelection takes effect. Otherwise each list is cleared
     * and refilled in place, so other holders of these lists see the new contents, and the
     * elements' structure back-references are pointed at this structure. Annotations are not given
     * a back-reference.
     */
    override fun restoreFromView() {
        structure.clearSelection()
        val load = view.loadStructure()
        if(load != null) {
            structure.nodes.clear()
            structure.nodes.addAll(load.nodes)
            for (node in structure.nodes) node.structure = structure

            structure.beams.clear()
            structure.beams.addAll(load.beams)
            for (beam in structure.beams) beam.structure = structure

            structure.hinges.clear()
            structure.hinges.addAll(load.hinges)
            for (hinge in structure.hinges) hinge.structure = structure

            structure.loadCases.clear()
            structure.loadCases.addAll(load.loadCases)

            for (loadCase in structure.loadCases) loadCase.structure = structure
            // The active load case is taken from the load as it is; applyForce later checks it
            // against loadCases.
            structure.loadCase = load.loadCase

            structure.annotations.clear()
            structure.annotations.addAll(load.annotations)

            structure.texts.clear()
            structure.texts.addAll(load.texts)
            for (text in structure.texts) text.structure = structure

            structure.decorations.clear()
            structure.decorations.addAll(load.decorations)
            for (decoration in structure.decorations) decoration.structure = structure

            structure.profiles.clear()
            structure.profiles.addAll(load.profiles)
            for (profile in structure.profiles) profile.structure = structure

            // Recalculation starts only after every list has been replaced, so it sees the whole
            // restored model.
            structure.recalculateAsync()
            view.refresh()
        }
    }

    override fun setMoveMode(moveMode: TStructure.EditMode) {
        structure.editMode = moveMode
        if (view.getBoolean("op_showHints", true)) {
            view.showMoveHint(moveMode)
        }
    }

    /**
     * Both flags pass straight to beginInsertBeam.
     */
    override fun setSelectionState(selected: Boolean, additive: Boolean) {
        structure.beginInsertBeam(selected, additive)
    }

    override fun detach() {

    }

    /**
     * A hinge is removed from its beam's supports, a text from texts, and a force from its load
     * case's loads; each selection reference is then cleared.
     */
    override fun deleteSelection() {
        val sh = structure.selectedHinge
        if (sh != null) {
            sh.beam.supports.remove(sh)
            structure.selectedHinge = null
        }

        val st = structure.selectedText
        if (st != null) {
            structure.texts.remove(st)
            structure.selectedText = null
        }

        val sf = structure.selectedForce
        if (sf != null) {
            sf.loadCase.loads.remove(sf)
            structure.selectedForce = null
        }
        // Each beam leaves selectedBeams before remove, and index 0 is read each pass, so the
        // loop never walks a list that is changing under it.
        while (structure.selectedBeams.size > 0) {
            val beam = structure.selectedBeams[0]
            structure.selectedBeams.remove(beam)
            beam.remove()
        }
        // Profiles are merged and the structure is saved even when nothing was selected.
        structure.mergeEqualProfiles()
        NodeStorage.saveStructure(structure)
    }

    /**
     * Each preference falls back to the given default when unset. The key op_showNodeNumbers feeds
     * showNodes, and op_showProfileName feeds showLabels.
     */
    override fun loadSettings() {
        Settings.showStructure = view.getBoolean("op_showStructure", true)
        Settings.showForces = view.getBoolean("op_showForces", true)
        Settings.showSupports = view.getBoolean("op_showSupports", true)
        Settings.showResults = view.getBoolean("op_showResults", true)
        Settings.showHandDrawing = view.getBoolean("op_showHandDrawing", false)
        Settings.showDimensions = view.getBoolean("op_showDimensions", true)
        Settings.showDimensionsDetailed = view.getBoolean("op_showDimensionsDetailed", false)
        Settings.showProfileWidth = view.getBoolean("op_showProfileWidth", false)
        Settings.showFillResults = view.getBoolean("op_showFillResults", true)
        Settings.showGrid = view.getBoolean("op_showGrid", true)
        Settings.showNodes = view.getBoolean("op_showNodeNumbers", false)
        Settings.showBeamNumbers = view.getBoolean("op_showBeamNumbers", true)
        Settings.showMaterial = view.getBoolean("op_showMaterial", false)
        Settings.showSections = view.getBoolean("op_showSections", false)
        Settings.showLabels = view.getBoolean("op_showProfileName", true)
        // If the stored name is not a LengthUnit constant, valueOf throws and the units stay as
        // they were; applyUnit runs either way.
        try {
            val newUnit = LengthUnit.valueOf(view.getString("op_Unit", "M_KN"))
            Units.setUnits(newUnit)
        } catch (_: Exception) { }
        view.applyUnit()
        // A text size that is not a number resets to 10.0.
        try {
            Settings.defaultTextSize = view.getString("op_defaultTextSize", "10").toDouble()
        } catch (_: Exception) {
            Settings.defaultTextSize = 10.0
        }
        Settings.showUnitsInDimensionLines = view.getBoolean("op_showUnitsInDimensionLines", true)
        Settings.showUnitsInForces = view.getBoolean("op_showUnitsInForces", true)
        Settings.showUnitsInResults = view.getBoolean("op_showUnitsInResults", false)
        Settings.showAxes = view.getBoolean("op_showAxes", true)

        // A parse failure gives 0, and the clamp outside the try keeps the value in 0..5: "7"
        // becomes 5, "-1" becomes 0, "abc" becomes 0.
        try {
            Settings.geometryPrecisionInput = view.getString("op_GeometryPrecisionInput", "2").toInt()
        } catch (_: Exception) {
            Settings.geometryPrecisionInput = 0
        }
        Settings.geometryPrecisionInput = Settings.geometryPrecisionInput.coerceAtLeast(0)
        Settings.geometryPrecisionInput = Settings.geometryPrecisionInput.coerceAtMost(5)

        // This and the next two precisions clamp inside the try, with the same result: 0..5, or 0
        // on a parse failure.
        try {
            Settings.geometryPrecisionDisplay = view.getString("op_GeometryPrecisionDisplay", "2").toInt()
            Settings.geometryPrecisionDisplay =
                Settings.geometryPrecisionDisplay.coerceAtLeast(0)
            Settings.geometryPrecisionDisplay =
                Settings.geometryPrecisionDisplay.coerceAtMost(5)
        } catch (_: Exception) {
            Settings.geometryPrecisionDisplay = 0
        }

        try {
            Settings.decimals = view.getString("op_ForcesPrecisionDisplay", "2").toInt()
            Settings.decimals = Settings.decimals.coerceAtLeast(0)
            Settings.decimals = Settings.decimals.coerceAtMost(5)
        } catch (_: Exception) {
            Settings.decimals = 0
        }

        try {
            Settings.forcesPrecisionInput = view.getString("op_ForcesPrecisionInput", "2").toInt()
            Settings.forcesPrecisionInput = Settings.forcesPrecisionInput.coerceAtLeast(0)
            Settings.forcesPrecisionInput = Settings.forcesPrecisionInput.coerceAtMost(5)
        } catch (_: Exception) {
            Settings.forcesPrecisionInput = 0
        }

        Settings.showFileName = view.getBoolean("op_showFileName", true)
        // The snap point count is read as stored, with no clamp.
        Settings.snapPointsCount = view.getInt("op_snappointsCount", 0)
    }

    /**
     * pi and pj are swapped only when exactly one beam is selected. There is no recalculation or
     * save here.
     */
    override fun reverseSelectedBeam() {
        if (structure.selectedBeams.size == 1) {
            val pi = structure.selectedBeams[0].pi
            structure.selectedBeams[0].pi = structure.selectedBeams[0].pj
            structure.selectedBeams[0].pj = pi
        }
    }
}
