/*
 * Represents one structure folder inside a project folder, holding data.json and screenshot.png.
 * Construction seeds data.json with a copy of the current work file. An empty name takes the first
 * free NewN folder, and a new name gets a folder only if it is missing. With copyCurrent, the
 * named folder's data file is overwritten. The name "+" creates nothing, and delete refuses
 * folders outside the projects root.
 */
package app.project2

import app.project.ProjectPaths

import java.io.File
import java.io.IOException

class Structure(private var myProject: Project, structureName: String, copyCurrent: Boolean) {
    private var name: String

    init {
        name = structureName
        if (name != "+") {
            val source = ProjectPaths.workFilePath
            var ex: Exception? = null
            if (name == "") {
                var i = 1
                // With New1 present in the project folder, i stops at 2 and the structure becomes
                // New2.
                while (File(myProject.getPath() + "/New" + i).exists()) i++

                this.name = "New$i"
                // getPath reads this.name, so the name has to be set before the folder and data
                // path are built.
                File(getPath()).mkdirs()
                try {
                    ProjectPaths.copyFile(source, getDataPath())
                    this.name = "New$i"
                } catch (e: Exception) {
                    ex = e
                }
            } else if (!copyCurrent) {
                // An existing folder is left untouched, so its data.json is not replaced.
                if (!File(getPath()).exists()) {
                    File(getPath()).mkdirs()
                    try {
                        ProjectPaths.copyFile(source, getDataPath())
                    } catch (e: Exception) {
                        ex = e
                    }
                }
            } else if (copyCurrent) {
                // Copies over data.json without creating the folder first, so the named folder has
                // to exist already.
                try {
                    ProjectPaths.copyFile(source, getDataPath())
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun getName(): String {
        return name
    }

    fun getPath(): String {
        return myProject.getPath() + "/" + this.name
    }

    fun getDataPath(): String {
        return getPath() + "/data.json"
    }

    fun getScreenshotPath(): String {
        return getPath() + "/screenshot.png"
    }

    fun delete(): Boolean {
        val dir = File(getPath())
        // Only delete folders that lie inside the projects root
        if (dir.exists() && dir.absolutePath.startsWith(ProjectPaths.getProjectsPath())
        ) {
            return ProjectPaths.deleteRecursively(dir)
        }
        return false
    }
}
