package nl.renvara.framedesignbase

import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import nl.renvara.framedesignbase.EditInfo.LL_LabelInputAndDimension

/**
 * The app's screens: an AppCompat activity with an up button in its action bar, a contextual
 * action mode, and views looked up once and then kept.
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * getOrPut does not store a null, so a missed lookup is tried again. Found views stay cached
     * and are never removed.
     */
    private val viewCache = HashMap<Int, View?>()

    /** Shows the up button in the action bar, which closes the screen. */
    fun setupToolbar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun setupActionBar() = setupToolbar()

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up button comes in with the id android.R.id.home.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Null when the action mode does not start.
     */
    fun startContextualMode(callback: ActionMode.Callback): ActionMode? = startSupportActionMode(callback)

    fun findCachedViewById(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) }

    /** Puts a value of the model into a labelled input, shown in the unit system in force. */
    fun setDimensionValue(input: LL_LabelInputAndDimension, value: Double) {
        // true: the value is in the model's units and is converted for showing.
        input.setValue(value, true)
    }

    fun initInput(input: LL_LabelInputAndDimension, value: Double) = setDimensionValue(input, value)

    fun bindInput(input: LL_LabelInputAndDimension, value: Double) = setDimensionValue(input, value)

    fun setInputValue(input: LL_LabelInputAndDimension, value: Double) = setDimensionValue(input, value)
}
