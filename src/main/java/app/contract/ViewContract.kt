package app.contract

import app.design.Settings
import app.vallerio.TStructure

/** What the presenter asks of the main screen: its settings, hints, a redraw and a reload. */
interface ViewContract {
    fun setPresenter(presenter: PresenterContract)
    /**
     * Typed settings reads; each one is given the value to use when the setting holds none.
     */
    fun getBoolean(key: String, default: Boolean): Boolean
    fun getString(key: String, default: String): String
    fun getInt(key: String, default: Int): Int
    fun showForceHint()
    fun showForceError()
    fun showCopyHint()
    fun showSupportHint(type: Settings.ElementType)
    fun showTextHint()
    fun showTrimHint()
    fun showResetHint()
    /**
     * The hint is given the mode, so move and trim can show different hints.
     */
    fun showMoveHint(mode: TStructure.EditMode)
    fun refresh()
    fun applyUnit()

    /** The structure to put in place of the current one, or null to keep it. */
    fun loadStructure(): TStructure?
}
