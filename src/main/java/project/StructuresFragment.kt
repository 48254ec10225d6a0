package project

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import androidx.fragment.app.ListFragment
import app.project.PrefKeys
import app.project2.Project
import app.project2.Structure
import app.project2.StructureListAdapter
import java.io.File
import nl.renvara.framedesignbase.ActionButton
import nl.renvara.framedesignbase.ButtonRes
import nl.renvara.framedesignbase.MyApp

/**
 * The structures of one project, the project named by the argument under [key]: a tap opens the
 * structure on the main screen and closes the list; the add button adds a copy of the current
 * structure to the project.
 */
class StructuresFragment : ListFragment() {
    companion object {
        /**
         * Key of the argument that carries the project name; callers reach it through key().
         */
        private val PROJECT_NAME_KEY = "project_name"

        fun key(): String = PROJECT_NAME_KEY
    }

    private lateinit var project: Project
    private val structures = ArrayList<Structure>()
    private val selectedStructures = ArrayList<Structure>()

    /** Each folder of the project is a structure, sorted by name like the projects. */
    private fun reloadStructures() {
        // listFiles gives null when the path is not a readable folder, and the list then stays
        // empty. Plain files are skipped.
        val dirNames = File(project.getPath()).listFiles()?.filter { it.isDirectory }?.map { it.name }?.sorted()
        structures.clear()
        if (dirNames != null) {
            for (dirName in dirNames) structures.add(Structure(project, dirName, false))
        }
        // A new adapter on every reload, so added folders show; it shares both lists, the
        // selection included.
        listAdapter = StructureListAdapter(requireActivity(), structures, selectedStructures)
    }

    private fun onStructureClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val structure = structures[position]
        // From here on the main screen shows this structure and saves into it, also after a restart.
        PrefKeys.openStructure(structure.getDataPath(), MyApp.getMainActivity())
        // RESULT_OK tells the projects list to close as well.
        requireActivity().setResult(Activity.RESULT_OK)
        requireActivity().finish()
    }

    private fun onAddClicked(view: View) {
        // An empty name gives the first free "NewN" folder with a copy of the current work file.
        Structure(project, "", true)
        reloadStructures()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The argument must be set; without it this throws a NullPointerException.
        project = Project(requireArguments().getString(key())!!)
        requireActivity().title = project.getName()
        reloadStructures()
        listView.setOnItemClickListener { parent, view, position, id -> onStructureClick(parent, view, position, id)
        }
        ActionButton.Builder(requireActivity())
            .setIcon(ButtonRes.add)
            .build()
            .setOnClickListener { view ->
                onAddClicked(view)
            }
    }
}
