/*
 * Lists the structure's load cases in one of two modes, chosen by the item id argument: an index
 * into structure.annotations edits that combination's per-case factors, and -1 picks the
 * structure's active load case. A row tap goes to toggleSelection, which either toggles the case
 * in the combination with a default factor, or applies the case, starts a recalculation and closes
 * the activity. Icon taps build a selection that drives a contextual action mode for delete and
 * edit. Edit and the add button both open showEditDialog, whose OK button commits through
 * onDialogPositive.
 */
package app.loadcases

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.text.method.DigitsKeyListener
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.ListFragment
import app.vallerio.Combination
import app.vallerio.CombinationItem
import app.vallerio.LoadCase
import app.design.Settings
import app.project.PrefKeys
import nl.renvara.framedesignbase.MyApp
import nl.renvara.framedesignbase.ActionButton
import app.base.AnimRes
import nl.renvara.framedesignbase.BaseActivity
import app.base.ButtonRes
import app.base.LayoutIds
import app.base.MenuIds
import app.base.StringIds
import app.base.ViewIds

class LoadCasesFragment : ListFragment(), View.OnLongClickListener {

    /**
     * Read once when the fragment is constructed; every list, combination and recalculation here
     * works on this object.
     */
    private var structure = MyApp.instance.session().project().structure()
    /**
     * The row last checked through setActivatedPosition, kept across state saves; INVALID_POSITION
     * means none.
     */
    private var activatedPosition = ListView.INVALID_POSITION
    /**
     * Non-null only when the arguments name a combination. It switches rows, menus, dialog fields
     * and tap handling into factor-editing mode.
     */
    private var combination: Combination? = null

    /**
     * Gets called in the dialog to enter the new Load Case name
     */
    private fun onDialogPositive(inputName: EditText, fragment: LoadCasesFragment, inputFactor: EditText, h: CombinationItem?, g: LoadCase?,  di: DialogInterface, i: Int) {
        // With a selection the dialog's h and g are ignored: a single selected case is renamed,
        // and in combination mode every selected case gets the typed factor.
        PrefKeys.showKeyboard(inputName)
        val s = inputName.text.toString()
        if (fragment.adapter.selected.size > 0) {
            if (fragment.adapter.selected.size == 1) {
                fragment.adapter.selected[0].caseName = s
            }
            if (fragment.combination != null) {
                // If parsing throws, the selected cases fall back to a factor of 1.0, as a single
                // entry does.
                val factor = try { Settings.parseNumber(inputFactor.text.toString()) } catch (e: Exception) { 1.0 }
                for (loadCase in fragment.adapter.selected) {
                    var entry = fragment.findEntry(fragment.combination, loadCase)
                    // A factor of 0 takes the case out of the combination instead of storing zero.
                    // For example, typing 0 with three cases selected removes whichever of them
                    // have entries, and the rest stay absent.
                    if (factor == 0.0) {
                        if (entry != null) {
                            fragment.combination!!.items.remove(entry)
                        }
                    } else {
                        // A selected case that is not yet in the combination gets a new entry, so
                        // one edit can add several cases at once.
                        if (entry == null) {
                            entry = CombinationItem()
                            fragment.combination!!.items.add(entry)
                            entry.loadCase = loadCase
                        }
                        entry.factor = factor
                    }
                }
            }
        } else {
            // In the shown callers this branch comes from onAddClick, which passes h in
            // combination mode and only g otherwise. h's load case must be non-null.
            if (h != null) {
                val g1 = h.loadCase!!
                g1.caseName = s
                try {
                    h.factor = Settings.parseNumber(inputFactor.text.toString())
                } catch (e: Exception) {
                    h.factor = 1.0
                }

            } else if (g != null) {
                g.caseName = s
            }
            // No action mode is open on this path to redraw the rows, so the new name and factor
            // are shown through a notify.
            fragment.adapter.notifyDataSetChanged()
        }
        // Finishing the mode runs onDestroyActionMode, which clears the selection and redraws the
        // list.
        if (fragment.adapter.actionMode != null) {
            fragment.adapter.actionMode!!.finish()
        }
    }

    /**
     * Cancel changes no data. It only makes the same keyboard call as the OK path.
     */
    private fun onDialogNegative(inputName: EditText,di: DialogInterface, i: Int){
        PrefKeys.showKeyboard(inputName)
    }

