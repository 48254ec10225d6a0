/*
 * Shows the nodes of the shared structure in a table with editable X and Y coordinates, and writes
 * each edit straight back into its node object. onCreate merges equal profiles and builds the
 * table. populateTable merges coincident nodes before listing them, so the rows show the merged
 * set. Coordinates are shown multiplied by the unit length factor and divided by it again when
 * parsed. When the activity stops, the structure is saved and MyApp.release() is called.
 */
package nl.renvara.framedesignbase.EditInfo

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import nl.renvara.framedesignbase.BaseActivity
import nl.renvara.framedesignbase.R
import nl.renvara.framedesignbase.MyApp
import app.design.Settings
import app.project.NodeStorage
import app.project.ThemeState
import app.json.structure.Units

class ANodesEdit: BaseActivity() {
    /**
     * Filled by findViewCached, keyed by view id; it can only hold views once setContentView has
     * run.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * The structure held by the app component: edits change its nodes in place, and onStop saves
     * it.
     */
    private val dataStore = MyApp.component.storage.structure
    private fun populateTable(){
        var subColor: Int
        // Uses the dark-theme shade unless ThemeState reports that dark mode is off.
        subColor = applicationContext.getColor(R.color.subColorDark)
        if (!ThemeState.isDarkMode()) subColor = applicationContext.getColor(R.color.subColorLight)

        (findViewCached(R.id.nodesTable) as TableLayout).removeAllViews()
        // Coincident nodes are merged before any row is built, so the loop below lists the merged
        // node set.
        dataStore.mergeCoincidentNodes()
        // Header row with five cells that line up with the data rows: number, spacer, X, spacer,
        // Y.
        var tr = TableRow(applicationContext)

        var tv = TextView(applicationContext)
        tv.text = resources.getText(R.string.node).toString() + " #"
        tv.setTextColor(subColor)
        tr.addView(tv)
        tv.gravity = Gravity.END

        tr.addView(TextView(applicationContext))

        tv = TextView(applicationContext)
        tv.text = "X" + Units.lengthLabel
        tv.setTextColor(subColor)
        tr.addView(tv)
        tv.gravity = Gravity.END

        tr.addView(TextView(applicationContext))

        tv = TextView(applicationContext)
        tv.text =  " Y" + Units.lengthLabel
        tv.setTextColor(subColor)
        tr.addView(tv)
        tv.gravity = Gravity.START

        (findViewCached(R.id.nodesTable) as TableLayout).addView(tr)

        // One row per node; each field's listener captures its own node, so an edit goes only to
        // that node.
        for (node in dataStore.nodes) {
            tr = TableRow(applicationContext)

            tv = TextView(applicationContext)
            tv.text = node.number.toString()
            tv.setTextColor(subColor)
            tr.addView(tv)
            tv.gravity = Gravity.END

            tv = TextView(applicationContext)
            tv.text = "   "
            tr.addView(tv)

            val stx = EditText(applicationContext)

            // Model coordinates are multiplied by Units.lengthFactor for display, e.g. 2.5 with a
            // factor of 1000 shows as 2500.
            stx.setText(Settings.format(node.x * Units.lengthFactor, Settings.geometryPrecisionInput ))

            // Digits with a sign and a decimal point, so negative coordinates can be typed too.
            stx.keyListener = DigitsKeyListener.getInstance(true, true)
            stx.setTextColor(subColor)
            // The listener is attached after setText, so filling in the start value does not write
            // back to the node.
            stx.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    try {
                        // Runs after every change, so node.x follows the typing. For example, 2500
                        // with a factor of 1000 stores 2.5. Text that Settings.parseNumber rejects
                        // throws and is ignored, leaving the last parsed value in place.
                        node.x = Settings.parseNumber(stx.text.toString()) / Units.lengthFactor
                    } catch (e: Exception) {
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }
            })
            tr.addView(stx)

            tv = TextView(applicationContext)
            tv.text = "   "
            tr.addView(tv)

            val sty = EditText(applicationContext)
            sty.setTextColor(subColor)
            sty.setText(Settings.format(node.y * Units.lengthFactor, Settings.geometryPrecisionInput ))
            sty.keyListener = DigitsKeyListener.getInstance(true, true)
            sty.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    try {
                        // Same conversion as X: the typed value is divided by Units.lengthFactor
                        // before it is stored in node.y.
                        node.y = Settings.parseNumber(sty.text.toString()) / Units.lengthFactor
                    } catch (e: Exception) {
                    }
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    //Called before the text is changed.
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }
            })
            tr.addView(sty)

            (findViewCached(R.id.nodesTable) as TableLayout).addView(tr)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nodes_edit)
        // Profiles are merged only here, once per creation; node merging happens inside
        // populateTable each time it runs.
        dataStore.mergeEqualProfiles()

        populateTable()
    }

    override fun onStop() {
        super.onStop()
        // Edits are already in the nodes, so saving here persists them whenever the screen stops.
        NodeStorage.save(dataStore)
        MyApp.release()
    }

    // Looks up a view by id and keeps it for later lookups
    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        // A lookup that returns null is not stored, so a missing id is searched again on every
        // call.
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

}
