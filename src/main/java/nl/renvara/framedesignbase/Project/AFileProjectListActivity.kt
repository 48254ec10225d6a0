package nl.renvara.framedesignbase.Project

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import nl.renvara.framedesignbase.BaseActivity
import nl.renvara.framedesignbase.LayoutIds
import nl.renvara.framedesignbase.ViewIds
import project.StructuresFragment

/**
 * The projects: hosts the projects list and opens a tapped project's structures. When a structure
 * was opened there, the list closes too, back to the main screen that now shows it.
 */
class AFileProjectListActivity : BaseActivity(), AFileProjectListFragment.OnProjectSelectedListener {
    /**
     * Registered as a field, before the activity is created, as the result API requires. RESULT_OK
     * means a structure was opened, so this list closes too; backing out keeps it open.
     */
    private val structuresLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.projectList)

        setupToolbar()
        // On recreation the restored fragment is kept, so no second list is added on top.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(ViewIds.fragmentContainer, AFileProjectListFragment())
                .commit()
        }
    }

    override fun onProjectSelected(id: String) {
        val intent = Intent(this, AFileProjectStructuresActivity::class.java)
        intent.putExtra(StructuresFragment.key(), id)
        structuresLauncher.launch(intent)
    }
}
