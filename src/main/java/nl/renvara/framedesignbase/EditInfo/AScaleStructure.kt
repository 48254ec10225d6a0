/*
 * Scales every node of the structure by the x and y factors typed into the input fields, then
 * starts a recalculation, clears the selection and closes. Both factors are parsed before any node
 * is touched, so if parsing throws, no node has changed yet and an error toast is shown instead.
 */
package nl.renvara.framedesignbase.EditInfo

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import app.vallerio.TStructure
import nl.renvara.framedesignbase.MyApp
import app.design.Settings
import nl.renvara.framedesignbase.BaseActivity
import ui.LayoutIds
import ui.StringIds
import ui.ViewIds
import app.json.structure.Units

class AScaleStructure : BaseActivity() {

    private var model: TStructure = MyApp.instance().project().structure()
    /**
     * Views found by getCachedView, keyed by id.
     */
    private var viewCache = HashMap<Int, View>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activityScaleStructure)

        (getCachedView(ViewIds.scaleButton) as Button).setOnClickListener { view ->
            try {
                // Get the scale factors from the input fields
                var scaleX = 1.0
                var scaleY = 1.0
                // An empty field keeps factor 1.0, which leaves that axis as it is; e.g. x 2 with
                // y empty moves a node at (3, 4) to (6, 4).
                if ((getCachedView(ViewIds.scaleXInput) as EditText).text.toString().isNotEmpty()) {
                    // The factors have no unit, so they are taken as they are entered.
                    scaleX = Settings.parseNumber(
                        (getCachedView(ViewIds.scaleXInput) as EditText).text.toString())
                }
                if ((getCachedView(ViewIds.scaleYInput) as EditText).text.toString().isNotEmpty()) {
                    scaleY = Settings.parseNumber(
                        (getCachedView(ViewIds.scaleYInput) as EditText).text.toString())
                }
                // Apply the scale factors to all the nodes of the model
                for (nd in model.getNodes()) {
                    // Coordinates are multiplied in place, so the scaling is about the origin.
                    nd.x = nd.x * scaleX
                    nd.y = nd.y * scaleY
                }
                // Recalculate the model
                model.recalculateAsync()
                // and clear selection
                model.clearSelection()
                // The activity closes only after the whole sequence succeeds; on an exception it
                // stays open with its input.
                finish()
            } catch (e: Exception) {
                Toast.makeText(applicationContext, getString(StringIds.error_invalid_input), Toast.LENGTH_SHORT).show()
            }
        }
    }

        /**
         * Returns the view for viewId, caching it only when found, so a missing id is looked up
         * again next time.
         */
        fun getCachedView(viewId: Int): View? {
            var view = viewCache[viewId]
            if (view == null) {
                view = findViewById<View>(viewId)
                if (view != null) viewCache[viewId] = view
            }
            return view
        }




}
