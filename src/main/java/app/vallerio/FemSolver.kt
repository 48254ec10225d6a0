/*
 * Runs one load case of a plane frame through a linear finite element analysis and draws the
 * results. calculate is the entry point. It may first replace the loads by self weight. It then
 * splits each visible beam into segments, gathers and merges their end nodes, and assembles a
 * global stiffness matrix with three degrees of freedom per node (x, z, rotation). After imposing
 * the support conditions it solves for displacements, turns the residual into support reactions
 * and fills the segment and beam results. femNodes, segments, vectorU and vectorF are written by
 * calculate and read later by drawResults, drawSupportForces and buildMatrixHtml, so a calculate
 * run must come first.
 */
package app.vallerio

import app.drawing.Beam2DDrawer
import app.design.Colors
import app.common.Geometry
import app.design.Settings
import app.design.Settings.ForceType
import app.design.Settings.LoadCaseType
import app.design.Settings.ElementType as SupportType
import app.style.Pen
import app.json.structure.Point
import app.json.structure.Units
import model.ErrorKeys as Strings
import app.stats.ResultGroup
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import java.lang.Math.rint
import kotlin.math.sin
import org.ejml.data.SingularMatrixException
import org.ejml.simple.SimpleMatrix

/**
 * Each instance is one load case of the given structure. When aApply is false, the constructor
 * also registers the instance in the structure's load case list.
 */
class FemSolver(mStructure: TStructure, aApply: Boolean) {

    @get:JvmName("structureValue")
    var structure: TStructure = mStructure
    /**
     * Replaced in init by nextCaseName, so this initial value holds only during construction.
     */
    var caseName: String = "LC"
    /**
     * Switched to lcPermanent whenever selfWeightActive finds isSelfWeight set, which happens at
     * the start of every calculate on a self weight case.
     */
    var loadCaseType: LoadCaseType = LoadCaseType.lcVariable
    @get:JvmName("loadList")
    val loads: ArrayList<ValleRio> = ArrayList()
    /**
     * Finite elements rebuilt from the visible beams on each calculate. When duplicate nodes are
     * merged, their startNode and endNode are pointed at the surviving node.
     */
    val segments: ArrayList<BeamResult> = ArrayList()
    private var pen: Pen = Pen()
    /**
     * Maps a result key such as M or ux to the diagram row chosen by drawResultLabels. drawResults
     * reads it with !!, so a key must have been added for every result switched on when the
     * diagrams are drawn.
     */
    private var columnIndices: HashMap<String, Int> = HashMap()
    /**
     * Unique nodes of the current model. The index n of a node in this list fixes its rows 3n,
     * 3n+1 and 3n+2 in K, vectorF and vectorU; for example, node 2 owns rows 6, 7 and 8.
     */
    val femNodes: ArrayList<Node> = ArrayList()
    /**
     * Union of all segment results from the last buildSegmentStates. drawResults scales its
     * diagrams by these extrema when no beam is selected.
     */
    private var accumulated: ResultGroup = ResultGroup(0)
    /**
     * Holds the last error or warning from calculate. It is cleared at the start of each run, and
     * a warning can be set even when calculate returns true.
     */
    var message: String = ""
    @get:JvmName("scaleValue")
    var scale: Double = 0.0
    var isSelfWeight: Boolean = false
    /**
     * The self weight case is built in: the calculation makes its loads from the beams
     * (applySelfWeight), so the load case list keeps it when the user deletes cases.
     */
    val isBuiltIn: Boolean
        get() = isSelfWeight
    /**
     * True only while calculate runs; its finally block resets the flag on every exit path,
     * including early returns on cancel.
     */
    var isRunning: Boolean = false
        private set
    /**
     * Before the solve, holds the applied nodal loads. After calculate, it holds K·U minus those
     * loads, which gives the reactions at supported degrees of freedom and values near zero at
     * free ones.
     */
    lateinit var vectorF: DoubleArray
    /**
     * Before the solve, holds the prescribed value of each degree of freedom, or
     * Geometry.freeValue where it is free. After the solve, it is replaced by the computed
     * displacements.
     */
    lateinit var vectorU: DoubleArray

    /**
     * Largest absolute reactions in x, in rotation and in z from the last calculate.
     * drawSupportForces divides arrow and arc sizes by them so the largest reaction gets a
     * full-size glyph.
     */
    private var maxReactionX: Double = 0.0
    private var maxReactionMoment: Double = 0.0
    private var maxReactionZ: Double = 0.0

    // members under the names the report and the elements use
    fun getStructure(): TStructure = structure
    fun getLoads(): List<ValleRio> = loads
    fun getScale(): Double = scale
    fun getForceVector(): DoubleArray = vectorF
    fun getDisplacementVector(): DoubleArray = vectorU
    val nodes: List<Node>
        get() = femNodes

    /**
     * The instance is registered before naming, so nextCaseName also scans this instance. That is
     * harmless, because its placeholder name LC never equals any LCn that is tested.
     */
    init {
        if (!aApply) {
            structure.loadCases.add(this)
        }
        caseName = nextCaseName()
    }

    /** Merge coincident FEM nodes, then attach supports and connected segments to each node. */
    private fun mergeDuplicateNodes() {
        // Internal hinges and extra FEM locations are skipped when supports are bound to nodes
        // below.
        val extraNodeTypes = listOf(SupportType.stExtraFemLoc, SupportType.stInternalHinge)
        // Both indices count down from the end, and only pairs with j above i are compared. The
        // node at the lower index survives and absorbs the one at the higher index.
        for (i in femNodes.indices.reversed()) {
            val node = femNodes[i]
            for (j in femNodes.indices.reversed()) {
                if (j <= i) break
                val other = femNodes[j]
                when {
                    node === other -> femNodes.remove(other)
                    Geometry.samePosition(node, other) -> {
                        // Applied and fixed-end loads of the two nodes are added together. For
                        // example, forceZ of 5 and 3 at the same spot leaves one node with 8.
                        node.forceX += other.forceX
                        node.forceZ += other.forceZ
                        node.moment += other.moment
                        node.femForceX += other.femForceX
                        node.femForceZ += other.femForceZ
                        node.femMoment += other.femMoment
                        // The merged node keeps a fixed rotation only when both nodes had one, so
                        // a single free end releases the rotation.
                        node.rotationFixed = node.rotationFixed && other.rotationFixed
                        // Segments that pointed at the removed node are redirected to the
                        // survivor. This keeps femNodes.indexOf valid for each segment end during
                        // assembly and postprocessing.
                        val attached = segments.filter { it.startNode == other || it.endNode == other }
                        for (segment in attached) {
                            if (segment.startNode === other) {
                                segment.startNode = node
                            } else if (segment.endNode === other) {
                                segment.endNode = node
                            }
                        }
                        femNodes.remove(other)
                    }
                }
            }
        }
        // After merging, each node is matched by position with every support and with every
        // segment, to give it its support link, its angle and its list of connected beams.
        for (node in femNodes) {
            for (hinge in structure.hinges) {
                // Internal hinges and extra FEM locations are not bound to a node here; supports,
                // imposed deflections included, get a node and pass their angle to it.
                if (extraNodeTypes.contains(hinge.type)) continue
                if (Geometry.samePosition(hinge.positionPoint, node)) {
                    // When two supports sit at the same spot, the later one in structure.hinges
                    // overwrites support and angle.
                    hinge.support = node
                    node.angle = hinge.angle
                }
            }
            for (segment in segments) {
                // The membership check keeps each segment from being listed twice on the same
                // node.
                if (segment in node.beams) continue
                // Matching is by position rather than identity, so a segment is attached to a node
                // even when its end object is a different but coincident node.
                if (Geometry.samePosition(segment.startNode, node) || Geometry.samePosition(segment.endNode, node)) {
                    node.beams.add(segment)
                }
            }
        }
    }