    private fun onAddClick(fragment: LoadCasesFragment, view: View) {
        // A clean selection makes the dialog use the h/g branch rather than the multi-selection
        // branch; an action mode left open would offer edit with no case selected, so it ends.
        fragment.adapter.selected.clear()
        fragment.adapter.actionMode?.finish()
        val g = LoadCase(fragment.structure, false)
        fragment.adapter.notifyDataSetChanged()
        var h: CombinationItem? = null
        // In combination mode the new entry is added before the dialog opens, and cancelling does
        // not take it out again.
        if (fragment.combination != null) {
            h = CombinationItem()
            fragment.combination!!.items.add(h)
            h.loadCase = g
            // The default factor is 1.3 for a self-weight case and 1.5 for any other, the same
            // rule toggleSelection uses.
            h.factor = if (g.isSelfWeight) 1.3 else 1.5
        }
        fragment.showEditDialog(h, g)
    }

    /**
     * Adapter over the given list plus a set of selected load cases. actionMode is the open
     * contextual mode, and it is null while nothing is selected.
     */
    inner class LoadCaseAdapter(context: Context, resource: Int, objects: ArrayList<LoadCase>) : ArrayAdapter<LoadCase>(context, resource, objects) {
        val selected: ArrayList<LoadCase>
        var actionMode: ActionMode? = null

        init {
            this.selected = ArrayList()
        }

        /**
         * Toggles g in the selection, then keeps the action mode in step: the first selected case
         * opens it, later changes invalidate it so onPrepareActionMode re-evaluates the menu, and
         * an empty selection closes it.
         */
        private fun onIconClick(adapter: LoadCaseAdapter, g: LoadCase, icon: ImageView, fragment: LoadCasesFragment, v: View) {
            if (adapter.selected.contains(g)) {
                adapter.selected.remove(g)
            } else {
                adapter.selected.add(g)
            }

            adapter.updateIcon(icon, g, true)
            if (adapter.selected.size > 0) {
                if (adapter.actionMode == null) {
                    adapter.actionMode = (fragment.activity as BaseActivity).startSupportActionMode(ActionModeCallback())
                } else {
                    adapter.actionMode!!.invalidate()
                }
            } else if (adapter.actionMode != null) {
                adapter.actionMode!!.finish()
                // Cleared here as well as in onDestroyActionMode, so the next selection starts a
                // fresh mode.
                adapter.actionMode = null
            }
        }

        /**
         * Selection takes priority over the case type. g may be null only when it is selected,
         * because the self-weight check dereferences it.
         */
        fun updateIcon(icon: ImageView, g: LoadCase?, anim: Boolean) {
            when {
                selected.contains(g) ->
                    icon.setImageResource(ButtonRes.ic_selected)
                g!!.isSelfWeight ->
                    icon.setImageResource(ButtonRes.ic_self_weight)
                else ->
                    icon.setImageResource(ButtonRes.ic_load_case)
            }
            // Only taps animate; getView passes false, so rebinding while scrolling does not
            // replay the change.
            if (anim) {
                val animation = AnimationUtils.loadAnimation(this.context, AnimRes.icon_change)
                icon.setAnimation(animation)
                icon.animate()
                animation.start()
            }
        }

        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {

            var convertView = view

            if (convertView == null) {
                // Row views are reused, so every field below is set on each bind to overwrite what
                // the previous row left.
                convertView = requireActivity().layoutInflater.inflate(LayoutIds.load_case_row, null)
            }


            val item = getItem(i)!!

            val fragment = this@LoadCasesFragment
            convertView!!.findViewById<TextView>(ViewIds.case_name).text = item.caseName
            if (this@LoadCasesFragment.combination != null){
                // In combination mode a case with no entry shows in italics as "0.0 x ", while a
                // case with an entry shows its own factor in normal type, such as "1.5 x ".
                convertView.findViewById<TextView>(ViewIds.case_factor).text = "0.0 x "
                convertView.findViewById<TextView>(ViewIds.case_factor).setTypeface(null, Typeface.ITALIC)
                convertView.findViewById<TextView>(ViewIds.case_name).setTypeface(null, Typeface.ITALIC)
                val h = fragment.findEntry(this@LoadCasesFragment.combination, item)
                if (h != null) {
                    convertView.findViewById<View>(ViewIds.case_factor).visibility = View.VISIBLE
                    convertView.findViewById<TextView>(ViewIds.case_factor).text = h.factor.toString() + " x "
                    convertView.findViewById<TextView>(ViewIds.case_factor).setTypeface(null, Typeface.NORMAL)
                    convertView.findViewById<TextView>(ViewIds.case_name).setTypeface(null, Typeface.NORMAL)
                }
            } else{
                convertView.findViewById<View>(ViewIds.case_factor).visibility = View.GONE
                // In pick mode, binding the row of the structure's current load case calls
                // setSelection on it.
                if (item == fragment.structure.loadCase){
                    fragment.setSelection(i)
                }
            }

            val icon = convertView.findViewById<ImageView>(ViewIds.case_icon)
            // The listener is replaced on every bind so a recycled icon acts on the case it now
            // shows.
            icon.setOnClickListener{ view -> onIconClick(this@LoadCaseAdapter,item, icon, fragment, view) }
            updateIcon(icon,item,false)

            return convertView
        }
    }
    /**
     * Assigned in onCreate only when the item id argument exists. Otherwise the activity is
     * finished and this is never set.
     */
    lateinit var adapter: LoadCaseAdapter

