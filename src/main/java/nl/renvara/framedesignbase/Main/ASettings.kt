package nl.renvara.framedesignbase.Main

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import nl.renvara.framedesignbase.BaseActivity
import nl.renvara.framedesignbase.MyApp
import nl.renvara.framedesignbase.R

/**
 * The op_* preferences of res/xml/preferences.xml. When the screen closes, the main screen loads
 * them again, so unit, precision and theme take effect.
 */
class ASettings : BaseActivity() {

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActionBar()
        // After recreation the fragment manager restores the fragment itself; replacing it again
        // would drop its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a real close reloads the settings, not a recreation on rotation.
        if (isFinishing) MyApp.applyMainSetting(true)
    }
}
