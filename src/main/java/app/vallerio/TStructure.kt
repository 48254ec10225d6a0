package app.vallerio

import android.os.Handler
import android.os.Looper
import app.design.Settings
import app.drawing.Beam2DDrawer
import app.drawing.SvgCanvas
import app.common.Geometry
import app.json.structure.Bounds
import app.json.structure.Point
import kotlin.math.max
import kotlin.math.min

/**
 * The structure being edited: beams between nodes, their supports and loads, the load cases and
 * combinations, materials, profiles and text annotations, the result display switches, the
 * current selection and the touch handling that edits it.
 *
 * Every structure starts with one load case, so loads can be put on it at once; the file reader
 * replaces it by the cases of the file. The flag of the callers is not read.
 */
class TStructure(@Suppress("UNUSED_PARAMETER") unusedFlag: Boolean) {

    enum class EditMode { NONE, MOVE, TRIM }

    enum class CopyMode { NONE, COPY_TO_BEAM }

    enum class SelectMode { SM_SINGLE, SM_RECTANGLE }

    /**
     * The getter is renamed for the JVM so it does not clash with getNodes() below. loadCase,
     * selectedNode and drawMain are renamed for the same reason.
     */
    @get:JvmName("nodeList")
    val nodes = ArrayList<Node>()
    @get:JvmName("beamList")
    val beams = ArrayList<Beam>()
    @get:JvmName("loadCaseList")
    val loadCases = ArrayList<FemSolver>()
    @set:JvmName("putLoadCase")
    var loadCase: FemSolver? = null

    /** The load combinations. */
    @get:JvmName("annotationList")
    val annotations = ArrayList<Combination>()

    /** The text annotations. */
    @get:JvmName("textList")
    val texts = ArrayList<Support>()

    /** The materials. */
    @get:JvmName("decorationList")
    val decorations = ArrayList<Material>()
    @get:JvmName("profileList")
    val profiles = ArrayList<Section>()

    /** Every support, hinge and FEM location, gathered from the beams that hold them. */
    @get:JvmName("hingeList")
    val hinges: MutableList<Hinge>
        get() = beams.flatMapTo(ArrayList()) { it.supports }

    @get:JvmName("drawMainValue")
    @set:JvmName("putDrawMain")
    lateinit var drawMain: Beam2DDrawer
    val canvas: Beam2DDrawer
        get() = drawMain
    val drawing: Beam2DDrawer
        get() = drawMain
    var timestamp = System.currentTimeMillis()
    var filePath = ""
    /**
     * notifyChanged runs these on the main thread after each calculation.
     */
    val callbacks = ArrayList<() -> Unit>()
    var safetyFactor = 1.0

    // which results are drawn (kept with the structure)
    var showMoment = true
    var showNormal = false
    var showShear = false
    var showReactions = false
    var showRotation = false
    var normalized = false
    var showMomentStress = false
    var showNormalStress = false
    var showShearStress = false
    var showTotalStress = false
    var showSpanRatio = false
    var showDeformation = true
    var showDeflectionX = false
    var showDeflectionZ = false

    // the same switches under the names the structure file and the results screen use
    @set:JvmName("putSnapEnabled") var isSnapEnabled by ::showMoment
    /**
     * Like isSnapEnabled, each alias reads and writes the switch after "by". So isDirty and
     * showNormal are one value, and isIgnoreNextDrag and isShowSigmaM both share showMomentStress.
     */
    @set:JvmName("putDirty") var isDirty by ::showNormal
    @set:JvmName("putShowFrame") var isShowFrame by ::showShear
    @set:JvmName("putShowProfiles") var isShowProfiles by ::showReactions
    @set:JvmName("putShowGrid") var isShowGrid by ::showRotation
    @set:JvmName("putUpdating") var isUpdating by ::normalized
    @set:JvmName("putIgnoreNextDrag") var isIgnoreNextDrag by ::showMomentStress
    @set:JvmName("putShowSupports") var isShowSupports by ::showNormalStress
    @set:JvmName("putShowLoads") var isShowLoads by ::showShearStress
    @set:JvmName("putShowLabels") var isShowLabels by ::showTotalStress
    @set:JvmName("putShowBeams") var isShowBeams by ::showSpanRatio
    @set:JvmName("putShowHints") var isShowHints by ::showDeformation
    @set:JvmName("putShowHinges") var isShowHinges by ::showDeflectionX
    @set:JvmName("putShowNodes") var isShowNodes by ::showDeflectionZ
    var isShowSigmaM by ::showMomentStress

