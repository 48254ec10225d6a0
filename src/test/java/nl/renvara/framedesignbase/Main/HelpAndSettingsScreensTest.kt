/*
 * Drives the help and settings screens through the main screen's navigation menu under Robolectric
 * and checks what each screen stores, shows or starts. Each test begins with AppStart.start().
 * open() picks a menu item, reads the intent the main screen recorded and builds that activity
 * from it, and setInSettings() takes the same path to change list preferences before it closes the
 * screen. Timed work runs only when idle() advances the paused main looper. After each test,
 * reset() puts back the ad hook, the metric units and the snap point count, which are held in
 * shared objects and would otherwise carry into the next test.
 */
package nl.renvara.framedesignbase.Main

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.design.Colors
import app.design.Settings
import app.json.structure.Units
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import model.LengthUnit
import nl.renvara.framedesignbase.AppStart
import nl.renvara.framedesignbase.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/** About, wizard, snap points, settings and the pro offer, each reached from the main screen's menu. */
@RunWith(RobolectricTestRunner::class)
class HelpAndSettingsScreensTest {

    @After
    fun reset() {
        RewardedAd.nextAd = null
        Units.setUnits(LengthUnit.M_KN)
        Settings.snapPointsCount = 0
    }

    /**
     * Runs the main looper tasks that fall due within ms of simulated time; with 0 it runs only
     * those already due, so posted callbacks and countdown ticks happen only when a test asks for
     * them.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Picks a menu item of the main screen and starts the screen it asks for. */
    private fun <T : Activity> open(main: AMain, item: Int, type: Class<T>): ActivityController<T> {
        // The item's action makes the main screen start an activity, and Robolectric records the
        // intent instead of launching it.
        main.binding.navigationView.menu.performIdentifierAction(item, 0)
        val intent = shadowOf(main).nextStartedActivity
        // Fails at once if the item opens a different screen from the one the test expects.
        assertEquals(type.name, intent.component!!.className)
        // setup() runs create, start, resume and visible, so the returned screen is ready for
        // clicks.
        return Robolectric.buildActivity(type, intent).setup()
    }

    /**
     * This is the store the screens write to, so a test can read back what a click saved.
     */
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** Sets preferences in the settings screen as a user would, then closes it. */
    private fun setInSettings(main: AMain, vararg values: Pair<String, String>) {
        val settings = open(main, R.id.nav_settings, ASettings::class.java)
        // The settings screen holds its preference fragment in the content view, so the fragment
        // is found by android.R.id.content.
        val fragment = settings.get().supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        for ((key, value) in values) fragment.findPreference<ListPreference>(key)!!.let {
            // a user picks one of the values offered
            assertTrue(it.findIndexOfValue(value) >= 0)
            // Setting value goes through the ListPreference, which saves it to the shared
            // preferences.
            it.value = value
        }
        // Back and the full teardown match a user leaving the screen, and idle() then runs
        // whatever that posted on the main looper.
        settings.get().onBackPressed()
        settings.pause().stop().destroy()
        idle()
    }

