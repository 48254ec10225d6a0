package nl.renvara.framedesignbase.LoadCases

import android.content.Intent
import android.os.Bundle
import app.loadcases.LoadCasesFragment
import nl.renvara.framedesignbase.BaseActivity

/**
 * Screen of the structure's load combinations. A tapped combination opens in the load case list,
 * where its cases and their factors are put in and taken out.
 */
class ALoadCombinationListActivity : BaseActivity(), ALoadCombinationListFragment.OnItemSelectedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The up button closes this screen and goes back to the main screen.
        setupToolbar()
        // After a recreation the fragment manager brings the list back by itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, ALoadCombinationListFragment())
                .commit()
        }
    }

    /** id is the index of the combination in the structure's combinations. */
    override fun onItemSelected(id: Int) {
        // The index goes in under the list's item id key, so the load case list edits this
        // combination, not the active load case.
        startActivity(Intent(this, ALoadCasesActivity::class.java).putExtra(LoadCasesFragment.itemIdKey(), id))
    }
}