    /**
     * The property setters are renamed to put... so these names stay free; otherwise the JVM would
     * see two setSnapEnabled(boolean) methods. Each writes the same switch as its alias.
     */
    fun setSnapEnabled(value: Boolean) { showMoment = value }
    fun setDirty(value: Boolean) { showNormal = value }
    fun setShowFrame(value: Boolean) { showShear = value }
    fun setShowProfiles(value: Boolean) { showReactions = value }
    fun setShowGrid(value: Boolean) { showRotation = value }
    fun setUpdating(value: Boolean) { normalized = value }
    fun setIgnoreNextDrag(value: Boolean) { showMomentStress = value }
    fun setShowSupports(value: Boolean) { showNormalStress = value }
    fun setShowLoads(value: Boolean) { showShearStress = value }
    fun setShowLabels(value: Boolean) { showTotalStress = value }
    fun setShowBeams(value: Boolean) { showSpanRatio = value }
    fun setShowHints(value: Boolean) { showDeformation = value }
    fun setShowHinges(value: Boolean) { showDeflectionX = value }
    fun setShowNodes(value: Boolean) { showDeflectionZ = value }

    // selection and editing state
    val selectedBeams = ArrayList<Beam>()
    @set:JvmName("putSelectedNode")
    var selectedNode: Node? = null
    var selectedHinge: Hinge? = null
    var selectedText: Support? = null
    var selectedForce: ValleRio? = null
    var pendingForceType: Settings.ForceType? = null
    var pendingHingeType: Settings.ElementType? = null
    var pendingCreateType: Settings.CreateType? = null
    var editMode = EditMode.NONE
    var copyMode = CopyMode.NONE
    var selectMode = SelectMode.SM_SINGLE
    var selectionRect = Extent(0.0, 0.0, 0.0, 0.0)
    var pivotPoint: Point? = null
    var pivotScale = 0.0
    var lastAngle = 0.0

    private var insertBeam: Beam? = null
    private var insertAllowed = false
    private var moveSelection = false
    /**
     * Each selected beam's end positions at pointer down. Every drag step applies the whole offset
     * from these, not the step since the last event.
     */
    private val moveOrigins = HashMap<Beam, Pair<Point, Point>>()
    /**
     * Posts onto the main thread whichever thread builds the structure; it is made on first use.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Volatile because recalculateAsync and awaitCalculation read it, possibly from different
     * threads.
     */
    @Volatile private var calculation: Thread? = null

    init {
        // The drawer keeps the shared pixel size as it is; the screen that shows the structure
        // gives it a drawer of its own.
        drawMain = Beam2DDrawer(this, 800, 600, Beam2DDrawer.pixelSizeValue, SvgCanvas(this))
        loadCase = FemSolver(this, false)
    }

    /** The smallest box around all nodes, or a unit box around the origin when there are none. */
    val boundingRectangle: Bounds
        get() {
            // Texts count as points too, so the box also takes in the text annotations.
            val points = nodes + texts
            val box = Bounds()
            if (points.isEmpty()) {
                box.min.setXY(-1.0, -1.0)
                box.max.setXY(1.0, 1.0)
            } else {
                box.min.setXY(points.minOf { it.x }, points.minOf { it.y })
                box.max.setXY(points.maxOf { it.x }, points.maxOf { it.y })
            }
            return box
        }

