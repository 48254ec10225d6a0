/*
 * Tests the profiles list, its colour picker and the profile editor, all opened from the main menu
 * of an app with one selected beam. The spare Section is made before the screen opens, so the list
 * starts with the beam's HEA120 at row 0 and the unused IPE200 at row 1. Some tests reopen the
 * screen from main after changing the structure. This shows that state lives in the Section
 * objects and not in the row views. The last test closes the screen and follows two assignments
 * into the structure's recalculated deflections.
 */
package nl.renvara.framedesignbase.EditInfo.lists

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import app.design.Settings
import app.vallerio.Hinge
import app.vallerio.Material
import app.vallerio.Section
import app.vallerio.ValleRio
import nl.renvara.framedesignbase.EditInfo.AMaterials
import nl.renvara.framedesignbase.EditInfo.AProfileInfo
import nl.renvara.framedesignbase.EditInfo.AProfiles
import nl.renvara.framedesignbase.R
import tools.MarketLinks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.math.abs

/** The profiles list, its colour picker and the profile editor, from the main menu. */
@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    /**
     * Each test gets a fresh app, so the spare profile and the screen below are rebuilt every
     * time.
     */
    private val main = startWithBeam()
    private val structure = main.structure
    private val spare = Section(structure).also { it.name = "IPE200" }
    private val screen = open(main, R.id.nav_profiles, AProfiles::class.java)
    private val profiles = screen.get()
    private val list = profiles.findViewById<ListView>(R.id.profileList)

    /**
     * The swatch's background is a ColorDrawable whose colour is an opaque ARGB int.
     */
    private fun swatch(list: ListView, position: Int): Int =
        (row(list, position).findViewById<View>(R.id.colorSwatch).background as ColorDrawable).color

    /** Taps the swatch of the row at [position], then the [n]th colour of the picker. */
    private fun pick(list: ListView, position: Int, n: Int) {
        // The picker dialog's content holds one ViewGroup, whose children are the colour cells in
        // order. Index n picks one of them.
        row(list, position).findViewById<View>(R.id.colorSwatch).performClick()
        (ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(n).performClick()
    }

    @Test
    fun listShowsTheProfilesWithAColourSwatch() {
        assertEquals("HEA120", row(list, 0).findViewById<TextView>(R.id.profileName).text.toString())
        // colorIndex holds RGB without alpha, and the swatch adds full alpha. For example,
        // 0x123456 is drawn as 0xFF123456.
        assertEquals(0xFF000000.toInt() or structure.profiles[0].colorIndex, swatch(list, 0))
    }

    @Test
    fun colourPickerRecoloursTheProfile() {
        pick(list, 1, 11) // black, 0x000000
        assertEquals(0x000000, spare.colorIndex)
        assertEquals(0xFF000000.toInt(), swatch(list, 1))
        // A new screen must draw the stored colour. This shows the colour was saved in the
        // Section, not only painted on the old row.
        val again = open(main, R.id.nav_profiles, AProfiles::class.java).get()
        assertEquals(0xFF000000.toInt(), swatch(again.findViewById(R.id.profileList), 1))
    }

    @Test
    fun aReusedRowsSwatchRecoloursTheProfileItShows() {
        // Ten more profiles make the list longer than it can show at once, so scrolling recycles
        // row views.
        for (i in 1..10) Section(structure).name = "P$i"
        val long = open(main, R.id.nav_profiles, AProfiles::class.java).get()
        val rows = long.findViewById<ListView>(R.id.profileList)
        // row idles the looper after each scroll step, so the list lays out and rebinds recycled
        // rows between steps.
        repeat(20) { rows.scrollListBy(100); row(rows, rows.firstVisiblePosition) }
        val last = rows.lastVisiblePosition
        pick(rows, last, 1)
        // Only the profile shown at the picked position changes colour. All the others keep
        // profile 0's colour, so a recycled row's swatch acts on its current profile, not the one
        // it was first bound to.
        assertEquals(listOf(structure.profiles[last]), structure.profiles.filter { it.colorIndex != structure.profiles[0].colorIndex })
    }

    @Test
    fun theListScrollsFreelyPastTheSelectedBeamsProfile() {
        for (i in 1..20) Section(structure).name = "P$i"
        // The beam's profile sits far down the list, at position 15.
        structure.beams[0].profile = structure.profiles[15]
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true) // scrolled by a finger
        val rows = open(main, R.id.nav_profiles, AProfiles::class.java).get().findViewById<ListView>(R.id.profileList)
        // h is the gap between the tops of two neighbouring rows, so it includes the divider.
        val h = row(rows, 0).let { rows.getChildAt(1).top - it.top } // a row with its divider
        // This is the pixel offset scrolled so far. For example, with h = 100,
        // firstVisiblePosition = 2 and a first child top of -30, scrolled() gives 230.
        fun scrolled() = rows.firstVisiblePosition * h - rows.getChildAt(0).top
        // down past the row of the beam's profile, half a row at a time: the list stays where it is put
        repeat(36) {
            val before = scrolled()
            rows.scrollListBy(h / 2)
            rows.requestLayout() // as any later change on the screen does
            shadowOf(Looper.getMainLooper()).idle()
            // Each step must move exactly h / 2. A layout pass must not pull the list back to the
            // row of the selected beam's profile.
            assertEquals(before + h / 2, scrolled())
        }
    }

    @Test
    fun infoEditsTheProfileAndTheListFollows() {
        longTap(list, 0)
        action(profiles, R.id.actionInfo)
        val info = next(profiles, AProfileInfo::class.java).get()
        info.findViewById<EditText>(R.id.profileInfoName).setText("HEA140")
        val values = listOf(R.id.profileInfoWidth to 0.14, R.id.profileInfoHeight to 0.133, R.id.ProfileInfoAel to 3142.0,
            R.id.ProfileInfoAvzel to 1012.0, R.id.ProfileInfoIy to 10330000.0, R.id.ProfileInfoWyel to 155400.0)
        type(info, values)
        // Save writes the typed values into profiles[0] and sets RESULT_OK.
        info.findViewById<View>(R.id.profileInfoSave).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(info).resultCode)
        val p = structure.profiles[0]
        assertEquals("HEA140", p.name)
        // The six typed numbers, in order, land in webThickness, flangeThickness, area,
        // sectionModulus, inertiaStrong and inertiaWeak.
        assertEquals(values.map { it.second }, listOf(p.webThickness, p.flangeThickness, p.area, p.sectionModulus, p.inertiaStrong, p.inertiaWeak))
        // The result is handed to the list by hand. Its row 0 must then show the new name.
        shadowOf(profiles).receiveResult(info.intent, Activity.RESULT_OK, null)
        assertEquals("HEA140", row(list, 0).findViewById<TextView>(R.id.profileName).text.toString())

        // after that the list still follows a removal
        longTap(list, 1)
        // Row 1 is the unused spare, so removing it leaves one row.
        action(profiles, R.id.actionRemove)
        assertEquals(1, list.count)
    }

    @Test
    fun removeTakesAnUnusedProfileOnly() {
        longTap(list, 0)
        // Row 0 is the beam's profile: remove is hidden, and performing it anyway keeps that
        // profile.
        assertFalse(actionMode(profiles).menu.findItem(R.id.actionRemove).isVisible)
        action(profiles, R.id.actionRemove)
        longTap(list, 1)
        action(profiles, R.id.actionRemove)
        assertEquals(listOf("HEA120"), structure.profiles.map { it.name })
        assertEquals(1, list.count)
    }

    @Test
    fun selectBeamsSelectsTheBeamsThatUseIt() {
        // Clearing first proves that the selection afterwards comes from the action.
        structure.clearSelection()
        tap(list, 0)
        action(profiles, R.id.actionSelectBeams)
        assertEquals(structure.beams, structure.selectedBeams)
        assertTrue(profiles.isFinishing)
    }

    @Test
    fun tapAssignsTheProfileToTheSelectedBeams() {
        // A tap, with the beam still selected, assigns the spare profile and sets RESULT_OK.
        tap(list, 1)
        assertSame(spare, structure.beams[0].profile)
        assertEquals(Activity.RESULT_OK, shadowOf(profiles).resultCode)
    }

    @Test
    fun newProfileWithoutTheLibraryAppOpensItsStorePage() {
        val web = "https://play.google.com/store/apps/details?id=nl.renvara.libraries" // with no store app
        // With no app resolving the store's market intent, storeIntent falls back to the web page.
        assertEquals(web, MarketLinks.storeIntent(profiles, "nl.renvara.libraries").dataString)
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=nl.renvara.libraries"))
        // Robolectric now resolves the market intent. With checkActivities on, startActivity fails
        // for any intent nothing resolves, so the library app can't be launched, the toast shows,
        // and the store intent is the one started.
        shadowOf(profiles.packageManager).addResolveInfoForIntent(store,
            ResolveInfo().also { it.activityInfo = ActivityInfo().also { a -> a.packageName = "store"; a.name = "Store" } })
        shadowOf(profiles.application).checkActivities(true)
        addButton(profiles).performClick()
        assertEquals(profiles.getString(R.string.libraryNotInstalled), ShadowToast.getTextOfLatestToast())
        assertEquals(store.data, shadowOf(profiles).nextStartedActivityForResult.intent.data)
    }

    @Test
    fun calculationUsesTheAssignedMaterialAndProfile() {
        // The screen from setup is destroyed, so only the screens opened below hand results to
        // main.
        screen.pause().stop().destroy()
        val beam = structure.beams[0]
        // A fixed support and a point load of 5. The analysis is linear, so the deflection scales
        // with 1/(E·I).
        Hinge(structure, beam).type = Settings.ElementType.stFixed
        ValleRio(beam, structure.loadCase!!).also { it.type = Settings.ForceType.ftForce; it.start = 1.0; it.startValue = 5.0 }
        fun deflection() = structure.loadCase!!.vectorU.maxOf { abs(it) }
        // 105000 is half of the default 210000, so assigning this material doubles the deflection.
        val soft = Material(structure).also { it.modulus = 105000.0 }
        // Four times the inertia with half the modulus gives 2·E·I, so the spare profile halves
        // the original deflection.
        spare.inertiaStrong = 4 * beam.profile.inertiaStrong
        structure.recalculateAsync()
        structure.awaitCalculation()
        val before = deflection()

        val materials = open(main, R.id.nav_materials, AMaterials::class.java).get()
        // Row 1 is the soft material just made. Tapping it assigns it to the selected beam.
        tap(materials.findViewById(R.id.list_view), 1)
        // This hands the result to main and waits for the recalculation that follows it.
        returnToMain(main, materials)
        assertSame(soft, beam.material)
        assertEquals(2 * before, deflection(), 1e-9 * before)

        val second = open(main, R.id.nav_profiles, AProfiles::class.java).get()
        tap(second.findViewById(R.id.profileList), 1)
        returnToMain(main, second)
        assertEquals(before / 2, deflection(), 1e-9 * before)
    }
}
