/*
 * Models one straight member of a TStructure between two nodes: it caches the member's angle and
 * length, draws it with labels, supports and dimension bars, and splits it into finite elements
 * for a load case. Both constructors that build full beams add the beam to structure.beams and put
 * listeners on both end nodes, so any change to a node clears the cached angle and length.
 * createElements cuts the beam at support, node and load positions, given as 0..1 ratios along the
 * beam. It builds one BeamResult per span and adds equivalent loads onto the new nodes;
 * drawDimensions calls it on every draw. applyResults merges per-element result series into the
 * ResultGroup that femResults must already hold for that solver.
 */
package app.vallerio

import app.design.Colors
import app.common.Geometry
import app.design.Settings
import app.drawing.Beam2DDrawer
import app.json.structure.Point
import app.json.structure.Units
import model.BeamType
import app.style.Pen
import app.stats.ResultGroup
import app.stats.Series
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Open because BeamResult, which createElements builds for each span, is a subtype; it takes the
 * early return in the second constructor.
 */
open class Beam {
    /**
     * Set by the constructors, except on the BeamResult path, where they stay uninitialised until
     * createElements assigns them; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pi: Node
    lateinit var pj: Node
    /**
     * An alias for pi. Assigning it replaces the node without adding listeners or clearing the
     * cached angle and length, which is why trimTo calls registerListeners and resetAngle after it
     * swaps a node.
     */
    var startNode: Node
        get() = pi
        set(value) { pi = value }
    var endNode: Node
        get() = pj
        set(value) { pj = value }
    /**
     * A ratio along the beam, where 0 is pi and 1 is pj. trimTo compares it with 0.5 to choose
     * which end to replace, and TRIM-mode drawing marks pointAt(position).
     */
    var position = 0.0
    var structure: TStructure
    /**
     * Keyed by solver. getFemResult uses !! on both the map and the entry, so applyResults throws
     * if either is missing.
     */
    var femResults: HashMap<FemSolver, ResultGroup>? = null
    /**
     * Positions of these hinges are ratios along the beam that createElements reads; remove clears
     * the list and propagateTo copies each entry.
     */
    val supports: ArrayList<Hinge> = ArrayList()
    private var drawer = Pen()
    var label: String = ""
    /**
     * NaN means "use the value computed from material and profile" (see
     * effectiveRotationalStiffness). The JvmName keeps the generated getter from clashing with the
     * explicit getRotationalStiffness() below.
     */
    @get:JvmName("rotationalStiffnessValue")
    var rotationalStiffness = Double.NaN
    @get:JvmName("axialStiffnessValue")
    var axialStiffness = Double.NaN
    /**
     * When false, draw shows a crossed circle at the midpoint instead of labels and sections, and
     * createElements returns no elements.
     */
    var isVisible = true
    /**
     * Written only by draw. When false, draw stops early and getDistanceToPoint returns its 1E6
     * sentinel.
     */
    var isValid = true
        private set
    /**
     * Caches for angle and length; NaN means "not computed yet". The node listeners reset both.
     */
    private var angle2 = Double.NaN
    private var length2 = Double.NaN
    /**
     * Both default to the first entry of the structure's lists, or to a new object when the list
     * is empty.
     */
    var profile: Section
    var material: Material

    /**
     * The nodes must be assigned before registerListeners, because it reads pi and pj.
     */
    constructor(mStructure: TStructure, pi: Node, pj: Node) {
        structure = mStructure
        profile = mStructure.profiles.firstOrNull() ?: Section(mStructure)
        material = mStructure.decorations.firstOrNull() ?: Material(mStructure)
        mStructure.beams.add(this)
        this.pi = pi
        this.pj = pj
        registerListeners()
    }

    /**
     * BeamResult instances stop after profile and material are set. They are not added to
     * structure.beams, get no nodes of their own and get no listeners.
     */
    constructor(mStructure: TStructure) {
        structure = mStructure
        profile = mStructure.profiles.firstOrNull() ?: Section(mStructure)
        material = mStructure.decorations.firstOrNull() ?: Material(mStructure)
        if (this is BeamResult) return
        mStructure.beams.add(this)
        pi = Node(mStructure, false)
        pj = Node(mStructure, false)
        registerListeners()
    }

    /**
     * Used by draw only when Settings.showBeamOverlap is set.
     */
    private fun isWithinLimits(): Boolean {
        return Geometry.isSegmentInside(pi, pj, structure.drawMain.structureView)
    }

    /**
     * setLength(NaN) only clears length2, so both caches are emptied without moving pj.
     */
    private fun resetAngle() {
        angle2 = Double.NaN
        setLength(Double.NaN)
    }

    // Cached angle and length become stale whenever an end node changes
    internal fun registerListeners() {
        // Each call adds another listener pair that captures this beam, so calling it twice on the
        // same nodes leaves two of each.
        pi.listeners.add { resetAngle() }
        pj.listeners.add { resetAngle() }
    }

    /**
     * Picks, in order, the segments of the solver whose parentBeam equals this beam; describe
     * numbers them from 1.
     */
    private fun elementsOf(lc: FemSolver): List<BeamResult> {
        val result = ArrayList<BeamResult>()
        for (segment in lc.segments) {
            if (segment.parentBeam == this) result.add(segment)
        }
        return result
    }