    val bounds: Bounds
        get() = boundingRectangle

    // the lists and the drawer as the report reaches them
    fun getNodes(): List<Node> = nodes
    val mNodes: List<Node>
        get() = nodes
    fun setSelectedNode(node: Node?) {
        selectedNode = node
    }
    fun getBeams(): List<Beam> = beams
    fun getLoadCases(): List<FemSolver> = loadCases
    fun setLoadCase(case: FemSolver?) {
        loadCase = case
    }
    fun getAnnotations(): List<Combination> = annotations
    fun getTexts(): List<Support> = texts
    fun getDecorations(): List<Material> = decorations
    fun getProfiles(): List<Section> = profiles
    fun getHinges(): List<Hinge> = hinges
    fun getDrawMain(): Beam2DDrawer = drawMain
    fun setDrawMain(drawer: Beam2DDrawer) {
        drawMain = drawer
    }

    // the model as the main surface reaches it
    fun getFrame(): Beam2DDrawer = drawMain
    fun getSelection(): List<Beam> = selectedBeams
    val selectedBeam: Hinge?
        get() = selectedHinge

    fun hasSelectedItems(): Boolean =
        selectedHinge != null || selectedForce != null || selectedText != null

    fun clearSelection() {
        selectedBeams.clear()
        selectedNode = null
        selectedHinge = null
        selectedText = null
        selectedForce = null
    }

    /** Lets the beams share one node where several nodes lie on the same point. */
    fun mergeCoincidentNodes() {
        // Walks from the end, so removeAt(i) leaves the indices still to visit unchanged.
        for (i in nodes.indices.reversed()) {
            val node = nodes[i]
            val kept = nodes.firstOrNull { it !== node && Geometry.samePoint(it, node) } ?: continue
            // Only a node with a match at a lower index is merged, into the first such node. The
            // first node of each group stays.
            if (nodes.indexOf(kept) > i) continue
            for (beam in beams) {
                if (beam.pi !== node && beam.pj !== node) continue
                if (beam.pi === node) beam.pi = kept
                if (beam.pj === node) beam.pj = kept
                beam.registerListeners()
            }
            // The selection must not keep a node that has left the list.
            if (selectedNode === node) selectedNode = kept
            nodes.removeAt(i)
        }
    }

    /** Replaces the profiles that hold the same values by the first of them. */
    fun mergeEqualProfiles() {
        for (i in profiles.indices.reversed()) {
            val profile = profiles[i]
            val same = profiles.firstOrNull {
                // Every value is compared exactly, so profiles that differ in a single digit stay
                // apart.
                it !== profile && it.name == profile.name && it.area == profile.area &&
                    it.inertiaStrong == profile.inertiaStrong && it.inertiaWeak == profile.inertiaWeak &&
                    it.sectionModulus == profile.sectionModulus && it.shape == profile.shape
            } ?: continue
            // As with nodes, the first profile of each group is kept and the later ones are merged
            // into it.
            if (profiles.indexOf(same) > i) continue
            for (beam in beams) if (beam.profile === profile) beam.profile = same
            profiles.removeAt(i)
        }
    }

    /** Shows the whole structure on the drawer's surface. */
    fun fitToView() {
        val box = boundingRectangle
        // At least 1 so a single node or a straight line does not divide by zero. Example: a 10 by
        // 5 box on an 800 by 600 surface gives 0.6 * min(80, 120) = 48.
        val w = max(box.width, 1.0)
        val h = max(box.height, 1.0)
        drawMain.originX = (box.min.x + box.max.x) / 2
        drawMain.originY = (box.min.y + box.max.y) / 2
        // scaleRefValue belongs to the class, not this drawer, so this sets the zoom for every
        // drawer.
        Beam2DDrawer.scaleRefValue = 0.6 * min(drawMain.width / w, drawMain.height / h)
    }

