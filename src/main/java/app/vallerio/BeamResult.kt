/*
 * Represents one segment of a parent beam and turns a solved load case into sampled internal
 * forces, displacements, stresses and utilizations, stored in a ResultGroup. calculateResults
 * reads nodalForces, the two line loads, profile2, the hinges and the solver's displacement
 * vector, and fills myResultSet. buildFormulaText then reads myResultSet back to write the
 * matching formulas as text, so it depends on calculateResults having run first.
 * buildTransformationMatrix and buildStiffnessMatrix give the 3×6 and 3×3 matrices that
 * buildGlobalStiffnessMatrix combines as T^T·K·T. startLoad, endLoad and profile2 are dereferenced
 * with !!, so they must be set before any of these methods run.
 */
package app.vallerio

import app.design.HtmlFormat.HtmlTags as FormulaNotes
import app.common.Geometry
import app.design.Settings
import app.design.Settings.ElementType
import app.drawing.Beam2DDrawer
import app.json.structure.Point
import app.json.structure.Units
import app.stats.Matrix
import app.stats.ResultGroup
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * BeamResult
 * -----------
 * Crea i risultati finali
 *
 * Trave elementare creata dalla suddivisione di una trave del modello fisico (parentBeam)
 *
 * Responsabilità:
 * - Rappresenta un segmento discreto di una Beam
 * - Esegue il calcolo dei risultati in myResultSet
 * - Costruisce il testo delle formule
 */

class BeamResult : Beam
{

    // result data
    lateinit var myResultSet: ResultGroup
    // Read-only view of myResultSet. Because myResultSet is lateinit, reading this before
    // calculateResults throws UninitializedPropertyAccessException.
    val result: ResultGroup
        get() = myResultSet

    // startLoad is the transverse line load q_z and endLoad is the axial line load q_x. Their
    // startValue and endValue are the intensities at pi and pj, and the sample loop interpolates
    // between them. Both are read with !!.
    var startLoad: LoadValues? = null
    var endLoad: LoadValues? = null
    // Supplies referenceTemperature, temperatureDifference and the top and bottom temperatures.
    // calculateResults dereferences it on every sample, not only when a thermal load exists.
    var profile2: LoadValues? = null
    // Which of the two hinges is null decides both how the start rotation is found in
    // calculateResults and which bending terms buildStiffnessMatrix fills.
    var startHinge: Hinge? = null
    var endHinge: Hinge? = null
    var thermalTop = 0.0
    var thermalBottom = 0.0

    // Gives the supports that are searched for extra locations and internal hinges, the start
    // point used by chordLength and findStartInternalHinge, and the isVisible flag that controls
    // stiffness.
    val parentBeam: Beam

    // The segment's geometry and loads are assigned later. The constructor only links the parent
    // and picks a section and material.
    constructor(aStructure: TStructure, myParentBeam: Beam) : super(aStructure)
    {
        this.parentBeam = myParentBeam

        // use the first profile and material of the structure, or new ones if there are none
        profile = structure.profiles.firstOrNull()
            ?: Section(structure)
        // Takes the structure's first decoration entry as the material, or a fresh Material when
        // there is none, so material is never left unset.
        material = structure.decorations.firstOrNull() ?: Material(structure)

    }

    // Distance from the parent beam's start point to this segment's start point pi.
    val chordLength: Double get() = Geometry.distance(parentBeam.pi, pi)

    // Three-slot arrays. In calculateResults, nodalForces is read as [0] the axial force at pi,
    // [1] the moment at pi and [2] the moment at pj.
    val globalDisplacements = DoubleArray(3)
    //--------------------------------------------
    val nodalForces = DoubleArray(3)



