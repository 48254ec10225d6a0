package nl.renvara.framedesignbase

import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode

/**
 * The app's screens: an AppCompat activity with an up button in its action bar, a contextual
 * action mode, and views looked up once and then kept.
 */
open class BaseActivity : AppCompatActivity() {
    private val viewCache = HashMap<Int, View?>()

    /** Shows the up button in the action bar, which closes the screen. */
    fun setupToolbar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setupActionBar() = setupToolbar()

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun startMultiSelect(callback: ActionMode.Callback): ActionMode? = startSupportActionMode(callback)

    fun startContextualMode(callback: ActionMode.Callback): ActionMode? = startSupportActionMode(callback)

    fun d0(callback: ActionMode.Callback): ActionMode? = startSupportActionMode(callback)

    fun findViewCached(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) }

    fun findCachedViewById(id: Int): View? = findViewCached(id)
}