    /** Draws the structure, the active load case's loads and its results. */
    fun draw() {
        drawMain.clearCanvas()
        if (Settings.showGrid) drawMain.drawGrid()
        // Later layers draw over earlier ones: nodes over beams, then texts, then loads and
        // results last.
        for (beam in beams) beam.draw(beam in selectedBeams)
        for (node in nodes) node.draw(node === selectedNode)
        for (text in texts) text.draw(text === selectedText)
        val case = loadCase
        if (case != null) {
            if (Settings.showLoads) for (load in case.loads) load.draw(load === selectedForce)
            // Results are drawn only for a finished calculation with no message and at least one
            // segment.
            if (Settings.showResults && !case.isRunning && case.message.isEmpty() && case.segments.isNotEmpty()) case.drawResults()
        }
        drawMain.flushCanvas()
    }

    fun refreshView() = draw()

    fun notifyChanged() {
        // Iterates a copy, so a callback may add or remove callbacks without breaking the loop.
        for (callback in ArrayList(callbacks)) callback()
    }

    /**
     * Calculates the active load case on a background thread, then tells the callbacks on the
     * main thread. A calculation still running is cancelled first.
     */
    fun recalculateAsync() {
        val case = loadCase ?: return
        // Waits for the old thread to end before the flag is cleared. That way it cannot miss the
        // cancel, and the new thread does not start cancelled.
        calculation?.let { drawMain.getGlobal().setCancelled(true); it.join() }
        drawMain.getGlobal().setCancelled(false)
        calculation = Thread {
            // Locked on the structure, so calculations started here never run calculate at the
            // same time.
            synchronized(this) { case.calculate() }
            // The callbacks run on the main thread, where view updates are allowed.
            handler.post { notifyChanged() }
        }.also { it.start() }
    }

    /** Waits for a calculation started by [recalculateAsync]. */
    fun awaitCalculation() {
        calculation?.join()
    }

    // ===== touch handling, called by the drawer =====

    private val tolerance: Double
        get() = 20.0 * Beam2DDrawer.pixelSizeValue

    private fun nearestBeam(point: Point): Beam? {
        // Hidden beams are never picked.
        val beam = beams.filter { it.isVisible }.minByOrNull { it.getDistanceToPoint(point) } ?: return null
        return if (beam.getDistanceToPoint(point) <= tolerance) beam else null
    }

