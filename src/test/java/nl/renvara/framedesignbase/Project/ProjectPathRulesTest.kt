package nl.renvara.framedesignbase.Project

import androidx.preference.PreferenceManager
import app.project.ProjectPaths
import app.project2.Project
import app.project2.Structure
import nl.renvara.framedesignbase.MyApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Where projects, structures and the work file live. */
@RunWith(RobolectricTestRunner::class)
class ProjectPathRulesTest {
    private val projects get() = File(ProjectPaths.projectsPath)

    private fun setWorkFile(path: String) =
        PreferenceManager.getDefaultSharedPreferences(MyApp.instance).edit().putString("workFile", path).commit()

    @Before
    fun clean() {
        ProjectPaths.deleteRecursively(projects)
    }

    @Test
    fun workFileIsTheJsonOfThePreferenceOrElseTheWorkingProject() {
        assertEquals(ProjectPaths.workingProjectDataPath, ProjectPaths.workFilePath)
        val json = File(projects, "Bridge/Deck/data.json")
        json.parentFile!!.mkdirs()
        json.writeText("{}")
        setWorkFile(json.path.replace(".json", ".xml"))
        assertEquals(json.path, ProjectPaths.workFilePath)
        assertEquals(json.parent + "/", ProjectPaths.workDataPath)
        setWorkFile(File(projects, "Gone/data.json").path)
        assertEquals(ProjectPaths.workingProjectDataPath, ProjectPaths.workFilePath)
    }

    @Test
    fun unnamedProjectsAndStructuresTakeTheFirstFreeNewName() {
        assertEquals("New1", Project("").name)
        assertEquals("New2", Project("").name)
        assertTrue(File(projects, "New2").isDirectory)
        assertFalse(File(projects, "+").exists().also { Project("+") })

        val work = File(ProjectPaths.workFilePath)
        work.parentFile!!.mkdirs()
        work.writeText("current")
        val bridge = Project("Bridge")
        assertEquals("New1", Structure(bridge, "", true).getName())
        assertEquals("current", File(projects, "Bridge/New1/data.json").readText())
        File(projects, "Bridge/New1/data.json").writeText("kept")
        Structure(bridge, "New1", false)
        assertEquals("kept", File(projects, "Bridge/New1/data.json").readText())
        assertEquals("New2", Structure(bridge, "", true).getName())
    }

    @Test
    fun structuresAreDeletedOnlyWhenTheirFolderExists() {
        val structure = Structure(Project("Bridge"), "Deck", false)
        assertTrue(structure.delete())
        assertFalse(File(structure.getPath()).exists())
        assertFalse(structure.delete())
        assertTrue(Project("Bridge").canDelete())
        assertFalse(File(projects, "Bridge").exists())
    }
}