    val angle: Double
        get() {
            // Computed only on first read after a reset; later reads return the cached value until
            // a node listener clears it.
            if (angle2.isNaN()) angle2 = Geometry.angleBetween(pi, pj)
            return angle2
        }

    val length: Double
        get() {
            // Plain Euclidean distance, cached like angle; for example pi (0,0) and pj (3,4) give
            // 5.
            if (length2.isNaN()) length2 =
                sqrt((pi.x - pj.x).pow(2.0) + (pi.y - pj.y).pow(2.0))
            return length2
        }

    /**
     * Offsets are applied to the positions captured at the start of the drag, not to the current
     * ones. Repeated calls with a growing dx and dy therefore do not accumulate; dx 2 from an
     * original (1,1) always gives (3,1).
     */
    fun moveBy(piOriginal: Point, pjOriginal: Point, dx: Double, dy: Double) {
        pi.setXY(piOriginal.x + dx, piOriginal.y + dy)
        pj.setXY(pjOriginal.x + dx, pjOriginal.y + dy)
        pi.adjustToBeam(pi)
        pj.adjustToBeam(pj)
    }

    /**
     * Neighbours follow the order of structure.beams. A beam missing from the list (indexOf -1)
     * gets null for both previous and next.
     */
    val previous: Beam?
        get() = if (structure.beams.indexOf(this) > 0) structure.beams[structure.beams.indexOf(this) - 1] else null

    /**
     * With three beams, only indices 0 and 1 fall in 0..size-2, so the last beam has no next.
     */
    val next: Beam?
        get() = if (structure.beams.indexOf(this) in 0..structure.beams.size - 2) structure.beams[structure.beams.indexOf(
            this
        ) + 1] else null

    /**
     * Linear interpolation between the ends; for example pi (0,0), pj (10,0) and ratio 0.25 give
     * (2.5,0). Ratios outside 0..1 extrapolate along the same line.
     */
    fun pointAt(ratio: Double): Point {
        val point = Point()
        point.setXY(pi.x + (pj.x - pi.x) * ratio, pi.y + (pj.y - pi.y) * ratio)
        return point
    }

    /**
     * An end node is kept when any other beam has an end at the same spot by Geometry.samePoint,
     * even if it is a different Node object. The beam's loads are then dropped from every load
     * case, its supports cleared, and the beam taken out of the list.
     */
    fun remove() {
        var piShared = 0
        var pjShared = 0
        for (other in structure.beams) {
            if (other != this) {
                if (Geometry.samePoint(pi, other.pi) || Geometry.samePoint(pi, other.pj)) piShared = 1
                if (Geometry.samePoint(pj, other.pi) || Geometry.samePoint(pj, other.pj)) pjShared = 1
            }
        }
        if (piShared == 0) structure.nodes.remove(pi)
        if (pjShared == 0) structure.nodes.remove(pj)
        for (loadCase in structure.loadCases)
            loadCase.loads
                .removeAll(loadCase.loads
                    .filter { it.beam == this })
        supports.clear()
        structure.beams.remove(this)
    }

    /**
     * Returns the 1E6 sentinel for beams that draw marked invalid, and when
     * Geometry.distanceToSegment throws, since the exception is swallowed. Otherwise the distance
     * is scaled by Beam2DDrawer.scaleRefValue.
     */
    fun getDistanceToPoint(aPoint: Point): Double {
        var distance = 1E6
        if (!isValid) return distance
        try {
            distance = Geometry.distanceToSegment(pi, pj, aPoint) * Beam2DDrawer.scaleRefValue
        } catch (ex: Exception) {
        }
        return distance
    }

    /**
     * A value equal to modulus × area × 0.001 is stored as NaN, so the beam keeps following later
     * profile or material changes. For example, modulus 210000 and area 1000 give 210000, which is
     * stored as NaN.
     */
    fun setAxialStiffnessInput(value: Double) {
        axialStiffness =
            if (value.equals(material.modulus * profile.area * 0.001)) Double.NaN else value
    }

    /**
     * Same rule as setAxialStiffnessInput, with modulus × inertiaStrong × 1e-9 as the computed
     * value.
     */
    fun setRotationalStiffnessInput(value: Double) {
        rotationalStiffness =
            if (value.equals(material.modulus * profile.inertiaStrong * 1e-9))
                Double.NaN else value
    }

    /**
     * A NaN argument only clears the length cache. Otherwise pi stays fixed and pj moves along the
     * current direction: pi (0,0), pj (3,4) and newLength 10 give pj (6,8). length2 itself is not
     * written here.
     */
    fun setLength(newLength: Double) {
        if (newLength.isNaN()) {
            length2 = newLength
            return
        }
        val direction = Geometry.angleBetween(pi, pj)
        val x = pi.x + newLength * cos(direction)
        val y = pi.y + newLength * sin(direction)
        pj.setXY(x, y)
    }

