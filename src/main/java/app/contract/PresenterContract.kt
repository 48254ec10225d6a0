package app.contract

import app.design.Settings
import app.vallerio.TStructure

/** The editing commands of the main screen, carried out on the structure. */
interface PresenterContract {
    /**
     * The commands act on this structure; assigning it changes which model every later command
     * edits.
     */
    var structure: TStructure

    fun applyForce(typeForce: Settings.ForceType)
    fun copyToBeam()
    fun applySupport(stSupportType: Settings.ElementType)
    fun switchToText()
    fun enterTrimMode()
    fun resetSelection()
    fun restoreFromView()
    fun setMoveMode(moveMode: TStructure.EditMode)
    fun setSelectionState(selected: Boolean, additive: Boolean)
    fun detach()
    fun deleteSelection()
    fun loadSettings()
    fun reverseSelectedBeam()

    /** The structure that the commands work on. */
    fun getModel(): TStructure = structure
}
