/*
 * Converts a TStructure to and from an org.json object. fromJson reads a "structure" block of
 * display flags, then the annotation, material, profile, node, beam, load case and load
 * combination arrays, and toJson writes the same keys back. Links between entries are stored as
 * list positions: beams name nodes, materials and profiles, forces name beams, and combination
 * items name load cases, so fromJson reads each referenced list before its users. Small getters
 * let optional fields fall back to defaults while required ones throw. Both directions share the
 * global Settings.showResultsStacked flag.
 */
package app.json.structure

import org.json.JSONArray as JsonArray
import org.json.JSONObject as JsonObject
import app.vallerio.Beam
import app.vallerio.BeamConnection
import app.vallerio.ValleRio
import app.vallerio.Combination
import app.vallerio.CombinationItem
import app.vallerio.FemSolver
import app.vallerio.Material
import app.vallerio.Node
import app.vallerio.Section
import app.vallerio.Support
import app.vallerio.TStructure
import model.BeamType
import app.design.Settings
import app.design.Settings.ElementType
import app.design.Settings.ForceType
import app.design.Settings.LoadCaseType

object StructureJsonCodec {

    /**
     * Writes value under key, or leaves the key out. A null value fails the !! check and org.json
     * rejects a NaN or infinite Double, and both exceptions are swallowed here. Most fields toJson
     * writes go through this, so on reading an absent key can mean the value was null or not
     * finite, and fromJson's fallbacks then apply.
     */
    private fun putValue(jsonObject: JsonObject, key: String, value: Any?) {
        try {
            jsonObject.put(key, value!!)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns fallback when the field is missing or not a boolean. Callers pass a non-null fallback and then
     * apply !!, which is only safe because of that.
     */
    fun optBoolean(jsonObject: JsonObject, fieldname: String, fallback: Boolean?): Boolean? {
        return try {
            // org.json getBoolean also accepts the strings "true" and "false" in any case, so such
            // text reads as a boolean rather than as the fallback.
            jsonObject.getBoolean(fieldname)
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * A missing or non-numeric field gives fallback, or 0.0 when fallback is null. For example, optDouble(o,
     * "rotation") on {} returns 0.0.
     */
    fun optDouble(jsonObject: JsonObject, fieldname: String, fallback: Double? = null): Double {
        return try {
            // getDouble also parses numeric text, so "2.5" yields 2.5; the same library parsing
            // lets fromJson read the loadfactor that toJson writes as a string.
            jsonObject.getDouble(fieldname)
        } catch (_: Exception) {
            fallback ?: 0.0
        }
    }

    /**
     * Required-field reader with no fallback: a missing or non-numeric value throws JSONException,
     * which is not caught in fromJson and aborts the whole load.
     */
    fun getDouble(jsonObject: JsonObject, fieldname: String): Double {
        return jsonObject.getDouble(fieldname)
    }

    /**
     * Same rule as getDouble. org.json also parses numeric text here, so a beamIndex written as
     * "3" reads back as 3.
     */
    fun getInt(jsonObject: JsonObject, fieldname: String): Int {
        return jsonObject.getInt(fieldname)
    }

    /**
     * Throws when the key is missing; fromJson uses it for CloudConstructID, so a document without
     * that key cannot be loaded.
     */
    fun getLong(jsonObject: JsonObject, fieldname: String): Long {
        return jsonObject.getLong(fieldname)
    }

    /**
     * Unlike the numeric getters this never throws: any failure from org.json getString, such as a
     * missing key, gives an empty string, which then matches no branch in the type lookups of
     * fromJson.
     */
    fun getString(jsonObject: JsonObject, fieldname: String): String {
        return try {
            jsonObject.getString(fieldname)
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Builds a new TStructure. Only the top-level "structure" object and its CloudConstructID are
     * required; every other section is read only when its key is present. Each target list is
     * cleared before its section is parsed, so an absent section leaves that list empty.
     */
    fun fromJson(json: JsonObject): TStructure {
        val structure = TStructure(false)

        // getJSONObject throws when "structure" is missing or is not an object.
        val root: JsonObject = json.getJSONObject("structure")
        structure.timestamp = getLong(root, "CloudConstructID")
        // The fallback passed for each flag is what a document without that key produces: true for
        // showM and showutot, false for all the others.
        structure.isSnapEnabled = optBoolean(root, "showM", true)!!
        structure.isDirty = optBoolean(root, "showN", false)!!
        structure.isShowFrame = optBoolean(root, "showV", false)!!
        structure.isShowProfiles = optBoolean(root, "showReactionForces", false)!!
        structure.isShowGrid = optBoolean(root, "showPhi", false)!!
        // Writes the shared Settings object, not the structure, so loading a document changes this
        // setting for all other code that reads Settings.
        Settings.showResultsStacked = optBoolean(root, "showResultsStacked", false)!!
        structure.isUpdating = optBoolean(root, "showEI_EA_independent", false)!!
        structure.setIgnoreNextDrag(optBoolean(root, "showSigmaM", false)!!)
        structure.isShowSupports = optBoolean(root, "showSigmaN", false)!!
        structure.isShowLoads = optBoolean(root, "showSigmaV", false)!!
        structure.isShowLabels = optBoolean(root, "showSigmaTot", false)!!

        structure.isShowBeams = optBoolean(root, "showUFraction", false)!!
        structure.isShowHints = optBoolean(root, "showutot", true)!!
        structure.isShowHinges = optBoolean(root, "showux", false)!!
        structure.isShowNodes = optBoolean(root, "showuz", false)!!

        // Annotations: rotation defaults to 0.0 and text to an empty string, but x and y go
        // through getDouble, so an entry lacking either aborts the load.
        structure.texts.clear()
        if (json.has("annotations")) {
            val annotations: JsonArray = json.getJSONArray("annotations")
            for (ix in 0 until annotations.length()) {
                val myItem: JsonObject = annotations.getJSONObject(ix)
                val anno = Support(structure)
                anno.angle = optDouble(myItem, "rotation")
                anno.label = getString(myItem, "text")
                anno.x = getDouble(myItem, "x")
                anno.y = getDouble(myItem, "y")
            }
        }

        // Materials go into decorations, and beams later refer to them by position in that list.
        // E_dim_MPA has no fallback argument, so a missing value gives 0.0.
        structure.decorations.clear()
        if (json.has("materials")) {
            val materials: JsonArray = json.getJSONArray("materials")
            for (ix in 0 until materials.length()) {
                val myItem: JsonObject = materials.getJSONObject(ix)
                val mat = Material(structure)
                mat.modulus = optDouble(myItem, "E_dim_MPA")
                mat.name = getString(myItem, "filename")
                mat.grade = getString(myItem, "name")
                mat.yieldStrength = optDouble(myItem, "sigmau_dim_MPa", 0.0)
                mat.density = optDouble(myItem, "weight_dim_kNpm3", 0.0)
                // Passing the material's current value as fallback keeps whatever the new Material
                // starts with when the key is absent, instead of forcing 0.0.
                mat.thermalExpansion =
                    optDouble(myItem, "thermal_expansion_dim_perDegree", mat.thermalExpansion)
            }
        }

        // Profiles are read before beams because each beam takes its profile by index from this
        // list. color is required and throws when missing; every numeric property defaults to 0.0.
        structure.profiles.clear()
        if (json.has("profiles")) {
            val profiles: JsonArray = json.getJSONArray("profiles")
            for (ix in 0 until profiles.length()) {
                val myItem: JsonObject = profiles.getJSONObject(ix)
                val prof = Section(structure)
                prof.area = optDouble(myItem, "A_dim_mm2", 0.0)
                prof.sectionModulus = optDouble(myItem, "Avzel_dim_mm2", 0.0)
                prof.colorIndex = getInt(myItem, "color")
                prof.inertiaStrong = optDouble(myItem, "Iy_dim_mm4", 0.0)
                prof.name = getString(myItem, "name")
                prof.description = getString(myItem, "id")
                prof.webThickness = optDouble(myItem, "width_dim_m", 0.0)
                prof.flangeThickness = optDouble(myItem, "height_dim_m", 0.0)
                prof.inertiaWeak = optDouble(myItem, "Wyel_dim_mm3", 0.0)
                // valueOf throws IllegalArgumentException for any name that is not a BeamType
                // constant, including the empty string getString returns for a missing key; the
                // catch then leaves shape at its default.
                try {
                    prof.shape = BeamType.valueOf(getString(myItem, "beamtype"))
                } catch (_: Exception) {
                }
            }
        }

        // Node order matters: a beam's pi and pj are positions in structure.nodes, so reordering
        // this array changes which nodes the beams connect. x and y are required.
        structure.nodes.clear()
        if (json.has("nodes")) {
            val nodes: JsonArray = json.getJSONArray("nodes")
            for (ix in 0 until nodes.length()) {
                val myItem: JsonObject = nodes.getJSONObject(ix)
                val node = Node(structure, false)
                node.x = getDouble(myItem, "x")
                node.y = getDouble(myItem, "y")
            }
        }

        structure.beams.clear()
        if (json.has("beams")) {
            val beams: JsonArray = json.getJSONArray("beams")
            for (ix in 0 until beams.length()) {
                val myItem: JsonObject = beams.getJSONObject(ix)
                // Two layouts are accepted for a beam's ends. An object such as {"pi":0,"pj":2}
                // selects structure.nodes[0] and structure.nodes[2], and an index out of range
                // throws. An array of two {x, y} objects creates new Node objects instead. get
                // throws when "nodes" is missing, so the null branch runs only for some other
                // value type.
                var iPi: Node?
                var iPj: Node?
                if (myItem.get("nodes") is JsonObject) {
                    val nodes: JsonObject = myItem.getJSONObject("nodes")
                    iPi = structure.nodes[nodes.getInt("pi")]
                    iPj = structure.nodes[nodes.getInt("pj")]
                } else if (myItem.get("nodes") is JsonArray) {
                    val nodes: JsonArray = myItem.getJSONArray("nodes")
                    var myPi: JsonObject = nodes.getJSONObject(0)
                    iPi = Node(structure, false)
                    iPi.x = getDouble(myPi, "x")
                    iPi.y = getDouble(myPi, "y")

                    myPi = nodes.getJSONObject(1)
                    iPj = Node(structure, false)
                    iPj.x = getDouble(myPi, "x")
                    iPj.y = getDouble(myPi, "y")
                } else {
                    iPi = null
                    iPj = null
                }
                // An end is null here only when "nodes" was neither an object nor an array; the
                // load then aborts with this exception.
                if (iPi == null) throw UninitializedPropertyAccessException("lateinit property pi has not been initialized")
                if (iPj == null) throw UninitializedPropertyAccessException("lateinit property pj has not been initialized")
                val beam = Beam(structure, iPi, iPj)
                beam.isVisible = optBoolean(myItem, "amIActive", true)!!
                beam.label = getString(myItem, "name")
                // A missing or out-of-range materialIndex, including the -1 that toJson writes for
                // a material outside decorations, is swallowed, and the beam keeps its default
                // material.
                try {
                    beam.material = structure.decorations[myItem.getInt("materialIndex")]
                } catch (_: Exception) {
                }
                // A failed profile lookup, for example profileIndex -1, gives the beam a new
                // Section instead of its default.
                try {
                    beam.profile = structure.profiles[myItem.getInt("profileIndex")]
                } catch (_: Exception) {
                    beam.profile = Section(structure)
                }
                // EI and EA share one try, so a non-numeric EI also skips EA. When a key is
                // absent, its setter is not called at all.
                try {
                    if (myItem.has("EI")) beam.setRotationalStiffnessInput(myItem.getDouble("EI"))
                    if (myItem.has("EA")) beam.setAxialStiffnessInput(myItem.getDouble("EA"))
                } catch (_: Exception) {
                }
                // The support list is emptied, then each entry of this beam's supports array is
                // read into a new BeamConnection built for this beam.
                beam.supports.clear()

                if (myItem.has("supports")) {
                    val supports: JsonArray = myItem.getJSONArray("supports")
                    for (ie in 0 until supports.length()) {
                        val myItem2: JsonObject = supports.getJSONObject(ie)
                        val conn = BeamConnection(structure, beam)
                        conn.rotation = optDouble(myItem2, "imposedDeflectionRotate")    // rotational displacement
                        conn.displacementX =
                            optDouble(myItem2, "imposedDeflectionTranslateX") // x-direction displacement
                        conn.displacementZ =
                            optDouble(myItem2, "imposedDeflectionTranslateZ") // z-direction displacement
                        conn.position = optDouble(myItem2, "loconBeam")                  // position along beam
                        conn.localAngle = optDouble(myItem2, "rotation")                 // angle
                        // rotationGlobal and showGlobalReactions fall back to true when absent;
                        // every numeric support field falls back to 0.0.
                        conn.isAngleAbsolute =
                            optBoolean(myItem2, "rotationGlobal", true)!!
                        conn.isEnabled = optBoolean(myItem2, "showGlobalReactions", true)!!
                        conn.stiffnessPhi = optDouble(myItem2, "springStiffnessPhi")     // spring stiffness (rotation)
                        conn.stiffnessX = optDouble(myItem2, "springStiffnessX")       // spring stiffness (x-direction)
                        conn.stiffnessZ = optDouble(myItem2, "springStiffnessZ")       // spring stiffness (z-direction)
                        // A type string that matches none of these names, or is missing and read
                        // as "", leaves conn.type at its default.
                        when (getString(myItem2, "type")) {
                            "stFixed" -> conn.type = ElementType.stFixed
                            "stHinge" -> conn.type = ElementType.stHinge
                            "stHingeRoller" -> conn.type = ElementType.stHingeRoller
                            "stImposedDeflection" -> conn.type = ElementType.stImposedDeflection
                            "stSpring" -> conn.type = ElementType.stSpring
                            "stFixedFree" -> conn.type = ElementType.stFixedFree
                            "stExtraFemLoc" -> conn.type = ElementType.stExtraFemLoc
                            "stFixedRoller" -> conn.type = ElementType.stFixedRoller
                            "stInternalHinge" -> conn.type = ElementType.stInternalHinge
                        }
                    }
                }
            }
        }

        structure.loadCases.clear()
        // loadCase is cleared, then set to each new FemSolver in turn, so after loading it holds
        // the last load case, or stays null when there are none.
        structure.loadCase = null
        if (json.has("loadcases")) {
            val loadcases: JsonArray = json.getJSONArray("loadcases")
            for (ix in 0 until loadcases.length()) {
                val myItem: JsonObject = loadcases.getJSONObject(ix)
                val myCase = FemSolver(structure, false)
                structure.loadCase = myCase
                myCase.isSelfWeight = optBoolean(myItem, "isSelfWeight", false)!!
                myCase.caseName = getString(myItem, "name")
                // temp_room is read into scale, defaulting to 0.0, which mirrors toJson writing
                // scale under that key.
                myCase.scale = optDouble(myItem, "temp_room")

                // Only lcPermanent and lcVariable are recognised; any other value leaves
                // loadCaseType at its default.
                when (getString(myItem, "type")) {
                    "lcPermanent" -> myCase.loadCaseType = LoadCaseType.lcPermanent
                    "lcVariable" -> myCase.loadCaseType = LoadCaseType.lcVariable
                }
                if (myItem.has("forces")) {
                    val forces: JsonArray = myItem.getJSONArray("forces")
                    for (iff in 0 until forces.length()) {
                        val myItem2: JsonObject = forces.getJSONObject(iff)
                        // beamIndex is a position in structure.beams, which is why beams are read
                        // before load cases. getInt accepts the string form that toJson writes, so
                        // "3" selects beams[3]. ValleRio receives both that beam and the current
                        // case.
                        val myBeam: Beam = structure.beams[myItem2.getInt("beamIndex")]
                        val frc = ValleRio(myBeam, myCase)
                        frc.length = optDouble(myItem2, "length")
                        frc.start = optDouble(myItem2, "location")
                        frc.label = getString(myItem2, "name")
                        frc.angle = optDouble(myItem2, "rotation")
                        // rotationGlobal falls back to false for forces, whereas for supports the
                        // fallback is true.
                        frc.isAbsoluteAngle = optBoolean(myItem2, "rotationGlobal", false)!!
                        frc.size2 = optDouble(myItem2, "size2")
                        frc.size = optDouble(myItem2, "size")
                        frc.tempTop = optDouble(myItem2, "temp_top")
                        frc.tempBottom = optDouble(myItem2, "temp_bottom")
                        frc.elongation = optDouble(myItem2, "elongation")
                        when (getString(myItem2, "type")) {
                            "ftForce" -> frc.type = ForceType.ftForce
                            "ftMoment" -> frc.type = ForceType.ftMoment
                            "ftTemperature" -> frc.type = ForceType.ftTemperature
                            "ftDistributed" -> frc.type = ForceType.ftDistributed
                            "ftElongation" -> frc.type = ForceType.ftElongation
                        }
                    }
                }
            }
        }

        // Load combinations are stored in structure.annotations, matching toJson, which writes
        // that list under "loadcombinations".
        structure.annotations.clear()
        if (json.has("loadcombinations")) {
            val loadcombinations: JsonArray = json.getJSONArray("loadcombinations")
            for (ix in 0 until loadcombinations.length()) {
                val myItem: JsonObject = loadcombinations.getJSONObject(ix)
                val myComb = Combination(structure)
                myComb.name = getString(myItem, "name")
                if (myItem.has("loadcases")) {
                    val loadcases: JsonArray = myItem.getJSONArray("loadcases")
                    for (ie in 0 until loadcases.length()) {
                        val myItem2: JsonObject = loadcases.getJSONObject(ie)
                        val comboItem = CombinationItem()
                        myComb.items.add(comboItem)
                        // loadcaseindex must be a valid position in structure.loadCases, so load
                        // cases are read before combinations. An out-of-range value, such as the
                        // -1 that toJson writes for a case missing from that list, throws and
                        // aborts the load. loadfactor is required and may be a number or numeric
                        // text, so "1.5" reads as 1.5.
                        val curCase: FemSolver = structure.loadCases[myItem2.getInt("loadcaseindex")]
                        comboItem.loadCase = curCase
                        comboItem.factor = myItem2.getDouble("loadfactor")
                    }
                }
            }
        }

        return structure
    }

    /**
     * Writes a new JSON object with a "structure" block of flags and one array per section.
     * Annotations, materials, profiles, combinations and load cases are written only when
     * non-empty, while beams and nodes always appear, possibly as empty arrays. fromJson treats an
     * absent section and an empty one the same way. Key order carries no meaning, so writing nodes
     * after beams does not affect fromJson, which reads each section by key.
     */
    fun toJson(aStructure: TStructure): JsonObject {
        val root = JsonObject()
        val rootEl = JsonObject()
        root.put("structure", rootEl)

        // Flags are written under the keys fromJson reads them from; showResultsStacked comes from
        // the global Settings rather than from the structure.
        putValue(rootEl, "CloudConstructID", aStructure.timestamp)
        putValue(rootEl, "showM", aStructure.isSnapEnabled)
        putValue(rootEl, "showN", aStructure.isDirty)
        putValue(rootEl, "showV", aStructure.isShowFrame)
        putValue(rootEl, "showPhi", aStructure.isShowGrid)
        putValue(rootEl, "showReactionForces", aStructure.isShowProfiles)
        putValue(rootEl, "showResultsStacked", Settings.showResultsStacked)
        putValue(rootEl, "showEI_EA_independent", aStructure.isUpdating)
        putValue(rootEl, "showSigmaM", aStructure.isShowSigmaM)
        putValue(rootEl, "showSigmaN", aStructure.isShowSupports)
        putValue(rootEl, "showSigmaTot", aStructure.isShowLabels)
        putValue(rootEl, "showSigmaV", aStructure.isShowLoads)
        putValue(rootEl, "showUFraction", aStructure.isShowBeams)
        putValue(rootEl, "showutot", aStructure.isShowHints)
        putValue(rootEl, "showux", aStructure.isShowHinges)
        putValue(rootEl, "showuz", aStructure.isShowNodes)

        // Annotations (texts)
        if (aStructure.texts.size > 0) {
            // Each text becomes an object with rotation, text, x and y, the fields fromJson reads
            // back; x and y are required there.
            val list = JsonArray()
            root.put("annotations", list)
            for (ann in aStructure.texts) {
                val myItem = JsonObject()
                list.put(myItem)
                putValue(myItem, "rotation", ann.angle)   // double
                putValue(myItem, "text", ann.label)    // String
                putValue(myItem, "x", ann.x)       // double
                putValue(myItem, "y", ann.y)       // double
            }
        }

        // Materials (decorations)
        if (aStructure.decorations.size > 0) {
            // grade is written under "name" and name under "filename", the same pairing fromJson
            // reads, so both return to the same properties.
            val list = JsonArray()
            root.put("materials", list)
            for (mat in aStructure.decorations) {
                val myItem = JsonObject()
                list.put(myItem)
                putValue(myItem, "name", mat.grade)                             // String
                putValue(myItem, "filename", mat.name)                          // String
                putValue(myItem, "weight_dim_kNpm3", mat.density)               // double
                putValue(myItem, "thermal_expansion_dim_perDegree", mat.thermalExpansion)  // double
                putValue(myItem, "E_dim_MPA", mat.modulus)                      // double
                putValue(myItem, "sigmau_dim_MPa", mat.yieldStrength)           // double
            }
        }

        // Profiles
        if (aStructure.profiles.size > 0) {
            // Array position here becomes the profileIndex that beams write, and the loop keeps
            // the order of aStructure.profiles.
            val list = JsonArray()
            root.put("profiles", list)
            for (prof in aStructure.profiles) {
                val myItem = JsonObject()
                list.put(myItem)
                putValue(myItem, "A_dim_mm2", prof.area)            // double
                putValue(myItem, "Avzel_dim_mm2", prof.sectionModulus)     // double
                putValue(myItem, "color", prof.colorIndex)             // int
                putValue(myItem, "Iy_dim_mm4", prof.inertiaStrong)          // double
                putValue(myItem, "name", prof.name)                      // String
                putValue(myItem, "id", prof.description)                   // String
                putValue(myItem, "width_dim_m", prof.webThickness)           // double
                putValue(myItem, "height_dim_m", prof.flangeThickness)          // double
                putValue(myItem, "Wyel_dim_mm3", prof.inertiaWeak)           // double
                // This relies on toString giving the constant name that BeamType.valueOf accepts
                // in fromJson; any other text reads back as the default shape.
                putValue(myItem, "beamtype", prof.shape.toString())      // String
            }
        }

        // Beams
        val beams = JsonArray()
        root.put("beams", beams)
        for (beam in aStructure.beams) {
            val myItem = JsonObject()
            beams.put(myItem)
            putValue(myItem, "amIActive", beam.isVisible)                         // boolean
            putValue(myItem, "name", beam.label)                          // String
            // indexOf returns -1 for a material or profile that is not in the structure's lists;
            // fromJson then keeps the default material or creates a new Section.
            putValue(myItem, "materialIndex", aStructure.decorations.indexOf(beam.material)) // int
            putValue(myItem, "profileIndex", aStructure.profiles.indexOf(beam.profile))   // int

            // Nodes of beam
            val nodes = JsonObject()
            // Ends are always written as node indices, the object form of fromJson's two layouts.
            // Both nodes must be in aStructure.nodes, because a -1 from indexOf makes fromJson's
            // lookup throw.
            myItem.put("nodes", nodes)
            putValue(nodes, "pi", aStructure.nodes.indexOf(beam.pi)) // int
            putValue(nodes, "pj", aStructure.nodes.indexOf(beam.pj))

            // EA and EI are written only when the effective stiffness equals the stored one under
            // equals. Otherwise the key is left out, fromJson does not call the matching setter,
            // and the beam keeps its default.
            if (beam.effectiveAxialStiffness.equals(beam.axialStiffness)) {
                putValue(myItem, "EA", beam.effectiveAxialStiffness)           // double
            }
            if (beam.effectiveRotationalStiffness.equals(beam.rotationalStiffness)) {
                putValue(myItem, "EI", beam.effectiveRotationalStiffness)              // double
            }

            // Beam connections
            if (beam.supports.size > 0) {
                // Written only for beams that have supports; fromJson clears the list in any case,
                // so a missing array reads back as no supports.
                val supports = JsonArray()
                myItem.put("supports", supports)
                for (cp in beam.supports) {
                    val mySupport = JsonObject()
                    supports.put(mySupport)
                    putValue(mySupport, "imposedDeflectionRotate", cp.rotation)        // double
                    putValue(mySupport, "imposedDeflectionTranslateX", cp.displacementX)    // double
                    putValue(mySupport, "imposedDeflectionTranslateZ", cp.displacementZ)    // double
                    putValue(mySupport, "loconBeam", cp.position)                  // double
                    putValue(mySupport, "rotation", cp.localAngle)                   // double
                    putValue(mySupport, "rotationGlobal", cp.isAngleAbsolute)                  // boolean
                    putValue(mySupport, "showGlobalReactions", cp.isEnabled)                   // boolean
                    putValue(mySupport, "springStiffnessPhi", cp.stiffnessPhi)         // double
                    putValue(mySupport, "springStiffnessX", cp.stiffnessX)           // double
                    putValue(mySupport, "springStiffnessZ", cp.stiffnessZ)           // double
                    // Type names match the strings fromJson switches on; a type with no branch
                    // writes no "type" key, and the connection keeps its default type on reading.
                    if (cp.type == ElementType.stExtraFemLoc)
                        putValue(mySupport, "type", "stExtraFemLoc")
                    else if (cp.type == ElementType.stFixed)
                        putValue(mySupport, "type", "stFixed")
                    else if (cp.type == ElementType.stFixedFree)
                        putValue(mySupport, "type", "stFixedFree")
                    else if (cp.type == ElementType.stFixedRoller)
                        putValue(mySupport, "type", "stFixedRoller")
                    else if (cp.type == ElementType.stHinge)
                        putValue(mySupport, "type", "stHinge")
                    else if (cp.type == ElementType.stHingeRoller)
                        putValue(mySupport, "type", "stHingeRoller")
                    else if (cp.type == ElementType.stExtraFemLoc)
                        putValue(mySupport, "type", "stExtraFemLoc")
                    else if (cp.type == ElementType.stInternalHinge)
                        putValue(mySupport, "type", "stInternalHinge")
                    else if (cp.type == ElementType.stSpring)
                        putValue(mySupport, "type", "stSpring")
                    else if (cp.type == ElementType.stImposedDeflection)
                        putValue(mySupport, "type", "stImposedDeflection")
                }
            }
        }

        // Nodes
        val nodesArray = JsonArray()
        root.put("nodes", nodesArray)
        // Array position is the node index that pi and pj refer to above, and only the coordinates
        // are stored.
        for (pt in aStructure.nodes) {
            val myItem = JsonObject()
            nodesArray.put(myItem)
            putValue(myItem, "x", pt.x) // double
            putValue(myItem, "y", pt.y) // double
        }

        // aStructure.annotations holds the combinations. Each item records its case by position in
        // aStructure.loadCases, so every case used by a combination must be in that list.
        if (aStructure.annotations.size > 0) {
            val combinations = JsonArray()
            root.put("loadcombinations", combinations)
            for (combination in aStructure.annotations) {
                val myItem = JsonObject()
                combinations.put(myItem)
                putValue(myItem, "name", combination.name)
                if (combination.items.size > 0) {
                    val lcs = JsonArray()
                    myItem.put("loadcases", lcs)
                    for (lc in combination.items) {
                        val itemJson = JsonObject()
                        lcs.put(itemJson)
                        putValue(
                            itemJson,
                            "loadcaseindex",
                            aStructure.loadCases.indexOf(lc.loadCase)
                        )
                        // The factor is written as text, for example 1.5 becomes "1.5", and
                        // fromJson's getDouble parses it back.
                        putValue(itemJson, "loadfactor", "" + lc.factor)
                    }
                }
            }
        }

        // loadSollicitations
        if (aStructure.loadCases.size > 0) {
            // Cases are written in aStructure.loadCases order, the same order the loadcaseindex
            // values above were taken from.
            val loadcases = JsonArray()
            root.put("loadcases", loadcases)
            for (loadcasei in aStructure.loadCases) {
                val myItem = JsonObject()
                loadcases.put(myItem)
                putValue(myItem, "isSelfWeight", loadcasei.isSelfWeight)    // boolean
                putValue(myItem, "name", loadcasei.caseName)           // String
                putValue(
                    myItem,
                    "temp_room",
                    loadcasei.scale
                )       // double

                // Only the two known case types are written; for any other, "type" is left out and
                // the case reads back with the default type.
                if (loadcasei.loadCaseType == LoadCaseType.lcPermanent)
                    putValue(myItem, "type", "lcPermanent")                      // String
                else {
                    if (loadcasei.loadCaseType == LoadCaseType.lcVariable)
                        putValue(myItem, "type", "lcVariable")                 // String
                }
                // Each load is nested under its case; fromJson rebuilds it with ValleRio from that
                // case and the beam at beamIndex.
                if (loadcasei.loads.size > 0) {
                    val loads = JsonArray()
                    myItem.put("forces", loads)
                    for (loadi in loadcasei.loads) {
                        val mypItem = JsonObject()
                        loads.put(mypItem)
                        putValue(mypItem, "length", loadi.length)     // double
                        putValue(mypItem, "location", loadi.start)     // double
                        putValue(mypItem, "name", loadi.label)      // String
                        putValue(mypItem, "rotation", loadi.angle)      // double
                        putValue(mypItem, "rotationGlobal", loadi.isAbsoluteAngle)     // boolean
                        putValue(mypItem, "size", loadi.size)       // double
                        putValue(mypItem, "size2", loadi.size2)      // double
                        putValue(mypItem, "temp_top", loadi.tempTop)    // double
                        putValue(mypItem, "temp_bottom", loadi.tempBottom) // double
                        putValue(mypItem, "elongation", loadi.elongation) // double
                        // A force type with no branch here is written without a "type" key, and on
                        // reading it keeps the ValleRio default.
                        if (loadi.type == ForceType.ftDistributed)
                            putValue(mypItem, "type", "ftDistributed")             // String
                        else if (loadi.type == ForceType.ftTemperature)
                            putValue(mypItem, "type", "ftTemperature")             // String
                        else if (loadi.type == ForceType.ftElongation)
                            putValue(mypItem, "type", "ftElongation")       // String
                        else if (loadi.type == ForceType.ftForce)
                            putValue(mypItem, "type", "ftForce")             // String
                        else if (loadi.type == ForceType.ftMoment)
                            putValue(mypItem, "type", "ftMoment")          // String
                        // beamIndex is written as text, for example "3", and fromJson's getInt
                        // parses it. A load whose beam is not in aStructure.beams gets "-1", which
                        // fromJson cannot look up.
                        putValue(
                            mypItem,
                            "beamIndex",
                            aStructure.beams.indexOf(loadi.beam).toString()
                        )
                    }
                }
            }
        }
        return root
    }
}
