package app.project

import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import app.design.Colors
import nl.renvara.framedesignbase.MyApp

/**
 * Dark/light mode state application: applies the appcompat night mode from the
 * preference, and maps dark/light colors in op_* prefs when the state changes.
 */
object ThemeState {
    fun applyLightColors() {
        Colors.run {
            // Writes the light palette into the op_* preferences, then reloads so Colors matches
            // them.
            putIntPref("op_colorGrid", darkGray)
            putIntPref("op_colorBackground", colorBlack)
            putIntPref("op_colorDimensionlines", darkGray)
            putIntPref("op_colorResultsRmx", darkGray)
            putIntPref("op_colorAnnotations", darkGray)
            putIntPref("op_colorSupports", mediumGray)
        }
        loadColorPreferences()
    }

    fun applyDarkColors() {
        Colors.run {
            // Writes the dark palette into the op_* preferences, then reloads so Colors matches
            // them.
            putIntPref("op_colorGrid", mediumGray)
            putIntPref("op_colorBackground", colorWhite)
            putIntPref("op_colorDimensionlines", darkGray)
            putIntPref("op_colorResultsRmx", darkGray)
            putIntPref("op_colorAnnotations", lightGray)
            putIntPref("op_colorSupports", darkGray)
        }
        loadColorPreferences()
    }

    /**
     * @return Configuration.UI_MODE_NIGHT_NO or Configuration.UI_MODE_NIGHT_YES
     */
    fun getNightMode(): Int {
        // AppCompatDelegate.getDefaultNightMode() lets us know the night mode
        // that this theme is currently set to. It could be:
        // MODE_NIGHT_YES (night mode is enabled)
        // MODE_NIGHT_NO (night mode is not enabled)
        // MODE_NIGHT_FOLLOW_SYSTEM (night mode set by system)
        // We return the current state, not MODE_NIGHT_FOLLOW_SYSTEM, as that
        // could be an ambiguous value.
        return when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_YES -> Configuration.UI_MODE_NIGHT_YES
            AppCompatDelegate.MODE_NIGHT_NO -> Configuration.UI_MODE_NIGHT_NO
            // Follow-system is resolved from the app's current configuration, masked to its night
            // bits.
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM ->
                if ((MyApp.getAppContext().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                    Configuration.UI_MODE_NIGHT_YES
                else
                    Configuration.UI_MODE_NIGHT_NO
            else -> Configuration.UI_MODE_NIGHT_NO
        }
    }

    /**
     * True only when the resolved mode is UI_MODE_NIGHT_YES, including when following the system.
     */
    fun isDarkMode(): Boolean = getNightMode() == Configuration.UI_MODE_NIGHT_YES

    /**
     * Reads all op_* color preferences into the Colors singleton. Called whenever the
     * dark/light state changes so the in-memory palette matches the persisted preferences.
     */
    fun loadColorPreferences() {
        // Each color keeps its current in-memory value when its preference is absent.
        // op_colorAnnotations instead defaults to darkGray.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance())
        sharedPref.run {
            Colors.run {
                gridColor = getInt("op_colorGrid", gridColor)
                backgroundColor = getInt("op_colorBackground", backgroundColor)
                colorProfile = getInt("op_colorProfile", colorProfile)
                colorSupports = getInt("op_colorSupports", colorSupports)
                colorNodes = getInt("op_colorNodes", colorNodes)
                colorForces = getInt("op_colorForces", colorForces)
                colorDimensionlines = getInt("op_colorDimensionlines", colorDimensionlines)
                colorResultsM = getInt("op_colorResultsM", colorResultsM)
                colorResultsV = getInt("op_colorResultsV", colorResultsV)
                colorResultsN = getInt("op_colorResultsN", colorResultsN)
                colorResultsUx = getInt("op_colorResultsUx", colorResultsUx)
                colorResultsUz = getInt("op_colorResultsUz", colorResultsUz)
                colorResultsUtot = getInt("op_colorResultsUtot", colorResultsUtot)
                colorResultsPhi = getInt("op_colorResultsPhi", colorResultsPhi)
                colorResultsRx = getInt("op_colorResultsRx", colorResultsRx)
                colorResultsRz = getInt("op_colorResultsRz", colorResultsRz)
                colorResultsRmx = getInt("op_colorResultsRmx", colorResultsRmx)
                colorAnnotations = getInt("op_colorAnnotations", darkGray)
                colorFormulas = getInt("op_colorFormulas", colorFormulas)
                selectionColor = getInt("op_colorSelection", selectionColor)
                try {
                    // The alpha is stored as a string, defaulting to "50". An unparsable value
                    // resets it to 50 and rewrites the preference.
                    fillAlpha = getString("op_clResultsFillAlpha", "50")!!.toInt()
                } catch (e: Exception) {
                    fillAlpha = 50
                    putStringPref("op_clResultsFillAlpha", 50.toString())
                }
            }
        }
    }

    fun applyThemePreference() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance())
        val selectedTheme: String? = sharedPref.getString("op_theme", "theme_follow_system")
        // An unset preference means follow the system. Unknown values fall through to
        // MODE_NIGHT_NO.
        when (selectedTheme) {
            "theme_light" -> {
                // Inform appcompat the user wants light mode (overrides any system night mode)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            "theme_dark" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
            "theme_follow_system" -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
            else -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }

        // The default -100 equals neither UI_MODE_NIGHT value, so on first run the colors are
        // always remapped.
        val currentDarkLightState = getNightMode()
        val storedDarkLightState = sharedPref.getInt("op_actualDarkLightState", -100)
        if (currentDarkLightState != storedDarkLightState) {
            if (currentDarkLightState == Configuration.UI_MODE_NIGHT_YES) {
                applyLightColors()
            } else {
                applyDarkColors()
            }
            // Storing the resolved state means the remap runs only when the state changes, so
            // colors edited by the user persist otherwise.
            val editor = PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance()).edit()
            editor.putInt("op_actualDarkLightState", currentDarkLightState)
            editor.apply()
        }
    }

    fun putIntPref(prefName: String, colorVal: Int) {
        // commit() writes the preference synchronously before returning.
        with(PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance()).edit()) {
            putInt(prefName, colorVal)
            commit()
        }
    }

    private fun putStringPref(prefName: String, colorVal: String) {
        with(PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance()).edit()) {
            putString(prefName, colorVal)
            commit()
        }
    }
}