    /** Assign a diagram row to each visible result and draw its title and baseline. */
    private fun drawResultLabels() {
        // Also rebuilds columnIndices, which drawResults then reads for every diagram it draws.
        val bounds = structure.bounds
        columnIndices.clear()
        // With stacked results, the deformation picture takes row 1, so the first diagram lands on
        // row 2. Without the deformation picture, the first diagram lands on row 1.
        var rowIndex = if (structure.showDeformation) 1 else 0
        pen.setColor(Colors.textColor)
        val startX: Double = if (Settings.compactView) 0.0 else structure.drawMain.toWorld(0.0, 0.0, 0.001).x
        // When results are not stacked, every diagram shares row 0, because addColumn then never
        // increments.
        if (!Settings.showResultsStacked) rowIndex = 0

        // Row 1 lies at the top of the bounds, and each further row is lower by 2·loadScale +
        // elementSpacing. For example, with loadScale 1 and spacing 0.5, row 3 lies 5 units below
        // max.y.
        fun rowY(row: Int): Double =
            bounds.max.y - (2 * structure.drawMain.loadScale + structure.drawMain.elementSpacing) * (row - 1)

        // The order of the calls below fixes the row order: moment first, rotation last. Titles
        // and baselines are drawn only outside compact view, but the row is recorded in either
        // case.
        fun addColumn(key: String, label: String) {
            rowIndex += if (Settings.showResultsStacked) 1 else 0
            columnIndices[key] = rowIndex
            if (!Settings.compactView) {
                val yPos = rowY(rowIndex)
                structure.drawMain.drawRotatedText(label, startX, yPos, 0.0, pen)
                structure.drawMain.drawLineFrom(bounds.min.x, yPos, bounds.max.x - bounds.min.x, 0.0, pen)
            }
        }

        if (structure.showMoment)       addColumn("M",    "M${Units.kiloMomentLabel}")
        if (structure.showShear)        addColumn("V",    "V${Units.forceUnit}")
        if (structure.showNormal)       addColumn("N",    "N${Units.forceUnit}")
        if (structure.showMomentStress) addColumn("sM",   "σM${Units.stressLabel}")
        if (structure.showShearStress)  addColumn("sV",   "σV${Units.stressLabel}")
        if (structure.showNormalStress) addColumn("sN",   "σN${Units.stressLabel}")
        if (structure.showTotalStress)  addColumn("sTot", "σtot${Units.stressLabel}")
        if (structure.showDeflectionX)  addColumn("ux",   "δx${Units.millimeterLabel}")
        if (structure.showDeflectionZ)  addColumn("uz",   "δz${Units.millimeterLabel}")
        if (structure.showRotation)     addColumn("phi",  "φ[rad]")
    }

    /** Calculate the segment results and collect them per visible beam. */
    private fun buildSegmentStates() {
        // Reset on each call, including the recalculation that drawResults can trigger when the
        // sample count does not fit.
        accumulated = ResultGroup(0)
        val visibleBeams = structure.beams.filter { it.isVisible }
        for (beam in visibleBeams) {
            // Each call replaces the beam's whole result map, so after this only the entry for
            // this load case remains in it.
            beam.femResults = HashMap()
            beam.femResults!![this] = ResultGroup(0)
            val allSegResults = ArrayList<ResultGroup>()
            var startSeg: ResultGroup? = null
            var endSeg: ResultGroup? = null
            for (segment in segments) {
                if (segment.parentBeam !== beam) continue
                // Results must be computed before they are merged into accumulated or handed to
                // the beam.
                segment.calculateResults(this)
                accumulated.mergeFrom(segment.result)
                // A segment touching the beam's start counts as the start segment even if it also
                // reaches the end, so a beam with a single segment only fills startSeg.
                when {
                    Geometry.samePosition(segment.startNode, beam.startNode) -> startSeg = segment.result
                    Geometry.samePosition(segment.endNode,   beam.endNode)   -> endSeg   = segment.result
                    else                                                     -> allSegResults.add(segment.result)
                }
            }
            // Ordering the list as start segment, then middle segments in segments order, then end
            // segment is what applyResults receives.
            if (startSeg != null) allSegResults.add(0, startSeg)
            if (endSeg   != null) allSegResults.add(endSeg)
            beam.applyResults(this, allSegResults)
        }
    }

    /** Assemble the global stiffness matrix K by summing element contributions. */
    private fun assembleStiffness(): SimpleMatrix {
        // Three degrees of freedom per node give the size; for example, 4 nodes give a 12×12
        // matrix.
        val dim = femNodes.size * 3
        val K = SimpleMatrix(dim, dim)
        for (segment in segments) {
            // ke is 6×6. Its indices 0–2 belong to the start node and 3–5 to the end node, so each
            // of the four 3×3 blocks is added at the matching node rows and columns.
            val ke = segment.buildGlobalStiffnessMatrix()
            // Both ends must be present in femNodes, which calculate ensures by adding every
            // segment end before merging. For example, a segment from node 0 to node 2 adds
            // ke[1][4] to K[1][7].
            val a = femNodes.indexOf(segment.startNode)
            val b = femNodes.indexOf(segment.endNode)
            for (ii in 0 until 3) {
                for (jj in 0 until 3) {
                    val ra = a * 3 + ii; val ca = a * 3 + jj
                    K.set(ra, ca, K.get(ra, ca) + ke[ii][jj])
                    val cb = b * 3 + jj
                    K.set(ra, cb, K.get(ra, cb) + ke[ii][jj + 3])
                    val rb = b * 3 + ii
                    K.set(rb, ca, K.get(rb, ca) + ke[ii + 3][jj])
                    K.set(rb, cb, K.get(rb, cb) + ke[ii + 3][jj + 3])
                }
            }
        }
        return K
    }

    /**
     * Apply the imposed deflections to a copy of K and to vectorF and return the modified matrix.
     */
    @Throws(Exception::class)
    private fun applyImposedDeflections(K: SimpleMatrix): SimpleMatrix {
        // The work is done on a copy so that the unmodified K stays available to calculate for
        // computing reactions as K·U.
        val A = K.copy()
        structure.canvas.getGlobal().setProgress(50)
        try {
            val dim = K.numRows()
            // Every degree of freedom whose entry in vectorU is not freeValue is constrained. This
            // includes the zeros set for fixed directions, not only nonzero imposed deflections.
            for (ii in dim - 1 downTo 0) {
                val imposedDelta = vectorU[ii]
                if (imposedDelta != Geometry.freeValue) {
                    for (jj in 0 until dim) {
                        // The known value times its column is moved to the right-hand side before
                        // the row and column are cleared. For example, K[1][4] = 500 with a
                        // prescribed 0.01 at dof 4 subtracts 5 from F[1].
                        vectorF[jj] -= A.get(jj, ii) * imposedDelta
                        A.set(jj, ii, 0.0)
                        A.set(ii, jj, 0.0)
                    }
                    // A unit diagonal, with F[ii] set to the prescribed value, makes the solve
                    // return exactly that value at this degree of freedom.
                    A.set(ii, ii, 1.0)
                    vectorF[ii] = imposedDelta
                }
            }
            return A
        } catch (e: Exception) {
            // Any failure is rethrown with the localized prefix and keeps the original exception
            // as its cause.
            throw Exception(structure.canvas.getGlobal().getString(Strings.error_calculation_imposed_deflections) + e.message, e)
        }
    }