    /** Pointer down: places what is pending, or selects the item under the pointer. */
    fun updateSelection() {
        val point = Point(drawMain.startExactPoints[0])
        val zoom = Beam2DDrawer.scaleRefValue
        insertBeam = null
        insertAllowed = false
        moveSelection = false
        // In move mode a press only starts a pan; dragTo does the panning.
        if (editMode == EditMode.MOVE) return
        if (selectMode == SelectMode.SM_RECTANGLE) {
            // The rectangle starts as a point and grows in dragTo.
            selectionRect = Extent(point.x, point.y, point.x, point.y)
            return
        }
        val hingeType = pendingHingeType
        if (hingeType != null) {
            // With no beam near, the pending type stays set, so the next press tries again.
            val beam = nearestBeam(point) ?: return
            pendingHingeType = null
            clearSelection()
            val hinge = Hinge(this, beam)
            hinge.type = hingeType
            // Clamped, so a press beyond an end places the hinge at that end.
            hinge.position = Geometry.projectionRatio(beam.pi, beam.pj, point, true)
            selectedHinge = hinge
            return
        }
        val forceType = pendingForceType
        if (forceType != null) {
            val beam = nearestBeam(point) ?: return
            val case = loadCase ?: return
            pendingForceType = null
            clearSelection()
            val load = ValleRio(beam, case)
            load.type = forceType
            load.start = Geometry.projectionRatio(beam.pi, beam.pj, point, true)
            selectedForce = load
            return
        }
        if (pendingCreateType == Settings.CreateType.atText) {
            pendingCreateType = null
            clearSelection()
            val text = Support(this)
            text.setFrom(drawMain.startPoints[0])
            selectedText = text
            return
        }
        if (copyMode == CopyMode.COPY_TO_BEAM) {
            // Copy takes one press and then turns off, even when no beam is hit. Trim below does
            // the same.
            copyMode = CopyMode.NONE
            val target = nearestBeam(point) ?: return
            for (beam in ArrayList(selectedBeams)) if (beam !== target) beam.propagateTo(target, true, true)
            return
        }
        if (editMode == EditMode.TRIM) {
            editMode = EditMode.NONE
            val target = nearestBeam(point) ?: return
            // Trims only when exactly one beam other than the target is selected.
            if (selectedBeams.size == 1 && selectedBeams[0] !== target) selectedBeams[0].trimTo(target)
            return
        }
        // Hit order is hinge, load, text, node, then beam; the first one found wins.
        val hinge = hinges.filter { it.distanceTo(point, zoom) <= tolerance }.minByOrNull { it.distanceTo(point, zoom) }
        val load = loadCase?.findForceAt(point, zoom)
        val text = texts.firstOrNull { it.isHit(point) || it.distanceTo(point) * zoom <= tolerance }
        val node = nodes.firstOrNull { it.isNear(point, zoom) }
        val beam = nearestBeam(point)
        // Pressing an already selected beam keeps the whole selection and drags it as a group.
        // Pressing any other beam replaces the selection.
        val keepBeams = beam != null && beam in selectedBeams
        val kept = ArrayList(selectedBeams)
        clearSelection()
        when {
            hinge != null -> { selectedHinge = hinge; hinge.dragRotation = hinge.isNearPoint(point) }
            load != null -> selectedForce = load
            text != null -> { selectedText = text; text.snap = text.isHit(point) }
            node != null -> selectedNode = node
            beam != null -> {
                beam.position = Geometry.projectionRatio(beam.pi, beam.pj, point, true)
                if (keepBeams) selectedBeams.addAll(kept) else selectedBeams.add(beam)
                moveSelection = keepBeams
                moveOrigins.clear()
                // Copies of the ends, so later drags measure from where the press began.
                for (b in selectedBeams) moveOrigins[b] = Pair(Point(b.pi), Point(b.pj))
                drawMain.firstMarker.setFrom(beam.pi)
                drawMain.secondMarker.setFrom(beam.pj)
            }
            else -> insertAllowed = true
        }
    }

    /** Pointer move: draws a new beam, drags the selected item, or pans in move mode. */
    fun dragTo(x: Int, y: Int) {
        val current = drawMain.currentPoints[0]
        if (editMode == EditMode.MOVE) {
            // Screen y grows downward while world y grows upward, hence the opposite signs.
            drawMain.originX -= (drawMain.currentScreenPoint.x - drawMain.previousScreenPoint.x) / Beam2DDrawer.scaleRefValue
            drawMain.originY += (drawMain.currentScreenPoint.y - drawMain.previousScreenPoint.y) / Beam2DDrawer.scaleRefValue
            return
        }
        if (selectMode == SelectMode.SM_RECTANGLE) {
            val start = drawMain.startPoints[0]
            // Min and max keep the rectangle valid whatever the drag direction. The selection is
            // rebuilt on every move.
            selectionRect = Extent(min(start.x, current.x), min(start.y, current.y), max(start.x, current.x), max(start.y, current.y))
            selectedBeams.clear()
            for (beam in beams) {
                if (Geometry.isSegmentInside(beam.pi, beam.pj, selectionRect)) selectedBeams.add(beam)
            }
            return
        }
        drawMain.isDragging = true
        val hinge = selectedHinge
        val load = selectedForce
        val text = selectedText
        val node = selectedNode
        when {
            hinge != null -> hinge.dragTo(current)
            load != null -> load.drag(drawMain.startPoints[0], current)
            text != null -> text.updateAngle(current)
            node != null -> node.setFrom(current)
            moveSelection -> {
                val dx = current.x - drawMain.startPoints[0].x
                val dy = current.y - drawMain.startPoints[0].y
                for (beam in selectedBeams) {
                    val (start, end) = moveOrigins[beam] ?: continue
                    beam.moveBy(start, end, dx, dy)
                }
            }
            insertAllowed -> {
                var beam = insertBeam
                if (beam == null) {
                    beam = Beam(this)
                    // The new beam starts at the press and its far end follows the pointer; either
                    // end may snap to another beam.
                    beam.pi.setFrom(snapped(drawMain.startExactPoints[0], drawMain.startPoints[0], beam, beam.pi))
                    insertBeam = beam
                    selectedBeams.clear()
                    selectedBeams.add(beam)
                }
                beam.pj.setFrom(snapped(drawMain.currentExactPoints[0], current, beam, beam.pj))
            }
        }
    }

