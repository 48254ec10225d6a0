/*
 * Builds a variable load case out of existing load cases, each scaled by a factor. Creating a
 * Combination adds it to structure.annotations and gives it a unique name. toLoadCase then creates
 * a new FemSolver. It copies the loads of each listed load case into that solver and scales the
 * bounds of each copy by the item's factor.
 */
package app.vallerio

import app.design.Settings

class Combination(aStructure: TStructure) {
    var name: String = ""
    val items = ArrayList<CombinationItem>()
    private val structure: TStructure = aStructure

    fun toLoadCase(): FemSolver {
        val loadCase = FemSolver(structure, true)
        loadCase.caseName = name
        loadCase.loadCaseType = Settings.LoadCaseType.lcVariable

        for (item in items) {
            // An item whose load case is not in structure.loadCases adds nothing to the result.
            if (structure.loadCases.contains(item.loadCase)) {
                for (load in item.loadCase!!.loads)
                {
                    val newLoad = load.copyToLoadCase(loadCase)
                    // Both bounds are scaled by the same factor. With factor 1.5, minY -2.0
                    // becomes -3.0 and maxY 4.0 becomes 6.0.
                    newLoad.minY = newLoad.minY * item.factor
                    newLoad.maxY = newLoad.maxY * item.factor
                }
            }
        }
        return loadCase
    }

    /**
     * Each clash raises i and restarts the scan. If Combi1 and Combi2 exist (in any letter case),
     * the result is Combi3.
     */
    private fun uniqueName(): String {
        var i = 1
        var unique = false
        while (!unique) {
            unique = true
            for (item in structure.annotations) {
                if (item.name.equals(if (i > 0) "Combi" + i else "Combi", true)) {
                    i++
                    unique = false
                    break
                }
            }
        }
        return if (i > 0) "Combi" + i else "Combi"
    }

    /**
     * The combination is registered before it is named. Its name is still empty during the scan,
     * so it does not clash with itself.
     */
    init {
        // adds base to the list
        structure.annotations.add(this)
        // unique identification name
        name = uniqueName()
    }
}
