package app.project

import androidx.preference.PreferenceManager
import app.vallerio.TStructure as Structure
import nl.renvara.framedesignbase.MyApp
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException

object ProjectPaths {
    /**
     * Lazy, so the app instance is needed only on first access.
     */
    val baseAppPath: String by lazy { MyApp.getInstance().getFilesDir().absolutePath }

    val workingProjectDataPath: String by lazy {
        MyApp.getInstance().getFilesDir().absolutePath + "/WorkingProject/data.json"
    }

    val workingProjectPath: String by lazy {
        // Strips the file name, leaving the WorkingProject directory.
        workingProjectDataPath.replace("/data.json", "")
    }

    /**
     * The path used for opening project files
     */
    val workFilePath: String
        get() {
            // The "workFile" preference may name an .xml or a .json file: its .json form is
            // returned when that file exists, else its .xml form when only that exists. An empty
            // or unresolvable preference gives the default working project file.
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance())
            // Use the JSON equivalent of an .xml work file path.
            val jsonPath = sharedPref.getString("workFile", "")!!.replace(".xml", ".json")
            if (File(jsonPath).exists()) return jsonPath

            val xmlPath = sharedPref.getString("workFile", "")!!.replace(".json", ".xml")
            if (File(xmlPath).exists()) return xmlPath
            return workingProjectDataPath
        }

    val workDataPath: String
        get() {
            // For example, ".../WorkingProject/data.json" gives ".../WorkingProject/". Paths
            // without "data.json" come back unchanged.
            return workFilePath.replace("data.json", "")
        }

    @get:JvmName("projectsPathValue")
    val projectsPath: String
        get() = baseAppPath + "/Projects"

    fun projectsPath(): String = projectsPath

    fun getProjectsPath(): String = projectsPath

    fun copyFile(fromFileName: String, toFileName: String) {
        val file = File(fromFileName)
        // Replaces any existing target. A missing source throws NoSuchFileException.
        val newFile = file.copyTo(File(toFileName), overwrite = true)
        if (!newFile.exists()) throw IOException("Failed to copy file")
    }

    /**
     * Deletes children depth first and stops at the first failure, leaving the remaining entries
     * in place.
     */
    fun deleteRecursively(dir: File): Boolean {
        if (dir.isDirectory()) {
            val children = dir.list()!!
            val len = children.size
            for (i in 0 until len) {
                val success = deleteRecursively(File(dir, children[i]))
                if (!success) return false
            }
        }
        return dir.delete()
    }

    /**
     * Returns false instead of throwing when an IOException occurs.
     */
    fun writeText(fileLocation: String, fileContent: String): Boolean {
        val writer: BufferedWriter
        val file = File(fileLocation)
        try {
            writer = BufferedWriter(FileWriter(file))
            // use closes the writer also when write or flush throws.
            writer.use {
                writer.write(fileContent)
                writer.flush()
            }
            return true
        } catch (e: IOException) {
            return false
        }
    }

    /**
     * Returns an empty list on any read error.
     */
    fun readLines(filename: String): List<String> {
        return try {
            val file = File(filename)
            val text = file.readLines()
            text
        } catch (e: Exception) {
            System.err.println("Error: ".plus(e.message))
            mutableListOf<String>()
        }
    }

    fun setWorkFile(mStructure: Structure, filename: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance())
        with(sharedPref.edit()) {
            putString("workFile", filename)
            apply()
        }
        mStructure.filePath = filename
        // An empty name marks a new project, so the default data file is removed.
        if (filename == "") File(workingProjectDataPath).delete()
    }
}