    /**
     * Works on structure.selectedBeams[0], not necessarily on this beam, but reads this beam's
     * position. A null crossing throws at the !! below.
     */
    fun trimTo(trimToBeam: Beam) {
        val crossing = Geometry.intersection(
            structure.selectedBeams[0].pi,
            structure.selectedBeams[0].pj,
            trimToBeam.pi,
            trimToBeam.pj
        )
        // position (where the beam was tapped) below 0.5 replaces the start node, otherwise the
        // end node, with a new node at the crossing.
        if (position < 0.5) {
            structure.selectedBeams[0].pi = Node(structure, false)
            val end = structure.selectedBeams[0].pi
            end.setFrom(crossing!!)
        } else {
            structure.selectedBeams[0].pj = Node(structure, false)
            val end = structure.selectedBeams[0].pj
            end.setFrom(crossing!!)
        }
        // The new node is joined as the constructor joins its nodes, and the cached length and
        // angle are cleared.
        structure.selectedBeams[0].registerListeners()
        structure.selectedBeams[0].resetAngle()
    }

    /**
     * Area divided by 1E6, times density; for example area 5000 and density 7850 give 39.25.
     */
    fun massPerLength(): Double = profile.area / 1E6 * material.density

    /**
     * Gathers each of the fifteen series from every group, in the order of femBeamsResultSet, and
     * merges each list into the matching series of the stored ResultGroup for lc.
     */
    fun applyResults(lc: FemSolver, femBeamsResultSet: List<ResultGroup>) {
        // Throws through getFemResult when femResults is null or has no entry for lc.
        val target = getFemResult(lc)
        val redAs = ArrayList<Series>()
        val redBs = ArrayList<Series>()
        val redCs = ArrayList<Series>()
        val luminances = ArrayList<Series>()
        val curveOnes = ArrayList<Series>()
        val curveTwos = ArrayList<Series>()
        val curveThrees = ArrayList<Series>()
        val greenAs = ArrayList<Series>()
        val greenBs = ArrayList<Series>()
        val greenCs = ArrayList<Series>()
        val redDs = ArrayList<Series>()
        val blueAs = ArrayList<Series>()
        val blueBs = ArrayList<Series>()
        val blueCs = ArrayList<Series>()
        val blueDs = ArrayList<Series>()
        for (result in femBeamsResultSet) {
            redAs.add(result.redA)
            redBs.add(result.redB)
            redCs.add(result.redC)
            curveOnes.add(result.curveOne)
            curveTwos.add(result.curveTwo)
            curveThrees.add(result.curveThree)
            luminances.add(result.luminance)
            greenAs.add(result.greenA)
            greenBs.add(result.greenB)
            greenCs.add(result.greenC)
            redDs.add(result.redD)
            blueAs.add(result.blueA)
            blueBs.add(result.blueB)
            blueCs.add(result.blueC)
            blueDs.add(result.blueD)
        }
        target.redA.mergeFrom(redAs)
        target.redB.mergeFrom(redBs)
        target.redC.mergeFrom(redCs)
        target.luminance.mergeFrom(luminances)
        target.curveOne.mergeFrom(curveOnes)
        target.curveTwo.mergeFrom(curveTwos)
        target.curveThree.mergeFrom(curveThrees)
        target.greenA.mergeFrom(greenAs)
        target.greenB.mergeFrom(greenBs)
        target.greenC.mergeFrom(greenCs)
        target.redD.mergeFrom(redDs)
        target.blueA.mergeFrom(blueAs)
        target.blueB.mergeFrom(blueBs)
        target.blueC.mergeFrom(blueCs)
        target.blueD.mergeFrom(blueDs)
    }

    /**
     * Loads are taken from every load case, selected by load.beam == this; what copyTo and
     * copyToBeam attach to toBeam is up to those methods.
     */
    fun propagateTo(toBeam: Beam, withSupports: Boolean, withLoads: Boolean) {
        if (withSupports)
            for (support in supports)
                support.copyTo(toBeam)
        if (withLoads)
            for (lc in structure.loadCases)
                for (load in lc.loads.filter { it.beam == this })
                    load.copyToBeam(toBeam)
    }

    fun copy(withSupports: Boolean, withLoads: Boolean): Beam {
        // The copy is added to structure.beams by the constructor; its material stays the
        // structure default and is not taken from this beam. Its own end nodes, which the
        // constructor joined to it, take the places of this beam's ends.
        val beam = Beam(structure)
        // The profile object is shared by reference, not duplicated. Label, stiffness overrides
        // and visibility keep their defaults on the copy.
        beam.profile = profile
        beam.pi.setFrom(pi)
        beam.pj.setFrom(pj)
        propagateTo(beam, withSupports, withLoads)
        return beam
    }

