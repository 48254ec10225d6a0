package nl.renvara.framedesignbase.EditInfo

import app.project.NodeStorage
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceManager
import app.vallerio.Beam
import app.vallerio.Node
import app.vallerio.TStructure
import nl.renvara.framedesignbase.MyApp
import nl.renvara.framedesignbase.R
import nl.renvara.framedesignbase.BaseActivity
import kotlin.math.abs

class AChangeBeam : BaseActivity() {

    /**
     * The structure is fetched once, when the activity is created, and is used for the whole life
     * of the activity.
     */
    private var store: TStructure = MyApp.getInstance().getProject().getStructure()

    private var beam: Beam? = null

    private val eiChangeListener: LL_LabelInputAndDimension.OnValueChangedListener =
        object : LL_LabelInputAndDimension.OnValueChangedListener {
            override fun onValueChanged(newValue: Double) {
                val beam = this@AChangeBeam.beam!!
                // The field shows EI scaled by 1e9 and the beam stores it unscaled, so an entry of
                // 2.1e9 is stored as 2.1. This must stay the inverse of the factor used in
                // updateViews and onCreate.
                val ei = findViewById<LL_LabelInputAndDimension>(R.id.llEI).getInputValue(true, false) / 1e9
                beam.setRotationalStiffnessInput(ei)
                updateViews()
            }
        }

    private val eaChangeListener: LL_LabelInputAndDimension.OnValueChangedListener =
        object : LL_LabelInputAndDimension.OnValueChangedListener {
            override fun onValueChanged(newValue: Double) {
                val beam = this@AChangeBeam.beam!!
                // The field shows EA scaled by 1000, so an entry of 5000 is stored as 5.0. This
                // must stay the inverse of the factor used in updateViews and onCreate.
                val ea = findViewById<LL_LabelInputAndDimension>(R.id.llEA).getInputValue(true, false) / 1000.0
                beam.setAxialStiffnessInput(ea)
                updateViews()
            }
        }