    // Works in three steps: it derives the end moments, shears and start rotation from nodalForces
    // and the solver's displacements, sweeps sampleN+1 equally spaced points, and stores every
    // quantity per point plus separate start and end values. vectorU holds three entries per FEM
    // node: two translations at offsets 0 and 1 and the rotation at offset 2.
    fun calculateResults(aLoadCase: FemSolver) {
        // Sample count grows with the drawn length. If length / (unitScale·10) is 7.4, this gives
        // 7 intervals and 8 points; a value of 0.2 rounds to 0 and is raised to 3; a value of 120
        // is capped at 50.
        var sampleN = round(length / (Beam2DDrawer.unitScale * 10.0)).toInt()

        // check hard limit for stability
        sampleN = min(
            max(
                sampleN,
                3
            ), 50
        )

        // One slot per sample point, with k running from 0 to sampleN inclusive.
        myResultSet = ResultGroup(sampleN + 1)

        // nodal forces from the parent beam
        myResultSet.redA.startValue = nodalForces[1]
        // The end shear follows from equilibrium: V_pi = (M_pj − M_pi)/L − L·(q_pi/3 + q_pj/6).
        // For example, with M_pi = 0, M_pj = 10, L = 2 and a uniform q = 1: V_pi = 5 − 2·0.5 = 4,
        // and the end value is 4 + 2·(1+1)/2 = 6.
        myResultSet.redA.endValue = nodalForces[2]
        myResultSet.redB.startValue =
            (myResultSet.redA.endValue - myResultSet.redA.startValue) / length -
                    length * (startLoad!!.startValue * (1.0 / 3) + startLoad!!.endValue * (1.0 / 6))
        // End shear adds the whole load over the element, L·(q_pi + q_pj)/2, as the samples do.
        myResultSet.redB.endValue =
            myResultSet.redB.startValue + length * (startLoad!!.startValue + startLoad!!.endValue) / 2.0

        // The nodal axial force; the end values are taken from the first and last samples below.
        myResultSet.redC.startValue = nodalForces[0]

        // The angles stay 0 when no support lies on a hinge point, and the cos/sin rotations below
        // then leave displacements unchanged.
        var angleST = 0.0
        var angleEND = 0.0

        // angles of the supports placed at the start and end hinges
        for (hinge in structure.hinges)
            // Only real supports are considered; extra FEM locations and internal hinges carry no
            // support angle. The continue stops a support already matched to the start from also
            // being taken as the end support.
            if ((hinge.type != ElementType.stExtraFemLoc) &&
                (hinge.type != ElementType.stInternalHinge)
            )
            {
                if (startHinge != null) {
                    if (Geometry.isSamePoint(hinge.positionPoint, startHinge!!.positionPoint)) {
                        angleST = hinge.angle
                        continue
                    }
                }

                if (endHinge != null) {
                    if (Geometry.isSamePoint(hinge.positionPoint, endHinge!!.positionPoint)) {
                        angleEND = hinge.angle
                    }
                }
            }

        // indexOf returns -1 when the node is not in the load case. The index arithmetic below
        // would then read the wrong slots or throw, so both end nodes must be in aLoadCase.femNodes.
        val idPI = aLoadCase.femNodes.indexOf(pi)  // start node of the beam
        // Each node owns the entries idx·3 + 0, idx·3 + 1 and idx·3 + 2 of vectorU.
        val idPJ = aLoadCase.femNodes.indexOf(pj) // end node

        // The default start rotation is the solved nodal rotation at pi. The hinge branches below
        // replace it, and the sample loop replaces it again at k == 0 with −phi.
        myResultSet.luminance.startValue = aLoadCase.vectorU[idPI * 3 + 2]

        // With a hinge only at the start, the start rotation comes from the end node rotation
        // minus the bending integral over the whole length over EI; from the end values that
        // integral is M_pj·L − V_pj·L²/2 plus the load term.
        if ((startHinge != null) && (endHinge == null)) // hinge at the start only
        {
            myResultSet.luminance.startValue =
                aLoadCase.vectorU[idPJ * 3 + 2] -
                        1.0 / effectiveRotationalStiffness *
                        (myResultSet.redA.endValue * length - myResultSet.redB.endValue / 2.0 * length.pow(2.0) +
                                (startLoad!!.endValue * (1.0 / 30) + startLoad!!.startValue * (1.0 / 120)) * 4.0 * length.pow(3.0))
        } else if ((startHinge != null) && (endHinge != null)) // hinges at both ends
        {
            // With both ends hinged, the start rotation is half the load integral over EI, before
            // the chord correction further down.
            myResultSet.luminance.startValue =
                -0.5 / effectiveRotationalStiffness * (myResultSet.redB.startValue / 2.0 * length.pow(2.0) +
                        (startLoad!!.startValue * (1.0 / 30) + startLoad!!.endValue * (1.0 / 120)) * 4.0 * length.pow(3.0))

            // end node displacements rotated by the end support angle
            val startAX = aLoadCase.vectorU[idPJ * 3 + 0] * cos(angleEND) + aLoadCase.vectorU[idPJ * 3 + 1] * sin(
                angleEND
            )
            // The pj translation is rotated into the end support's axes: x' = ux·cos + uz·sin and
            // z' = uz·cos − ux·sin.
            val startAZ = aLoadCase.vectorU[idPJ * 3 + 1] * cos(angleEND) - aLoadCase.vectorU[idPJ * 3 + 0] * sin(
                angleEND
            )
            val startA = Point(startAX, startAZ)

            // start node displacements rotated by the start support angle
            val endAX = aLoadCase.vectorU[idPI * 3 + 0] * cos(angleST) + aLoadCase.vectorU[idPI * 3 + 1] * sin(
                angleST
            )
            // The same rotation is applied to the pi translation, using the start support angle.
            val endAZ = aLoadCase.vectorU[idPI * 3 + 1] * cos(angleST) - aLoadCase.vectorU[idPI * 3 + 0] * sin(
                angleST
            )
            val endA = Point(endAX, endAZ)

            // The angle between the two rotated displacement points is added to the beam angle,
            // and sin(alfa) picks the share of their distance that goes into deltaSh.
            val alfa = (Geometry.angleBetween(endA, startA) + angle)

            val deltaSh = Geometry.distance(endA, startA) * sin(alfa)

            // The offset is turned into a rotation by dividing by the length. For example, deltaSh
            // = 0.01 over length 2 lowers the start rotation by 0.005.
            myResultSet.luminance.startValue -= deltaSh / length
        }

        // The load steps are per sample index, not per unit length. For example, q_x going from 0
        // to 6 with sampleN = 3 gives stepV = 2, so sample k = 2 uses 4.
        val stepV = (endLoad!!.endValue - endLoad!!.startValue) / (sampleN)
        val stepN = (startLoad!!.endValue - startLoad!!.startValue) / (sampleN)

        // A separate copy of pi is used for the support matching below.
        val startPoint = Point()
        startPoint.copyFrom(pi)
        // extra supports at the start point receive the start internal forces
        for (hinge in parentBeam.supports)
            // This runs before the sample loop. The support therefore gets the start moment as
            // force, the start shear as load and the raw nodal axial force as shear, not the
            // temperature-adjusted N written at k == 0.
            if (hinge.type == ElementType.stExtraFemLoc && Geometry.isSamePoint(hinge.positionPoint, startPoint)) {
                hinge.force = myResultSet.redA.startValue
                hinge.load = myResultSet.redB.startValue
                hinge.shear = myResultSet.redC.startValue
            }

        // The local frame at each node is the beam angle minus that node's own angle, so rotated
        // nodes are handled separately at pi and pj.
        val a = (angle)

        // sin, cos for the local end displacements
        val ci = cos(a - pi.angle)
        val si = sin(a - pi.angle)

        val cj = cos(a - pj.angle)
        val sj = sin(a - pj.angle)

        // Gives the components of each node's translation along the segment axis.
        val startU: Double = aLoadCase.vectorU[idPI * 3 + 0] * ci -
                aLoadCase.vectorU[idPI * 3 + 1] * si
        val endU: Double = cj * aLoadCase.vectorU[idPJ * 3 + 0] -
                sj * aLoadCase.vectorU[idPJ * 3 + 1]

        // Gives the perpendicular components in the same node-rotated frames.
        val startRotR = aLoadCase.vectorU[idPI * 3 + 0] * si + aLoadCase.vectorU[idPI * 3 + 1] * ci
        val endRotR = sj * aLoadCase.vectorU[idPJ * 3 + 0] + cj * aLoadCase.vectorU[idPJ * 3 + 1]

        // These seeds are the node-frame values. At k == 0 and k == sampleN the loop writes ux and
        // uz over them.
        myResultSet.curveOne.startValue = startU
        myResultSet.curveOne.endValue = endU
        myResultSet.curveTwo.startValue = startRotR
        myResultSet.curveTwo.endValue = endRotR

        // The loop bound is inclusive so that both end points are sampled.
        var k = 0
        while (k <= sampleN) {
            val x = k * 1.0
            // For example, with sampleN = 4 and k = 1: xrel = 0.25 and pos = 0.25·length.
            val xrel = x / sampleN   // relative range [0,1]
            val pos = xrel * length
            // S is the axial load and loadCoeffB the transverse load at this sample, interpolated
            // linearly from their pi values.
            val S = endLoad!!.startValue + stepV * x // qx at the sample
            val loadCoeffB = startLoad!!.startValue + x * stepN // qz at the sample

            // V adds the trapezoid area of the load to V_pi, and M integrates V. For example, with
            // a uniform q = 1, V_pi = 4, M_pi = 0 and pos = 1: V = 5 and M = 4 + 0.5 = 4.5.
            val V = myResultSet.redB.startValue + (startLoad!!.startValue + loadCoeffB) * pos / 2.0
            val M = myResultSet.redA.startValue + myResultSet.redB.startValue * pos +
                    (startLoad!!.startValue * (2.0 / 3) + loadCoeffB * (1.0 / 3)) * 0.5 * pos.pow(2.0)
            // The axial force drops by the trapezoid area of q_x up to pos.
            var N = nodalForces[0] - (endLoad!!.startValue + S) * pos / 2.0

            // thermal elongation contribution
            N = -(N - -(profile2!!.referenceTemperature - aLoadCase.scale) * effectiveAxialStiffness * material.thermalExpansion)

            // Transverse deflection: the start value minus the start rotation times pos, minus the
            // twice-integrated moment over EI.
            val uzBase = startRotR - myResultSet.luminance.startValue * pos -
                    1.0 / effectiveRotationalStiffness *
                    (myResultSet.redA.startValue * 0.5 * pos.pow(2.0) + myResultSet.redB.startValue / 6.0 * pos.pow(3.0) +
                            (startLoad!!.startValue * (1.0 / 30) + loadCoeffB * (1.0 / 120)) * pos.pow(4.0))
            // The thermal curvature is expansion·ΔT divided by profile.flangeThickness. It is
            // integrated twice here and once for the rotation below, and adds nothing when
            // hasThermalLoad is false.
            val thermalDeflection = if (hasThermalLoad())
                material.thermalExpansion * -0.5 * profile2!!.temperatureDifference / profile.flangeThickness * pos.pow(2.0)
            else 0.0
            val uz = uzBase + thermalDeflection

            // Rotation as the first integral of curvature, starting from minus the start rotation.
            val rotBase = -myResultSet.luminance.startValue -
                    1.0 / effectiveRotationalStiffness *
                    (myResultSet.redA.startValue * pos + myResultSet.redB.startValue / 2.0 * pos.pow(2.0) +
                            (startLoad!!.startValue * (1.0 / 30) + loadCoeffB * (1.0 / 120)) * 4.0 * pos.pow(3.0))
            val thermalRotation = if (hasThermalLoad())
                -material.thermalExpansion * profile2!!.temperatureDifference / profile.flangeThickness * pos
            else 0.0
            val phi = rotBase + thermalRotation

            // The axial displacement varies linearly from startU to endU; only the transverse one
            // carries load terms.
            val ux = (endU - startU) * xrel + startU
            // Length of the displacement vector at the sample.
            val uTotal = sqrt(ux.pow(2.0) + uz.pow(2.0))

            // stresses and utilizations
            val scaledM = 1.0E6 * M
            // The moment is scaled by 1.0E6 and the shear and axial forces by 1000 before dividing
            // by the section properties.
            val sigmaM = scaledM / profile.inertiaWeak
            // Each utilization is the factored stress over the yield strength. For shear, the
            // limit is yieldStrength/√3.
            val utilM = abs(scaledM * structure.safetyFactor / profile.inertiaWeak / material.yieldStrength)
            val scaledV = V * 1000.0
            val utilV = abs(structure.safetyFactor * scaledV / profile.sectionModulus / (material.yieldStrength / sqrt(3.0)))
            val tau = scaledV / profile.sectionModulus
            val scaledN = 1000.0 * N
            val utilN = abs(structure.safetyFactor * scaledN / profile.area / material.yieldStrength)
            val sigmaN = scaledN / profile.area
            // This takes the larger of bending plus axial and shear plus axial, not a combined
            // equivalent stress. For example, σM = 100, τ = 30 and σN = 20 give max(120, 50) =
            // 120; with a safety factor of 1.1 and a yield strength of 235, utilMax ≈ 0.56.
            val sigmaMax = max(abs(sigmaM) + abs(sigmaN), abs(tau) + abs(sigmaN))
            // No abs is needed, because sigmaMax is already a sum of absolute values.
            val utilMax = structure.safetyFactor * sigmaMax / material.yieldStrength

            // Endpoint values ignore the flip settings, while the samples below apply them. The
            // start rotation is stored as −phi here but the samples store phi.
            if (k == 0) {
                myResultSet.redC.startValue = N
                myResultSet.greenA.startValue = sigmaM
                myResultSet.greenB.startValue = tau
                myResultSet.greenC.startValue = sigmaN
                myResultSet.redD.startValue = sigmaMax
                myResultSet.luminance.startValue = -phi
                myResultSet.curveOne.startValue = ux
                myResultSet.curveTwo.startValue = uz
                myResultSet.curveThree.startValue = uTotal
            }

            // Mirrors the k == 0 block for the last sample point.
            if (k == sampleN) {
                myResultSet.redC.endValue = N
                myResultSet.greenA.endValue = sigmaM
                myResultSet.greenB.endValue = tau
                myResultSet.greenC.endValue = sigmaN
                myResultSet.redD.endValue = sigmaMax
                myResultSet.luminance.endValue = -phi
                myResultSet.curveOne.endValue = ux
                myResultSet.curveTwo.endValue = uz
                myResultSet.curveThree.endValue = uTotal
            }

            // The gray series holds the relative position in [0, 1] of each sample.
            myResultSet.gray.samples[k] = xrel

            // Each flip setting inverts a force and its matching stress together: A for the moment
            // and σM, B for the shear and τ, C for the axial force and σN.
            myResultSet.redA.setSample(k, M * (if (Settings.isFlipA) -1.0 else 1.0))
            myResultSet.redB.setSample(k, (if (Settings.isFlipB) -1.0 else 1.0) * V)
            myResultSet.redC.setSample(k, (if (Settings.isFlipC) -1.0 else 1.0) * N)
            myResultSet.luminance.setSample(k, phi)
            myResultSet.curveOne.setSample(k, ux)
            myResultSet.curveTwo.setSample(k, uz)
            myResultSet.curveThree.setSample(k, uTotal)

            myResultSet.greenA.setSample(k, sigmaM * (if (Settings.isFlipA) -1.0 else 1.0))
            myResultSet.greenB.setSample(k, tau * (if (Settings.isFlipB) -1.0 else 1.0))
            myResultSet.greenC.setSample(k, sigmaN * (if (Settings.isFlipC) -1.0 else 1.0))
            myResultSet.redD.setSample(k, sigmaMax)
            // Utilizations are stored unsigned and never flipped.
            myResultSet.blueA.setSample(k, utilM)
            myResultSet.blueB.setSample(k, utilV)
            myResultSet.blueC.setSample(k, utilN)
            myResultSet.blueD.setSample(k, utilMax)
            k++
        }

    } //make results


