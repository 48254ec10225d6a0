/*
 * Describes a cross-section profile: its geometric properties, a colour and a shape. It adds
 * itself to structure.profiles when created, and index is its position in that list. isUsed is
 * true when any beam in the structure uses this section as its profile.
 */
package app.vallerio

import model.BeamType
import app.design.Colors

class Section(mStructure: TStructure) {
    var structure: TStructure = mStructure
    @get:JvmName("nameValue")
    var name = "HEA120"
    var description = ""
    var inertiaStrong = 6061826.0
    var inertiaWeak = 106347.0
    var sectionModulus = 490.0
    var area = 2534.0
    var webThickness =  0.12
    var flangeThickness= 0.114

    var colorIndex = Colors.colorProfile
    var shape: BeamType = BeamType.H

    val isUsed : Boolean
        get() {
            val result = ArrayList<Beam>()
            for (beam in structure.beams) {
                // Comparison uses ==, so a section counts as used only when a beam's profile
                // compares equal to it.
                if (beam.profile == this) result.add(beam)
            }
            return result.size > 0
        }
     val index: Int
        get() = structure.profiles.indexOf(this)

    init {
        // adds base to the list
        structure.profiles.add(this);
    }

    fun getName(): String = name
}