    /** Draw arrow glyphs at support positions where support reaction forces are non-negligible. */
    private fun drawSupportForces() {
        // Reads vectorF and vectorU as left by calculate, so calculate must have run for this
        // case.
        if (!structure.showReactions) return
        // Force arrows in both directions share one scale, set by the larger of the largest x and
        // z reactions.
        val spread = max(maxReactionX, maxReactionZ)
        for (hinge in structure.hinges) {
            try {
                if (!hinge.enabled) continue
                if (hinge.type == SupportType.stInternalHinge) continue
                if (hinge.type == SupportType.stExtraFemLoc) continue
                // With an absolute support angle, arrows are drawn along the global axes;
                // otherwise they follow the support angle.
                val effectiveAngle = if (hinge.angleAbsolute) 0.0 else hinge.angle
                // support was set in mergeDuplicateNodes. If it is null, the !! below throws and
                // the catch draws the marker text instead.
                val nodeIdx = femNodes.indexOf(hinge.support)
                val cosA = cos(hinge.support!!.angle - effectiveAngle)
                val sinA = sin(hinge.support!!.angle - effectiveAngle)
                // For a spring, stiffness times displacement is subtracted, so only the part of
                // the reaction not carried by the spring remains. The result is then rotated into
                // the arrow direction.
                var localForce = (vectorF[nodeIdx * 3] - vectorU[nodeIdx * 3] * hinge.stiffnessX) * cosA +
                        vectorF[nodeIdx * 3 + 1] * sinA
                // Reactions below 0.001 are treated as zero and get no arrow.
                if (abs(localForce) >= 0.001) {
                    // The arrow length is a share of loadScale. For example, a force of 10 with
                    // spread 20 and loadScale 2 gives an arrow of length 1.
                    val len = structure.drawMain.loadScale * (localForce / spread)
                    val lbl = Units.format(abs(localForce), Settings.decimals, Units.forceUnit, Settings.showUnitsInForces)
                    structure.drawMain.drawArrow(hinge.support!!, len, effectiveAngle, true, lbl,
                        pen.configure(255, Colors.colorResultsRx, 3 * Beam2DDrawer.pixelSizeValue))
                }
                localForce = (vectorF[nodeIdx * 3 + 1] - vectorU[nodeIdx * 3 + 1] * hinge.stiffnessZ) * cosA -
                        vectorF[nodeIdx * 3] * sinA
                if (abs(localForce) >= 0.001) {
                    // The sign is negated, so a positive z reaction is drawn pointing against the
                    // +90° arrow direction.
                    val len = -localForce / spread * structure.drawMain.loadScale
                    pen.setColor(Colors.colorResultsRz)
                    val lbl = Units.format(abs(localForce), Settings.decimals, Units.forceUnit, Settings.showUnitsInForces)
                    structure.drawMain.drawArrow(hinge.support!!, len, effectiveAngle + Math.PI / 2, false, lbl,
                        pen.configure(255, Colors.colorResultsRz, 3 * Beam2DDrawer.pixelSizeValue))
                }
                localForce = vectorF[nodeIdx * 3 + 2] - vectorU[nodeIdx * 3 + 2] * hinge.stiffnessPhi
                if (abs(localForce) >= 0.001) {
                    // The moment arc radius is half the loadScale times the share of the largest
                    // reaction moment. The sign chooses which half circle is drawn.
                    val len = localForce / maxReactionMoment * structure.drawMain.loadScale / 2.0
                    pen.configure(255, Colors.colorResultsRmx, 2 * Beam2DDrawer.pixelSizeValue)
                    if (len > 0.0) structure.drawMain.drawLabeledArc(hinge.support!!, abs(len), hinge.angle + Math.PI / 2, -Math.PI, null, pen)
                    else           structure.drawMain.drawLabeledArc(hinge.support!!, abs(len), hinge.angle - Math.PI / 2,  Math.PI, null, pen)
                    val lbl = Units.format(abs(localForce), Settings.decimals, Units.kiloMomentLabel, Settings.showUnitsInForces)
                    // The label sits on a ray at 45° from the support angle, just past the arc
                    // radius.
                    val position = Geometry.rotate(hinge.support!!,
                        hinge.support!!.x + abs(len) + 2 * Beam2DDrawer.unitScale, hinge.support!!.y,
                        hinge.angle + Math.PI / 4)
                    structure.drawMain.drawTextAt(lbl, Point(position), hinge.angle + Math.PI / 4, pen)
                }
            } catch (e: Exception) {
                // A failure on one support draws a fixed marker text and moves on to the next
                // support.
                structure.drawMain.drawRotatedText("OOPS", 50.0, 50.0, Math.PI / 4 + hinge.angle, pen)
            }
        }
    }

    /** Flag loads that duplicate another load at the same position/magnitude. */
    private fun markDuplicateForces() {
        // Flags are cleared first, so loads that are no longer duplicates lose their mark on each
        // run.
        for (load in loads) load.setDuplicateFlag(false)
        // Only pairs with j above i are compared, and only the load at the higher index is
        // flagged. For three equal loads at indices 0, 1 and 2, loads 1 and 2 are flagged and load
        // 0 is not.
        for (i in loads.indices.reversed()) {
            val load1 = loads[i]
            for (j in loads.indices.reversed()) {
                if (j <= i) break
                val load2 = loads[j]
                // The beam must be the same object, and every other compared field must match
                // exactly with plain equality, with no tolerance.
                if (load1 != load2
                    && load1.beam === load2.beam
                    && load1.start == load2.start
                    && load1.type == load2.type
                    && load1.startValue == load2.startValue
                    && load1.endValue == load2.endValue
                    && load1.length == load2.length
                    && load1.isAbsoluteAngle == load2.isAbsoluteAngle
                    && load1.angle == load2.angle) load2.setDuplicateFlag(true)
            }
        }
    }

    // ===== Public API =====

    /** True when any temperature load is present. */
    val hasTemperatureLoad: Boolean
        get() = loads.any { it.type == ForceType.ftTemperature }

    /** Returns the maximum absolute force magnitude across force/moment/distributed loads, infinity when there is none. */
    val maxForceMagnitude: Double get() {
        // Only point forces, moments and distributed loads count; for each load, the larger of the
        // absolute start and end values is used.
        val relevant = loads.filter {
            it.type == ForceType.ftForce || it.type == ForceType.ftMoment || it.type == ForceType.ftDistributed
        }
        val maxLoad = relevant.maxByOrNull { maxOf(abs(it.startValue), abs(it.endValue)) }
        val value = maxLoad?.let { maxOf(abs(it.startValue), abs(it.endValue)) } ?: 0.0
        // A largest value of zero, including the case of no matching loads, becomes positive
        // infinity rather than zero.
        return if (value == 0.0) Double.POSITIVE_INFINITY else value
    }

    /** Returns the maximum absolute temperature load across the case, infinity when there is none. */
    val maxTemperatureLoad: Double get() {
        val relevant = loads.filter { it.type == ForceType.ftTemperature }
        // Each temperature load counts with the larger of its absolute top and bottom
        // temperatures.
        val maxLoad = relevant.maxByOrNull { maxOf(abs(it.temperatureTop), abs(it.temperatureBottom)) }
        val value = maxLoad?.let { maxOf(abs(it.temperatureTop), abs(it.temperatureBottom)) } ?: 0.0
        return if (value == 0.0) Double.POSITIVE_INFINITY else value
    }

    /** Returns the maximum absolute elongation load across the case. */
    val maxElongation: Double get() {
        val relevant = loads.filter { it.type == ForceType.ftElongation }
        val maxLoad = relevant.maxByOrNull { abs(it.elongation) }
        // Unlike the two properties above, no elongation load gives 0.0 here, not infinity.
        return abs(maxLoad?.elongation ?: 0.0)
    }