    /**
     * The snap point of another beam near the pointer at [exact], else the grid point [onGrid]:
     * with n snap points (Settings.snapPointsCount), each beam has them at the whole fractions
     * 1/(n+1) of its length. An [end] on a snap point lies on that beam (Node.beam and
     * Node.distance), so the calculation joins the two beams there.
     */
    private fun snapped(exact: Point, onGrid: Point, drawn: Beam, end: Node): Point {
        val n = Settings.snapPointsCount
        // Cleared first, so an end that no longer snaps loses its earlier beam.
        end.beam = null
        for (beam in beams) {
            if (beam === drawn) continue
            for (k in 1..n) {
                // Example: n = 3 gives snap points at 0.25, 0.5 and 0.75 of each other beam; n = 0
                // gives none.
                val snapPoint = beam.pointAt(k.toDouble() / (n + 1))
                if (Geometry.distance(snapPoint, exact) * Beam2DDrawer.scaleRefValue <= tolerance) {
                    end.beam = beam
                    end.distance = k.toDouble() / (n + 1)
                    return snapPoint
                }
            }
        }
        return onGrid
    }

    /** Starts a new beam at the last pointer position, as the presenter's selection command asks. */
    fun beginInsertBeam(selected: Boolean, additive: Boolean) {
        if (!additive) clearSelection()
        insertAllowed = selected
    }

    /** Two-finger zoom around [center], by the ratio of the pointer distances. */
    fun zoomAroundPoint(center: Point, startDistance: Double, currentDistance: Double) {
        // A zero or negative distance would make the scale zero, infinite or negative.
        if (startDistance <= 0.0 || currentDistance <= 0.0) return
        val oldScale = Beam2DDrawer.scaleRefValue
        val newScale = oldScale * currentDistance / startDistance
        // Moves the origin so the world point under center stays where it was on screen. Example:
        // old scale 1, new scale 2, center.x 10 and origin 0 give a new origin of 5.
        drawMain.originX = center.x - (center.x - drawMain.originX) * oldScale / newScale
        drawMain.originY = center.y - (center.y - drawMain.originY) * oldScale / newScale
        Beam2DDrawer.scaleRefValue = newScale
    }

    /** Pointer up: a new beam without length is dropped; the structure is then recalculated. */
    fun onMouseUp(x: Int, y: Int) {
        drawMain.isDragging = false
        val beam = insertBeam
        insertBeam = null
        insertAllowed = false
        moveSelection = false
        // A rectangle selection lasts one gesture, and its release does not recalculate.
        if (selectMode == SelectMode.SM_RECTANGLE) {
            selectMode = SelectMode.SM_SINGLE
            return
        }
        if (beam != null) {
            // A new beam whose ends lie within the same-point tolerance has no length and is
            // removed.
            if (Geometry.samePoint(beam.pi, beam.pj)) {
                selectedBeams.remove(beam)
                beam.remove()
            }
        }
        // Runs after every other release, a plain selection included.
        recalculateAsync()
    }
}