    @Test
    fun wizardFlipsPagesStoresAnalyticsAndFinishCloses() {
        val wizard = open(AppStart.start(), R.id.nav_wizard, AWizard::class.java).get()
        val flipper = wizard.findViewById<ViewFlipper>(R.id.flipperWizard)
        val finish = wizard.findViewById<Button>(R.id.buttonFinish)
        // A swipe is a down at from and an up at to, on the same y and with the same time stamp;
        // from greater than to moves one page forward, and the reverse moves back.
        fun swipe(from: Float, to: Float) {
            val t = SystemClock.uptimeMillis()
            for ((action, x) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_UP to to)) {
                flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 100f, 0))
            }
        }
        swipe(400f, 100f)
        assertEquals(1, flipper.displayedChild)
        // The wizard is halfway after one page forward, and finish stays hidden there.
        assertEquals(50, wizard.findViewById<android.widget.ProgressBar>(R.id.progressWizard).progress)
        assertEquals(View.INVISIBLE, finish.visibility)
        swipe(100f, 400f)
        assertEquals(0, flipper.displayedChild)
        // Three forward swipes from the first page reach a page on which the finish button shows.
        repeat(3) { swipe(400f, 100f) }
        assertEquals(View.VISIBLE, finish.visibility)
        val analytics = wizard.findViewById<CheckBox>(R.id.checkSendAnalytics)
        // Each click flips op_sendAnalytics. Each read's default is the opposite of the expected
        // value, so a key that was never written fails the test.
        analytics.performClick()
        assertFalse(prefs().getBoolean("op_sendAnalytics", true))
        analytics.performClick()
        assertTrue(prefs().getBoolean("op_sendAnalytics", false))
        finish.performClick()
        assertTrue(wizard.isFinishing)
    }

    @Test
    fun eachAboutButtonSendsItsIntent() {
        val about = open(AppStart.start(), R.id.nav_about, AAbout::class.java).get()
        // Each button starts one activity; taking the recorded intent clears it, so the next click
        // reads its own.
        fun click(id: Int): Intent {
            about.findViewById<View>(id).performClick()
            return shadowOf(about).nextStartedActivity
        }
        val mail = click(R.id.linear_button_1)
        // The mail button wraps its send intent in a chooser, so the address is read from the
        // inner EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, mail.action)
        val send = mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("contact@company.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertTrue(click(R.id.linear_button_2).data.toString().contains("search?q=pub:nl.renvara"))
        assertTrue(click(R.id.linear_button_3).data.toString().contains("details?id=com.example.frameapp"))
        assertEquals(Settings.videoUrl, click(R.id.linear_button_4).data.toString())
        assertEquals("https://www.buildsite.example", click(R.id.linear_button_5).data.toString())
        // The sixth button starts the wizard, and the next check shows that it also finishes the
        // about screen.
        assertEquals(AWizard::class.java.name, click(R.id.linear_button_6).component!!.className)
        assertTrue(about.isFinishing)
        assertTrue(about.findViewById<TextView>(R.id.linear_text).text.matches(Regex(".*© \\d{4}")))
    }

    @Test
    fun snapPointsChoiceIsSavedAndLoadedAtTheNextStart() {
        val screen = open(AppStart.start(), R.id.nav_snap_points, ASnapPoints::class.java).get()
        // Runs what the screen posted on creation before the selection is changed.
        idle()
        // The spinner's selection listener is called through the looper, so the save and the close
        // only happen after idle().
        screen.findViewById<Spinner>(R.id.spinnerSnapPoints).setSelection(3)
        idle()
        assertTrue(screen.isFinishing)
        assertEquals(3, prefs().getInt("op_snappointsCount", 0))
        // Clearing the shared value shows that the count seen at the next opening is read back
        // from the preference and not left over in memory.
        Settings.snapPointsCount = 0 // a new process starts with the default
        val again = open(AppStart.start(), R.id.nav_snap_points, ASnapPoints::class.java).get()
        idle()
        assertEquals(3, Settings.snapPointsCount)
        assertEquals(3, again.findViewById<Spinner>(R.id.spinnerSnapPoints).selectedItemPosition)
        // Opening with the saved value already selected does not count as a new choice, so the
        // screen stays open.
        assertFalse(again.isFinishing)
    }

    // The theme follows the system (the default op_theme), whose night mode each test sets:
    // Robolectric loops when AppCompat recreates a screen for a night mode chosen against it.
    @Test
    @Config(qualifiers = "night")
    fun nightThemeDrawsOnBlack() {
        AppStart.start()
        assertEquals(Colors.colorBlack, Colors.backgroundColor)
        // In the dark palette the grid is darker than the supports; the day palette below swaps
        // the two grays.
        assertEquals(Colors.darkGray, Colors.gridColor)
        assertEquals(Colors.mediumGray, Colors.colorSupports)
    }

    @Test
    fun dayThemeDrawsOnWhite() {
        AppStart.start()
        assertEquals(Colors.colorWhite, Colors.backgroundColor)
        assertEquals(Colors.mediumGray, Colors.gridColor)
        assertEquals(Colors.darkGray, Colors.colorSupports)
    }

    @Test
    fun feetAndKipsShowInTheDrawing() {
        val main = AppStart.start()
        // Three touch points draw a horizontal beam from screen x 100 to 300 at y 300.
        AppStart.drag(main, 100f to 300f, 200f to 300f, 300f to 300f)
        // The unit is changed through the settings screen, on the path a user takes, and not
        // through Units.setUnits.
        setInSettings(main, "op_Unit" to "FT_KIPS")
        // The force tool is chosen and then tapped on the beam's midpoint, so that a force label
        // is drawn.
        main.binding.navigationView.menu.performIdentifierAction(R.id.nav_load_force, 0)
        val beam = main.structure.beams[0]
        // The midpoint is averaged in model coordinates and then turned into screen pixels for the
        // tap.
        val middle = main.structure.drawMain.toScreen((beam.pi.x + beam.pj.x) / 2, (beam.pi.y + beam.pj.y) / 2)
        AppStart.drag(main, middle.x.toFloat() to middle.y.toFloat())
        assertTrue(main.title.contains("[ft]"))
        val texts = mutableListOf<String>()
        (main.structure.drawMain.getPainter() as FrameRenderer).setCanvas(object : Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        })
        main.structure.draw()
        // texts is passed as the message to show the labels on failure. There must be [ft] and
        // [kips] labels and no label containing [kN.
        assertTrue(texts.toString(), texts.any { it.endsWith("[ft]") } && texts.any { it.endsWith("[kips]") } && texts.none { it.contains("[kN") })
    }

    @Test
    fun textSizeIsPickedFromTheSizesOffered() {
        // 14 is one of the offered values, and the stored string is read back as a double.
        setInSettings(AppStart.start(), "op_defaultTextSize" to "14")
        assertEquals(14.0, Settings.defaultTextSize, 0.0)
    }

    /**
     * Counts show calls instead of presenting anything, so a test can tell whether the countdown
     * ran out and showed the ad.
     */
    private class TestAd : RewardedAd() {
        var shown = 0
        override fun show(activity: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener) { shown++ }
    }

    @Test
    fun proOfferCountsDownAndCancelStopsIt() {
        val ad = TestAd()
        // Set before the screen opens so that its ad load finds this ad; reset() clears it
        // afterwards.
        RewardedAd.nextAd = ad
        val offer = open(AppStart.start(), R.id.nav_pro, PurchaseOrRewardVideo::class.java).get()
        idle()
        val cancel = offer.findViewById<Button>(R.id.cancelAutoShowButton)
        // The countdown starts at 3 and drops by one per simulated second.
        assertEquals("Cancel (3)", cancel.text.toString())
        idle(1000)
        assertEquals("Cancel (2)", cancel.text.toString())
        // Cancelled after one tick. 5000 ms lies well past the end of the countdown, yet the ad is
        // never shown and the button goes away.
        cancel.performClick()
        idle(5000)
        assertEquals(View.GONE, cancel.visibility)
        assertEquals(0, ad.shown)
    }

    @Test
    fun noThanksClosesTheOfferAndAFailedLoadSaysSo() {
        // No nextAd is set here, so the load fails and the screen says so without starting a
        // countdown.
        val offer = open(AppStart.start(), R.id.nav_pro, PurchaseOrRewardVideo::class.java).get()
        idle()
        assertEquals("Failed to load ad", offer.findViewById<TextView>(R.id.watchAdText).text.toString())
        assertEquals(View.GONE, offer.findViewById<View>(R.id.cancelAutoShowButton).visibility)
        offer.findViewById<View>(R.id.noThanksLayout).performClick()
        assertTrue(offer.isFinishing)
        // No thanks ends the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(offer).resultCode)
    }
}
