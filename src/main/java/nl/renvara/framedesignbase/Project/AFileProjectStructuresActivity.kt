/*
 * Hosts a StructuresFragment in the fragmentContainer view and passes along the launching intent's
 * string extra stored under StructuresFragment.key() as its argument. The fragment is added only
 * on first creation. After recreation, the fragment manager restores the existing fragment, so it
 * is never added twice.
 */
package nl.renvara.framedesignbase.Project

import android.os.Bundle
import nl.renvara.framedesignbase.BaseActivity
import nl.renvara.framedesignbase.LayoutIds
import nl.renvara.framedesignbase.ViewIds
import project.StructuresFragment

class AFileProjectStructuresActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.projectStructures)

        setupToolbar()
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            val arguments = Bundle()
            arguments.putString(StructuresFragment.key(),intent.getStringExtra(StructuresFragment.key()))
            val structuresFragment: StructuresFragment = StructuresFragment()
            structuresFragment.setArguments(arguments)
            supportFragmentManager.beginTransaction()
                .add(ViewIds.fragmentContainer, structuresFragment)
                .commit()
        }
    }
}
