/*
 * Gives app-wide access to the Application instance, set in onCreate, and to the main activity,
 * whose document and structure other screens reach through the companion. Most companion functions
 * are aliases that return the same instance, activity or document, or forward to refresh. refresh
 * recalculates the structure and then redraws the main surface. Any call that touches mainActivity
 * needs it to be assigned first, or the lateinit access throws.
 */
package nl.renvara.framedesignbase

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import androidx.preference.PreferenceManager
import common.ViewIds
import android.app.Application
import nl.renvara.framedesignbase.Main.AMain
import nl.renvara.framedesignbase.Main.VMainSurface
import tools.MarketLinks

class MyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that later companion calls find the instance.
        instance = this

        // Read the analytics setting
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        prefs.getBoolean("op_sendAnalytics", false)
    }

    /**
     * Read from the current main activity on each access, not cached.
     */
    val nodeStorage: Document
        get() = mainActivity.document

    fun context(): Context = this

    fun document(): Document = mainActivity.document

    fun project(): Document = document()

    fun getProject(): Document = document()

    fun session(): Document = document()

    companion object {
        // JvmName renames the generated getter so it does not clash on the JVM with the explicit
        // getInstance() below.
        @get:JvmName("instanceValue")
        lateinit var instance: MyApp
        // Renamed for the same reason, to avoid a clash with getMainActivity().
        @get:JvmName("mainActivityValue")
        lateinit var mainActivity: AMain

        // Expects the main activity's layout to hold a VMainSurface under main_surface; invalidate
        // only schedules a redraw.
        fun invalidateMainSurface() {
            (mainActivity.findViewById<View>(ViewIds.main_surface) as VMainSurface).invalidate()
        }

        fun applyMainSetting(fullLoad: Boolean) {
            mainActivity.applySetting(fullLoad)
        }

        fun getInstance(): MyApp = instance

        fun instance(): MyApp = instance

        fun getAppContext(): Context = instance

        fun getContext(): Context = instance

        fun context(): Context = instance

        fun appContext(): Context = instance

        fun getMainActivity(): AMain = mainActivity

        fun activity(): AMain = mainActivity

        fun getFrame(): AMain = mainActivity

        /** The holder of the structure that the main screen shows. */
        val component: Document
            get() = mainActivity.document

        /** The structure has changed: it is calculated again, then the main surface is redrawn. */
        fun refresh() {
            mainActivity.structure.recalculateAsync()
            invalidateMainSurface()
        }

        // Each of these names forwards to refresh and behaves the same.
        fun notifyChanged() = refresh()

        fun onDataChanged() = refresh()

        fun structureChanged() = refresh()

        fun release() = refresh()

        fun reloadStructure() = refresh()

        /**
         * The choice made in the pro offer: buying Pro opens this app's page in the store;
         * declining changes nothing.
         */
        fun onProOptionChosen(buyPro: Boolean) {
            if (buyPro) {
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context, which has no task of its own.
                instance.startActivity(MarketLinks.marketIntent(instance, instance.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
