package app.project

import android.util.Log
import android.widget.Toast
import app.vallerio.TStructure as Structure
import app.json.structure.StructureJsonCodec
import org.json.JSONObject as JsonObject
import nl.renvara.framedesignbase.MyApp
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileWriter
import java.io.IOException

/**
 * Persists the structure as JSON on disk and keeps undo snapshots of it.
 */
object NodeStorage {

    /**
     * Returns null when the file is missing, after showing a toast. Any other exception, such as
     * one from parsing, reaches the caller.
     */
    fun loadStructure(aFile: File): Structure? {
        var structure: Structure? = null
        try {
            val text = aFile.readText()
            structure = StructureJsonCodec.fromJson(JsonObject(text))
            structure?.recalculateAsync()
        } catch (fne: FileNotFoundException) {
            val context = MyApp.getInstance()
            Toast.makeText(context, "Error reading file", Toast.LENGTH_LONG).show()
            Log.e("FileNotFoundException", "can't create FileInputStream")
        }
        return structure
    }

    fun save(aStructure: Structure) = saveStructure(aStructure)

    fun store(aStructure: Structure) = saveStructure(aStructure)

    fun saveStructure(aStructure: Structure) {
        try {
            val path = ProjectPaths.workFilePath
            // The data file is always a .json; if the work file path points to an
            // .xml, use the JSON path instead.
            val jsonFilename = path.replace(".xml", ".json")

            // clear old data file
            val dataFile = File(jsonFilename)
            dataFile.delete()

            try {
                val dataDirString = ProjectPaths.workDataPath
                File(dataDirString).mkdirs()
                dataFile.createNewFile()
            } catch (e: IOException) {
                Log.e("IOException", "exception in createNewFile() method")
                Toast.makeText(MyApp.getInstance(), "exception in createNewFile() method", Toast.LENGTH_LONG).show()
            }

            // Serialize the Structure object as JSON
            val o = StructureJsonCodec.toJson(aStructure)

            val attrFiles = BufferedWriter(FileWriter(dataFile))
            attrFiles.use { attrFiles.write(o.toString()) }

            // Check for changes: We keep a record in a folder of the last changes.
            // This leads to a directory with Undo0.json, Undo1.json, ...
            val undoFolderPath = ProjectPaths.workDataPath + "Undo/"

            // Compares the file as written to disk with the newest snapshot, so identical saves
            // add no undo step.
            val jsonFileString = File(jsonFilename).readText()
            // A missing Undo0.json reads as an empty string, which differs from any saved JSON, so
            // the first save always records a snapshot.
            val previousJsonFileString = try {
                File(undoFolderPath + "Undo0.json").readText()
            } catch (e: Exception) { "" }

            if (previousJsonFileString != jsonFileString) {
                aStructure.recalculateAsync()
                File(undoFolderPath).mkdirs()

                // Shifts snapshots one slot older from the top down (Undo29 to Undo30, ..., Undo0
                // to Undo1), so each file is copied before it is overwritten. Missing slots are
                // skipped.
                for (i in 30 downTo 1) {
                    val f2 = undoFolderPath + "Undo" + (i - 1) + ".json"
                    val f1 = undoFolderPath + "Undo" + i + ".json"
                    try {
                        ProjectPaths.copyFile(f2, f1)
                    } catch (e: Exception) {
                    }
                }
                // Undo0 now holds the same content as the work file.
                val undoFilename = undoFolderPath + "Undo" + 0 + ".json"
                ProjectPaths.writeText(undoFilename, jsonFileString)
            }
        } catch (e: Exception) {
            Log.e("Exception", "error occurred while creating json file \n" + e.message)
            Toast.makeText(MyApp.getInstance(), "The structure could not be saved", Toast.LENGTH_LONG).show()
        }
    }

    // Copy 1 change earlier from the backups, back to the data
    fun undoLastChange(): Structure? {
        val undoFolderPath = ProjectPaths.workDataPath + "Undo/"
        var undoStructure: Structure? = null
        try {
            File(undoFolderPath).mkdirs()
            // Saves write the .json form of the work file, so the snapshot goes there too.
            val f1 = ProjectPaths.workFilePath.replace(".xml", ".json")
            // Undo0 mirrors the current state, so Undo1 holds the previous one.
            val f2 = undoFolderPath + "/Undo" + 1 + ".json"
            ProjectPaths.copyFile(f2, f1)
            undoStructure = loadStructure(File(ProjectPaths.workFilePath))
            undoStructure?.let {
                it.filePath = ProjectPaths.workFilePath
                it.recalculateAsync()
            }
        } catch (e: IOException) {}

        // shift the undo steps one place back
        val maxUndoCount = 50
        // Moves each snapshot one slot newer (Undo1 to Undo0, Undo2 to Undo1, ...), bottom up so
        // each source is read before it is replaced. Undo0 then matches the restored file.
        for (i in 1 until maxUndoCount) {
            val f1 = undoFolderPath + "/Undo" + (i - 1) + ".json"
            val f2 = undoFolderPath + "/Undo" + i + ".json"
            try { ProjectPaths.copyFile(f2, f1) } catch (e: Exception) {}
        }
        return undoStructure
    }
}