    // Builds the text by repeated concatenation. pintEndStart and qzText take turns as the growing
    // buffer, and each new section is appended to the previous one. Any exception, such as a null
    // load or an uninitialized myResultSet, turns the whole result into a fixed error string.
    fun buildFormulaText(): String {
        try {
            // distribution of the axial load (endLoad)
            var diagramType = ""
            // The load shape is classified after rounding both ends to one decimal. For example,
            // 0.04 and −0.03 count as nothing, 2.0 and 2.04 as constant, and 2.0 and 2.1 as
            // triangle.
            if (round(endLoad!!.startValue * 10) / 10 == 0.0 &&
                round(endLoad!!.endValue * 10) / 10 == 0.0
            ) diagramType = "nothing"
            else if (round(endLoad!!.startValue * 10) / 10 == round(endLoad!!.endValue * 10) / 10)
                diagramType = "constant"
            else
                diagramType = "triangle"

            // The unit is wrapped in a \text"…" group, and the length is printed with the finer
            // format.
            val lenS = "\\text\"" + Units.lengthUnit + "\""
            val lengthText = Settings.format(length, Settings.fineFormat) + lenS
            // Each later piece starts from the previous string, so the order of these assignments
            // is the order of the output.
            val suggestedText = "\$l_{beam} = " + lengthText + "\$<br>"
            val pi2 = suggestedText + "\$p_i = (" + Settings.format(
                pi.x,
                Settings.fineFormat
            ) + ", " + Settings.format(pi.y, Settings.fineFormat) + ") " + Units.lengthUnit + "\$<br>"
            val pj2 = pi2 + "\$p_j = (" + Settings.format(
                pj.x,
                Settings.fineFormat
            ) + ", " + Settings.format(pj.y, Settings.fineFormat) + ") " + Units.lengthUnit + "\$<br>"

            val endLoadStart2 =
                Settings.format(endLoad!!.startValue, Settings.coarseFormat) + "\\text\"" + Units.lineLoadLabel + "\""
            val localLoad =
                Settings.format(endLoad!!.endValue, Settings.coarseFormat) + "\\text\"" + Units.lineLoadLabel + "\""
            var pintEndStart = ""
            if (diagramType == "nothing") {
                // A load classed as nothing is still printed, using its formatted start value.
                pintEndStart = pj2 + "\$\$q_x(x) = " + endLoadStart2 + "\$\$<br>"
            } else if (diagramType == "constant") {
                pintEndStart = pj2 + "\$\$q_x(x) = " + localLoad + "\$\$<br>"
            } else {
                // Subtracting a negative value gives "--", which becomes "+". Adding one gives
                // "+-", which becomes "-". For example, "3-−2" as text "3--2" ends up as "3+2".
                pintEndStart = pj2 + "\$\$q_x(x) = q_{x;pi}" +
                        "+{{q_{x;pj}-q_{x;pi}}/{l_{beam}}}" +
                        "\u22c5x\$\$<br>" +
                        ("\$\$= " + endLoadStart2 + "+{{" + localLoad + "-" + endLoadStart2 + "}/{" +
                                lengthText +
                                "}}\u22c5x\$\$<br>")
                            .replace("--", "+")
                            .replace("+-", "-")
            }

            // distribution of the transversal load (startLoad)
            var qzDiagramType = ""
            // The same one-decimal classification, applied to the transverse load.
            if (round(startLoad!!.startValue * 10) / 10 == 0.0 &&
                round(startLoad!!.endValue * 10) / 10 == 0.0
            ) qzDiagramType = "nothing"
            else if (round(startLoad!!.startValue * 10) / 10 == round(startLoad!!.endValue * 10) / 10
            ) qzDiagramType = "constant"
            else
                qzDiagramType = "triangle"

            var qzText = ""

            // endLoadStartText is the transverse load at pi and qzText2 is the one at pj, despite
            // the names.
            val endLoadStartText =
                Settings.format(startLoad!!.startValue, Settings.coarseFormat) + "\\text\"" + Units.lineLoadLabel + "\""
            val qzText2 =
                Settings.format(startLoad!!.endValue, Settings.coarseFormat) + "\\text\"" + Units.lineLoadLabel + "\""

            if (qzDiagramType == "nothing") {
                qzText = pintEndStart + "\$\$q_z(x) = " + endLoadStartText + "\$\$<br>"
            } else if (qzDiagramType == "constant") {
                qzText = pintEndStart + "\$\$q_z(x) = " + qzText2 + "\$\$<br>"
            } else {
                qzText = pintEndStart +
                        "\$\$q_z(x) = q_{z;pi}" + "+{{q_{z;pj}-q_{z;pi}}/l_{beam}}" + "\u22c5x" + "\$\$<br>" +
                        ("\$\$= " + endLoadStartText + "+{{" + qzText2 + "-" + endLoadStartText + "}/{" +
                                lengthText +
                                "}}\u22c5x\$\$<br>")
                            .replace("--", "+")
                            .replace("+-", "-")
            }

            // FormulaNotes.horizontalRule separates the sections, and the buffer switches back to
            // pintEndStart.
            qzText += FormulaNotes.horizontalRule()
            pintEndStart = qzText

            // At this point the text holds N_pi from redC.startValue, which calculateResults set
            // to the temperature-adjusted N at k == 0. It is reassigned to V_pi further down.
            var startLoadEndText = Settings.format(
                myResultSet.redC.startValue,
                Settings.coarseFormat
            ) + "\\text\"" + Units.forceUnit + "\""
            // The N(x) form follows the axial load shape: none, constant, or linear.
            if (diagramType == "nothing") pintEndStart += "\$\$N(x)=-N_{pi}\$\$<br>" + "\$\$=-" + startLoadEndText + "\$\$<br>"
            else if (diagramType == "constant") pintEndStart += "\$\$N(x)=-N_{pi}-q_x/2\u22c5x\$\$<br>" + "\$\$=-" + startLoadEndText + "-{" + endLoadStart2 + "}/2\u22c5x\$\$<br>"
            else pintEndStart += "\$\$N(x)=-N_{pi}-{{q_{x;pi}+q_x(x)}/{2}}\u22c5x\$\$<br>" + "\$\$=-" + startLoadEndText + "-{{" + endLoadStart2 + "+q_x(x)}/{2}}\u22c5x\$\$<br>"

            pintEndStart += FormulaNotes.horizontalRule()
            // Both end moments are labeled with kiloMomentLabel and formatted coarsely.
            val momentPiText = Settings.format(
                myResultSet.redA.startValue,
                Settings.coarseFormat
            ) + "\\text\"" + Units.kiloMomentLabel + "\""
            val momentPjText = Settings.format(
                myResultSet.redA.endValue,
                Settings.coarseFormat
            ) + "\\text\"" + Units.kiloMomentLabel + "\""

            // From here on, startLoadEndText holds V_pi.
            startLoadEndText = Settings.format(myResultSet.redB.startValue, Settings.coarseFormat) + "\\text\"" + Units.forceUnit + "\""
            // The three V_pi forms match the redB.startValue expression in calculateResults for
            // zero, uniform and linear q_z.
            if (qzDiagramType == "nothing")
                pintEndStart += "\$\$V_{pi}={M_{pj}-M_{pi}}/l_{beam}\$\$<br>" +
                        "\$\$={" + momentPjText + "-" + momentPiText + "}/{" +
                        lengthText +
                        "}\$\$<br>"
            else if (qzDiagramType == "constant") pintEndStart += "\$\$V_{pi}={M_{pj}-M_{pi}}/l_{beam}-{l_{beam}\u22c5q_z}/2\$\$<br>" +
                    "\$\$={" + momentPjText + "-" + momentPiText + "}/{" +
                    lengthText +
                    "}-{" +
                    lengthText +
                    "\u22c5" + endLoadStartText +
                    "}/2\$\$<br>"
            else   //variable
                pintEndStart += "\$\$V_{pi}={M_{pj}-M_{pi}}/l_{beam}-l_{beam}\u22c5(1/3q_{z;pi}+1/6q_{z;pj})\$\$<br>" +
                        "\$\$={" + momentPjText + "-" + momentPiText + "}/{" +
                        lengthText +
                        "}-" +
                        lengthText +
                        "\u22c5({1/3}\u22c5" + endLoadStartText +
                        "+{1/6}\u22c5" + qzText2 +
                        ")\$\$<br>"
            // Whatever the load shape, the section ends with the computed V_pi value.
            pintEndStart += "\$\$=" + startLoadEndText + "\$\$<br>"

            pintEndStart += FormulaNotes.horizontalRule()

            // V(x) for each transverse load shape.
            if (qzDiagramType == "nothing")
                pintEndStart += "\$\$V(x)=V_{pi}\$\$<br>" +
                        "\$\$=" + startLoadEndText + "\$\$<br>"
            else if (qzDiagramType == "constant")
                pintEndStart += "\$\$V(x)=V_{pi}+q_z\u22c5x\$\$<br>" +
                        "\$\$=" + startLoadEndText + "+" + endLoadStartText + "\u22c5x\$\$<br>"
            else
                pintEndStart += "\$\$V(x)=V_{pi}+{q_{z;pi}+q_z(x)}/2\u22c5x\$\$<br>" +
                        "\$\$=V_{pi}+q_{z;pi}\u22c5x+{q_{z;pj}-q_{z;pi}}/l_{beam}\u22c5x^2\$\$<br>" +
                        "\$\$=" + startLoadEndText + "+" + endLoadStartText + "\u22c5x+{" + qzText2 + "-" + endLoadStartText + "}/l_{beam}\u22c5x^2\$\$<br>"

            pintEndStart += FormulaNotes.horizontalRule()

            // M(x), the integral of V(x) starting from M_pi.
            if (qzDiagramType == "nothing")
                pintEndStart += "\$\$M(x)=M_{pi}+V_{pi}\u22c5x\$\$<br>" +
                        "\$\$=" + momentPiText + "+" + startLoadEndText + "\u22c5x\$\$<br>"
            else if (qzDiagramType == "constant")
                pintEndStart += "\$\$M(x)=M_{pi}+V_{pi}\u22c5x+1/2\u22c5q_z\u22c5x^2\$\$<br>" +
                        "\$\$=" + momentPiText + "+" + startLoadEndText + "\u22c5x+{1/2\u22c5" + endLoadStartText + "\u22c5x^2}\$\$<br>"
            else //variable
                pintEndStart += "\$\$M(x)=M_{pi}+V_{pi}\u22c5x+{2/3*q_{z;pi}+1/3*q_z(x)}/2\u22c5x^2\$\$<br>" +
                        "\$\$=" + momentPiText + "+" + startLoadEndText + "\u22c5x+{2/3\u22c5" + endLoadStartText +
                        "+1/3\u22c5q_z(x)}/2\u22c5x^2\$\$<br>"

            pintEndStart += FormulaNotes.horizontalRule()
            qzText = pintEndStart

            // u_z at pi is curveTwo.startValue, which calculateResults set to uz at k == 0. φ_pi
            // is luminance.startValue, which it set to −phi at k == 0.
            val uzPiText = Settings.format(
                myResultSet.curveTwo.startValue,
                Settings.fineFormat
            ) + "\\text\"" + Units.millimeterLabel + "\""

            val phiPiText = Settings.format(
                myResultSet.luminance.startValue,
                Settings.fineFormat
            ) + "\\text\"" + Units.angleLabel + "\""

            // EI in the formulas is effectiveRotationalStiffness, labeled as bending stiffness.
            val endSpring = Settings.format(
                effectiveRotationalStiffness,
                Settings.fineFormat
            ) + "\\text\"" + Units.bendingStiffnessLabel + "\""

            var thermalUz: String
            var thermalUzShear: String
            var thermalPHIa: String
            var thermalPhiv: String

            // The thermal terms hold numbers only when hasThermalLoad is true and the flange
            // thickness is non-zero. Otherwise they hold a notice, or are empty.
            if (hasThermalLoad()) {
                if (profile.flangeThickness != 0.0) {
                    // The expansion is shown times 1e6 with a ·10^{-6} suffix. For example, 1.2e-5
                    // prints as 12·10^{-6}, and the thickness is multiplied by 1000 to match
                    // millimeterLabel.
                    val expansionText = Settings.format(
                        (material.thermalExpansion * 1e6),
                        Settings.coarseFormat
                    ) + "\u22c510^{-6}" +
                            "\\text\"" + Units.thermalExpansionLabel + "\""
                    val temp =
                        profile2!!.temperatureDifference
                    val deltaTText =
                        Settings.format(temp, Settings.coarseFormat) + "\\text\"" + Units.temperatureLabel + "\""
                    val h =
                        Settings.format(profile.flangeThickness * 1000.0,
                            Settings.fineFormat
                        ) + "\\text\"" + Units.millimeterLabel + "\""
                    thermalUz = "-0.5\u22c5{" + expansionText + "\u22c5" + deltaTText + "}/{" + h + "}\u22c5x^2"
                    thermalUzShear = "-{" + expansionText + "\u22c5" + deltaTText + "}/{" + h + "}\u22c5x"
                } else {
                    thermalUz = "Missing profile heigth!!"
                    thermalUzShear = thermalUz
                }

                // These are the symbolic thermal terms used in the general formula lines. The
                // numeric ones are used in the substituted lines.
                thermalPHIa = "-0.5\u22c5{\u03B1_{thermal}\u22c5{\u0394_T/h_{profile}}}\u22c5x^2"
                thermalPhiv = "-\u03B1_{{thermal}\u22c5{\u0394_T/h_{profile}}}\u22c5x"
            } else {
                // With no thermal load, all four terms are empty strings and add nothing to the
                // formulas.
                thermalUz = ""
                thermalUzShear = thermalUz
                thermalPHIa = thermalUzShear
                thermalPhiv = thermalPHIa
            }

            // u_z(x) in symbolic form, then with the values substituted, for each q_z shape.
            if (qzDiagramType == "nothing")
                qzText += "\$\$u_z(x)=u_{z;pi}+\u03C6_{pi}\u22c5x-(0.5\u22c5M_{pi}\u22c5x^2+1/6\u22c5V_{pi}\u22c5x^3)/{EI}" + thermalPHIa + "\$\$<br>" +
                        "\$\$=" + uzPiText + " + " + phiPiText + "\u22c5x-(0.5\u22c5" + momentPiText + "\u22c5x^2+1/6\u22c5" + startLoadEndText + "\u22c5x^3)/{" + endSpring + "}" + thermalUz + "\$\$<br>"
            else if (qzDiagramType == "constant")
                qzText += "\$\$u_z(x)=u_{z;pi}+\u03C6_{pi}\u22c5x-(0.5\u22c5M_{pi}\u22c5x^2+1/6\u22c5V_{pi}\u22c5x^3+1/24\u22c5q_z\u22c5x^4)/{EI}" + thermalPHIa + "\$\$<br>" +
                        "\$\$=" + uzPiText + "+" + phiPiText + "\u22c5x-(0.5\u22c5" + momentPiText + "\u22c5x^2+1/6\u22c5" + startLoadEndText + "\u22c5x^3+1/24\u22c5" + endLoadStartText + "\u22c5x^4)/{" + endSpring + "}" + thermalUz + "\$\$<br>"
            else //variable
                qzText += "\$\$u_z(x)=u_{z;pi}+\u03C6_{pi}\u22c5x-(0.5\u22c5M_{pi}\u22c5x^2+1/6\u22c5V_{pi}\u22c5x^3+(1/30\u22c5q_{z;pi} + 1/120\u22c5q_z(x))\u22c5x^4)/{EI}" + thermalPHIa + "\$\$<br>" +
                        "\$\$=" + uzPiText +
                        "+" + phiPiText + "\u22c5x-(0.5\u22c5" + momentPiText + "\u22c5x^2+1/6\u22c5" + startLoadEndText +
                        "\u22c5x^3+(1/30\u22c5" + endLoadStartText + "+1/120\u22c5" + "q_z(x)" + ")\u22c5x^4)/{" + endSpring + "}" + thermalUz + "\$\$<br>"

            qzText += FormulaNotes.horizontalRule()
            pintEndStart = qzText

            // The u_x end values come from curveOne, which calculateResults set to ux at the first
            // and last samples.
            val initX = Settings.format(
                myResultSet.curveOne.startValue,
                Settings.fineFormat
            ) + "\\text\"" + Units.millimeterLabel + "\""
            val endX = Settings.format(
                myResultSet.curveOne.endValue,
                Settings.fineFormat
            ) + "\\text\"" + Units.millimeterLabel + "\""

            // u_x(x) is the same linear interpolation the sample loop uses.
            pintEndStart += "\$\$u_x(x)=u_{x;pi}+{u_{x;pj}-u_{x;pi}}/l_{beam}\u22c5x\$\$<br>"
            pintEndStart += "\$\$=" +
                    initX + "+{" + endX + "-" + initX + "}/{" + lengthText + "}\u22c5x\$\$<br>"

            pintEndStart += FormulaNotes.horizontalRule()
            qzText = pintEndStart

            // Shared opening of the φ(x) bracket. Each branch below closes it with ")/{EI}".
            val phiQZ = "-(M_{pi}\u22c5x+1/2\u22c5V_{pi}\u22c5x^2"

            // φ(x) for each q_z shape, followed by the thermal rotation term.
            if (qzDiagramType == "nothing")
                qzText += "\$\$\u03C6(x)=\u03C6_{pi}" + phiQZ + ")/{EI}" + thermalPhiv + "\$\$<br>" +
                        "\$\$=" + phiPiText + "-(" + momentPiText + "\u22c5x+1/2\u22c5" + startLoadEndText + "\u22c5x^2)/{" + endSpring + "}" + thermalUzShear + "\$\$<br>"
            else if (qzDiagramType == "constant")
                qzText += "\$\$\u03C6(x)==\u03C6_{pi}" + phiQZ + "+1/6\u22c5q_z\u22c5x^3)/{EI}" + thermalPhiv + "\$\$<br>" +
                        "\$\$=" + phiPiText + "-(" + momentPiText + "\u22c5x+1/2\u22c5" + startLoadEndText + "\u22c5x^2+1/6\u22c5" + endLoadStartText + "\u22c5x^3)/{" + endSpring + "}" + thermalUzShear + "\$\$<br>"
            else
                qzText += "\$\$\u03C6(x)==\u03C6_{pi}" + phiQZ + "+(2/15\u22c5q_{z;pi} + 1/30\u22c5q_z(x))\u22c5x^3)/{EI}" + thermalPhiv + "\$\$<br>" +
                        "\$\$=" + phiPiText + "-(" + momentPiText + "\u22c5x+1/2\u22c5" + startLoadEndText + "\u22c5x^2+(2/15\u22c5" + endLoadStartText + "+1/30\u22c5" + "q_z(x))\u22c5x^3)/{" + endSpring + "}" + thermalUzShear + "\$\$<br>"

            pintEndStart = qzText

            // A last pass applies the sign clean-up to the whole assembled text.
            pintEndStart = pintEndStart.replace("--", "+")
            pintEndStart = pintEndStart.replace("+-", "-")
            return pintEndStart
        } catch (e: Exception) {
            // Whatever fails while building, the caller receives this fixed message instead of a
            // partial text.
            return "Error loading formula"
        }

    }