    /**
     * Adds the beam to each end node's beams list when it is missing, on every draw, and
     * recomputes isValid before any drawing.
     */
    fun draw(selected: Boolean) {
        if (!pi.beams.contains(this)) pi.beams.add(this)
        if (!pj.beams.contains(this)) pj.beams.add(this)
        isValid = if (Settings.showBeamOverlap) isWithinLimits() else true
        val scale = Beam2DDrawer.unitScale.toFloat()
        val markSize = scale.toDouble()
        // Short beams are skipped entirely, dimensions included: with unitScale 2, markSize is 2
        // and beams shorter than 20 are not drawn.
        if (this.length < 10 * markSize || !isValid) return
        drawDimensions(selected)
        drawer.setWidth(Settings.defaultTextSize.toFloat())
        // Any exception ends drawing of this beam at that point without propagating, so later
        // items such as supports are not drawn.
        try {
            if (selected) {
                val pen = drawer
                pen.setStroke(255, Colors.primaryColor, 3 * Beam2DDrawer.pixelSizeValue)
                // The drag offset of the first touch point. Its sign picks which way the scale
                // bars point: negative dx gives angle PI (leftward), negative dy gives -PI/2.
                val dx = structure.drawMain.currentPoints[0].x - structure.drawMain.startPoints[0].x
                val dy = structure.drawMain.currentPoints[0].y - structure.drawMain.startPoints[0].y
                val angleX = if (dx < 0.0) PI else 0.0
                val angleY = if (dy < 0.0) -PI / 2 else PI / 2
                // Scale bars for both drag components are drawn at both markers only when exactly
                // one beam is selected.
                if (structure.selectedBeams.size == 1) {
                    structure.drawMain.drawScaleBar(
                        structure.drawMain.firstMarker, abs(
                            dx
                        ), angleX, 0.0
                    )
                    structure.drawMain.drawScaleBar(
                        structure.drawMain.firstMarker, abs(
                            dy
                        ), angleY, 0.0
                    )
                    structure.drawMain.drawScaleBar(
                        structure.drawMain.secondMarker, abs(
                            dx
                        ), angleX, 0.0
                    )
                    structure.drawMain.drawScaleBar(
                        structure.drawMain.secondMarker, abs(
                            dy
                        ), angleY, 0.0
                    )
                }
                // Marks where the trim will cut, with a circle of radius 8 × markSize at
                // pointAt(position).
                if (structure.editMode === TStructure.EditMode.TRIM) {
                    val trimPoint = pointAt(position)
                    structure.drawMain.drawCircleCenter(
                        trimPoint, markSize * 8,
                        drawer.setStroke(100, Colors.primaryColor, Beam2DDrawer.pixelSizeValue)
                    )
                }
            }
            val pen = drawer
            // Selected beams take the primary color; others use the profile's colorIndex.
            val color = if (selected) Colors.primaryColor else profile
                .colorIndex
            val strokeFactor = 2f
            pen.setStroke(255, color, Beam2DDrawer.pixelSizeValue * strokeFactor)
            structure.drawMain.drawLineBetween(pi, pj, pen)
            val nodeRadius = 1.5 * markSize
            drawer.withFill(255, if (selected) Colors.primaryColor else profile.colorIndex, true)
            structure.drawMain.drawCircleCenter(pi, nodeRadius, drawer)
            structure.drawMain.drawCircleCenter(pj, nodeRadius, drawer)
            drawer.setWidth(Settings.defaultTextSize.toFloat())
            val geometry = Geometry
            // The label anchor is one sixth of the length from pi, rotated by the beam angle
            // around pi, so the text follows the beam's direction.
            val labelPoint = geometry.rotateAround(pi, pi.x + length / 6, pi.y, angle)
            drawer.setColor(profile.colorIndex)
            if (isVisible) {
                // With both settings on, label "A", profile name "P" and grade "G" give "A=P/G".
                // With an empty label it becomes "P/G", and with only the material setting it is
                // just "G".
                var s = ""
                if (Settings.showLabels)
                    s += (if ("" != label) "$label=" else "") +
                            profile.name
                if (Settings.showMaterial) s += (if (s == "") "" else "/") +
                        material.grade
                structure.drawMain.drawTextAt(s, labelPoint, angle, drawer)
                if (Settings.showBeamNumbers) {
                    // The number badge sits two thirds of the way from pi to pj. Its radius is
                    // max(24, text size) × unitScale / 4.
                    val markX = pi.x + (pj.x - pi.x) * 2.0 / 3.0
                    val markY = pi.y + (pj.y - pi.y) * 2.0 / 3.0
                    val markRadius = max(24.0, Settings.defaultTextSize) * Beam2DDrawer.unitScale / 4
                    structure.drawMain.drawCircleAt(markX, markY, markRadius, drawer.withFill(255, Colors.secondaryColor, true))
                    structure.drawMain.drawCircleAt(
                        markX, markY, markRadius,
                        drawer.setStroke(255, profile.colorIndex, Beam2DDrawer.pixelSizeValue)
                    )
                    drawer.setWidth(Settings.defaultTextSize.toFloat())
                    // The 1-based index from structure.beams. The text is shifted left by a third
                    // of the text size per digit and down by half the text height to centre it in
                    // the badge.
                    val number = "" + index
                    drawer.setStrokeWidth(Beam2DDrawer.pixelSizeValue)
                    structure.drawMain.drawRotatedText(
                        number, markX - Settings.defaultTextSize * number.length / 3 / Beam2DDrawer.scaleRefValue,
                        markY - drawer.textHeight / 2.0 / Beam2DDrawer.scaleRefValue, 0.0, drawer
                    )
                }
                // The section shape is drawn at the midpoint, turned by the beam angle;
                // BeamType.NONE is skipped.
                if (Settings.showSections && profile.shape !== BeamType.NONE) {
                    val divisor = 2.0
                    val center = Point((pi.x + pj.x) / divisor, (pi.y + pj
                            .y) / divisor)
                    profile.shape.draw(structure, center, angle, drawer)
                }
            } else {
                // Hidden beams get a circle of radius 8 × markSize at the midpoint. A line of
                // length 2 × crossSize at PI/4 starts from a point rotated PI/4 around the centre,
                // so it crosses the centre.
                val divisor = 2.0
                val center = Point((pi.x + pj.x) / divisor, (pi.y + pj
                        .y) / divisor)
                val crossSize = markSize * 8
                val crossPen = drawer
                crossPen.withLine(255, Colors.highlightColor)
                    .setStroke(255, Colors.textColor, strokeFactor * Beam2DDrawer.pixelSizeValue)
                structure.drawMain.drawCircleCenter(center, crossSize, drawer)
                structure.drawMain.drawLineFromPoint(
                    geometry.rotateAround(
                        center, center.x - crossSize, center.y, PI / 4
                    ), 2 * crossSize, PI / 4, drawer
                )
            }
            // Supports are drawn last, on top of the beam.
            if (Settings.showSupports)
                for (support in supports) support.draw(false)
        } catch (ex: Exception) {
        }
    }