    /** Replace the loads by self-weight loads on all visible beams when self weight is enabled. */
    @Throws(Exception::class)
    fun applySelfWeight() {
        try {
            // Returns at once for cases that are not self weight, and their loads stay untouched.
            if (!selfWeightActive()) return
            // Existing loads are discarded. The new ValleRio objects are not added to loads
            // here; the constructor's handling of the case passed in is not shown.
            loads.clear()
            val visibleBeams = structure.beams.filter { it.isVisible }
            for (beam in visibleBeams) {
                val load = ValleRio(beam, this)
                load.loadCase = this
                // Set on every pass; the case ends up permanent even if no beam is visible.
                loadCaseType = LoadCaseType.lcPermanent
                load.type = ForceType.ftDistributed
                load.angle = Math.PI / 2
                load.isAbsoluteAngle = true
                load.start = 0.0
                load.length = 1.0
                // The load runs over the full beam (start 0, length 1) with equal start and end
                // values, the beam's mass per length, at an absolute angle of 90°.
                load.startValue = beam.massPerLength()
                load.endValue = load.startValue
            }
        } catch (e: Exception) {
            throw Exception("Calculation error: correcting self weight failed")
        }
    }

    /**
     * Besides answering the question, this switches the case to permanent. applySelfWeight relies
     * on that side effect at the start of every calculate.
     */
    fun selfWeightActive(): Boolean {
        val wasSelfWeight = isSelfWeight
        if (wasSelfWeight) loadCaseType = LoadCaseType.lcPermanent
        return wasSelfWeight
    }

    /** Find a load near the given global position within screen pixel distance. */
    fun findForceAt(aPoint: Point, zoom: Double): ValleRio? {
        // Nothing is found unless loads are both shown and selectable.
        if (Settings.showLoads && Settings.loadsSelectable) {
            for (load in loads) {
                val beam = load.beam
                val pt = beam.pointAt(load.start)
                // A load is hit when its own test succeeds or its start point lies within 20 pixel
                // sizes on screen (distance times zoom). The first matching load in list order
                // wins.
                if (load.isHit(aPoint) || Geometry.distance(pt, aPoint) * zoom <= Beam2DDrawer.pixelSizeValue * 20.0) return load
            }
        }
        return null
    }