    // Tests the four endpoint values exactly, without the one-decimal rounding used by
    // buildFormulaText, so 0.01 counts as a load here.
    fun hasLoads(): Boolean {
        return endLoad!!.startValue != 0.0 || endLoad!!.endValue != 0.0 || startLoad!!.startValue != 0.0 || startLoad!!.endValue != 0.0
    }

    // Returns the first internal hinge of the parent, with a positive position, that lies on this
    // segment's end point pj, or null if there is none.
    fun findEndInternalHinge(): Hinge? {
        for (hinge in parentBeam.supports)
            if ((hinge.type == ElementType.stInternalHinge) && (hinge.position > 0) && (Geometry.isSamePoint(
                    hinge.positionPoint, pj
                ))
            )
                return hinge

        return null
    }

    // Matches on hinge type and a zero position, and on this segment's pi coinciding with the
    // parent's start point, not on the hinge's own point. The first such hinge is returned, or
    // null.
    fun findStartInternalHinge(): Hinge? {
        for (hinge in parentBeam.supports)
            if ((hinge.type == ElementType.stInternalHinge) && (hinge.position == 0.0) && (Geometry.isSamePoint(
                    pi,
                    parentBeam.pi
                ))
            )
                return hinge
        return null
    }

    // True when either face temperature is non-zero. referenceTemperature is not consulted.
    fun hasThermalLoad(): Boolean {
        return profile2!!.topTemperature != 0.0 || profile2!!.bottomTemperature != 0.0
    }

