/*
 * Lists the structure's materials and lets the user assign, edit, duplicate, delete or locate
 * them. The list is backed by project.decorations through MaterialAdapter, and refreshAdapter
 * rebuilds it whenever that list may have changed. A tap assigns the material to every selected
 * beam and returns. With no beams selected, a tap opens an action mode, as a long press does. Both
 * store the chosen material in matToChange, which ActionModeCallback acts on. Editing opens
 * AMaterialInfo with the material's index, and its return triggers another refresh. The project is
 * saved on each pause.
 */
package nl.renvara.framedesignbase.EditInfo

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import app.vallerio.Material
import app.vallerio.TStructure
import app.databinding.ListPanelBinding
import nl.renvara.framedesignbase.MyApp
import app.design.Settings
import app.project.NodeStorage
import app.json.structure.Units
import nl.renvara.framedesignbase.ActionButton
import nl.renvara.framedesignbase.BaseActivity
import nl.renvara.framedesignbase.R

class AMaterials : BaseActivity() {
    /**
     * Set by every tap, long press and the add button before any action mode or editor starts, so
     * the callbacks can read it directly.
     */
    lateinit var matToChange: Material
    private var adapter: MaterialAdapter? = null
    private lateinit var binding: ListPanelBinding
    /**
     * Every editor launch uses this same code, so any return from AMaterialInfo matches it.
     */
    private var editRequestCode = 0

    private val project: TStructure = MyApp.instance().document().structure()
    override fun onActivityReenter(i: Int, intent: Intent?) {
        super.onActivityReenter(i, intent)
        binding.listView2.invalidate()
    }

    // onActivityReenter runs for shared-element transitions only: the list shows the editor's
    // changes when the editor returns.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list refreshes whatever the result code. The add and duplicate paths change the list
        // before the editor opens, so a cancelled edit still shows the new entry.
        if (requestCode == editRequestCode) refreshAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ListPanelBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupToolbar()

        // Runs before the first refreshAdapter, so the list is built from the merged state.
        project.mergeEqualProfiles()
        binding.listView2.onItemClickListener  =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                matToChange = binding.listView2.adapter.getItem(position) as Material

                // With beams selected, the tap is an assignment: every selected beam gets this
                // material and the screen closes with RESULT_OK.
                if (project.selectedBeams.size > 0) {
                    for (b in project.selectedBeams) b.material = matToChange
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                else {
                    startSupportActionMode(ActionModeCallback())
                }
            }

