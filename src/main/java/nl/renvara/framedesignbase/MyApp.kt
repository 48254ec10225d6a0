package nl.renvara.framedesignbase

import android.content.SharedPreferences
import android.view.View
import androidx.preference.PreferenceManager
import common.ViewIds
import core.Beam
import nl.renvara.framedesignbase.Main.AMain
import nl.renvara.framedesignbase.Main.VMainSurface

/**
 * Application subclass that publishes itself and the main activity through the companion object.
 */
class MyApp : Beam() {

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Read the analytics setting
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        prefs.getBoolean("op_sendAnalytics", false)
    }

    companion object {
        /**
         * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var instance: MyApp
        lateinit var mainActivity: AMain

        /**
         * Needs mainActivity assigned and its layout to contain a VMainSurface under this id, or
         * the lookup or cast throws.
         */
        fun invalidateMainSurface() {
            (mainActivity.findViewById<View>(ViewIds.mainSurface) as VMainSurface).invalidate()
        }

        fun applyMainSetting(fullLoad: Boolean) {
            mainActivity.applySetting(fullLoad)
        }
    }
}
