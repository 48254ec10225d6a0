/*
 * Lets the user choose the snap point setting from a spinner, starting at the position stored in
 * default shared preferences, or 0 when none is stored. A selection that differs from
 * Settings.snapPointsCount is copied there, saved back to preferences, announced with a toast, and
 * closes the screen.
 */
package nl.renvara.framedesignbase.Main

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.Toast
import androidx.preference.PreferenceManager
import nl.renvara.framedesignbase.BaseActivity
import app.design.Settings

class ASnapPoints : BaseActivity() {

    var views = mutableMapOf<Int, View>()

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
        setContentView(base.LayoutIds.activitySnapPoints)

        (findView(base.ViewIds.spinnerSnapPoints) as Spinner).setSelection(PreferenceManager.getDefaultSharedPreferences(this).getInt(app.project.PrefKeys.snapPointsKey(), 0))
        (findView(base.ViewIds.spinnerSnapPoints) as Spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {

                // The spinner also reports its initial selection after layout; comparing with
                // Settings.snapPointsCount makes that a no-op when the values match, e.g. count 2
                // and position 2 does nothing, while picking position 3 stores 3 and finishes.
                if (Settings.snapPointsCount != position) {
                    Toast.makeText(applicationContext, base.StringIds.snapPointsChanged, Toast.LENGTH_SHORT).show()
                    Settings.snapPointsCount = position

                    val preferences = PreferenceManager.getDefaultSharedPreferences(this@ASnapPoints)
                    val editor = preferences.edit()
                    editor.putInt(app.project.PrefKeys.snapPointsKey(), position)
                    editor.apply()

                    finish()
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
    }
}