    /** Assemble and solve the FEM system. Returns true on success. */
    fun calculate(): Boolean {
        // Progress moves in steps of 10 from 0 to 80. Each stage checks for cancellation and
        // reports its failure through message with a stage-specific prefix before returning false.
        try {
            isRunning = true
            message = ""
            structure.canvas.getGlobal().setProgress(0)
            // Reading drawMain and pivotPoint inside this block means any exception they raise is
            // reported as a preprocessing error.
            try {
                structure.drawMain
                structure.pivotPoint
                applySelfWeight()
                markDuplicateForces()
                // Segments and nodes are rebuilt from scratch on each run, so stale nodes from an
                // earlier run never reach the matrix.
                segments.clear()
                femNodes.clear()
                val visibleBeams = structure.beams.filter { it.isVisible }
                for (beam in visibleBeams) {
                    if (structure.canvas.getGlobal().isCancelled()) return false
                    segments.addAll(beam.createElements(this))
                }
            } catch (e: Exception) {
                message = structure.canvas.getGlobal().getString(Strings.error_calculation_preprocessing) +
                    ": " + e.message
                return false
            }
            structure.canvas.getGlobal().setProgress(10)

            try {
                // Both ends of each segment are added, so shared nodes appear at least twice until
                // mergeDuplicateNodes removes the copies.
                for (segment in segments) {
                    if (structure.canvas.getGlobal().isCancelled()) return false
                    femNodes.add(segment.startNode)
                    femNodes.add(segment.endNode)
                }
                mergeDuplicateNodes()
            } catch (e: Exception) {
                message = structure.canvas.getGlobal().getString(Strings.error_calculation_duplicates) + e.message
                return false
            }

            if (structure.canvas.getGlobal().isCancelled()) return false
            structure.canvas.getGlobal().setProgress(20)
            // K holds only element stiffness at this point; spring supports are added to it in the
            // node loop below.
            val K = assembleStiffness()
            if (structure.canvas.getGlobal().isCancelled()) return false
            structure.canvas.getGlobal().setProgress(30)
            val dim = femNodes.size * 3
            vectorF = DoubleArray(dim)
            vectorU = DoubleArray(dim)
            // Starts at -1 and is incremented first, so inside the loop it equals the index of
            // node in femNodes.
            var aFEMloc = -1
            for (node in femNodes) {
                if (structure.canvas.getGlobal().isCancelled()) return false
                aFEMloc++
                vectorF[aFEMloc * 3 + 0] = 0.0
                vectorF[aFEMloc * 3 + 1] = 0.0
                vectorF[aFEMloc * 3 + 2] = 0.0
                vectorU[aFEMloc * 3 + 0] = Geometry.freeValue
                vectorU[aFEMloc * 3 + 1] = Geometry.freeValue
                vectorU[aFEMloc * 3 + 2] = Geometry.freeValue
                // Only the first support at this position is used, and internal hinges and extra
                // FEM locations are never taken as supports.
                val hinge = structure.hinges.filter {
                    it.type != SupportType.stInternalHinge && it.type != SupportType.stExtraFemLoc &&
                        Geometry.samePosition(femNodes[aFEMloc], it.positionPoint)
                }.firstOrNull()
                if (hinge != null) {
                    when (hinge.type) {
                        // A spring adds its stiffness to the diagonal and leaves all three degrees
                        // of freedom free. This is also why reactions later subtract stiffness
                        // times displacement.
                        SupportType.stSpring -> {
                            K.set(aFEMloc * 3 + 0, aFEMloc * 3 + 0, K.get(aFEMloc * 3 + 0, aFEMloc * 3 + 0) + hinge.stiffnessX)
                            K.set(aFEMloc * 3 + 1, aFEMloc * 3 + 1, K.get(aFEMloc * 3 + 1, aFEMloc * 3 + 1) + hinge.stiffnessZ)
                            K.set(aFEMloc * 3 + 2, aFEMloc * 3 + 2, hinge.stiffnessPhi + K.get(aFEMloc * 3 + 2, aFEMloc * 3 + 2))
                            vectorU[aFEMloc * 3 + 0] = Geometry.freeValue
                            vectorU[aFEMloc * 3 + 1] = Geometry.freeValue
                            vectorU[aFEMloc * 3 + 2] = Geometry.freeValue
                        }
                        // The prescribed displacements and rotation become fixed values, which
                        // applyImposedDeflections moves to the right-hand side.
                        SupportType.stImposedDeflection -> {
                            vectorU[aFEMloc * 3 + 0] = hinge.displacementX
                            vectorU[aFEMloc * 3 + 1] = hinge.displacementZ
                            vectorU[aFEMloc * 3 + 2] = hinge.rotation
                        }
                        // In the cases below, 0.0 means restrained and freeValue means free. For
                        // example, a hinge fixes x and z but leaves the rotation free.
                        SupportType.stHinge -> {
                            vectorU[aFEMloc * 3 + 0] = 0.0
                            vectorU[aFEMloc * 3 + 1] = 0.0
                            vectorU[aFEMloc * 3 + 2] = Geometry.freeValue
                        }
                        SupportType.stHingeRoller -> {
                            vectorU[aFEMloc * 3 + 0] = 0.0
                            vectorU[aFEMloc * 3 + 1] = Geometry.freeValue
                            vectorU[aFEMloc * 3 + 2] = Geometry.freeValue
                        }
                        SupportType.stFixedRoller -> {
                            vectorU[aFEMloc * 3 + 0] = 0.0
                            vectorU[aFEMloc * 3 + 1] = Geometry.freeValue
                            vectorU[aFEMloc * 3 + 2] = 0.0
                        }
                        SupportType.stFixed -> {
                            vectorU[aFEMloc * 3 + 0] = 0.0
                            vectorU[aFEMloc * 3 + 1] = 0.0
                            vectorU[aFEMloc * 3 + 2] = 0.0
                        }
                        SupportType.stFixedFree -> {
                            vectorU[aFEMloc * 3 + 0] = Geometry.freeValue
                            vectorU[aFEMloc * 3 + 1] = Geometry.freeValue
                            vectorU[aFEMloc * 3 + 2] = 0.0
                        }
                        else -> {}
                    }
                }
                // A fixed rotation on the node overrides whatever the support left for the
                // rotation.
                if (node.rotationFixed) {
                    vectorU[aFEMloc * 3 + 2] = 0.0
                }
                // Applied nodal loads and fixed-end forces from the elements are added together as
                // the load on each degree of freedom.
                vectorF[aFEMloc * 3 + 0] += node.forceX + node.femForceX
                vectorF[aFEMloc * 3 + 1] += node.forceZ + node.femForceZ
                vectorF[aFEMloc * 3 + 2] += node.moment + node.femMoment
            }
            if (structure.canvas.getGlobal().isCancelled()) return false

            try {
                structure.canvas.getGlobal().setProgress(40)
                // Passes the K that now includes the springs. A copy is modified inside, so K
                // itself is kept for the reactions.
                val A = applyImposedDeflections(K)
                structure.canvas.getGlobal().setProgress(60)
                // a (near) zero eigenvalue means the structure is kinematically unstable
                for (i in 0 until A.numRows()) {
                    val eigenvalue = try {
                        A.eig().getEigenvalue(i).getReal()
                    } catch (e: Exception) {
                        continue
                    }
                    if (abs(eigenvalue) < 1e-05) {
                        message = structure.canvas.getGlobal().getString(Strings.error_calculation_unstable)
                        return false
                    }
                }
                // F is a single-column matrix copied from vectorF, which by now holds the
                // right-hand side adjusted for the prescribed values.
                val F = SimpleMatrix(vectorF.size, 1)
                for (i in 0 until dim) F.set(i, 0, vectorF[i])
                try {
                    // The solution replaces vectorU with a new array, so the prescribed values
                    // stored there before are lost. The constrained entries still come back equal
                    // to them.
                    val U = A.solve(F)
                    vectorU = DoubleArray(dim)
                    for (i in 0 until dim) vectorU[i] = U.get(i)
                } catch (e: SingularMatrixException) {
                    message = structure.canvas.getGlobal().getString(Strings.error_calculation_matrix_singular)
                    // Only a singular matrix also sets the global cancel flag; any other solver
                    // failure just returns false with a message.
                    structure.canvas.getGlobal().setCancelled(true)
                    return false
                }
            } catch (e: Exception) {
                message = structure.canvas.getGlobal().getString(Strings.error_calculation_matrix_solve) + e.message
                return false
            }

            structure.canvas.getGlobal().setProgress(70)
            if (structure.canvas.getGlobal().isCancelled()) return false

            try {
                // The maxima are reset so each run scales its reaction glyphs only by its own
                // results.
                maxReactionMoment = 0.0
                maxReactionZ = 0.0
                maxReactionX = 0.0
                var dof = 0
                // Each row of the original K times U, minus the loads applied at that degree of
                // freedom, gives the reaction. dof cycles 0, 1, 2 to pick the x, z or moment load
                // of the node at row/3.
                for (iRow in 0 until dim) {
                    var reaction = 0.0
                    for (iCol in 0 until dim) reaction += K.get(iRow, iCol) * vectorU[iCol]
                    val node = femNodes[iRow / 3]
                    when (dof) {
                        0 -> {
                            reaction -= node.forceX + node.femForceX
                            maxReactionX = max(abs(reaction), maxReactionX)
                        }
                        1 -> {
                            reaction -= node.forceZ + node.femForceZ
                            maxReactionZ = max(abs(reaction), maxReactionZ)
                        }
                        2 -> {
                            reaction -= node.femMoment + node.moment
                            maxReactionMoment = max(abs(reaction), maxReactionMoment)
                        }
                    }
                    // vectorF is overwritten row by row, and from here on it holds reactions
                    // rather than applied loads.
                    vectorF[iRow] = reaction
                    if (++dof > 2) dof = 0
                }
            } catch (e: Exception) {
                message = structure.canvas.getGlobal().getString(Strings.error_calculation_reaction_forces) + e.message
                return false
            }

            structure.canvas.getGlobal().setProgress(80)
            if (structure.canvas.getGlobal().isCancelled()) return false

            // Deflection checks run on beam results after buildSegmentStates, not on the raw
            // vectorU.
            var maxDeflection = 0.0
            try {
                for (segment in segments) {
                    val startIndex = femNodes.indexOf(segment.startNode)
                    val endIndex = femNodes.indexOf(segment.endNode)
                    // The transformation is applied to the six node values of the segment: columns
                    // 0–2 read the start node and columns 3–5 read the end node's rows.
                    val transformation = segment.buildTransformationMatrix().data
                    for (i in 0 until segment.globalDisplacements.size) {
                        segment.globalDisplacements[i] = 0.0
                        for (j in 0 until transformation[0].size) {
                            if (j < 3) {
                                segment.globalDisplacements[i] += transformation[i][j] * vectorU[startIndex * 3 + j]
                            } else {
                                // For j from 3 to 5, the index expression reduces to endIndex·3 +
                                // j − 3, which is the end node's x, z and rotation.
                                segment.globalDisplacements[i] += transformation[i][j] *
                                    vectorU[endIndex * 3 + (j - (if (j < 3) 0 else 3))]
                            }
                        }
                    }
                    if (structure.canvas.getGlobal().isCancelled()) return false
                    val localStiffness = segment.buildStiffnessMatrix().data
                    // Each end force is the local stiffness times the displacements, plus a load
                    // term in the first three entries.
                    for (i in 0 until segment.nodalForces.size) {
                        segment.nodalForces[i] = 0.0
                        when (i) {
                            // Entry 0 adds the end load's start and end values times the segment
                            // length divided by 4. Entry 1 adds thermalTop and entry 2 subtracts
                            // thermalBottom. A null endLoad throws here.
                            0 -> segment.nodalForces[i] += (segment.endLoad!!.startValue +
                                segment.endLoad!!.endValue) * segment.length / 4.0
                            1 -> segment.nodalForces[i] += segment.thermalTop
                            2 -> segment.nodalForces[i] -= segment.thermalBottom
                        }
                        for (j in 0 until localStiffness.size) {
                            segment.nodalForces[i] += localStiffness[i][j] * segment.globalDisplacements[j]
                        }
                    }
                }
            } catch (e: Exception) {
                // Unlike the other stages, a postprocessing failure sets message but does not
                // return. The segment and beam results are still built afterwards.
                message = structure.canvas.getGlobal().getString(Strings.error_calculation_postprocessing) + e.message
            }

            // Computes the segment results for the diagrams and the beam results used for the
            // deflection check below.
            buildSegmentStates()
            var maxLength = 0.0
            for (beam in structure.beams.filter { it.isVisible }) {
                maxLength = max(maxLength, beam.length)
                // curveThree's largest magnitude is taken as the beam deflection.
                maxDeflection = max(abs(maxDeflection), abs(beam.getFemResult(this).curveThree.maxAbs))
            }
            // A deflection above half the longest visible beam only adds a warning. For example,
            // with a 6 m beam, 3.5 triggers it, and calculate still returns true.
            if (maxDeflection > maxLength / 2.0) {
                message = structure.canvas.getGlobal().getString(Strings.error_huge_deformations)
            }
            return true
        } catch (e: Exception) {
            message = e.message.toString()
            return false
        } finally {
            isRunning = false
        }
    }