    private val nodeLauncher: ActivityResultLauncher<Node?> =
        registerForActivityResult(AChangeNode.NodeResultContract()) { node -> onNodeEdited(node) }
    private val listLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onBeamReset(result) }

    /**
     * Runs whenever the profile or material list returns. Only RESULT_OK, which the lists send
     * when a profile or material was assigned, clears both stiffness inputs (NaN), so the beam
     * falls back to the values of the chosen profile and material.
     */
    private fun onBeamReset(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            beam!!.setAxialStiffnessInput(Double.NaN)
            beam!!.setRotationalStiffnessInput(Double.NaN)
        }

        updateViews()
    }

    private fun onNodeEdited(node: Node?) {
        try {
            // An edited node may now lie on top of another one. The node selection is cleared
            // before coincident nodes are merged, and the views are refreshed after the merge.
            store.selectedNode = null
            store.mergeCoincidentNodes()
            updateViews()
            MyApp.notifyChanged()

        } catch (ignored: Exception) {

        }
    }

    // The label and the visible switch are set only for a beam newly shown, so what was typed in
    // them stays when another field refreshes the views.
    private fun updateViews(newBeam: Boolean = false) {
        // If there are no beams selectec, this activity is finished
        if (beam == null) {
            // Without a beam there is nothing to show, so the activity closes.
            finish()
            return
        }

        run {
            val eInput = findViewById<LL_LabelInputAndDimension>(R.id.llEI)
            eInput.setOnvalueChangedListener(null)
            // The listener is detached while the field is filled in, so the value written here is
            // not reported back as user input, which would call updateViews again and store the
            // displayed value as a new input.
            findViewById<LL_LabelInputAndDimension>(R.id.llEI)
                .setMyLabel("EI" + if (beam!!.getEffectiveRotationalStiffness() == beam!!.getRotationalStiffness()) " (" + applicationContext.getString(R.string.custom) + ")" else "")
            findViewById<LL_LabelInputAndDimension>(R.id.llEI)
                .setValue(beam!!.getEffectiveRotationalStiffness() * 1e9, true)
            findViewById<LL_LabelInputAndDimension>(R.id.llEI)
                .setOnvalueChangedListener(eiChangeListener)
        }

        run {
            findViewById<LL_LabelInputAndDimension>(R.id.llEA)
                .setOnvalueChangedListener(null)
            findViewById<LL_LabelInputAndDimension>(R.id.llEA)
                .setMyLabel("EA" + if (beam!!.getEffectiveAxialStiffness() == beam!!.getAxialStiffness()) " (" + applicationContext.getString(R.string.custom) + ")" else "")
            findViewById<LL_LabelInputAndDimension>(R.id.llEA)
                .setValue(beam!!.getEffectiveAxialStiffness() * 1000.0, true)
            findViewById<LL_LabelInputAndDimension>(R.id.llEA)
                .setOnvalueChangedListener(eaChangeListener)
        }

        run {
            findViewById<LL_LabelInputAndDimension>(R.id.llLength)
                .setValue(beam!!.length, true)
        }

        // The beam is the only one selected.
        store.selectedBeams.clear()
        // Keeps the store's selection pointing at the beam shown, also after moving to the next or
        // previous beam.
        store.selectedBeams.add(beam!!)

        title = resources.getString(R.string.beam) + " #" + beam!!.index

        if (newBeam) findViewById<EditText>(R.id.label_txt).setText(beam!!.label)

        findViewById<Button>(R.id.btn_ss1).text = beam?.pi?.getLabel(false)

        findViewById<Button>(R.id.btn_ss2).text = beam?.pj?.getLabel(false)

        if (newBeam) findViewById<CheckBox>(R.id.visible_check).isChecked = beam!!.isVisible

        // Both buttons read custom only when both effective stiffnesses equal the beam's own
        // values. Otherwise the profile and material names are shown.
        if (beam!!.getEffectiveAxialStiffness() == beam!!.getAxialStiffness() && beam!!.getEffectiveRotationalStiffness() == beam!!.getRotationalStiffness()) {
            findViewById<Button>(R.id.btn_profile).text = applicationContext.getString(R.string.custom)
            findViewById<Button>(R.id.btn_material).text = applicationContext.getString(R.string.custom)
        } else {
            findViewById<Button>(R.id.btn_profile).text = beam!!.profile.getName()
            findViewById<Button>(R.id.btn_material).text = beam!!.material.getName()
        }

        findViewById<ImageButton>(R.id.btn_next).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.btn_previous).visibility = View.VISIBLE

        // The navigation buttons are hidden at the ends of the chain, so their handlers only run
        // when a neighbour exists.
        if (beam!!.next == null) findViewById<ImageButton>(R.id.btn_next).visibility = View.INVISIBLE
        if (beam!!.previous == null) findViewById<ImageButton>(R.id.btn_previous).visibility = View.INVISIBLE
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set the layout of the view
        setContentView(R.layout.activity_change_beam)

        try {
            // Take the first selected beam, this should be done before doing
            // anything with the input since this is used in the methods below
            beam = store.selectedBeams[0]

            updateViews(true)

            // When the profile button is clicked, show the profile list
            findViewById<View>(R.id.btn_profile)
                .setOnClickListener { this.openProfiles(it) }

            // When the material button is clicked, show the material list
            findViewById<View>(R.id.btn_material)
                .setOnClickListener { this.openMaterials(it) }

            // Initialise the length, EA and EI inputs
            initInput(
                findViewById(R.id.llLength),
                beam!!.length)

            // These starting values use the same scale factors as updateViews: 1000 for EA and 1e9
            // for EI.
            initInput(findViewById(R.id.llEA),
                beam!!.getEffectiveAxialStiffness() * 1000.0)

            initInput(
                findViewById(R.id.llEI),
                beam!!.getEffectiveRotationalStiffness() * 1000000000.0)

            // Set a listener on the EA and EI input when the inputValue is changed
            findViewById<LL_LabelInputAndDimension>(R.id.llEA)
                .setOnvalueChangedListener(eaChangeListener)
            findViewById<LL_LabelInputAndDimension>(R.id.llEI)
                .setOnvalueChangedListener(eiChangeListener)

            // Set a listener on the always show beam info preference
            val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(MyApp.getContext())

            // The preference defaults to true when it has never been saved. The key must match the
            // one written in saveAlwaysShowPreference.
            findViewById<CheckBox>(R.id.always_show_beam_after_input).isChecked =
                defaultPrefs.getBoolean("op_alwaysShowBeamAfterInput", true)

            findViewById<CheckBox>(R.id.always_show_beam_after_input)
                .setOnClickListener { saveAlwaysShowPreference(defaultPrefs, it) }

            // If the first button is clicked the beam start must be changed
            val btnStart = findViewById<Button>(R.id.btn_ss1)
            btnStart.setOnClickListener { this.editStartNode(it) }

            // If the second button is clicked, the beam end should be changed
            val btnEnd = findViewById<Button>(R.id.btn_ss2)
            btnEnd.setOnClickListener { this.editEndNode(it) }

            // When the OK button is clicked, the beam must be saved
            findViewById<View>(R.id.btn_ok)
                .setOnClickListener { this.saveAndClose(it) }

            // When the next button is clicked, goto the next beam
            findViewById<View>(R.id.btn_next)
                .setOnClickListener { this.goToNextBeam(it) }

            // When the previous button is clicked, goto the previous beam
            findViewById<View>(R.id.btn_previous)
                .setOnClickListener { this.goToPreviousBeam(it) }
        } catch (ignored: Exception) {
            finish()
        }
    }

    override fun onStop() {
        // The structure is saved every time the activity stops, including when another screen is
        // opened on top of it.
        NodeStorage.save(store)

        super.onStop()
    }

    private fun openProfiles(view: View?) {
        // Show the profile activity
        listLauncher.launch(Intent(this, AProfiles::class.java))
    }

    private fun openMaterials(view: View?) {
        // Show the materials activity
        listLauncher.launch(Intent(this, AMaterials::class.java))
    }

    private fun saveAlwaysShowPreference(defaultPrefs: SharedPreferences, view: View?) {
        val editor = defaultPrefs.edit()

        editor.putBoolean("op_alwaysShowBeamAfterInput",
            findViewById<CheckBox>(R.id.always_show_beam_after_input).isChecked)
        editor.apply()
    }

    private fun editStartNode(view: View?) {
        nodeLauncher.launch(beam!!.pi)
    }

    private fun editEndNode(view: View?) {
        nodeLauncher.launch(beam!!.pj)
    }

    private fun saveAndClose(view: View?) {
        // Save the entered values
        saveBeamValues()

        // The selection is cleared before closing, so no beam stays selected after editing.
        store.clearSelection()

        // Finish this activity
        finish()
    }

    private fun goToNextBeam(view: View?) {
        // Check if there is a next beam
        if (beam!!.next != null) {
            // Save the information of the old beam
            saveBeamValues()

            // Change the beam
            beam = beam!!.next

            // Update the data
            updateViews(true)
        }
    }

    private fun goToPreviousBeam(view: View?) {
        // Check if there is a previous beam
        if (beam!!.previous != null) {
            // Save the information of the old beam
            saveBeamValues()

            // Change the beam
            beam = beam!!.previous
            // Update the data
            updateViews(true)
        }
    }

    private fun saveBeamValues() {
        try {
            val beam = beam!!
            beam.isVisible = findViewById<CheckBox>(R.id.visible_check).isChecked
            beam.label = findViewById<EditText>(R.id.label_txt).text.toString()

        val lengthInput =
            findViewById<LL_LabelInputAndDimension>(R.id.llLength)

        // The length is written back only when the user changed the field.
        if (lengthInput.getValueChanged()) {
            val lengthValue = lengthInput.getInputValue(true, false)
            // Compares magnitudes with a tolerance of 0.0001, so a value that differs only by
            // display rounding, or only in sign, leaves the length untouched.
            if (abs(abs(lengthValue) - beam.length) > 0.0001) {
                beam.setLength(lengthValue)
            }
        }

        } catch (ex: Exception) {
            Toast.makeText(applicationContext, ex.message, Toast.LENGTH_SHORT).show()
        } finally {
            // Recalculation and the change notice run even when saving fails, so the model and
            // listeners still see whatever fields were already written.
            store.recalculateAsync()
            MyApp.notifyChanged()
        }
    }

}
