/*
 * Edits one material of the shared structure in place. onCreate looks the material up in
 * project.decorations by the "materialIndex" extra and fills the grade field and four dimension
 * inputs from it. The save button copies the inputs back into that same object through
 * saveMaterial, then returns RESULT_OK. Without the extra, or when no material is found, the
 * screen closes at once.
 */
package nl.renvara.framedesignbase.EditInfo

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import app.vallerio.Material
import app.vallerio.TStructure
import nl.renvara.framedesignbase.BaseActivity
import nl.renvara.framedesignbase.MyApp
import nl.renvara.framedesignbase.R

class AMaterialInfo : BaseActivity() {
    private var material: Material? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The structure comes from the application's shared document, so a saved edit is seen by
        // every screen that holds the same project.
        val project: TStructure = MyApp.instance().document().structure()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_material)
        setupToolbar()

        if (intent != null && intent.hasExtra("materialIndex")) {
            try {
                // A missing extra falls back to -1, which never indexes a material and so also
                // ends in the finish below.
                val index = intent.getIntExtra("materialIndex", -1)
                // An index that is out of range is swallowed here and leaves material null. That
                // case is then handled by the finish below.
                material = project.decorations[index]
            }
            catch (e: Exception) {
            }

            if (material == null) { //if object is deleted or does not exist somehow...
                finish()
                return
            }

            (findViewById<View>(R.id.materialGrade) as EditText).setText(material!!.grade)
            setDimensionValue(findViewById<View>(R.id.materialEmod) as LL_LabelInputAndDimension, material!!.modulus)
            setDimensionValue(findViewById<View>(R.id.materialFyd) as LL_LabelInputAndDimension, material!!.yieldStrength)
            setDimensionValue(findViewById<View>(R.id.materialWeight) as LL_LabelInputAndDimension, material!!.density)
            setDimensionValue(findViewById<View>(R.id.materialThermalExpansion) as LL_LabelInputAndDimension, material!!.thermalExpansion)

            (findViewById<View>(R.id.buttonSave) as Button).setOnClickListener {
                // The fields are written before the result is set and the screen closes, so the
                // caller refreshes from the updated values.
                saveMaterial()
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        else {
            finish()
            return
        }
    }

    private fun saveMaterial() {
        // Only reachable from the save button, which is wired up after material has been checked
        // to be non-null.
        val m = material!!
        m.modulus = (findViewById<View>(R.id.materialEmod) as LL_LabelInputAndDimension).readValue(true, false)
        m.yieldStrength = (findViewById<View>(R.id.materialFyd) as LL_LabelInputAndDimension).readValue(true, false)
        m.density = (findViewById<View>(R.id.materialWeight) as LL_LabelInputAndDimension).readValue(true, false)
        m.thermalExpansion = (findViewById<View>(R.id.materialThermalExpansion) as LL_LabelInputAndDimension).readValue(true, false)

        val gr = (findViewById<View>(R.id.materialGrade) as EditText).text.toString()
        // An empty grade field keeps the existing grade, so a grade of "S235" stays "S235" rather
        // than becoming blank.
        m.grade = if(gr != "") gr else material!!.grade
    }
}
