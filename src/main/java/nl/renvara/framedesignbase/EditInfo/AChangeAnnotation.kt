/*
 * Lets the user edit the selected annotation of the main structure and step to its neighbours.
 * onCreate takes store.selectedText as the current annotation and fills the fields from it,
 * showing the position in display length units and the angle in degrees. saveFields converts the
 * fields back and writes them into the annotation. Next and Previous first save into the current
 * annotation and only then switch to the neighbour, restoring the selection if saving failed. The
 * structure is written to NodeStorage each time the screen stops.
 */
package nl.renvara.framedesignbase.EditInfo

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import nl.renvara.framedesignbase.BaseActivity
import common.LayoutIds
import common.ViewIds
import app.json.structure.Units
import nl.renvara.framedesignbase.MyApp
import nl.renvara.framedesignbase.R
import app.design.Settings
import app.project.NodeStorage
import app.vallerio.Support
import app.vallerio.TStructure
import kotlin.math.PI

class AChangeAnnotation : BaseActivity() {

    /**
     * Read from the main activity when this screen object is created, so MyApp.mainActivity must
     * already be assigned.
     */
    private var store: TStructure = MyApp.mainActivity.document.structure
    /**
     * The annotation being edited. During Next or Previous it lags one step behind
     * store.selectedText until the save succeeds.
     */
    private var annotation: Support? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_change_annotation)

        // If no selected text return
        if (store.selectedText == null) {
            // With nothing to edit the screen closes at once, before any listener is attached.
            finish()
            return
        }
        annotation = store.selectedText
        populateFields()

        findViewById<Button>(ViewIds.btnOk).setOnClickListener {view ->
            onOkClicked(view) }
        findViewById<ImageButton>(ViewIds.btnNext).setOnClickListener{view ->
            onNextClicked(view) }
        findViewById<ImageButton>(ViewIds.btnPrev).setOnClickListener {view ->
            onPreviousClicked(view) }
    }

    /**
     * Saves every change, including those made through Next and Previous, whenever the screen
     * leaves the foreground, not only on OK.
     */
    override fun onStop() {
        NodeStorage.save(store)

        super.onStop()
    }

    /**
     * Fills the editor from annotation; an angle of PI/2 is shown as 90. A navigation button is
     * hidden, keeping its place, when there is no neighbour in that direction.
     */
    private fun populateFields() {
        // Convert position to display units
        findViewById<EditText>(ViewIds.editAnnotationX).setText(
            Settings.format(annotation!!.x * Units.lengthFactor(),
                Settings.geometryPrecisionInput))
        findViewById<TextView>(ViewIds.txtUnitX).text = Units.lengthUnit()

        // Convert position to display units
        findViewById<EditText>(ViewIds.editAnnotationY).setText(
            Settings.format(annotation!!.y * Units.lengthFactor(),
            Settings.geometryPrecisionInput))
        findViewById<TextView>(ViewIds.txtUnitY).text = Units.lengthUnit()

        // Convert angle to degrees for display
        findViewById<EditText>(ViewIds.editAnnotationAngle).setText(
            Settings.format(annotation!!.angle * 180 / PI,
                Settings.geometryPrecisionInput))

        findViewById<EditText>(ViewIds.editAnnotationText).setText(annotation!!.label)

        findViewById<ImageButton>(ViewIds.btnNext).visibility = View.VISIBLE
        if (annotation!!.next == null) {
            findViewById<ImageButton>(ViewIds.btnNext).visibility = View.INVISIBLE
        }
        findViewById<ImageButton>(ViewIds.btnPrev).visibility = View.VISIBLE
        if (annotation!!.previous == null) {
            findViewById<ImageButton>(ViewIds.btnPrev).visibility = View.INVISIBLE
        }
    }

    private fun onOkClicked(view: View) {
        if (!saveFields()) return
        // The selection is cleared only after a successful save; on failure the screen stays open
        // with the selection unchanged.
        store.selectedText = null
        finish()
    }

    private fun onNextClicked(view: View) {
        if (annotation != null) {
            // The selection moves first so the null check can use it. saveFields still writes into
            // the old annotation, because annotation is reassigned only afterwards. A failed save
            // moves the selection back.
            store.selectedText = annotation!!.next
            if (store.selectedText != null) {
                if (saveFields()) {
                    annotation = store.selectedText
                    populateFields()
                } else store.selectedText = annotation
            }
        }
    }

    private fun onPreviousClicked(view: View) {
        if (annotation != null) {
            // Same steps as onNextClicked, towards the previous annotation.
            store.selectedText = annotation!!.previous
            if (store.selectedText != null) {
                if (saveFields()) {
                    annotation = store.selectedText
                    populateFields()
                } else store.selectedText = annotation
            }
        }
    }

    /**
     * Returns false when any field fails to parse. Position is divided by lengthFactor, undoing
     * the multiplication in populateFields, and degrees become radians, so 90 becomes about
     * 1.5708. The main surface is redrawn in both cases, since earlier fields may already have
     * changed.
     */
    private fun saveFields(): Boolean {
        var saved = true
        try {
            annotation!!.x = Settings.parseNumber(
                findViewById<EditText>(ViewIds.editAnnotationX).text.toString()) / Units.lengthFactor()

            annotation!!.y = Settings.parseNumber(
                findViewById<EditText>(ViewIds.editAnnotationY).text.toString()) / Units.lengthFactor()

            annotation!!.angle = Settings.parseNumber(
                findViewById<EditText>(ViewIds.editAnnotationAngle).text.toString()) * PI / 180

            annotation!!.label = findViewById<EditText>(ViewIds.editAnnotationText).text.toString()
        } catch (e: Exception) {
            // A parse failure shows a toast and keeps the screen open; fields parsed before the
            // failure are already applied.
            Toast.makeText(applicationContext, getString(R.string.error_invalid_input), Toast.LENGTH_SHORT).show()
            saved = false
        }

        MyApp.invalidateMainSurface()
        return saved
    }
}