    // Builds a 3×6 matrix over the global DOFs (x, z, rotation at pi, then at pj). Row 0 gives the
    // difference of the axial components. Rows 1 and 2 combine the difference of the transverse
    // components over the length with the rotation at pi and pj respectively.
    fun buildTransformationMatrix(): Matrix {
        var a: Double

        a = angle

        // global axes beam transformations, do NOT move.
        val ci = cos(a - pi.angle)
        val si = sin(a - pi.angle)
        val cj = cos(a - pj.angle)
        val sj = sin(a - pj.angle)

        val transforms = Matrix(3, 6)
        transforms.data[0][0] = -ci;
        transforms.data[0][1] = si;
        transforms.data[0][2] = 0.0
        transforms.data[0][3] = cj;
        transforms.data[0][4] = -sj;
        transforms.data[0][5] = 0.0
        // Translation terms in rows 1 and 2 are divided by length, turning the relative transverse
        // offset into a chord rotation.
        transforms.data[1][0] = si / length;
        transforms.data[1][1] = ci / length;
        transforms.data[1][2] = -1.0
        transforms.data[1][3] = -sj / length;
        transforms.data[1][4] = -cj / length;
        transforms.data[1][5] = 0.0
        transforms.data[2][0] = -si / length
        transforms.data[2][1] = -ci / length
        transforms.data[2][2] = 0.0
        transforms.data[2][3] = sj / length
        transforms.data[2][4] = cj / length
        transforms.data[2][5] = 1.0
        return transforms
    }

