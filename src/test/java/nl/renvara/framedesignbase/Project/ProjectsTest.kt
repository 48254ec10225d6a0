package nl.renvara.framedesignbase.Project

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.fragment.app.ListFragment
import androidx.preference.PreferenceManager
import app.design.Settings
import app.project.ProjectPaths
import nl.renvara.framedesignbase.AppStart
import nl.renvara.framedesignbase.BaseActivity
import nl.renvara.framedesignbase.Main.AMain
import nl.renvara.framedesignbase.MyApp
import nl.renvara.framedesignbase.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

/** The projects list and a project's structures, reached from the main screen's menu. */
@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    private lateinit var main: AMain
    private val projects get() = File(ProjectPaths.projectsPath)

    @Before
    fun startApp() {
        main = AppStart.start()
        // The paths are read once per run, so earlier tests' projects would still be there.
        ProjectPaths.deleteRecursively(projects)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : Activity> next(from: Activity, type: Class<T>): T =
        Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get()

    private fun openProjects(): AFileProjectListActivity {
        main.binding.navigationView.menu.performIdentifierAction(R.id.nav_projects, 0)
        return next(main, AFileProjectListActivity::class.java)
    }

    private fun list(activity: BaseActivity): ListView =
        (activity.supportFragmentManager.fragments[0] as ListFragment).listView

    /** The rows' texts under [id]; the projects list has a header row first. */
    private fun rows(list: ListView, id: Int): List<String> =
        (list.headerViewsCount until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(id).text.toString()
        }

    private fun fab(activity: Activity): View =
        activity.findViewById<ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) }

    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    private fun answer(text: String?, button: Int = Dialog.BUTTON_POSITIVE) {
        val dialog = ShadowDialog.getLatestDialog()
        if (text != null) find(dialog.window!!.decorView, EditText::class.java)!!.setText(text)
        (dialog as? android.app.AlertDialog)?.getButton(button)?.performClick()
        (dialog as? androidx.appcompat.app.AlertDialog)?.getButton(button)?.performClick()
        idle()
    }

    private fun longClick(list: ListView, position: Int) {
        list.onItemLongClickListener.onItemLongClick(list, list.adapter.getView(position, null, list), position, 0)
    }

    private fun click(list: ListView, position: Int) {
        list.performItemClick(list.adapter.getView(position, null, list), position, 0)
    }

    private fun actionModeItem(activity: Activity, id: Int) {
        val bar = activity.findViewById<View>(R.id.action_context_bar)
        find(bar, ActionMenuView::class.java)!!.menu.performIdentifierAction(id, 0)
        idle()
    }

    @Test
    fun createRenameAndDeleteAProject() {
        val activity = openProjects()
        fab(activity).performClick()
        answer("Bridge")
        assertTrue(File(projects, "Bridge").isDirectory)
        assertEquals(listOf("Bridge"), rows(list(activity), R.id.tvProjectName))

        longClick(list(activity), 1)
        actionModeItem(activity, R.id.renameItem)
        answer("Hall")
        assertFalse(File(projects, "Bridge").exists())
        assertEquals(listOf("Hall"), rows(list(activity), R.id.tvProjectName))

        longClick(list(activity), 1)
        actionModeItem(activity, R.id.deleteItem)
        answer(null, Dialog.BUTTON_NEGATIVE)
        assertTrue(File(projects, "Hall").exists())
        longClick(list(activity), 1)
        actionModeItem(activity, R.id.deleteItem)
        answer(null)
        assertFalse(File(projects, "Hall").exists())
        assertEquals(emptyList<String>(), rows(list(activity), R.id.tvProjectName))
    }

    @Test
    fun importsTheProjectsOfAPickedFolder() {
        val picked = Files.createTempDirectory("picked").toFile()
        File(picked, Settings.designName + "/Projects/Bridge/Deck").mkdirs()
        File(picked, Settings.designName + "/Projects/Bridge/Deck/data.json").writeText("{}")
        File(projects, "Bridge/Deck").mkdirs()
        File(projects, "Bridge/Deck/data.json").writeText("mine")
        File(picked, Settings.designName + "/Projects/Hall/Roof").mkdirs()
        File(picked, Settings.designName + "/Projects/Hall/Roof/data.json").writeText("{\"beams\":[]}")
        FolderTreeProvider.root = picked
        Robolectric.setupContentProvider(FolderTreeProvider::class.java, FolderTreeProvider.AUTHORITY)

        val activity = openProjects()
        shadowOf(activity).optionsMenu.performIdentifierAction(R.id.importMenu, 0)
        answer(null)
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.action)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
            Intent().setData(FolderTreeProvider.treeUri(File(picked, Settings.designName))))
        idle()

        assertEquals("{\"beams\":[]}", File(projects, "Hall/Roof/data.json").readText())
        assertEquals("mine", File(projects, "Bridge/Deck/data.json").readText())
        assertEquals(listOf("Bridge", "Hall"), rows(list(activity), R.id.tvProjectName))
    }

    @Test
    fun aProjectShowsItsStructuresWithNameTimeAndScreenshot() {
        File(projects, "Bridge/Deck").mkdirs()
        File(projects, "Bridge/Deck/data.json").writeText("{}")
        File(projects, "Bridge/Deck/data.json").setLastModified(1_700_000_000_000)
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
            File(projects, "Bridge/Deck/screenshot.png").outputStream())
        File(projects, "Bridge/Pier").mkdirs()
        val activity = openProjects()
        click(list(activity), 1)
        val structures = next(activity, AFileProjectStructuresActivity::class.java)

        val list = list(structures)
        assertEquals(listOf("Deck", "Pier"), rows(list, R.id.tvName))
        val time = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(1_700_000_000_000)
        assertEquals(time, rows(list, R.id.tvTime)[0])
        val row = list.adapter.getView(0, null, list)
        val screenshot = row.findViewById<android.widget.ImageView>(R.id.imgScreenshot)
        for (i in 0 until 100) {
            if (screenshot.drawable != null) break
            Thread.sleep(50)
            idle()
        }
        assertNotNull(screenshot.drawable)
    }

    @Test
    fun addedStructureIsACopyAndOpensNowAndAtTheNextStart() {
        main.binding.navigationView.menu.performIdentifierAction(R.id.nav_new_structure, 0)
        AppStart.drag(main, 100f to 300f, 200f to 300f, 300f to 300f)
        File(projects, "Bridge").mkdirs()
        val activity = openProjects()
        click(list(activity), 1)
        val structures = next(activity, AFileProjectStructuresActivity::class.java)
        fab(structures).performClick()
        val copy = File(projects, "Bridge/New1/data.json")
        assertEquals(File(ProjectPaths.workFilePath).readText(), copy.readText())
        assertEquals(listOf("New1"), rows(list(structures), R.id.tvName))

        main.binding.navigationView.menu.performIdentifierAction(R.id.nav_new_structure, 0)
        assertEquals(0, main.structure.beams.size)
        click(list(structures), 0)
        assertTrue(structures.isFinishing)
        assertEquals(1, main.structure.beams.size)
        assertEquals(copy.path, main.structure.filePath)

        // The next start, keeping the files (AppStart.start() is a first start).
        val restarted = Robolectric.buildActivity(AMain::class.java).setup().get()
        assertEquals(copy.path, PreferenceManager.getDefaultSharedPreferences(restarted).getString("workFile", ""))
        assertEquals(copy.path, restarted.structure.filePath)
        assertEquals(1, restarted.structure.beams.size)
        assertTrue(MyApp.mainActivity === restarted)
    }

    @Test
    fun aWorkFileKeptOnlyInItsXmlFormOpensAtTheNextStart() {
        AppStart.drag(main, 100f to 300f, 200f to 300f, 300f to 300f)
        val xml = File(projects, "Bridge/Deck/data.xml")
        xml.parentFile!!.mkdirs()
        File(ProjectPaths.workFilePath).copyTo(xml)
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("workFile", xml.path).commit()

        val restarted = Robolectric.buildActivity(AMain::class.java).setup().get()
        assertEquals(1, restarted.structure.beams.size)
    }
}