    /** Draw the result diagrams, support reactions and deformed shape of the visible segments. */
    fun drawResults() {
        // Requires a successful calculate. The scales come from the selected beams' segments when
        // any beam is selected, and otherwise from the accumulated result of all segments.
        try {
            pen.setLineWidth(Settings.diagramLineWidth.toFloat())
            var maxDeflectionZ = 0.0
            var maxDeflectionX = 0.0
            var maxDeflection = 0.0
            var maxRotation = 0.0
            var maxMoment = 0.0
            var maxShear = 0.0
            var maxNormal = 0.0
            var maxMomentStress = 0.0
            var maxShearStress = 0.0
            var maxNormalStress = 0.0
            var maxTotalStress = 0.0
            // With a selection, each maximum is the largest extremum over the selected segments
            // only, so the diagrams of those beams fill the full height.
            if (structure.selectedBeams.isNotEmpty()) {
                val selectedSegments = segments.filter { structure.selectedBeams.contains(it.parentBeam) }
                for (segment in selectedSegments) {
                    maxDeflectionZ = max(segment.result.deflectionZ.extremum, maxDeflectionZ)
                    maxDeflectionX = max(segment.result.deflectionX.extremum, maxDeflectionX)
                    maxDeflection = max(segment.result.deflection.extremum, maxDeflection)
                    maxRotation = max(segment.result.rotation.extremum, maxRotation)
                    maxMoment = max(segment.result.moment.extremum, maxMoment)
                    maxShear = max(segment.result.shear.extremum, maxShear)
                    maxNormal = max(segment.result.normal.extremum, maxNormal)
                    maxMomentStress = max(segment.result.momentStress.extremum, maxMomentStress)
                    maxShearStress = max(segment.result.shearStress.extremum, maxShearStress)
                    maxNormalStress = max(segment.result.normalStress.extremum, maxNormalStress)
                    maxTotalStress = max(segment.result.totalStress.extremum, maxTotalStress)
                }
            } else {
                maxDeflectionZ = accumulated.deflectionZ.extremum
                maxDeflectionX = accumulated.deflectionX.extremum
                maxDeflection = accumulated.deflection.extremum
                maxRotation = accumulated.rotation.extremum
                maxMoment = accumulated.moment.extremum
                maxShear = accumulated.shear.extremum
                maxNormal = accumulated.normal.extremum
                maxMomentStress = accumulated.momentStress.extremum
                maxShearStress = accumulated.shearStress.extremum
                maxNormalStress = accumulated.normalStress.extremum
                maxTotalStress = accumulated.totalStress.extremum
            }
            // height is the load scale, so the largest result of each kind is drawn with the same
            // height as a load arrow.
            val height = structure.drawMain.loadScale
            // Each diagram is scaled so its largest magnitude spans diagramHeight; a zero maximum
            // uses a scale of 1 to avoid dividing by zero.
            val scaleX = if (maxDeflectionX > 0.0) height / maxDeflectionX else 1.0
            val scaleZ = if (maxDeflectionZ > 0.0) height / maxDeflectionZ else 1.0
            val deformationScale = if (maxDeflection > 0.0) height / maxDeflection else 1.0
            val rotationScale = if (maxRotation > 0.0) height / maxRotation else 1.0
            val momentScale = if (maxMoment > 0.0) height / maxMoment else 1.0
            val shearScale = if (maxShear > 0.0) height / maxShear else 1.0
            val normalScale = if (maxNormal > 0.0) height / maxNormal else 1.0
            val momentStressScale = if (maxMomentStress > 0.0) height / maxMomentStress else 1.0
            val shearStressScale = if (maxShearStress > 0.0) height / maxShearStress else 1.0
            val normalStressScale = if (maxNormalStress > 0.0) height / maxNormalStress else 1.0
            val totalStressScale = if (maxTotalStress > 0.0) height / maxTotalStress else 1.0
            // Each sign is -1 when the user's sign setting differs from its default, which flips
            // the drawn diagram.
            val momentSign = if (Settings.momentSign != Settings.momentSignDefault) -1 else 1
            val shearSign = if (Settings.shearSign != Settings.shearSignDefault) -1 else 1
            val normalSign = if (Settings.normalSign != Settings.normalSignDefault) -1 else 1
            // Must run before the segment loop, which reads columnIndices with !! for every
            // diagram shown.
            drawResultLabels()
            drawSupportForces()
            // Segments of invalid or hidden beams are skipped entirely.
            val visibleSegments = segments.filter { it.parentBeam.isValid && it.parentBeam.isVisible }
            var maxSegmentLength = 0.0
            for (segment in visibleSegments) {
                val deformedPoints = ArrayList<Point>()
                val segmentLength = segment.length
                val beamLength = segment.parentBeam.length
                maxSegmentLength = max(segmentLength, maxSegmentLength)
                // Segments no longer than 5 unit scales get no diagram or deformed shape, and with
                // a selection only the selected beams' segments are drawn.
                if (segmentLength > Beam2DDrawer.unitScale * 5.0 &&
                    (structure.selectedBeams.size == 0 || structure.selectedBeams.contains(segment.parentBeam))) {
                    var previousX = segment.startNode.x
                    var point = Point()
                    point.setFrom(segment.pi)
                    val previousPoint = Point()
                    var lastIndex = segment.result.positions.values.size - 1
                    // The wanted sample count is the length over 10 unit scales, rounded and
                    // clamped to between 3 and 50. For example, a length of 250 unit scales gives
                    // 25.
                    val targetCount = min(max(rint(segmentLength / (Beam2DDrawer.unitScale * 10.0)).toInt(), 3), 50)
                    // When the stored sample count is below the wanted count or more than 1.5
                    // times it, all segment states are rebuilt and the count is read again.
                    if (lastIndex < targetCount || lastIndex > targetCount * 1.5) {
                        buildSegmentStates()
                        lastIndex = segment.result.positions.values.size - 1
                    }
                    val usedCount = min(lastIndex, targetCount).toDouble()
                    val total = lastIndex.toDouble()
                    // The step is the total count over the used count, capped at a third of the
                    // used count. For example, 30 stored samples with a wanted 25 give a step of
                    // 1.2 and indices 0, 1, 2, 3, 4, 6, …
                    var step = min(total / usedCount, usedCount / 3.0)
                    val angle = segment.angle
                    var index = 0
                    var stepNumber = 0
                    var prevDeflectionX = 0.0
                    var prevNormal = 0.0
                    var prevMoment = 0.0
                    var prevShear = 0.0
                    var prevDeflection = 0.0
                    var prevDeflectionZ = 0.0
                    var prevRotation = 0.0
                    var lastPoint: Point? = null
                    // Each pass draws one sample, then sets index to stepNumber·step. The loop
                    // ends once that index passes lastIndex.
                    while (index <= lastIndex) {
                        stepNumber++
                        val stepValue = stepNumber.toDouble()
                        // If the next planned index would overshoot while the end is not yet
                        // reached, the step is reset to the remaining gap.
                        if ((stepValue * step).toInt() > lastIndex && index < lastIndex) {
                            step = (lastIndex - index).toDouble()
                        }
                        // ratio is the sample's share of the segment, and position is that share
                        // times the segment length. It places both the diagram point and the
                        // deformed point.
                        val ratio = index * 1.0 / total
                        val position = ratio * segmentLength
                        previousPoint.setFrom(point)
                        point = segment.pointAt(ratio)
                        val moment = segment.result.moment.values[index]
                        val shear = segment.result.shear.values[index]
                        val normal = segment.result.normal.values[index]
                        val rotation = segment.result.rotation.values[index]
                        val deflectionX = segment.result.deflectionX.values[index]
                        val deflectionZ = segment.result.deflectionZ.values[index]
                        val deflection = segment.result.deflection.values[index]
                        val totalStress = segment.result.totalStress.values[index]
                        val momentMarker = segment.result.momentMarkers.values[index]
                        val shearMarker = segment.result.shearMarkers.values[index]
                        val normalMarker = segment.result.normalMarkers.values[index]
                        val stressMarker = segment.result.totalStressMarkers.values[index]
                        try {
                            // The span length is passed only when span ratios are shown, and only
                            // the deflection and rotation diagrams receive it.
                            val spanLength = if (structure.showSpanRatio) beamLength else 0.0
                            if (structure.showDeflectionX) {
                                // Normalized display multiplies by the segment's effective
                                // rotational stiffness and appends /W to the unit.
                                val factor = if (structure.normalized) segment.effectiveRotationalStiffness else 1.0
                                // Two decimals are used when the scaled value is below 10, and
                                // none otherwise. For example, 0.004 scales to 4, which gives 2
                                // decimals.
                                val digits = if (abs(deflectionX * 1000.0 * Units.deflectionFactor) < 10.0) 2 else 0
                                val unitText = (if (structure.normalized) "/W" else "") +
                                    (if (Settings.showUnits) Units.millimeterLabel else "")
                                structure.drawMain.drawResultElement(factor, deflectionX, spanLength, prevDeflectionX,
                                    segment.result.deflectionX, scaleX, previousPoint, point, segment, angle, 0.0,
                                    previousX, index, lastIndex, digits, unitText, columnIndices["ux"]!!)
                            }
                            if (structure.showDeflectionZ) {
                                val factor = if (structure.normalized) segment.effectiveRotationalStiffness else 1.0
                                val digits = if (abs(deflectionZ * 1000.0 * Units.deflectionFactor) < 10.0) 2 else 0
                                val unitText = (if (structure.normalized) "/W" else "") +
                                    (if (Settings.showUnits) Units.millimeterLabel else "")
                                structure.drawMain.drawResultElement(factor, deflectionZ, spanLength, prevDeflectionZ,
                                    segment.result.deflectionZ, scaleZ, previousPoint, point, segment, angle, 0.0,
                                    previousX, index, lastIndex, digits, unitText, columnIndices["uz"]!!)
                            }
                            if (structure.showRotation) {
                                val digits = if (abs(rotation * 1000.0 * Units.deflectionFactor) < 10.0) 2 else 0
                                // The rotation is drawn times 1000, with an E-3 unit text to
                                // match.
                                val unitText = if (Settings.showUnits) "E-3[rad]" else "E-3"
                                structure.drawMain.drawResultElement(1000.0, rotation, spanLength, prevRotation,
                                    segment.result.rotation, rotationScale, previousPoint, point, segment, angle, 0.0,
                                    previousX, index, lastIndex, digits, unitText, columnIndices["phi"]!!)
                            }
                            if (structure.showMoment) {
                                val unitText = if (Settings.showUnits) Units.kiloMomentLabel else ""
                                structure.drawMain.drawResultElement(1.0, moment, 0.0, prevMoment,
                                    segment.result.moment, momentScale * momentSign, previousPoint, point, segment, angle,
                                    momentMarker, previousX, index, lastIndex, Settings.decimals, unitText,
                                    columnIndices["M"]!!)
                            }
                            if (structure.showShear) {
                                val unitText = if (Settings.showUnits) Units.forceUnit else ""
                                structure.drawMain.drawResultElement(1.0, shear, 0.0, prevShear,
                                    segment.result.shear, shearScale * shearSign, previousPoint, point, segment, angle,
                                    shearMarker, previousX, index, lastIndex, Settings.decimals, unitText,
                                    columnIndices["V"]!!)
                            }
                            if (structure.showNormal) {
                                val unitText = if (Settings.showUnits) Units.forceUnit else ""
                                structure.drawMain.drawResultElement(1.0, normal, 0.0, prevNormal,
                                    segment.result.normal, normalScale * normalSign, previousPoint, point, segment, angle,
                                    normalMarker, previousX, index, lastIndex, Settings.decimals, unitText,
                                    columnIndices["N"]!!)
                            }
                            if (structure.showMomentStress) {
                                // Unless normalized, the stress is the moment times 1E06 divided
                                // by the profile's inertiaWeak. The previous sample's value is
                                // converted the same way, so the diagram segment joins
                                // consistently.
                                val momentStress = moment * (if (structure.normalized) 1.0 else 1E06 / segment.profile.inertiaWeak)
                                val prevMomentStress = prevMoment * (if (structure.normalized) 1.0 else 1E06 / segment.profile.inertiaWeak)
                                val unitText = (if (structure.normalized) "/EI" else "") +
                                    (if (Settings.showUnits) Units.stressLabel else "")
                                structure.drawMain.drawResultElement(1.0, momentStress, 0.0, prevMomentStress,
                                    segment.result.momentStress, momentStressScale * momentSign, previousPoint, point,
                                    segment, angle, momentMarker, previousX, index, lastIndex, Settings.decimals,
                                    unitText, columnIndices["sM"]!!)
                            }
                            if (structure.showShearStress) {
                                // Unless normalized, the shear value is scaled by 1000 over the
                                // section modulus, and the normal value below by 1000 over the
                                // area.
                                val shearStress = shear * (if (structure.normalized) 1.0 else 1000.0 / segment.profile.sectionModulus)
                                val prevShearStress = prevShear * (if (structure.normalized) 1.0 else 1000.0 / segment.profile.sectionModulus)
                                val unitText = (if (structure.normalized) "/A" else "") +
                                    (if (Settings.showUnits) Units.stressLabel else "")
                                structure.drawMain.drawResultElement(1.0, shearStress, 0.0, prevShearStress,
                                    segment.result.shearStress, shearStressScale * shearSign, previousPoint, point,
                                    segment, angle, shearMarker, previousX, index, lastIndex, Settings.decimals,
                                    unitText, columnIndices["sV"]!!)
                            }
                            if (structure.showNormalStress) {
                                val normalStress = normal * (if (structure.normalized) 1.0 else 1000.0 / segment.profile.area)
                                val prevNormalStress = prevNormal * (if (structure.normalized) 1.0 else 1000.0 / segment.profile.area)
                                val unitText = (if (structure.normalized) "/A" else "") +
                                    (if (Settings.showUnits) Units.stressLabel else "")
                                structure.drawMain.drawResultElement(1.0, normalStress, 0.0, prevNormalStress,
                                    segment.result.normalStress, normalStressScale * normalSign, previousPoint, point,
                                    segment, angle, normalMarker, previousX, index, lastIndex, Settings.decimals,
                                    unitText, columnIndices["sN"]!!)
                            }
                            if (structure.showTotalStress) {
                                // The previous total stress is rebuilt from the previous sample as
                                // the larger of |σM| + |σN| and |σV| + |σN|, and the current value
                                // comes straight from the result.
                                val momentPart = prevMoment * 1E06 / segment.profile.inertiaWeak
                                val shearPart = prevShear * 1000.0 / segment.profile.sectionModulus
                                val normalPart = prevNormal * 1000.0 / segment.profile.area
                                val prevTotalStress = max(abs(momentPart) + abs(normalPart), abs(shearPart) + abs(normalPart))
                                val unitText = if (Settings.showUnits) Units.stressLabel else ""
                                structure.drawMain.drawResultElement(1.0, totalStress, 0.0, prevTotalStress,
                                    segment.result.totalStress, totalStressScale, previousPoint, point, segment, angle,
                                    stressMarker, previousX, index, lastIndex, Settings.decimals, unitText,
                                    columnIndices["sTot"]!!)
                            }
                            if (structure.showDeformation) {
                                pen.setColor(Colors.colorResultsUtot)
                                pen.setStrokeWidth(structure.drawMain.deformationLineWidth * Beam2DDrawer.pixelSizeValue)
                                // The deformed point is placed along the segment axis at position
                                // minus the scaled x deflection, offset by the scaled z
                                // deflection, and rotated about the start node by the segment
                                // angle.
                                val deformedPoint = Point(Geometry.rotate(segment.startNode,
                                    segment.startNode.x + position - deflectionX * deformationScale,
                                    segment.startNode.y + deflectionZ * deformationScale, angle))
                                deformedPoints.add(deformedPoint)
                                // lastPoint is created on the first sample and then follows each
                                // deformed point.
                                if (lastPoint == null) {
                                    lastPoint = Point()
                                    lastPoint.setFrom(deformedPoint)
                                }
                                lastPoint.setFrom(deformedPoint)
                                // Labels are drawn only where the scaled deflection exceeds 1e-06.
                                // Each shared end is labelled only by the first segment in the
                                // node's beams list, plus once at the largest deflection.
                                if (Units.deflectionFactor * deflection > 1e-06) {
                                    val unitText = (if (structure.normalized) "/EI " else "") +
                                        (if (Settings.showUnits) Units.millimeterLabel else "")
                                    val scaledDeflection = 1000.0 * deflection
                                    val digits = if (abs(Units.deflectionFactor * scaledDeflection) < 10.0) 2 else 0
                                    // label the segment ends and the point of largest deflection
                                    if ((index == 0 && segment.pi.beams.indexOf(segment) == 0) ||
                                        (index == lastIndex && segment.pj.beams.indexOf(segment) == 0) ||
                                        (index > 1 && abs(prevDeflection) == segment.result.deflection.maxValue &&
                                            deflection != prevDeflection)) {
                                        pen.setStrokeWidth(0.0f)
                                        // The label shows the deflection in display units, or the
                                        // stiffness-weighted value when normalized.
                                        val labelValue = if (!structure.normalized) {
                                            Units.deflectionFactor * scaledDeflection
                                        } else {
                                            segment.effectiveRotationalStiffness * deflection
                                        }
                                        // The span-ratio text wins when span ratios are shown. A
                                        // non-unit deflection factor prints the converted value
                                        // with 2 decimals and no unit.
                                        val text = if (spanLength > 0.0) {
                                            structure.drawMain.formatScale(deflection, 1000.0, beamLength)
                                        } else if (Units.deflectionFactor != 1.0) {
                                            Settings.formatNumber(Units.deflectionFactor * scaledDeflection, 2)
                                        } else {
                                            Settings.formatNumber(labelValue, digits) + unitText
                                        }
                                        structure.drawMain.drawTextAt(text, deformedPoint, angle, pen)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // a point that fails to draw is skipped
                        }
                        // previousX and the previous values feed the next call of
                        // drawResultElement, which draws from the previous sample to the current
                        // one.
                        previousX = segment.pointAt(ratio).x
                        // The index comes from stepNumber·step rather than being incremented, so
                        // rounding decides which samples are skipped.
                        index = (stepValue * step).toInt()
                        prevMoment = moment
                        prevShear = shear
                        prevNormal = normal
                        prevRotation = rotation
                        prevDeflectionX = deflectionX
                        prevDeflectionZ = deflectionZ
                        prevDeflection = deflection
                    }
                }
                // The path is drawn once per segment from the collected points. For a skipped
                // short segment the list is empty.
                if (structure.showDeformation) {
                    pen.setColor(Colors.colorResultsUtot)
                    pen.setStrokeWidth(structure.canvas.deformationLineWidth)
                    structure.drawMain.drawPath(deformedPoints, pen)
                }
            }
        } catch (e: Exception) {
            // drawing stops at the first failure
        }
    }

    /** Return the next auto-generated case name (LC1, LC2, …) not already in use. */
    private fun nextCaseName(): String {
        // Scans the existing cases, increasing the suffix on each case-insensitive match and
        // restarting the scan, until no case uses the name. For example, with LC1 and lc2 present,
        // the result is LC3.
        var found = false
        var suffix = 1
        while (!found) {
            var taken = false
            for (lc in structure.loadCases) {
                // Because suffix starts at 1 and only grows, the names tested are always LC
                // followed by a number.
                if (lc.caseName.equals(if (suffix > 0) "LC$suffix" else "LC", true)) {
                    suffix++
                    taken = true
                    break
                }
            }
            found = !taken
        }
        return if (suffix > 0) "LC$suffix" else "LC"
    }

    /** Return the stiffness matrix and the U and F vectors as an HTML table string. */
    fun buildMatrixHtml(): String {
        // An empty string is returned when structure.texts is null. Otherwise vectorU and vectorF
        // must already be set by calculate, because the lateinit arrays are read below.
        if (structure.texts == null) return ""
        // K is reassembled from the segments, so spring stiffness added during calculate does not
        // appear in this table.
        val K = assembleStiffness()
        val total = K.numRows()
        var html = "<b>Matrix KU=F</b><br><table><tr><tr><td nowrap><b>K</b></td></tr>"
        for (row in 0 until total) {
            var fontTag = "<font color=\"blue\">"
            html += "<tr>"
            val rowFactor: Double
            // Rows cycle through x, z and rotation. Row indices 2, 5, … are rotation rows in gray
            // with the moment factor, 1, 4, … are z rows, and 0, 3, … are x rows in red.
            if ((row + 1) % 3 == 0) {
                rowFactor = Units.kiloMomentFactor; fontTag = "<font color=\"gray\">"
            } else if ((row + 2) % 3 == 0) {
                rowFactor = Units.kiloForceFactor
            } else {
                rowFactor = Units.kiloForceFactor; fontTag = "<font color=\"red\">"
            }
            for (col in 0 until total) {
                // Rotation columns use the row factor unchanged, and translation columns divide it
                // by the length factor.
                val colFactor = when {
                    (col + 1) % 3 == 0 -> rowFactor
                    (col + 2) % 3 == 0 -> rowFactor / Units.lengthFactor
                    else -> rowFactor / Units.lengthFactor
                }
                html += "<td nowrap align=\"right\">" + fontTag
                if (col == row) html += "<strong>"
                html += Settings.formatNumber(K.get(row, col) * colFactor, 2) + "</strong></font></td>"
            }
            html += "</tr>"
        }
        html += "</table><table>" +
                "<tr><tr><td></td><td nowrap><b>U</b></td>  <td></td><td nowrap><b>F</b></td></tr>"
        for (row in 0 until total) {
            html += "<tr>"
            // After calculate, the F column shows vectorF, which then holds reactions rather than
            // applied loads. Rotations are shown in mrad and translations in millimetres times the
            // deflection factor.
            html = when {
                (row + 1) % 3 == 0 -> {
                    val fontTag = "<font color=\"gray\">"
                    // The rotation is multiplied by 1000 to match the [mrad] unit cell.
                    val rotationMrad = vectorU[row] * 1000.0
                    val momentValue = vectorF[row] * Units.kiloMomentFactor
                    html +
                    "<td nowrap align=\"right\">$fontTag${Settings.formatNumber(rotationMrad, 4)}</font></td>" +
                    "<td nowrap>$fontTag[mrad]</font></td>" +
                    "<td nowrap align=\"right\">$fontTag${Settings.formatNumber(momentValue, 2)}</font></td>" +
                    "<td nowrap>$fontTag${Units.kiloMomentLabel}</font></td>"
                }
                (row + 2) % 3 == 0 -> {
                    val fontTag = "<font color=\"blue\">"
                    html +
                    "<td nowrap align=\"right\">$fontTag${Settings.formatNumber(vectorU[row] * Units.deflectionFactor * 1000.0, 4)}</font></td>" +
                    "<td nowrap>$fontTag${Units.millimeterLabel}</font></td>" +
                    "<td nowrap align=\"right\">$fontTag${Settings.formatNumber(vectorF[row] * Units.kiloForceFactor, 2)}</font></td>" +
                    "<td nowrap>$fontTag${Units.forceUnit}</font></td>"
                }
                else -> {
                    val fontTag = "<font color=\"red\">"
                    html +
                    "<td nowrap align=\"right\">$fontTag${Settings.formatNumber(vectorU[row] * Units.deflectionFactor * 1000.0, 4)}</font></td>" +
                    "<td nowrap>$fontTag${Units.millimeterLabel}</font></td>" +
                    "<td nowrap align=\"right\">$fontTag${Settings.formatNumber(vectorF[row] * Units.kiloForceFactor, 2)}</font></td>" +
                    "<td nowrap>$fontTag${Units.forceUnit}</font></td>"
                }
            }
            html += "</tr>"
        }
        html += "</tr></table>"
        return html
    }
}