    // The 3×3 basic stiffness in the same order as the transformation rows: axial, rotation at pi,
    // rotation at pj. When the parent beam is not visible, no entry is assigned and the matrix is
    // returned as Matrix(3, 3) created it.
    fun buildStiffnessMatrix(): Matrix {
        val m: Double
        m = effectiveRotationalStiffness
        val k: Double
        k = effectiveAxialStiffness
        val stiffness = Matrix(3, 3)

        if (parentBeam.isVisible)
        {
            stiffness.data[0][0] = (k / length);
            // Both hinges set means only the axial term is assigned. One hinge leaves the other
            // end with 3EI/L. No hinge gives 4EI/L on the diagonal and −2EI/L coupling; for
            // example, EI = 2000 and L = 2 give 4000, −2000, and 3000 for the single-hinge case.
            if ((startHinge == null) || (endHinge == null)) {
                if (endHinge != null)
                    stiffness.data[1][1] = 3 * m / length
                else if (startHinge != null)
                    stiffness.data[2][2] = 3 * m / length
                else {
                    stiffness.data[2][2] = 4 * m / length;
                    stiffness.data[1][1] = stiffness.data[2][2]
                    stiffness.data[2][1] = -2 * m / length;
                    stiffness.data[1][2] = stiffness.data[2][1]
                }
            }
        }
        return stiffness
    }

    // T^T * K * T
    fun buildGlobalStiffnessMatrix(): Array<DoubleArray> {
        // The result is the 6×6 element stiffness in global DOF order, rebuilt on every call from
        // the current angle, length, hinges and stiffnesses.
        val transform = buildTransformationMatrix()
        return transform.transpose().multiply(buildStiffnessMatrix()).multiply(transform).data
    }

}
