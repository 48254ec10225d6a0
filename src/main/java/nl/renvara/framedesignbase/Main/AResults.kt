/*
 * Shows a screen of switches that toggle display and analysis options for the frame view, writing
 * each change straight into shared settings. Some switches write to the display-settings object
 * taken from the app's model, others to static fields on Settings, and two values
 * (show-fill-results and show-results) are also persisted to default shared preferences.
 * refreshSwitches reads every switch's state back from those sources, so onCreate wires all
 * listeners first and then calls it once to show the current values. When the screen is destroyed
 * the display settings are saved and the structure is reloaded, and a show-results toggle lives in
 * the options menu as an action view.
 */
package nl.renvara.framedesignbase.Main

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import nl.renvara.framedesignbase.BaseActivity
import nl.renvara.framedesignbase.MyApp
import app.design.Settings

class AResults : BaseActivity() {

    /**
     * Cache of looked-up views keyed by ID, filled lazily by findView; only views that were
     * actually found are stored.
     */
    var views = mutableMapOf<Int, View>()

    /**
     * Resolved once when the activity instance is built, so every listener, refreshSwitches and
     * onDestroy all work on the same display-settings object.
     */
    private val settings = MyApp.getFrame().getModel().getDisplaySettings()

    /**
     * Returns the cached view for the ID or falls back to findViewById; a null result is not
     * cached, so an ID missing from the layout is searched again on every call.
     */
    fun findView(key: Int): View? {
        var result = views[key]
        if (result == null) {
            result = findViewById<View?>(key)
            if (result != null) {
                views[key] = result
            }
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findView call below, since findViewById searches the
        // current content view and each non-null cast to SwitchCompat throws if the lookup returns
        // null.
        setContentView(base.LayoutIds.activityResults)
        setupToolbar()

        (findView(base.ViewIds.switchSnapEnabled) as SwitchCompat).setOnClickListener { view ->
            settings.setSnapEnabled((view as SwitchCompat).isChecked)
        }

        (findView(base.ViewIds.switchIgnoreNextDrag) as SwitchCompat).setOnClickListener { view ->
            settings.setIgnoreNextDrag((view as SwitchCompat).isChecked)
        }

        (findView(base.ViewIds.switchShowFrame) as SwitchCompat).setOnClickListener { view ->
            settings.setShowFrame((view as SwitchCompat).isChecked)
        }

        (findView(base.ViewIds.switchShowLoads) as SwitchCompat).setOnClickListener { view ->
            settings.setShowLoads((view as SwitchCompat).isChecked)
        }

        (findView(base.ViewIds.switchDirty) as SwitchCompat).setOnClickListener { view ->
            settings.setDirty((view as SwitchCompat).isChecked)
        }

        (findView(base.ViewIds.switchShowSupports) as SwitchCompat).setOnClickListener { view ->
            settings.setShowSupports((view as SwitchCompat).isChecked)
        }

        (findView(base.ViewIds.switchShowLabels) as SwitchCompat).setOnClickListener { view ->
            settings.setShowLabels((view as SwitchCompat).isChecked)
        }

        (findView(base.ViewIds.switchShowHinges) as SwitchCompat).setOnClickListener { view ->
            settings.setShowHinges((view as SwitchCompat).isChecked)
            // Hinges, nodes, hints and grid all feed the visibility rule for the beams switch in
            // refreshSwitches, so these four listeners re-run it after each change.
            refreshSwitches()
        }

        (findView(base.ViewIds.switchShowNodes) as SwitchCompat).setOnClickListener { view ->
            settings.setShowNodes((view as SwitchCompat).isChecked)
            refreshSwitches()
        }

        (findView(base.ViewIds.switchShowHints) as SwitchCompat).setOnClickListener { view ->
            settings.setShowHints((view as SwitchCompat).isChecked)
            refreshSwitches()
        }

        (findView(base.ViewIds.switchShowGrid) as SwitchCompat).setOnClickListener { view ->
            settings.setShowGrid((view as SwitchCompat).isChecked)
            refreshSwitches()
        }

        (findView(base.ViewIds.switchShowBeams) as SwitchCompat).setOnClickListener { view ->
            settings.setShowBeams((view as SwitchCompat).isChecked)
        }

        (findView(base.ViewIds.switchShowProfiles) as SwitchCompat).setOnClickListener { view ->
            settings.setShowProfiles((view as SwitchCompat).isChecked)
        }

        (findView(base.ViewIds.switchSendAnalytics) as SwitchCompat).setOnClickListener { view ->
            Settings.sendAnalytics = (view as SwitchCompat).isChecked
        }
        (findView(base.ViewIds.switchShowFillResults) as SwitchCompat).setOnClickListener { view ->
            Settings.showFillResults = (view as SwitchCompat).isChecked

            // Unlike the other Settings fields on this screen, show-fill-results is also written
            // to default shared preferences under op_showFillResults; apply() writes it to disk
            // asynchronously.
            val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val editor = preferences.edit()
            editor.putBoolean("op_showFillResults", Settings.showFillResults)
            editor.apply()
        }

        (findView(base.ViewIds.switchUpdating) as SwitchCompat).setOnClickListener { view ->
            settings.setUpdating((view as SwitchCompat).isChecked)
        }

        (findView(base.ViewIds.switchShowAxes) as SwitchCompat).setOnClickListener { view ->
            Settings.showAxes = (view as SwitchCompat).isChecked
        }
        (findView(base.ViewIds.switchShowDimensions) as SwitchCompat).setOnClickListener { view ->
            Settings.showDimensions = (view as SwitchCompat).isChecked
        }
        (findView(base.ViewIds.switchShowMoments) as SwitchCompat).setOnClickListener { view ->
            Settings.showMoments = (view as SwitchCompat).isChecked
        }
        (findView(base.ViewIds.switchShowDeflections) as SwitchCompat).setOnClickListener { view ->
            Settings.showDeflections = (view as SwitchCompat).isChecked
        }
        (findView(base.ViewIds.switchShowReactions) as SwitchCompat).setOnClickListener { view ->
            Settings.showReactions = (view as SwitchCompat).isChecked
        }
        (findView(base.ViewIds.switchShowStresses) as SwitchCompat).setOnClickListener { view ->
            Settings.showStresses = (view as SwitchCompat).isChecked
        }
        // Setting isChecked from code does not fire an OnClickListener, so this first sync only
        // updates the switches and pushes no values back into the settings.
        refreshSwitches()
    }

    /**
     * Copies every switch's checked state from its source, either the display settings or the
     * static Settings fields, and then derives the beams switch visibility from four of those
     * values.
     */
    private fun refreshSwitches() {
        (findView(base.ViewIds.switchSnapEnabled) as SwitchCompat).isChecked = settings.isSnapEnabled
        (findView(base.ViewIds.switchIgnoreNextDrag) as SwitchCompat).isChecked = settings.isIgnoreNextDrag
        (findView(base.ViewIds.switchShowFrame) as SwitchCompat).isChecked = settings.isShowFrame
        (findView(base.ViewIds.switchShowLoads) as SwitchCompat).isChecked = settings.isShowLoads
        (findView(base.ViewIds.switchDirty) as SwitchCompat).isChecked = settings.isDirty
        (findView(base.ViewIds.switchShowSupports) as SwitchCompat).isChecked = settings.isShowSupports
        (findView(base.ViewIds.switchShowLabels) as SwitchCompat).isChecked = settings.isShowLabels
        (findView(base.ViewIds.switchShowProfiles) as SwitchCompat).isChecked = settings.isShowProfiles
        (findView(base.ViewIds.switchShowHinges) as SwitchCompat).isChecked = settings.isShowHinges
        (findView(base.ViewIds.switchShowNodes) as SwitchCompat).isChecked = settings.isShowNodes
        (findView(base.ViewIds.switchShowHints) as SwitchCompat).isChecked = settings.isShowHints
        (findView(base.ViewIds.switchShowBeams) as SwitchCompat).isChecked = settings.isShowBeams
        (findView(base.ViewIds.switchShowGrid) as SwitchCompat).isChecked = settings.isShowGrid
        (findView(base.ViewIds.switchSendAnalytics) as SwitchCompat).isChecked = Settings.sendAnalytics
        (findView(base.ViewIds.switchShowFillResults) as SwitchCompat).isChecked = Settings.showFillResults
        (findView(base.ViewIds.switchUpdating) as SwitchCompat).isChecked = settings.isUpdating
        (findView(base.ViewIds.switchShowAxes) as SwitchCompat).isChecked = Settings.showAxes
        (findView(base.ViewIds.switchShowDimensions) as SwitchCompat).isChecked = Settings.showDimensions
        (findView(base.ViewIds.switchShowMoments) as SwitchCompat).isChecked = Settings.showMoments
        (findView(base.ViewIds.switchShowDeflections) as SwitchCompat).isChecked = Settings.showDeflections
        (findView(base.ViewIds.switchShowReactions) as SwitchCompat).isChecked = Settings.showReactions
        (findView(base.ViewIds.switchShowStresses) as SwitchCompat).isChecked = Settings.showStresses
        (findView(base.ViewIds.switchShowBeams) as SwitchCompat).visibility =
            if (!settings.isShowHinges && !settings.isShowNodes && !settings.isShowHints && !settings.isShowGrid)
                // The beams switch is hidden only when hinges, nodes, hints and grid are all off;
                // for example grid on with the other three off gives VISIBLE.
                View.GONE
            else
                View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Persists the display settings through NodeStorage first and only then asks MyApp to
        // reload the structure.
        app.project.NodeStorage.save(settings)
        MyApp.reloadStructure()
        refreshSwitches()
    }

    /**
     * Inflates the results menu and gives the show-results item a custom action layout, whose
     * switch is looked up and wired in onPrepareOptionsMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(base.MenuIds.menuResults, menu)
        // Set an action view for the show-results menu item.
        val item = menu?.findItem(base.ViewIds.menuShowResults)
        if (item != null)
            item.setActionView(base.LayoutIds.actionShowResults)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Setup the showResults switch on the action view.
        val item = menu?.findItem(base.ViewIds.menuShowResults)
        val actionView =
            if (item != null)
                item.actionView
            else
                null
        // The switch is looked up inside the item's action view; if the item or its action view is
        // absent, the nullable cast yields null and the code below is skipped.
        val showResults = actionView?.findViewById(base.ViewIds.switchShowResults) as SwitchCompat?
        if (showResults != null) {
            // The checked state is synced from Settings.showResults before this call attaches its
            // listener, so the sync is not reported as a user change by that listener.
            showResults.isChecked = Settings.showResults
        }
        // Each change stores the new value in Settings, persists it under op_showResults and shows
        // a short toast made of the show-results label, a space, and the on or off text.
        showResults?.setOnCheckedChangeListener { compoundButton, b ->
            Settings.showResults = b

            val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val editor = preferences.edit()
            editor.putBoolean("op_showResults", Settings.showResults)
            editor.apply()

            Toast.makeText(
                this@AResults,
                this@AResults.resources.getString(base.StringIds.showResults) + " " + this@AResults.resources.getString(
                    if (showResults.isChecked) base.StringIds.stateOn else base.StringIds.stateOff
                ),
                Toast.LENGTH_SHORT
            ).show()
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The back item closes the activity, and the item is still passed to super afterwards so the
     * base class sees it too.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's back / up click.
        if (item.itemId == base.ViewIds.menuBack) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
