/*
 * Lists the structure's steel sections and lets the user assign, add, edit, recolour, remove or
 * inspect them. ProfileAdapter binds each Section of model.profiles to a row. A tap either applies
 * the section to every selected beam and closes, or, when no beams are selected, opens the
 * contextual bar run by ActionModeCallback. Adding and editing start an external library activity,
 * and onActivityResult fills a Section from either a JSON extra or separate string extras, then
 * refreshes the list. The click listeners set selectedProfile before the action mode or result
 * handler reads it, and the model is written to NodeStorage after library results, on pause and on
 * stop.
 */
package nl.renvara.framedesignbase.EditInfo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import dialogs.ColorPickerDialog
import java.util.Locale
import app.vallerio.Section
import app.vallerio.TStructure
import nl.renvara.framedesignbase.MyApp
import app.design.Settings
import model.BeamType
import nl.renvara.framedesignbase.ActionButton
import nl.renvara.framedesignbase.BaseActivity
import ui.ButtonRes
import ui.LayoutIds
import ui.MenuIds
import ui.StringIds
import ui.ViewIds
import app.json.structure.Units
import tools.MarketLinks
import app.project.NodeStorage

class AProfiles : BaseActivity() {

    /**
     * Last section tapped or long-pressed. ActionModeCallback and the edit branch of
     * onActivityResult both read it with !! and assume it is set.
     */
    var selectedProfile: Section? = null
    /**
     * Structure of the current project, taken once when the activity is created; profiles, beams
     * and selections all come from it.
     */
    private var model: TStructure = MyApp.instance().project().structure()
    /**
     * Request codes that onActivityResult uses to tell library edit (0), library add (1) and info
     * screen (2) results apart; they must stay distinct.
     */
    private var infoRequestCode = 2
    private var editRequestCode = 0
    private val newRequestCode = 1
    /**
     * Created by the first refreshList call and replaced when the info screen returns.
     */
    private var adapter: ProfileAdapter? = null
    /**
     * Views already found by getCachedView, keyed by id.
     */
    private var viewCache = HashMap<Int, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.activityProfiles)

        setupActionBar()

        // The add button asks the library app for a section with empty section and node names and
        // the steel profile file named; the result comes back under newRequestCode.
        ActionButton.ActionButtonBuilder(this)
            .setIcon(ButtonRes.add)
            .build()
            .setOnClickListener { view ->
                // Open Library to select steel shape
                val b = Bundle()
                b.putString("section", "")
                b.putString("Filename", "data_steel_profiles.xml")
                b.putString("FilenameHighestLevel", "data_steel_profiles.xml")
                b.putString("Nodename", "")
                val c = Intent(Intent.ACTION_MAIN)
                c.component = ComponentName("nl.renvara.libraries", "nl.renvara.libraries.AMain")
                c.putExtras(b)
                // If the library activity cannot be started, a toast is shown and the store intent
                // is launched under the same request code.
                try {
                    startActivityForResult(c, newRequestCode)
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, StringIds.libraryNotInstalled, Toast.LENGTH_LONG).show()
                    startActivityForResult(
                        MarketLinks.storeIntent(applicationContext, "nl.renvara.libraries"), newRequestCode
                    )
                }
            }


        (getCachedView(ViewIds.profileList) as ListView).setOnItemClickListener { parent, view1, position, arg3 ->
            // Apply new section to the selected beams
            val selectedProfile = (getCachedView(ViewIds.profileList) as ListView).adapter.getItem(position)
            this.selectedProfile = selectedProfile as Section
            // With beams selected, a tap is an assignment: every selected beam gets the section
            // and the activity returns RESULT_OK at once. With none selected, the tap only opens
            // the contextual bar for this section.
            if (model.selectedBeams.size > 0) {
                // Apply new profile to beams
                for (selectedBeam in model.selectedBeams) {
                    selectedBeam.profile = this.selectedProfile as Section
                }
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                startContextualMode(ActionModeCallback())
            }
        }
        (getCachedView(ViewIds.profileList) as ListView).setOnItemLongClickListener { parent, view1, position, arg3 ->
            val selectedProfile = (getCachedView(ViewIds.profileList) as ListView).adapter.getItem(position)
            this.selectedProfile = selectedProfile as Section
            // A long press always opens the contextual bar, even with beams selected, and returns
            // true to consume the event.
            startContextualMode(ActionModeCallback())
            true
        }
        refreshList()
    }

    /**
     * Binds one row per section, showing its values with units, its name and a tappable colour
     * swatch.
     */
    inner class ProfileAdapter(
        context: Activity,
        // Store the list of profiles
        private val profiles: List<Section>
    ) : ArrayAdapter<Section>(context, LayoutIds.profileItem, profiles) {
        // This is the list that is displayed in the ListView
        // We need to keep a reference to the context,
        // and the profile list.
        private val owner: AProfiles = context as AProfiles

        /**
         * Opens a colour picker for the section at position p and writes the chosen colour into
         * that Section immediately, recolouring the swatch v that was tapped.
         */
        private fun showItemMenu(p: Int, v: View) {
            val section: Section = profiles[p]

            val colorListener: ColorPickerDialog.ColorSelectedListener = object : ColorPickerDialog.ColorSelectedListener {
                override fun onColorSelected(color: Int) {
                    section.colorIndex = color
                    // The colour is 0xRRGGBB, as the app keeps colours: the swatch shows it opaque.
                    v.findViewById<View>(ViewIds.colorSwatch).setBackgroundColor(section.colorIndex or Color.BLACK)
                }
            }

            ColorPickerDialog(owner, colorListener, section.colorIndex).show()
        }

        @SuppressLint("SetTextI18n")
        override fun getView(p: Int, convertView: View?, parent: ViewGroup): View {

            var convertView: View? = convertView
            // The swatch listener is set on every bind, so a reused row recolours the profile it
            // now shows.
            if (convertView == null) {
                convertView = owner.layoutInflater.inflate(LayoutIds.profileItem, null)
            }
            val swatch = convertView!!.findViewById<View>(ViewIds.colorSwatch)
            swatch.setOnClickListener { v -> showItemMenu(p, v) }

            val pr: Section = profiles[p]

            // u and s are short aliases for the Units and Settings objects; every value below is
            // formatted at s.geometryPrecisionDisplay with the label shown beside it.
            val u = Units
            val s = Settings

            // Obligatory fields
            val areaValue = convertView!!.findViewById<TextView>(ViewIds.areaValue)
            areaValue.text = (u.format(pr.area, s.geometryPrecisionDisplay, u.squareMillimeterLabel, false))
            val areaUnit = convertView.findViewById<TextView>(ViewIds.areaUnit)
            areaUnit.text = u.squareMillimeterLabel

            val sectionModulusValue = convertView.findViewById<TextView>(ViewIds.sectionModulusValue)
            sectionModulusValue.text = (u.format(pr.sectionModulus, s.geometryPrecisionDisplay, u.squareMillimeterLabel, false))
            val sectionModulusUnit = convertView.findViewById<TextView>(ViewIds.sectionModulusUnit)
            sectionModulusUnit.text = u.squareMillimeterLabel
            val inertiaStrongValue = convertView.findViewById<TextView>(ViewIds.inertiaStrongValue)
            inertiaStrongValue.text = (u.format(pr.inertiaStrong, s.geometryPrecisionDisplay, u.quarticMillimeterLabel, false))
            val inertiaStrongUnit = convertView.findViewById<TextView>(ViewIds.inertiaStrongUnit)
            inertiaStrongUnit.text = u.quarticMillimeterLabel
            val inertiaWeakValue = convertView.findViewById<TextView>(ViewIds.inertiaWeakValue)
            inertiaWeakValue.text = (u.format(pr.inertiaWeak, s.geometryPrecisionDisplay, u.cubicMillimeterLabel, false))
            val inertiaWeakUnit = convertView.findViewById<TextView>(ViewIds.inertiaWeakUnit)
            inertiaWeakUnit.text = u.cubicMillimeterLabel

            val tw = convertView.findViewById<TextView>(ViewIds.webThicknessValue)
            tw.text = (u.format(pr.webThickness, s.geometryPrecisionDisplay, u.lengthUnit(), false))

            val tw2 = convertView.findViewById<TextView>(ViewIds.webThicknessUnit)
            tw2.text = u.lengthUnit()

            val tf = convertView.findViewById<TextView>(ViewIds.flangeThicknessValue)
            tf.text = (u.format(pr.flangeThickness, s.geometryPrecisionDisplay, u.lengthUnit(), false))

            val tf2 = convertView.findViewById<TextView>(ViewIds.flangeThicknessUnit)
            tf2.text = u.lengthUnit()

            val Name = convertView.findViewById<TextView>(ViewIds.profileName)
            Name.text = pr.name
            // A section that no beam uses is shown in italics.
            Name.setTypeface(null, if (pr.isUsed) Typeface.NORMAL else Typeface.ITALIC)


            try {
                // The colour is padded to at least six hex digits and given an ff alpha unless it
                // already has eight; e.g. 0x336699 becomes #ff336699. A seven-digit value gives
                // nine digits, parseColor throws, and the swatch keeps the colour the reused row
                // already had.
                var colorValue = "%06x".format(pr.colorIndex)
                if (colorValue.length != 8) {
                    colorValue = "ff$colorValue"
                }
                colorValue = "#$colorValue"
                convertView.findViewById<View>(ViewIds.colorSwatch).setBackgroundColor(Color.parseColor(colorValue))
            } catch (e: Exception) {
            }

            // Scrolls the list to a profile that one of the selected beams already uses, only while
            // the list is first laid out, so that the user can scroll past it afterwards.
            var exists = false
            for (bm in model.selectedBeams)
                if (bm.profile == pr) {
                    exists = true
                    break
                }
            if (exists && !parent.isLaidOut) (getCachedView(ViewIds.profileList) as ListView).setSelection(p)
            return convertView
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Add and edit results share one path; any other request code or a result other than
        // RESULT_OK skips it.
        if ((requestCode == editRequestCode || requestCode == newRequestCode) && resultCode == Activity.RESULT_OK) {

            // Any exception below is swallowed, and afterwards the model is stored whether or not
            // a section changed.
            try {
                // Defaults for absent extras: a result with none of the expected extras still
                // builds a section named unknown, of type custom, with all values zero.
                var name = "unknown"
                var description = ""
                var type = "custom"
                var h = 0.0
                var b = 0.0
                var a = 0.0
                var avzel = 0.0
                var iy = 0.0
                var wyel = 0.0

                if (data != null) {
                    // The section extra holds JSON with name, id, type and a props object. A
                    // missing key makes a getter throw before any Section is touched, so the list
                    // stays as it was.
                    if (data.hasExtra("section")) {
                        val o = org.json.JSONObject(data.getStringExtra("section")!!)
                        name = o.getString("name")
                        description = o.getString("id")
                        type = o.getString("type")
                        val p = o.getJSONObject("props")
                        iy = p.getDouble("Iy")
                        wyel = p.getDouble("Wyel")
                        avzel = p.getDouble("Avzel")
                        a = p.getDouble("A")
                        b = p.getDouble("b")
                        h = p.getDouble("h")
                    } else {
                        if (data.hasExtra("Name")) name = data.getStringExtra("Name") ?: "unknown"
                        if (data.hasExtra("type")) type = data.getStringExtra("type") ?: "custom"
                        // In the separate-extra form, b and h are divided by 1000, so "200"
                        // becomes 0.2, while A, Avzel, Iy and Wyel are kept as parsed. The JSON
                        // form applies no division.
                        b = Settings.parseNumber(if (data.hasExtra("b"))
                            data.getStringExtra("b") ?: "0.0"
                        else
                            "0.0") / 1000.0
                        h = Settings.parseNumber(if (data.hasExtra("h"))
                            data.getStringExtra("h") ?: "0.0"
                        else
                            "0.0") / 1000.0

                        a = Settings.parseNumber(data.getStringExtra("A") ?: "0.0")
                        avzel = Settings.parseNumber(data.getStringExtra("Avzel") ?: "0.0")
                        iy = Settings.parseNumber(data.getStringExtra("Iy") ?: "0.0")
                        wyel = Settings.parseNumber(data.getStringExtra("Wyel") ?: "0.0")
                    }

                    // Try converting type to shape
                    var shape: BeamType
                    shape = BeamType.NONE
                    try {
                        // The beamtype_ prefix is dropped and the rest is upper-cased in the US
                        // locale to match a BeamType name; a type with no matching constant leaves
                        // NONE.
                        val shapeName = type.replace("beamtype_", "")
                        shape = BeamType.valueOf(shapeName.uppercase(Locale.US))
                    } catch (e: Exception) {
                    }

                    // Either add section to library or change its properties
                    val s: Section?
                    if (requestCode == editRequestCode) {
                        // Editing overwrites the chosen section in place, so beams that already
                        // use it keep the same object. If selectedProfile is null, the s!! below
                        // throws and the exception is swallowed.
                        s = selectedProfile
                    } else {
                        // Create a new profile
                        s = Section(model)
                    }

                    // Make section from section data
                    s!!.name = name
                    s.description = description
                    s.inertiaStrong = iy
                    s.inertiaWeak = wyel
                    s.sectionModulus = avzel
                    s.area = a
                    s.webThickness = b
                    s.flangeThickness = h
                    s.shape = shape
                    refreshList()
                }
            } catch (e: Exception) {
            }
            // Store the model
            NodeStorage.store(model)
        }
        // After the info screen, a fresh adapter is built over model.profiles and bound to the
        // list.
        if (requestCode == infoRequestCode && resultCode == Activity.RESULT_OK) {
            // Update information of selected profile
            adapter = ProfileAdapter(this, model.profiles)
            val lv = getCachedView(ViewIds.profileList) as ListView?
            lv!!.adapter = adapter
        }
    }

    /**
     * Contextual bar for selectedProfile; each action works on that one section and then closes
     * the bar.
     */
    inner class ActionModeCallback : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Inflate a menu resource providing context menu items
            val inflater = menuInflater
            inflater.inflate(MenuIds.profileActions, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Remove is shown only for an unused section and select beams only for a used one, so
            // exactly one of the two is visible.
            var visible = !selectedProfile!!.isUsed
            // Remove only possible if not used
            val itemRemove = menu?.findItem(ViewIds.actionRemove)
            itemRemove?.setVisible(visible)
            visible = selectedProfile!!.isUsed
            // Selecting the beams only possible if used
            val itemEdit = menu?.findItem(ViewIds.actionSelectBeams)
            itemEdit?.setVisible(visible)
            return false // Return false if nothing is done
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            val i = item?.itemId
            when (i) {
                ViewIds.actionRemove -> {
                    // The used check is made again when the item is clicked; a used section stays
                    // in place and the bar still closes.
                    if (!selectedProfile!!.isUsed) {
                        model.profiles.remove(selectedProfile!!)
                        adapter!!.remove(selectedProfile)
                        adapter!!.notifyDataSetChanged()
                    }
                }

                ViewIds.actionInfo -> {
                    // Show Info
                    val b = Bundle()
                    // The info screen receives the section's index rather than the object, and
                    // reports back under infoRequestCode.
                    b.putInt("profileIndex", selectedProfile!!.index)
                    // Get the info of the selected profile, put it in a view
                    val ai = Intent(this@AProfiles, AProfileInfo::class.java)
                    ai.putExtras(b)
                    startActivityForResult(ai, infoRequestCode)
                }

                ViewIds.actionEdit -> {
                    // Get the information of the selected profile from Library database
                    val b = Bundle()
                    // The description carries the library id, because onActivityResult stores the
                    // JSON id there; the name is sent as the node name.
                    b.putString("section", selectedProfile!!.description)
                    b.putString("Nodename", selectedProfile!!.name)
                    b.putString("FilenameHighestLevel", "data_steel_profiles.xml")
                    b.putString("Nodename", selectedProfile!!.name)
                    val c = Intent(Intent.ACTION_MAIN)
                    c.component = ComponentName("nl.renvara.libraries", "nl.renvara.libraries.AMain")
                    c.putExtras(b)

                    // The library app may not be installed; then its store page is opened.
                    try {
                        startActivityForResult(c, editRequestCode)
                    } catch (e: Exception) {
                        Toast.makeText(applicationContext, StringIds.libraryNotInstalled, Toast.LENGTH_LONG).show()
                        startActivityForResult(
                            MarketLinks.storeIntent(applicationContext, "nl.renvara.libraries"),
                            editRequestCode
                        )
                    }
                }

                ViewIds.actionSelectBeams -> {
                    // Select all beams of the selected profile to the model
                    // Clear beam selection
                    model.selectedBeams.clear()
                    // Beams are matched by equality with selectedProfile, the same test getView
                    // uses to find sections already in use.
                    for (bm in model.beams)
                        if (bm.profile == selectedProfile) model.selectedBeams.add(bm)

                    // Close and return
                    finish()
                    // finish only schedules the close, so MyApp.refresh still runs here, and the
                    // contextual bar is finished after it.
                    MyApp.refresh()
                }
            }

            // Close the contextual action bar
            mode?.finish()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            // Do nothing
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action buttons
        if (item.itemId == ViewIds.actionClose) {
            // Close finishes the activity, but the item is still passed on to the superclass.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The model is written on pause and again on stop.
     */
    override fun onPause() {
        NodeStorage.store(model)
        super.onPause()
    }

    override fun onStop() {
        NodeStorage.store(model)
        super.onStop()
    }

    /**
     * Binds an adapter on first use; later calls keep that adapter, still over model.profiles, and
     * only signal that its data changed.
     */
    private fun refreshList() {
        if (adapter == null) {
            adapter = ProfileAdapter(this, model.profiles)
            val lv = getCachedView(ViewIds.profileList) as ListView?
            lv!!.adapter = adapter
        } else adapter!!.notifyDataSetChanged()

    }

    // Looks up views by id and caches them
    fun getCachedView(viewId: Int): View? {
        // Only views that were found are cached, so an id absent from the layout is searched again
        // on each call and null is returned.
        var view = viewCache[viewId]
        if (view == null) {
            view = findViewById(viewId)
            if (view != null) viewCache[viewId] = view
        }
        return view
    }

}