    inner class ActionModeCallback : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val id = item.itemId
            // Delete first strips the selected cases from every combination's items. It then
            // removes them from the load case list, except built-in cases, which stay listed.
            if (id == ViewIds.action_delete) {
                for (f in structure.annotations) {
                    val collection = ArrayList<CombinationItem>()
                    for (h in f.items) {
                        if (adapter.selected.contains(h.loadCase)) {
                            collection.add(h)
                        }
                    }
                    f.items.removeAll(collection)
                }
                val list = structure.loadCases
                val selectedItems = adapter.selected
                val collection = ArrayList<LoadCase>()
                for (g in selectedItems) {
                    if (!g.isBuiltIn) {
                        collection.add(g)
                    }
                }
                // The adapter was built over this same list, so the removal shows once
                // onDestroyActionMode invalidates the data.
                list.removeAll(collection)
                mode.finish()
                return true
            }

            if (id == ViewIds.action_edit) {
                // Passing no h or g makes the dialog work on adapter.selected.
                showEditDialog(null, null)
                return true
            }

            // Any other item is also reported as handled.
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = this@LoadCasesFragment.requireActivity().menuInflater
            inflater.inflate(MenuIds.load_cases_selection, menu)
            return true
        }

        /**
         * Delete is offered only in pick mode. Edit is offered there for exactly one case, and for
         * any selection in combination mode, where the dialog sets one shared factor.
         */
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.findItem(ViewIds.action_delete).isVisible = (combination == null)
            menu.findItem(ViewIds.action_edit).isVisible = adapter.selected.size == 1 || combination != null
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            adapter.selected.clear()
            adapter.notifyDataSetInvalidated()
            adapter.actionMode = null
        }
    }

    /**
     * INVALID_POSITION unchecks the previously activated row, and any other position checks its
     * row. The stored value is what onSaveInstanceState writes out.
     */
    private fun setActivatedPosition(position: Int) {
        if (position == ListView.INVALID_POSITION) {
            listView.setItemChecked(activatedPosition, false)
        } else {
            listView.setItemChecked(position, true)
        }

        activatedPosition = position
    }

    override fun onListItemClick(listView: ListView, view: View, position: Int, id: Long) {
        super.onListItemClick(listView, view, position, id)
        toggleSelection(position)
    }

    private fun toggleSelection(i: Int) {
        // A list position indexes structure.loadCases directly because the adapter is built over
        // that list.
        val g = structure.loadCases[i]
        if (combination != null) {
            var found = false
            // Breaking right after the removal stops the loop from iterating further over the list
            // it just changed.
            for (h in combination!!.items) {
                if (h.loadCase == g) {
                    combination!!.items.remove(h)
                    setActivatedPosition(i)
                    found = true
                    break
                }
            }

            if (!found) {
                val h = CombinationItem()
                h.loadCase = g
                h.factor = if (g.isSelfWeight) 1.3 else 1.5
                combination!!.items.add(h)
            }
            
            adapter.notifyDataSetChanged()
        } else {
            // In pick mode the tapped case becomes the structure's load case, a recalculation
            // starts, and the activity closes with RESULT_OK.
            this.structure.setLoadCase(g)
            structure.recalculateAsync()
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }
    }

    override fun onActivityCreated(bundle: Bundle?) {
        val fragment = this@LoadCasesFragment
        // The add button is built on the hosting activity, and its clicks go to onAddClick.
        ActionButton.ActionButtonBuilder(requireActivity())
            .icon(ButtonRes.ic_add)
            .build()
            .setOnClickListener{ view -> onAddClick(fragment,view)}

        super.onActivityCreated(bundle)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The item id argument is required: -1 selects pick mode, and any other value indexes
        // structure.annotations.
        if (requireArguments().containsKey(ARG_ITEM_ID)) {
            if (requireArguments().containsKey(ARG_ITEM_ID) && requireArguments().getInt(ARG_ITEM_ID) != -1) {
                combination = structure.annotations[requireArguments().getInt(ARG_ITEM_ID)]
                if (combination != null) {
                    requireActivity().title = combination!!.name
                }
            }
            adapter = LoadCaseAdapter(MyApp.instance.context(), LayoutIds.load_case_item, structure.loadCases)
            listAdapter = adapter
        } else {
            requireActivity().finish()
        }
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuIds.load_cases, menu)
        // Apply appears only while a combination is being edited.
        menu.findItem(ViewIds.action_apply).isVisible = combination != null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == ViewIds.action_apply) {
            if (combination != null) {
                // Apply turns the whole combination into one load case and makes it active,
                // finishing the same way as a pick-mode tap.
                val g = combination!!.toLoadCase()
                this.structure.setLoadCase(g)
                structure.recalculateAsync()
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (activatedPosition != ListView.INVALID_POSITION) {
            // Bewaar de huidige staat, dezelfde waarde als in de methode setActivatedPosition
            outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restores the checked row saved by onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION))
        }
    }

    fun showEditDialog(h: CombinationItem?, g: LoadCase?) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(resources.getString(StringIds.load_case))

        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL

        val editTextName = EditText(activity)
        val editTextFactor = EditText(activity)
        // Accepts a sign and a decimal point, so factors such as -0.5 or 1.35 can be typed.
        val keyListener = DigitsKeyListener(true, true)
        editTextFactor.keyListener = keyListener
        layout.addView(editTextName)
        layout.addView(editTextFactor)
        builder.setView(layout)

        // With a selection, the name field shows only for a single case and the factor field only
        // in combination mode. The factor starts at 1.5, and each selected case with an entry
        // overwrites it, so the last such entry in the combination's order wins.
        if (adapter.selected.size > 0) {
            editTextName.visibility = if (adapter.selected.size == 1) View.VISIBLE else View.GONE
            editTextName.setText(adapter.selected[0].caseName)
            editTextFactor.visibility = if (this.combination != null) View.VISIBLE else View.GONE
            editTextFactor.setText("1.5")

            if (this.combination != null) {
                for (h1 in combination!!.items) {
                    if (adapter.selected.contains(h1.loadCase)) {
                        editTextFactor.setText(h1.factor.toString())
                    }
                }
            }
        } else {
            // Without a selection, h supplies the name and factor. When h is null, g's name is
            // shown and the factor hidden, so g must then be non-null.
            if (h != null) {
                val g1 = h.loadCase!!
                editTextName.setText(g1.caseName)
                editTextFactor.setText(h.factor.toString())
            } else {
                editTextName.setText(g!!.caseName)
                editTextFactor.visibility = View.GONE
            }
        }

        val fragment = this

        // Set up the buttons
        builder.setPositiveButton(this.requireActivity().resources.getString(android.R.string.ok)) {
            di,i -> onDialogPositive(editTextName, fragment,editTextFactor,h, g, di,i)
        }
        builder.setNegativeButton(this.requireActivity().resources.getString(android.R.string.cancel)) { dialog, which ->
            onDialogNegative(editTextName,dialog, which) }

        builder.show()

        // Focus and the keyboard go to the name field once the dialog is showing.
        PrefKeys.focusAndShowKeyboard(editTextName)
    }

    companion object {
        /**
         * Exposes the argument key so callers can pass the item id: -1 for pick mode or a
         * combination index.
         */
        fun itemIdKey(): String {
            return ARG_ITEM_ID
        }

        private val STATE_ACTIVATED_POSITION = "activated_position"

        /**
         * The fragment argument representing the item ID that this fragment
         * represents.
         */
        private val ARG_ITEM_ID = "item_id"
    }

    /**
     * Returns the first entry of f whose load case equals g. It returns null when f is null or has
     * no such entry, and any later duplicates are never reached.
     */
    fun findEntry(f: Combination?, g: LoadCase?): CombinationItem? {
        if (f != null) {
            for (h in f.items) {
                if (h.loadCase == g) {
                    return h
                }
            }
        }
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returning false leaves long clicks unconsumed.
     */
    override fun onLongClick(v: View): Boolean {
        return false
    }
}
