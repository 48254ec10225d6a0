/*
 * Opens the last or a given structure file, or a new structure, and shows it through AMain. Each
 * path hands a new StructurePresenter to AMain, records the file with ProjectPaths.setWorkFile,
 * fits the structure to view, adds a callback that invalidates the main surface, and then saves
 * through NodeStorage, so the data file and undo snapshots match what is shown. The other helpers
 * show or hide the soft keyboard for an EditText.
 */
package app.project

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import app.vallerio.TStructure as Structure
import app.presenter.StructurePresenter
import nl.renvara.framedesignbase.Main.AMain
import nl.renvara.framedesignbase.Main.VMainSurface
import res.ViewIds
import java.io.File

object PrefKeys {
    // The key under which loadSettings and the settings screen read the snap points mode.
    val snapPointsKey = "op_snappointsCount"

    fun snapPointsKey(): String = snapPointsKey

    /**
     * Loads the last worked on project and opens the canvas
     */
    fun loadLastProject(amain: AMain) {
        try {
            val lastOpenedFile = ProjectPaths.workFilePath
            // Any exception, including the !! on a null load result in openStructure, falls to the
            // blank Structure(true) below, which is neither recorded as the work file nor saved.
            openStructure(lastOpenedFile, amain)
        } catch (e: Exception) {
            val mStructure = Structure(true)
            val mStructurePresenter = StructurePresenter(amain, mStructure)
            amain.setStructurePresenter(mStructurePresenter)
        }
    }

    /**
     *  Open an existing structure and display it.
     *  @param aStructureFile The structure file to be opened.
     */
    fun openStructure(aStructureFile: String, amain: AMain): Structure {
        // A missing file gives a new Structure(true) rather than a load.
        val mStructure = if (File(aStructureFile).exists()) NodeStorage.loadStructure(File(aStructureFile))!! else Structure(true)
        val mStructurePresenter = StructurePresenter(amain, mStructure)
        amain.setStructurePresenter(mStructurePresenter)
        ProjectPaths.setWorkFile(mStructure, aStructureFile)
        mStructure.filePath = aStructureFile
        mStructure.fitToView()
        amain.findViewById<VMainSurface>(ViewIds.main_surface).invalidate()
        mStructure.callbacks.add { amain.findViewById<VMainSurface>(ViewIds.main_surface).invalidate() }
        NodeStorage.saveStructure(mStructure)
        return mStructure
    }

    fun EditText.showKeyboard() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With SHOW_FORCED, toggleSoftInput flips the keyboard state, so a keyboard already shown
        // is hidden.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    fun EditText.focusAndShowKeyboard() {
        requestFocus()
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * The extension showKeyboard above also compiles to showKeyboard(EditText) in this object, so
     * this overload needs another JVM name.
     */
    @JvmName("showKeyboardOf")
    fun showKeyboard(editText: EditText) = editText.showKeyboard()

    fun hideKeyboard(editText: EditText) {
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    /**
     * Creates a new, empty structure and displays it.
     */
    fun createNewStructure(amain: AMain): Structure {
        val mStructure = Structure(false)
        val mStructurePresenter = StructurePresenter(amain, mStructure)
        amain.setStructurePresenter(mStructurePresenter)
        // An empty name deletes the default data.json; workFilePath then falls back to that path,
        // so the save below writes a fresh file there.
        ProjectPaths.setWorkFile(mStructure, "")
        mStructure.fitToView()
        mStructure.callbacks.add { amain.findViewById<VMainSurface>(ViewIds.main_surface).invalidate() }
        NodeStorage.saveStructure(mStructure)
        return mStructure
    }
}
