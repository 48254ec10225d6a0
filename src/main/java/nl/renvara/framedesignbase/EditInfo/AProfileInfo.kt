/*
 * Edits one profile Section, chosen by the "profileIndex" intent extra, through a name field and
 * six dimension inputs. onCreate finishes when the extra is missing or the index does not resolve.
 * Otherwise it fills the fields from the profile and wires up the save button. Saving copies each
 * input back into the same Section object, keeps the old name when the name field is empty, and
 * finishes with RESULT_OK.
 */
package nl.renvara.framedesignbase.EditInfo

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import nl.renvara.framedesignbase.BaseActivity
import app.vallerio.Section
import nl.renvara.framedesignbase.R
import nl.renvara.framedesignbase.MyApp

class AProfileInfo: BaseActivity() {
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    private val dataStore = MyApp.component.storage.structure
    /**
     * Stays null until onCreate resolves the index. saveProfile relies on it being set, which
     * holds because the save button is wired only after the null check.
     */
    private var profile: Section?  = null

    /**
     * The profile is written before the result is set and the activity finishes.
     */
    private fun onSaveClicked(view: View) {
        saveProfile()
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun saveProfile() {
        // Each property reads the same view that onCreate filled it from, so the pairings here
        // must match those below.
        profile!!.webThickness      = (findViewCached(R.id.profileInfoWidth)  as LL_LabelInputAndDimension).getValue(true,false)
        profile!!.flangeThickness   = (findViewCached(R.id.profileInfoHeight)  as LL_LabelInputAndDimension).getValue(true,false)
        profile!!.sectionModulus    = (findViewCached(R.id.ProfileInfoAvzel)  as LL_LabelInputAndDimension).getValue(true,false)
        profile!!.area              = (findViewCached(R.id.ProfileInfoAel)  as LL_LabelInputAndDimension).getValue(true,false)
        profile!!.inertiaWeak        = (findViewCached(R.id.ProfileInfoWyel)  as LL_LabelInputAndDimension).getValue(true,false)
        profile!!.inertiaStrong        = (findViewCached(R.id.ProfileInfoIy)  as LL_LabelInputAndDimension).getValue(true,false)
        // An empty name field leaves the existing name unchanged instead of clearing it.
        profile!!.name              = if ((findViewCached(R.id.profileInfoName) as EditText).text.toString() != "")
                                            (findViewCached(R.id.profileInfoName) as EditText).text.toString()
                                        else profile!!.name
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.profile_info)
        setupToolbar()

        // Without the extra, finish() is called and profile stays null, so the check below also
        // returns.
        if(intent != null && intent.hasExtra("profileIndex")) {
            try{
                val profileIdx = intent.getIntExtra("profileIndex", -1)
                // An index out of range throws and is swallowed,
                // leaving profile null.
                profile = dataStore.profiles[profileIdx]
            } catch (e: Exception) {}
        } else {
            finish()
        }
        // finish() does not end onCreate, so this return keeps the field setup below from running
        // with a null profile.
        if(profile == null){
            finish()
            return
        }


        (findViewCached(R.id.profileInfoName) as EditText).setText(profile!!.name)

        setDimensionValue(findViewCached(R.id.profileInfoWidth) as LL_LabelInputAndDimension, profile!!.webThickness)

        setDimensionValue(findViewCached(R.id.profileInfoHeight) as LL_LabelInputAndDimension, profile!!.flangeThickness)

        setDimensionValue(findViewCached(R.id.ProfileInfoAel) as LL_LabelInputAndDimension, profile!!.area)

        setDimensionValue(findViewCached(R.id.ProfileInfoAvzel) as LL_LabelInputAndDimension, profile!!.sectionModulus)

        setDimensionValue(findViewCached(R.id.ProfileInfoIy) as LL_LabelInputAndDimension, profile!!.inertiaStrong)

        setDimensionValue(findViewCached(R.id.ProfileInfoWyel) as LL_LabelInputAndDimension, profile!!.inertiaWeak)

        (findViewCached(R.id.profileInfoSave) as Button).setOnClickListener {view ->  onSaveClicked(view) }
    }

    // Looks up a view by id and keeps it for later lookups
    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        // A lookup that returns null is not cached, so a missing id is searched again on every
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
