package app.project2

import app.project.ProjectPaths

import java.io.File

/**
 * Constructing a Project creates its folder under projectsRoot when it does not exist yet.
 */
class Project(projectName: String) {
    private var name: String

    init {
        name = projectName
        if (name !== "+") {
            if (name === "") {
                // Picks the first free "NewN" folder; with New1 and New2 present this gives New3.
                var i = 1
                while (File(projectsRoot + "/New" + i).exists()) i++
                if (!File(projectsRoot + "/New" + i).exists()) {
                    File(projectsRoot + "/New" + i).mkdirs()
                    name = "New" + i
                }
            } else {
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

    fun delete(): Boolean {
        return ProjectPaths.deleteRecursively(File(getPath()))
    }

    override fun toString(): String {
        return name
    }

    companion object {
        /**
         * Read once when the class loads, so later changes to the projects path are not picked up.
         */
        private var projectsRoot: String = ProjectPaths.getProjectsPath()
    }
}