    fun drawDimensions(selected: Boolean) {
        // Draws one scale bar per finite element, offset beyond the load drawing. When there is
        // more than one element, an overall bar for the whole beam is added 1.5 text sizes further
        // out. createElements runs here on every draw for structure.loadCase.
        if (Settings.showDimensions || selected) {
            val loadScale = structure.drawMain.loadScale
            val offset = loadScale + 10 / Beam2DDrawer.scaleRefValue * Beam2DDrawer.pixelSizeValue
            var count = 0
            for (element in createElements(structure.loadCase)) {
                val elementLength = element.length
                structure.drawMain.drawScaleBar(element.pi, elementLength, element.angle, offset)
                count++
            }
            if (count > 1) structure.drawMain.drawScaleBar(
                pi, length, angle, offset + 1.5f * Settings.defaultTextSize /
                        Beam2DDrawer.scaleRefValue)
        }
    }

    /**
     * Cut points are ratios along the beam: support positions, distances of structure nodes tied
     * to this beam, load starts, and load ends for distributed, temperature and elongation loads.
     * 0 and 1 are always added. lc!! throws for a null solver only when the beam is visible.
     */
    fun createElements(lc: FemSolver?): ArrayList<BeamResult> {
        val elements = ArrayList<BeamResult>()
        if (!isVisible) return elements
        val femnodes = ArrayList<Node>()
        val allForcesAndSupports = ArrayList<Double>()
        val hingePositions = ArrayList<Double>()
        // Every support position is a cut point; internal hinges are also kept apart to decide
        // rotationFixed at the beam ends.
        for (support in supports) {
            allForcesAndSupports.add(support.position)
            if (support.type === Settings.ElementType.stInternalHinge)
                hingePositions.add(support.position)
        }
        val ownNodes = ArrayList<Node>()
        // Only nodes whose beam is this beam, compared by identity, contribute their distance.
        for (node in structure.nodes) {
            if (node.beam === this) ownNodes.add(node)
        }
        for (node in ownNodes) allForcesAndSupports.add(node.distance)
        val beamLoads = ArrayList<ValleRio>()
        for (load in lc!!.loads) {
            if (load.beam == this) beamLoads.add(load)
        }
        // Positions are rounded to six decimals so that equal locations coincide
        for (load in beamLoads) {
            // The loads themselves are rewritten with the rounded values, so later comparisons in
            // this method and other readers see the rounded start and length.
            load.start = Math.rint(load.start * 1E6) / 1E6
            load.length = Math.rint(load.length * 1E6) / 1E6
            allForcesAndSupports.add(load.start)
            // An end position is added only for these three span-type loads, and only when the
            // load stops short of the beam end, because 1.0 is added anyway.
            if (arrayOf(
                    Settings.ForceType.ftDistributed,
                    Settings.ForceType.ftTemperature,
                    Settings.ForceType.ftElongation
                ).contains(load.type)
                && load.start + load.length < 1.0
            ) {
                allForcesAndSupports.add(load.start + load.length)
            }
        }
        val size = allForcesAndSupports.size
        // For example, a support at 0.5 and a distributed load from 0.25 with length 0.5 give
        // {0.5, 0.25, 0.75}. Adding 0 and 1, removing duplicates through the HashSet and sorting
        // gives 0, 0.25, 0.5, 0.75, 1: five nodes and four elements.
        for (i in 0 until size) allForcesAndSupports[i] = Math.rint(allForcesAndSupports[i] * 1E6) / 1E6
        allForcesAndSupports.add(0.0)
        allForcesAndSupports.add(1.0)
        val uniqueLocations = HashSet(allForcesAndSupports)
        allForcesAndSupports.clear()
        allForcesAndSupports.addAll(uniqueLocations)
        allForcesAndSupports.sort()
        val uniqueHinges = HashSet(hingePositions)
        hingePositions.clear()
        hingePositions.addAll(uniqueHinges)
        hingePositions.sort()
        for (aloc in allForcesAndSupports) {
            // New nodes are created on every call, so nodal loads added below never build up
            // across draws.
            val node = Node(structure, true)
            node.setFrom(pointAt(aloc))
            femnodes.add(node)
            // Set only when hinges exist. It is true at ratio 0 when the smallest hinge is at 0,
            // or at ratio 1 when the largest hinge is at 1; all other nodes get false.
            if (hingePositions.size > 0) node.rotationFixed = hingePositions[0] == 0.0 && aloc == 0.0 ||
                    hingePositions[hingePositions.size - 1] == 1.0 && aloc == 1.0
        }
        val beamAngle = angle
        val nodeCount = femnodes.size
        // Element i joins cut points i-1 and i, so each inner node is shared as the pj of one
        // element and the pi of the next. Nodal loads on it from both elements add up.
        for (iNode in 1 until nodeCount) {
            val element = BeamResult(structure, this)
            element.profile = profile
            element.material = material
            element.rotationalStiffness = rotationalStiffness
            element.axialStiffness = axialStiffness
            val prevNode = iNode - 1
            element.pi = femnodes[prevNode]
            element.pj = femnodes[iNode]
            elements.add(element)
            // Supports turn the axes of the node they sit on; an internal hinge turns none, so the
            // axes are those of the support angles that BeamResult reads.
            val connections = ArrayList<Hinge>()
            // Read from structure.hinges for the whole structure, not just this beam's supports; a
            // match by position is enough to turn an element end.
            for (connection in structure.hinges)
                if (connection.type !== Settings.ElementType.stExtraFemLoc &&
                    connection.type !== Settings.ElementType.stInternalHinge) connections.add(connection)
            for (connection in connections) {
                val connectionPoint = connection.positionPoint
                if (Geometry.samePoint(connectionPoint, element.pi)) {
                    element.pi.angle = connection.angle
                } else if (Geometry.samePoint(connectionPoint, element.pj)) {
                    element.pj.angle = connection.angle
                }
            }
            // For example, on a beam of length 10 an element from 0.25 to 0.5 has length 2.5, so
            // endRatio is 2.5 / 10 + 0.25 = 0.5.
            val startRatio = allForcesAndSupports[prevNode]
            val endRatio = element.length / length + startRatio
            val elementAngle = element.angle
            element.startHinge = element.findStartInternalHinge()
            element.endHinge = element.findEndInternalHinge()
            element.startLoad = LoadValues()
            element.endLoad = LoadValues()
            element.profile2 = LoadValues()
            val elementLoads = ArrayList<ValleRio>()
            for (load in lc.loads) {
                if (load.beam == this) elementLoads.add(load)
            }
            var elongationForce = 0.0
            for (load in elementLoads) {
                val loadAngle = load.effectiveAngle
                // A span load acts only on elements that lie wholly inside it, compared after
                // rounding. A load from 0.25 to 0.75 covers the elements 0.25..0.5 and 0.5..0.75,
                // but not 0..0.25.
                if (load.type === Settings.ForceType.ftDistributed) {
                    if (Math.rint(startRatio * 1E6) / 1E6 >= Math.rint(load.start * 1E6) / 1E6 &&
                        Math.rint(endRatio * 1E6) / 1E6 <= Math.rint((load.start + load.length) * 1E6) / 1E6
                    ) {
                        // For example, a load at 90 degrees to the beam has cosine 0 and sine 1,
                        // so all of it goes into the transverse part.
                        val relativeAngle = loadAngle - beamAngle
                        val cosFactor = cos(relativeAngle)
                        val axialStart = element.endLoad!!
                        // endLoad carries the axial part (cosine of the angle relative to the
                        // beam) and startLoad the transverse part (sine), as BeamResult reads
                        // them, startValue at the element start and endValue at its end.
                        axialStart.startValue += cosFactor * load.getValueAt(startRatio)
                        val axialEnd = element.endLoad!!
                        axialEnd.endValue += cosFactor * load.getValueAt(endRatio)
                        val sinFactor = sin(relativeAngle)
                        val transverseStart = element.startLoad!!
                        transverseStart.startValue += sinFactor * load.getValueAt(startRatio)
                        val transverseEnd = element.startLoad!!
                        transverseEnd.endValue += sinFactor * load.getValueAt(endRatio)
                    }
                } else if (load.type === Settings.ForceType.ftTemperature) {
                    if (Math.rint(startRatio * 1E6) / 1E6 >= Math.rint(load.start * 1E6) / 1E6 &&
                        Math.rint(endRatio * 1E6) / 1E6 <= Math.rint((load.start + load.length) * 1E6) / 1E6
                    ) {
                        // Temperatures of every covering load are summed into the element's
                        // profile2: maxX for the top side, minX for the bottom side.
                        val topSide = element.profile2!!
                        topSide.maxX += load.topTemperature
                        val bottomSide = element.profile2!!
                        bottomSide.minX += load.bottomTemperature
                    }
                } else if (load.type === Settings.ForceType.ftElongation) {
                    if (Math.rint(startRatio * 1E6) / 1E6 >= Math.rint(load.start * 1E6) / 1E6 &&
                        Math.rint(endRatio * 1E6) / 1E6 <= Math.rint((load.start + load.length) * 1E6) / 1E6
                    ) {
                        // The imposed strain is elongation divided by the loaded length
                        // (load.length × beam length), times the effective axial stiffness. For
                        // example, 0.01 over 0.5 of a length-10 beam gives 0.002 ×
                        // effectiveAxialStiffness.
                        elongationForce += load.elongation / (load.length * length) *
                                effectiveAxialStiffness
                    }
                } else {
                    // Point loads are matched to the element's start. The end is used only for the
                    // last element, so a load at an inner cut is applied once, to the next
                    // element's pi. A force at 0.5 is skipped by the element 0..0.5 and applied by
                    // 0.5..1.
                    if (Math.rint(load.start * 1E6) / 1E6 == Math.rint(startRatio * 1E6) / 1E6) {
                        if (load.type === Settings.ForceType.ftForce) {
                            val forceNode = element.pi
                            // The force is resolved in the node's own axes by subtracting the node
                            // angle that connections set above.
                            forceNode.forceX += load.startValue * cos(loadAngle - element.pi.angle)
                            val axialNode = element.pi
                            axialNode.forceZ += -load.startValue * sin(loadAngle - element.pi.angle)
                        } else if (load.type === Settings.ForceType.ftMoment) {
                            val momentNode = element.pi
                            momentNode.moment += -load.startValue
                        }
                    } else if (Math.rint(load.start * 1E6) / 1E6 == Math.rint(endRatio * 1E6) / 1E6 &&
                        iNode == femnodes.size - 1
                    ) {
                        if (load.type === Settings.ForceType.ftForce) {
                            val forceNode = element.pj
                            forceNode.forceX += load.startValue * cos(loadAngle - element.pj.angle)
                            val axialNode = element.pj
                            axialNode.forceZ += -load.startValue * sin(loadAngle - element.pj.angle)
                        } else if (load.type === Settings.ForceType.ftMoment) {
                            val momentNode = element.pj
                            momentNode.moment += -load.startValue
                        }
                    }
                }
            }
            val axialLoad: Double
            val shearStart: Double
            val shearEnd: Double
            // The sign of thermalBottom is opposite to thermalTop in every branch.
            if (element.hasLoads()) {
                val elementLength = element.length
                // End moments of the linearly varying transverse load, depending on which ends are hinged
                if (element.startHinge != null && element.endHinge != null) {
                    // For example, with neither end hinged, minY and maxY both 12 and length 2,
                    // the last branch gives thermalTop = (0.6 + 0.4) × 4 = 4 and thermalBottom =
                    // -4.
                    element.thermalTop = 0.0
                    element.thermalBottom = 0.0
                } else if (element.startHinge != null && element.endHinge == null) {
                    element.thermalTop = 0.0
                    val loadStart = element.startLoad!!
                    val startShare = 7.0 / 120 * loadStart.minY
                    val loadEnd = element.startLoad!!
                    element.thermalBottom = -(startShare + 8.0 / 120
                            * loadEnd.maxY) * element.length.pow(2.0)
                } else if (element.endHinge != null && element.startHinge == null) {
                    val loadStart = element.startLoad!!
                    val startShare = 8.0 / 120 * loadStart.minY
                    val loadEnd = element.startLoad!!
                    element.thermalTop = (startShare + 7.0 / 120
                            * loadEnd.maxY) * element.length.pow(2.0)
                    element.thermalBottom = 0.0
                } else {
                    val topLoadStart = element.startLoad!!
                    val topShare = 6.0 / 120 * topLoadStart.minY
                    val topLoadEnd = element.startLoad!!
                    element.thermalTop = (topShare + 4.0 / 120
                            * topLoadEnd.maxY) * element.length.pow(2.0)
                    val bottomLoadStart = element.startLoad!!
                    val bottomShare = 4.0 / 120 * bottomLoadStart.minY
                    val bottomLoadEnd = element.startLoad!!
                    element.thermalBottom = -(bottomShare + 6.0 / 120
                            * bottomLoadEnd.maxY) * element.length.pow(2.0)
                }
                val axialStartLoad = element.endLoad!!
                val axialStartValue = axialStartLoad.minY
                val axialEndLoad = element.endLoad!!
                // The axial share is the element length times the sum of both end values, divided
                // by 4; length 2 with 3 and 5 gives 4.
                axialLoad = elementLength * (axialStartValue + axialEndLoad.maxY) / 4.0
                val shearStartLoad = element.startLoad!!
                val startWeighted = 2.0 / 3 * shearStartLoad.minY
                val shearStartLoadEnd = element.startLoad!!
                // The start weights the start value 2/3 and the end value 1/3; the end-moment pair
                // adds (thermalTop + thermalBottom) / L. Uniform 12 on length 2 with moments 4 and
                // -4 gives 12 + 0 = 12, and shearEnd below also gives 12.
                shearStart = 0.5 * elementLength * (startWeighted + 1.0 / 3
                        * shearStartLoadEnd.maxY) + (element.thermalTop +
                        element.thermalBottom) / elementLength
                val shearEndLoad = element.startLoad!!
                val endWeighted = 1.0 / 3 * shearEndLoad.minY
                val shearEndLoadEnd = element.startLoad!!
                shearEnd = 0.5 * elementLength * (endWeighted + 2.0 / 3
                        * shearEndLoadEnd.maxY) + (-element.thermalTop -
                        element.thermalBottom) / elementLength
            } else {
                // With no loads, all three values are zero, through the chained assignments.
                shearEnd = 0.0
                axialLoad = shearEnd
                shearStart = axialLoad
            }
            val thermalForce: Double
            if (element.hasThermalLoad()) {
                // The flange thickness is the divisor in the thermal moment below, so a zero value
                // throws, except while this beam is selected.
                if (profile.flangeThickness == 0.0 && !structure.selectedBeams.contains(this)) {
                    throw Exception("Missing profile height in " + profile.name + " for thermal calculation")
                }
                val expansion = material.thermalExpansion
                val temperatures = element.profile2!!
                // The axial thermal force uses the element's referenceTemperature minus lc.scale;
                // the moment from the temperature difference is added with opposite signs to the
                // two end moments.
                thermalForce = expansion * (temperatures.referenceTemperature - lc.scale) * effectiveAxialStiffness
                val expansionCoefficient = material.thermalExpansion
                val gradient = element.profile2!!
                val thermalMoment = expansionCoefficient * gradient.temperatureDifference *
                        effectiveRotationalStiffness / profile.flangeThickness
                element.thermalTop += -thermalMoment
                element.thermalBottom += thermalMoment
            } else {
                thermalForce = 0.0
            }
            // Equivalent nodal loads, turned into each node's local direction
            val sinI = sin(elementAngle - element.pi.angle)
            val cosI = cos(elementAngle - element.pi.angle)
            val startNode = element.pi
            // Holds the node's existing femForceX, so this element's share is added to what the
            // neighbouring element already put on the shared node.
            val startMoment = startNode.femForceX
            val axialI = axialLoad + thermalForce + elongationForce
            // The start gets axialLoad plus the thermal and elongation forces, and the end below
            // subtracts them. When the node angle equals the element angle (sin 0, cos 1),
            // femForceX grows by axialI and femForceZ falls by shearStart.
            startNode.femForceX = startMoment + -(-cosI * axialI + sinI * shearStart)
            val startDeflectionNode = element.pi
            startDeflectionNode.femForceZ += -(cosI * shearStart + sinI * axialI)
            val startStressNode = element.pi
            startStressNode.femMoment += element.thermalTop
            val cosJ = cos(elementAngle - element.pj.angle)
            val sinJ = sin(elementAngle - element.pj.angle)
            val endNode = element.pj
            val endMoment = endNode.femForceX
            val axialJ = axialLoad - thermalForce - elongationForce
            endNode.femForceX = endMoment + -(-cosJ * axialJ + sinJ * shearEnd)
            val endDeflectionNode = element.pj
            endDeflectionNode.femForceZ += -(cosJ * shearEnd + sinJ * axialJ)
            val endStressNode = element.pj
            endStressNode.femMoment += element.thermalBottom
        }
        return elements
    }

