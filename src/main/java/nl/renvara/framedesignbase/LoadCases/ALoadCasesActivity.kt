package nl.renvara.framedesignbase.LoadCases

import android.os.Bundle
import app.loadcases.LoadCasesFragment
import nl.renvara.framedesignbase.BaseActivity

/**
 * Screen of the load cases. The intent's extras are the list's arguments: item_id -1 picks the
 * active load case, a combination's index edits that combination. Without item_id the list
 * closes the screen.
 */
class ALoadCasesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar()
        // Only on first creation. After a recreation the fragment manager restores the list, and
        // adding it again would stack a second one.
        if (savedInstanceState == null) {
            val fragment = LoadCasesFragment()
            // Without extras the list gets an empty Bundle, so no item_id.
            fragment.arguments = intent.extras ?: Bundle()
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment)
                .commit()
        }
    }
}
