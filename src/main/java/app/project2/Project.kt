/*
 * Maps a project name to a folder under the shared projects root and creates that folder when
 * built, except for the name "+". An empty name picks the first free NewN folder. Structure builds
 * its own paths from getPath, and delete removes the whole folder tree.
 */
package app.project2

import app.project.ProjectPaths

import java.io.File

class Project(projectName: String) {
    @get:JvmName("nameValue")
    var name: String
        private set

    init {
        name = projectName
        if (name != "+") {
            if (name == "") {
                var i = 1
                // Counts up from 1 until a New folder is missing, so with New1 and New2 present
                // the project becomes New3.
                while (File(projectsRoot + "/New" + i).exists()) i++
                if (!File(projectsRoot + "/New" + i).exists()) {
                    File(projectsRoot + "/New" + i).mkdirs()
                    name = "New" + i
                }
            } else {
                // An existing folder is reused as is; only a missing one is created.
                if (!File(projectsRoot + "/" + name).exists()) {
                    File(projectsRoot + "/" + name).mkdirs()
                    name = projectName
                }
            }
        }
    }

    fun getName(): String {
        return name
    }

    fun getPath(): String {
        return projectsRoot + "/" + getName()
    }

    @get:JvmName("pathValue")
    val path: String
        get() = getPath()

    fun delete(): Boolean {
        return ProjectPaths.deleteRecursively(File(getPath()))
    }

    /** Deletes the project folder; false when that failed. */
    fun canDelete(): Boolean = delete()

    override fun toString(): String {
        return name
    }

    companion object {
        /**
         * Read once when the companion is initialized, so every project path starts from this
         * root.
         */
        private var projectsRoot: String = ProjectPaths.getProjectsPath()
    }
}