    /**
     * Builds HTML with $-delimited formulas: a heading with the 1-based position in
     * structure.beams, the length to 2 decimals, both end coordinates to Settings.decimals, then
     * one numbered block per segment of lc that belongs to this beam.
     */
    fun describe(lc: FemSolver): String {
        var s = "<b>Beam #" + (structure.beams.indexOf(this) + 1) + "</b><br>"
        val settings = Settings
        var str = settings.format(length, 2)
        val units = Units
        s += "\$l_{beam} = " + str + units.lengthLabel + "\$<br>"
        str = "\$p_i = (" + settings.format(pi.x, settings.decimals) + ", " +
                settings.format(pi.y, settings.decimals) + ")" + units.lengthLabel + "\$<br>"
        s += str
        str = "\$p_j = (" + settings.format(pj.x, settings.decimals) + ", " +
                settings.format(pj.y, settings.decimals) + ")" + units.lengthLabel + "\$<br>"
        s += str
        s += "<hr>"
        var count = 0
        for (element in elementsOf(lc)) {
            count++
            s += "<b>Finite element #$count</b><br>"
            s += element.buildFormulaText()
            s += "<hr>"
        }
        return s
    }

    /**
     * A NaN override or one equal to modulus × area × 0.001 yields the computed value; any other
     * stored value wins. For example, computed 210000 with axialStiffness 5000 yields 5000.
     */
    @get:JvmName("effectiveAxialStiffnessValue")
    val effectiveAxialStiffness: Double get() {
        val computed = material.modulus * profile.area * 0.001
        return if (axialStiffness.isNaN() || axialStiffness.equals(computed)) computed else axialStiffness
    }

    /**
     * Same rule, with modulus × inertiaStrong × 1e-9 as the computed value.
     */
    @get:JvmName("effectiveRotationalStiffnessValue")
    val effectiveRotationalStiffness: Double get() {
        val computed = material.modulus * profile.inertiaStrong * 1e-9
        return if (rotationalStiffness.isNaN() || rotationalStiffness.equals(computed)) computed else rotationalStiffness
    }

    /**
     * 1-based position in structure.beams; a beam that is not in the list gets 0.
     */
    val index: Int
        get() = structure.beams.indexOf(this) + 1

    /**
     * Returns the cached length property.
     */
    fun length(): Double = length

    // the stiffnesses as the beam editor reads them
    fun getRotationalStiffness(): Double = rotationalStiffness
    fun getAxialStiffness(): Double = axialStiffness
    fun getEffectiveAxialStiffness(): Double = effectiveAxialStiffness
    fun getEffectiveRotationalStiffness(): Double = effectiveRotationalStiffness

    /**
     * Throws a NullPointerException when femResults is null or has no entry for lc.
     */
    fun getFemResult(lc: FemSolver): ResultGroup = femResults!![lc]!!
}
