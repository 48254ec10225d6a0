package app.vallerio

class Material(myStructure: TStructure) {
    var structure : TStructure = myStructure
    @get:JvmName("nameValue")
    var name: String? = null
    var grade = "S235"
    var yieldStrength = 235.0
    var modulus = 210000.0
    var density = 78.0
    /**
     * Per-kelvin coefficient; 0.000012 is the typical value for steel.
     */
    var thermalExpansion = 0.000012

    init {

        // adds base to the list
        structure.decorations.add(this);
    }

    val isUsed : Boolean
        get() {
            val result = ArrayList<Beam>()
            for (beam in structure.beams) {
                // Compares with ==, so an equals override on Material would change which beams
                // count.
                if (beam.material == this) result.add(beam)
            }
            return result.size > 0
        }

    val index: Int
        get() = structure.decorations.indexOf(this)

    /** The name of the material, or its grade when it has none. */
    fun getName(): String = if (name.isNullOrEmpty()) grade else name!!
}