        binding.listView2.onItemLongClickListener =
            AdapterView.OnItemLongClickListener { parent, view, position, id ->
                matToChange = binding.listView2.adapter.getItem(position) as Material
                startSupportActionMode(ActionModeCallback())
                // Returning true consumes the long press, so the item click listener does not also
                // run.
                return@OnItemLongClickListener true
            }
        refreshAdapter()
        ActionButton.Builder(this)
            .icon(R.drawable.ic_add)
            .build()
            .setOnClickListener{
                matToChange = Material(project)
                // The new material gets a fixed starting grade, which the editor opened next can
                // change.
                matToChange!!.grade = "NewS235"
                refreshAdapter()
                val b = Bundle()
                // The index is read after the refresh and passed as the "materialIndex" extra that
                // AMaterialInfo looks up.
                b.putInt("materialIndex", matToChange!!.index)
                val intent = Intent(this, AMaterialInfo::class.java)
                intent.putExtras(b)
                startActivityForResult(intent, editRequestCode)
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.back) finish()

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Saves on every pause, which includes the moment the editor opens, so the project is
        // stored before control leaves this screen.
        NodeStorage.save(project)
        super.onPause()
    }

    fun refreshAdapter() {
        // A new adapter is built over project.decorations each time rather than the old one being
        // notified, so added or duplicated materials appear.
        adapter = MaterialAdapter(this@AMaterials, project.decorations)
        binding.listView2.setAdapter(adapter)
    }

    inner class MaterialAdapter(context: Activity, materials: MutableList<Material>) :
        ArrayAdapter<Material>(context, R.layout.a_materials_listitem, materials) {
        /**
         * items is the list handed to the constructor, so position indexes straight into
         * project.decorations.
         */
        private val items = materials
        private val activity: AMaterials

        init {
            activity = context as AMaterials
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView

            // Recycled rows are reused, and only a missing row is inflated.
            if (convertView == null) {
                val inflater: LayoutInflater = activity.layoutInflater
                convertView = inflater.inflate(R.layout.a_materials_listitem, null)
            }

            val g = items[position]
            if (convertView != null) {
                (convertView.findViewById<TextView>(R.id.itemGrade)).setTypeface(null, if(g.isUsed) Typeface.NORMAL else Typeface.ITALIC)
                (convertView.findViewById<TextView>(R.id.itemGrade)).text = g.grade
                (convertView.findViewById(R.id.itemModulus) as TextView).text = Units.format(g.modulus, Settings.decimals, Units.stressLabel, false)
                (convertView.findViewById(R.id.itemModulusUnit) as TextView).text = Units.stressLabel
                (convertView.findViewById(R.id.itemYieldStrength) as TextView).text = Units.format(g.yieldStrength, Settings.decimals, Units.stressLabel, false)
                (convertView.findViewById(R.id.itemYieldStrengthUnit) as TextView).text = Units.stressLabel
                (convertView.findViewById(R.id.itemDensity) as TextView).text = Units.format(g.density, Settings.decimals, Units.unitWeightLabel, false)
                (convertView.findViewById(R.id.itemDensityUnit) as TextView).text = Units.unitWeightLabel
                (convertView.findViewById(R.id.itemThermalExpansion) as TextView).text = Units.format(g.thermalExpansion, Settings.decimals, Units.thermalExpansionLabel, false)
                (convertView.findViewById(R.id.itemThermalExpansionUnit) as TextView).text = Units.thermalExpansionLabel
            }
            return convertView!!
        }
    }

    inner class ActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(actionMode: ActionMode?, menu: Menu?): Boolean {
            menuInflater.inflate(R.menu.menu_dialog, menu)
            return true
        }

        override fun onPrepareActionMode(actionMode: ActionMode?, menu: Menu?): Boolean {
            // Delete is shown only for unused materials and selectOccurrences only for used ones,
            // so exactly one of the two appears; changeBeam is always hidden here.
            val matIsUsed = matToChange!!.isUsed
            menu?.findItem(R.id.delete)?.setVisible(!matIsUsed)
            menu?.findItem(R.id.selectOccurrences)?.setVisible(matIsUsed)
            menu?.findItem(R.id.changeBeam)?.setVisible(false)

            return false
        }

        override fun onActionItemClicked(actionMode: ActionMode?, item: MenuItem?): Boolean {
            val menuItemId = item?.getItemId()
            if (menuItemId != null) {
                when(menuItemId)
                {
                    R.id.delete ->
                    {
                        // The check is made again here, so a material still in use is never
                        // removed from the structure.
                        if (!matToChange!!.isUsed) {
                            project.decorations.remove(matToChange)
                            adapter!!.remove(matToChange)
                            adapter!!.notifyDataSetChanged() 
                        }
                    }
                    
                    R.id.duplicate ->
                    {
                        val m = Material(project)
                        m.modulus = matToChange!!.modulus
                        m.name = matToChange!!.name
                        // Every shown property is copied to the new material, and "(copy)" is
                        // appended to the grade, so "S235" becomes "S235(copy)".
                        m.grade = matToChange!!.grade + "(copy)"
                        m.yieldStrength = matToChange!!.yieldStrength
                        m.density = matToChange!!.density
                        m.thermalExpansion = matToChange!!.thermalExpansion
                        // The copy becomes matToChange, so its index, not the original's, goes to
                        // the editor.
                        matToChange = m
                        
                        refreshAdapter();
                        
                        val b = Bundle()
                        b.putInt("materialIndex", matToChange!!.index)
                        val intent = Intent(this@AMaterials, AMaterialInfo::class.java)
                        intent.putExtras(b)
                        startActivityForResult(intent, editRequestCode)
                    }
                    
                    R.id.edit ->
                    {
                        val b = Bundle()
                        b.putInt("materialIndex", matToChange!!.index)
                        val intent = Intent(this@AMaterials, AMaterialInfo::class.java)
                        intent.putExtras(b)
                        startActivityForResult(intent, editRequestCode)
                    }
                    
                    R.id.selectOccurrences ->
                    {
                        // Replaces the current selection with exactly the beams that use this
                        // material, then closes so the caller sees that selection.
                        project.selectedBeams.clear()
						for(bem in project!!.beams.filter{it.material == matToChange}) {
							project.selectedBeams.add(bem!!)
						}
                        
                        finish()
                    }

                }

            }

            // Every item ends the action mode, and true is returned even for ids with no branch.
            actionMode?.finish()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {

        }
    }
}
