/*
 * Binds a list of projects to list rows. Each row shows the project's name without a .xml suffix,
 * and a checked or unchecked icon depending on whether the project is in the selection list. That
 * list is held by reference, so changes the caller makes appear when rows are bound again.
 */
package app.project2

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import nl.renvara.framedesignbase.MyApp

import u8.ButtonRes
import u8.LayoutIds
import u8.ViewIds

class ProjectListAdapter(
    private val context: Activity,
    private val list: List<Project>,
    private val selectedItems: ArrayList<Project>
) : ArrayAdapter<Project>(context, LayoutIds.structureListItem, list) {

    init {
        MyApp.getMainActivity().getModel().getStructure()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row when one is passed and inflates a new row only when none is given.
        var view = convertView
        if (view == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(LayoutIds.projectListItem, parent, false)
        }
        // Any exception while binding is swallowed and the row is returned with whatever content
        // it already had.
        try {
            val project = list[position]

            val name = view!!.findViewById<TextView>(ViewIds.tvProjectName)
            name.text = project.getName().replace(".xml", "")
            val imgCheck = view.findViewById<ImageView>(ViewIds.imgCheck)
            // Project does not override equals, so membership here means the same instance, not
            // the same name.
            if (selectedItems.contains(project)) {
                imgCheck.setImageDrawable(ContextCompat.getDrawable(context, ButtonRes.checked))
            } else {
                imgCheck.setImageDrawable(ContextCompat.getDrawable(context, ButtonRes.unchecked))
            }
        } catch (_: Exception) { }

        return view!!
    }
}
