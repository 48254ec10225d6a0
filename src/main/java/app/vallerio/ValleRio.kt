/*
 * Models one load placed on a beam within one load case, and lets the user edit it by pointer. The
 * load can be a point force, a moment, a distributed load, a temperature load or an elongation.
 * Its position is held as start and length ratios of the beam, rounded to four decimals and
 * clamped. The hit tests decide whether a pointer touches the load, and all but isHitAbove and
 * isHitBeside clear the rotating flag. drag then moves, stretches or turns the load, depending on
 * which drag flag the caller has set. draw renders the load through the beam's structure's
 * drawMain, using scale values from Beam2DDrawer.Companion.
 */
package app.vallerio

import app.design.Colors
import app.common.Geometry
import app.design.Settings
import app.design.Settings.ForceType
import app.drawing.Beam2DDrawer
import app.style.Pen
import app.json.structure.Point
import app.json.structure.Units
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Each new load adds itself to its load case's list in the constructor, so creating a ValleRio
 * always changes that list. The copy methods below depend on this and do not add the copy again.
 */
class ValleRio(mBeam: Beam, mLoadCase: FemSolver): LoadValues() {

    /**
     * All geometry is derived from this beam: positions run from beam.pi (ratio 0) to beam.pj
     * (ratio 1).
     */
    val beam: Beam = mBeam
    /**
     * Only the constructor adds the load to loads. If this is later set to another case, the load
     * stays in the first case's list. getPrevious and getNext then search the new list, and both
     * return null if the load is not in it.
     */
    var loadCase: FemSolver = mLoadCase

    /**
     * Backing value for start, as a fraction of the beam length in 0..1. It is only written
     * through the start setter, which rounds and clamps it.
     */
    private var startRatio = 0.0
    /**
     * The start branch of drag adds the pointer's travel along the beam to this value. It must
     * therefore hold the load's start ratio from the moment the press began.
     */
    var dragStartRatio = 0.0
    /**
     * Backing value for length, as a fraction of the beam. The setter keeps start + length at or
     * below 1, measured against the start at the time of the set.
     */
    private var lengthRatio = 0.0
    /**
     * drag tests isDraggingEnd first, then isDraggingStart, then rotating. If none of them is set,
     * drag moves the load.
     */
    var isDraggingEnd = false
    var isDraggingStart = false
    /**
     * Cleared by isHitOnLine, isHitSymbol and, for spanning types, by isHitSymbolAtPoint. Set by
     * setRotatingFlag. Read by drag, and passed to drawDimension by draw.
     */
    private var rotating = false
    /**
     * When set, draw writes a warning text at the load's start point.
     */
    private var duplicate = false
    /**
     * When true, angle is measured on its own. When false, angle is added to the beam's angle (see
     * effectiveAngle).
     */
    var isAbsoluteAngle = false

    /**
     * Reused by every draw call. Its stroke and width are reset at the start of each call.
     */
    private val paint: Pen = Pen()
    var label: String = ""
    var type = ForceType.ftForce
    /**
     * With the default relative mode, PI/2 places the load at a quarter turn from the beam's
     * direction.
     */
    var angle = Math.PI / 2
    /**
     * startPoint returns this same object each time. A caller that keeps the returned Point sees
     * it overwritten by the next read of startPoint.
     */
    private val scratchPoint = Point()

    init {
        // Registers the load in its case. This is why copyToBeam and copyToLoadCase add nothing
        // after construction.
        loadCase.loads.add(this)
    }

    /**
     * Returns the rounded ratio from the start getter, not the raw startRatio field.
     */
    fun getStart(): Double = start

    val previous: ValleRio?
        get() = getPrevious()

    val next: ValleRio?
        get() = getNext()

    /**
     * The length property's getter is renamed to lengthValueRatio below, so this function can keep
     * the JVM name getLength.
     */
    fun getLength(): Double = length

    /**
     * Renamed for the JVM so it does not clash with the getStart() function above.
     */
    @get:JvmName("startValueRatio")
    var start: Double
        get() = Math.rint(startRatio * 10000) / 10000
        set(value) {
            // Rounds to four decimals. For example, 0.123456 becomes 1234.56, rint gives 1235, and
            // the result is 0.1235. The clamps then turn −0.2 into 0.0 and 1.3 into 1.0. The
            // setter does not look at length, so start + length can exceed 1 until length is set
            // again.
            startRatio = Math.rint(value * 10000) / 10000
            startRatio = Math.min(startRatio, 1.0)
            startRatio = Math.max(startRatio, 0.0)
        }

    @get:JvmName("lengthValueRatio")
    var length: Double
        get() = Math.rint(lengthRatio * 10000) / 10000
        set(value) {
            // Same four-decimal rounding and 0..1 clamp as start.
            lengthRatio = Math.rint(value * 10000) / 10000
            lengthRatio = Math.min(lengthRatio, 1.0)
            lengthRatio = Math.max(lengthRatio, 0.0)
            // Limits the span to the rest of the beam. With start 0.7, a value of 0.5 becomes 0.3.
            // start must therefore be set before length for this clamp to use the right bound.
            lengthRatio = min(lengthRatio, 1 - start)
        }

    val startPoint: Point
        get() {
            // Linear interpolation between the beam's end points. With pi at (0,0), pj at (10,0)
            // and start 0.25, the result is (2.5, 0).
            scratchPoint.setXY(
                beam.pi.x + (beam.pj.x - beam.pi.x) * start,
                beam.pi.y + (beam.pj.y - beam.pi.y) * start)
            return scratchPoint
        }

    /**
     * For example, with beam.angle 0.5 in relative mode and angle PI/2, the result is 0.5 + PI/2.
     * In absolute mode the beam's angle is ignored.
     */
    val effectiveAngle: Double
        get() = if (isAbsoluteAngle) angle else beam.angle + angle

    private fun copyStateTo(other: ValleRio) {
        // On a freshly built copy, start is still 0. So the clamp to 1 − start does not cut the
        // copied length. The start set on the next line does not check length.
        other.length = length
        other.start = start
        other.angle = angle
        other.isAbsoluteAngle = isAbsoluteAngle
        other.startValue = startValue
        other.endValue = endValue
        other.endTemperature = endTemperature
        other.startTemperature = startTemperature
        other.type = type
    }

    /**
     * Converts stored values to display units through the Units factors. fromStart picks the start
     * or end value only for distributed and temperature loads. Elongation is multiplied by 1000
     * before millimeterFactor. Force and moment always use startValue. Any other type gives 0.
     */
    fun getMagnitude(fromStart: Boolean): Double = when (type) {
        ForceType.ftDistributed -> (if (fromStart) startValue else endValue) * Units.lineLoadFactor
        ForceType.ftTemperature -> (if (fromStart) startTemperature else endTemperature) * Units.temperatureFactor
        ForceType.ftElongation -> elongation * 1000 * Units.millimeterFactor
        ForceType.ftForce -> startValue * Units.kiloForceFactor
        ForceType.ftMoment -> startValue * Units.kiloMomentFactor
        else -> 0.0
    }

    /**
     * aPointDown is where the press began; thisPointMove is the current pointer position. Exactly
     * one branch runs per call, chosen by the flags in the order isDraggingEnd, isDraggingStart,
     * rotating, then plain move.
     */
    fun drag(aPointDown: Point, thisPointMove: Point) {
        if (isDraggingEnd) {
            // Only spanning types (distributed, temperature, elongation) can be stretched. For
            // point forces and moments, an end drag does nothing.
            if (arrayOf(ForceType.ftDistributed, ForceType.ftTemperature, ForceType.ftElongation).contains(type)) {
                // The pointer's ratio along the beam minus start gives the new span. The length
                // setter then rounds it and clamps it to 0..1−start.
                length = Geometry.ratioAlongBeam(beam.pi, beam.pj, thisPointMove, true) - start
                // A span of exactly 1 is not snapped, so a full-length load stays full length.
                if (length < 1.0) {
                    // snap is the number of steps per unit of ratio. With beam.length 5 and
                    // lengthFactor() returning 1, snap is 100, so 0.3437 rounds to 0.34.
                    val snap = beam.length * Units.lengthFactor() * 20
                    length = Math.rint(length * snap) / snap
                }
            }
        } else if (isDraggingStart) {
            if (arrayOf(ForceType.ftDistributed, ForceType.ftTemperature, ForceType.ftElongation).contains(type)) {
                // This local startRatio shadows the private field of the same name. The field
                // changes only through the start setter on the line below.
                val startRatio = Geometry.ratioAlongBeam(beam.pi, beam.pj, aPointDown, true)
                val endRatio = Geometry.ratioAlongBeam(beam.pi, beam.pj, thisPointMove, true)
                // The start moves by the pointer's travel. With dragStartRatio 0.2, a press at 0.3
                // and the pointer now at 0.45, start becomes 0.35.
                start = dragStartRatio + (endRatio - startRatio)
                // A start of 0 is left unsnapped.
                if (start > 0) {
                    val snap = beam.length * Units.lengthFactor() * 20
                    start = Math.rint(start * snap) / snap
                    // The start setter only clamps to 0..1. This line keeps the load's end on the
                    // beam when the start moves.
                    start = Math.min(start, 1 - length)
                }
            }
        } else if (rotating) {
            // Only point forces and distributed loads can be turned.
            if (arrayOf(ForceType.ftForce, ForceType.ftDistributed).contains(type)) {
                var num = 0.0
                val toAngle: Double = Geometry.angleBetween(startPoint, thisPointMove)
                val effectiveAngle = effectiveAngle
                // effectiveAngle − angle is beam.angle in relative mode and 0 in absolute mode. So
                // the stored angle becomes the pointer direction in the load's own frame. For
                // example, with beam.angle 0.3 and toAngle 1.2, the new angle is 0.9.
                angle = toAngle - (effectiveAngle - angle)
                // For a negative startValue, half a turn is taken off the angle. num stays 0, so
                // positive loads are unchanged.
                angle -= if (startValue < 0) Math.PI else num
                // snap the angle to 5 degree steps
                angle = Math.rint(angle * 11.459155902616464) / 11.459155902616464
            }
        } else {
            // The old end is saved before start changes. A spanning load therefore keeps its end
            // fixed and changes its span. For example, with start 0.2 and length 0.5 (end 0.7),
            // moving to 0.4 leaves length 0.3.
            val end = (start + length)
            start = Geometry.ratioAlongBeam(beam.pi, beam.pj, thisPointMove, true)

            // Loads placed exactly on an end of the beam (0 or 1) are not snapped.
            if (start > 0.0 && start < 1.0) {
                val snap = beam.length * Units.lengthFactor() * 20
                start = Math.rint(start * snap) / snap
            }
            if (arrayOf(ForceType.ftDistributed, ForceType.ftTemperature, ForceType.ftElongation).contains(type)) {
                // If the new start passes the old end, the negative span is clamped to 0 by the
                // length setter.
                length = end - start
            }
        }
    }

    /**
     * Neighbours are found by position in the load case's list. The first item has no previous
     * neighbour and the last has no next one. A load not in the list (indexOf -1) has neither.
     */
    @JvmName("previousLoad")
    fun getPrevious(): ValleRio? {
        val p = loadCase.loads.indexOf(this)
        return if (p > 0) loadCase.loads[p - 1] else null
    }

    @JvmName("nextLoad")
    fun getNext(): ValleRio? {
        val p = loadCase.loads.indexOf(this)
        // The check p ≤ size − 2 guarantees that p + 1 is a valid index.
        return if (p >= 0 && p <= loadCase.loads.size - 2) loadCase.loads[p + 1] else null
    }

    /**
     * Linear interpolation of the raw values over the span, with no unit factors applied. With
     * start 0.2, length 0.4, startValue 10 and endValue 30, the value at 0.4 is 10 + 20 / 0.4 ×
     * 0.2 = 20.
     */
    fun getValueAt(atRatio: Double): Double = startValue + (endValue - startValue) / length * (atRatio - start)

    fun isHit(aPoint: Point): Boolean {
        // A load is never hit when its beam is hidden, when the beam is not valid, or when the
        // beam's structure is showing a different load case.
        if (!beam.isVisible) {
            return false
        }

        if (!beam.isValid || beam.structure.loadCase !== loadCase) {
            return false
        }

        // The tests short-circuit in this order, so isHitOnLine, which clears rotating, always
        // runs first. Any exception thrown by a test counts as a miss.
        return try {
            isHitOnLine(aPoint) ||
                    isHitSymbol(aPoint) ||
                    isHitBeside(aPoint) ||
                    isHitAbove(aPoint) ||
                    isHitSymbolAtPoint(aPoint)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Tests the arrow drawn at the load's end point (ratio start + length). Point forces and
     * moments never match here.
     */
    fun isHitSymbol(aPoint: Point): Boolean {
        rotating = false
        // In every hit test, a distance in drawing units is multiplied by scaleRefValue and
        // compared with a multiple of pixelSizeValue.
        val scale = Beam2DDrawer.Companion
        return when (type) {
            ForceType.ftDistributed -> {
                val maxWLoad = loadCase.maxForceMagnitude
                // Arrow length is the value's share of the case maximum times loadScale,
                // lengthened by 10%. For example, endValue 5, maximum 10 and loadScale 2 give 1.1.
                val arrowLength = (endValue / maxWLoad * beam.structure.drawMain.loadScale) * 1.1
                val pt = beam.pointAt(start + length)
                val pt1 = Point(Geometry.rotatePoint(pt, pt.x, pt.y - arrowLength, effectiveAngle + Math.PI / 2))
                val e = Geometry.distanceToSegment(pt, pt1, aPoint)
                e * scale.scaleRefValue <= scale.pixelSizeValue * 20
            }
            ForceType.ftTemperature -> {
                val maxTLoad = loadCase.maxTemperatureLoad
                val scaleTLoad = beam.structure.drawMain.loadScale
                // For temperature, the start value's arrow points to one side (+PI/2) and the end
                // value's arrow to the other side (−PI/2). Both start at the load's end point, and
                // the test measures the distance to the segment between their tips.
                var arrowLength = (abs(startTemperature) / maxTLoad * scaleTLoad) * 1.1
                val pt = beam.pointAt(start + length)
                val pt1 = Point(Geometry.rotatePoint(pt, pt.x, pt.y - arrowLength, effectiveAngle + Math.PI / 2))
                arrowLength = (abs(endTemperature) / maxTLoad * scaleTLoad) * 1.1
                val pt2 = Point(Geometry.rotatePoint(pt, pt.x, pt.y - arrowLength, effectiveAngle - Math.PI / 2))
                var e = Geometry.distanceToSegment(pt1, pt2, aPoint)
                e *= scale.scaleRefValue
                e <= scale.pixelSizeValue * 20
            }
            ForceType.ftElongation -> {
                val maxELoad = loadCase.maxElongation
                val scaleELoad = beam.structure.drawMain.loadScale
                val arrowLength = (abs(elongation) / maxELoad * scaleELoad) * 1.1
                val pt = beam.pointAt(start + length)
                val pt1 = Point(Geometry.rotatePoint(pt, pt.x, pt.y - arrowLength, effectiveAngle + Math.PI / 2))
                var e = Geometry.distanceToSegment(pt, pt1, aPoint)
                e *= scale.scaleRefValue
                e <= scale.pixelSizeValue * 20
            }
            else -> false
        }
    }

    /**
     * Tests the line that joins the value tips at the start and end of a span. It checks
     * visibility itself because it is public and can be called without isHit.
     */
    fun isHitSymbolAtPoint(aPoint: Point): Boolean {
        if (!beam.isVisible) {
            return false
        }
        val scale = Beam2DDrawer.Companion
        return when (type) {
            ForceType.ftDistributed -> {
                rotating = false
                val maxWLoad: Double = loadCase.maxForceMagnitude
                val scaleWLoad = beam.structure.drawMain.loadScale
                var arrowLength = startValue / maxWLoad * scaleWLoad * 1.1
                val pt: Point = startPoint
                var pt1 = Point(Geometry.rotatePoint(pt, pt.x, pt.y - arrowLength, effectiveAngle + Math.PI / 2))
                arrowLength = endValue / maxWLoad * scaleWLoad * 1.1
                val pt2 = beam.pointAt(start + length)
                val pt3 = Point(Geometry.rotatePoint(pt2, pt2.x, pt2.y - arrowLength, effectiveAngle + Math.PI / 2))
                val d = Geometry.distanceToSegment(pt1, pt3, aPoint)
                d * scale.scaleRefValue <= scale.pixelSizeValue * 20
            }
            ForceType.ftTemperature -> {
                rotating = false
                val maxTLoad = loadCase.maxTemperatureLoad
                val scaleTLoad = beam.structure.drawMain.loadScale
                var arrowLength = abs(startTemperature) / maxTLoad * scaleTLoad * 1.1
                val pt: Point = startPoint
                val pt1 = Point(Geometry.rotatePoint(pt, pt.x, pt.y - arrowLength, effectiveAngle + Math.PI / 2))
                val pt2 = beam.pointAt(start + length)
                // Both ends use the start temperature's length, as does the matching line drawn in
                // draw.
                val pt3 = Point(Geometry.rotatePoint(pt2, pt2.x, pt2.y - arrowLength, effectiveAngle + Math.PI / 2))
                var d = Geometry.distanceToSegment(pt1, pt3, aPoint)
                d *= scale.scaleRefValue

                arrowLength = abs(endTemperature) / maxTLoad * scaleTLoad * 1.1
                val pt4 = Point(Geometry.rotatePoint(pt, pt.x, pt.y - arrowLength, effectiveAngle - Math.PI / 2))
                val pt5 = Point(Geometry.rotatePoint(pt2, pt2.x, pt2.y - arrowLength, effectiveAngle - Math.PI / 2))
                val e = Geometry.distanceToSegment(pt4, pt5, aPoint)
                // Counts as a hit if the pointer is close enough to either the upper line or the
                // lower line.
                min(d, e * scale.scaleRefValue) <= scale.pixelSizeValue * 20
            }
            ForceType.ftElongation -> {
                rotating = false
                val maxELoad = loadCase.maxElongation
                val scaleELoad = beam.structure.drawMain.loadScale
                val arrowLength = abs(elongation) / maxELoad * scaleELoad * 1.1
                val pt: Point = startPoint
                val pt1 = Point(Geometry.rotatePoint(pt, pt.x, pt.y - arrowLength, effectiveAngle + Math.PI / 2))
                val pt2 = beam.pointAt(start + length)
                val pt3 = Point(Geometry.rotatePoint(pt2, pt2.x, pt2.y - arrowLength, effectiveAngle + Math.PI / 2))
                val d = Geometry.distanceToSegment(pt1, pt3, aPoint)
                d * scale.scaleRefValue <= scale.pixelSizeValue * 20
            }
            else -> false
        }
    }

    /**
     * Applies only to the load currently selected in the structure. It tests two points beyond the
     * arrow tip, offset 5 units to each side.
     */
    private fun isHitAbove(aPoint: Point): Boolean {
        if (beam.structure.selectedForce !== this) {
            return false
        }

        if (arrayOf(ForceType.ftForce, ForceType.ftDistributed, ForceType.ftTemperature).contains(type)) {
            // A zero endValue falls back to startValue. So start 4 with end 0 gives 4, and start 4
            // with end 6 gives 6.
            val force = max(startValue, if (endValue != 0.0) endValue else startValue)
            val length = beam.structure.drawMain.loadScale * force / loadCase.maxForceMagnitude
            val scale = Beam2DDrawer.Companion
            val pt = startPoint
            val pt2 = Point(
                Geometry.rotatePoint(
                    pt, pt.x + length + scale.unitScale * 60, pt.y - scale.unitScale * 5, effectiveAngle
                )
            )
            val pt3 = Point(
                Geometry.rotatePoint(
                    pt, pt.x + length + scale.unitScale * 60, pt.y + scale.unitScale * 5, effectiveAngle
                )
            )
            val d = min(Geometry.distance(pt2, aPoint), Geometry.distance(pt3, aPoint))

            if (d * scale.scaleRefValue <= scale.pixelSizeValue * 20) {
                return true
            }
        }
        return false
    }

    fun isHitBeside(aPoint: Point): Boolean {
        if (beam.structure.selectedForce !== this) {
            return false
        }

        if (arrayOf(ForceType.ftForce, ForceType.ftDistributed).contains(type)) {
            val scale = Beam2DDrawer.Companion
            val length = beam.structure.drawMain.loadScale * startValue / loadCase.maxForceMagnitude * 1.5
            val pt = startPoint
            val pt2 = Point(
                Geometry.rotatePoint(
                    pt, pt.x + length + scale.unitScale * 40, pt.y, effectiveAngle
                )
            )

            if (Geometry.distance(pt2, aPoint) * scale.scaleRefValue <= scale.pixelSizeValue * 30) {
                return true
            }
        }
        return false
    }

    private fun isHitOnLine(aPoint: Point): Boolean {
        val pt = startPoint
        var pt1: Point
        var pt2: Point
        var e = 0.0
        rotating = false
        val scale = Beam2DDrawer.Companion
        val dLS = beam.structure.drawMain.loadScale
        if (arrayOf(ForceType.ftForce, ForceType.ftDistributed).contains(type)) {
            // For forces and distributed loads, this is the stem of the arrow at the start point,
            // scaled and lengthened like the other tests.
            val arrowLength = (startValue / loadCase.maxForceMagnitude) * dLS * 1.1
            pt1 = Point(Geometry.rotatePoint(pt, pt.x, pt.y - arrowLength, effectiveAngle + Math.PI / 2))
            e = Geometry.distanceToSegment(pt, pt1, aPoint) * scale.scaleRefValue
            return e <= scale.pixelSizeValue * 20
        } else if (type == ForceType.ftTemperature) {
            val maxTLoad = loadCase.maxTemperatureLoad
            var arrowLength = abs(startTemperature) / maxTLoad * dLS * 1.1
            pt1 = Point(Geometry.rotatePoint(pt, pt.x, pt.y - arrowLength, effectiveAngle + Math.PI / 2))
            arrowLength = abs(endTemperature) / maxTLoad * dLS * 1.1
            pt2 = Point(Geometry.rotatePoint(pt, pt.x, pt.y - arrowLength, effectiveAngle - Math.PI / 2))
            e = Geometry.distanceToSegment(pt1, pt2, aPoint) * scale.scaleRefValue
            return e <= scale.pixelSizeValue * 20
        } else if (type == ForceType.ftElongation) {
            val arrowLength = abs(elongation) / loadCase.maxElongation * dLS * 1.1
            pt1 = Point(Geometry.rotatePoint(pt, pt.x, pt.y - arrowLength, effectiveAngle + Math.PI / 2))
            e = Geometry.distanceToSegment(pt, pt1, aPoint) * scale.scaleRefValue
            return e <= scale.pixelSizeValue * 20
        } else if (type == ForceType.ftMoment) {
            // The side test compares the pointer's direction from the start point with the beam's
            // direction. A positive moment is hit only within a quarter turn of the beam's
            // direction, and a negative one only on the opposite side.
            val gamma = Geometry.angleBetween(pt, aPoint)
            val beta: Double = abs(Geometry.normalizeAngle(gamma - beam.angle))

            if (startValue > 0 && beta < Math.PI / 2 || startValue < 0 && beta > Math.PI / 2) {
                // This is the same radius as the arc in draw. With startValue 10, maximum 10 and
                // dLS 2, the radius is 1. A pointer at distance 1.05 then scores 0.05 ×
                // scaleRefValue.
                val mLength = abs(startValue * 0.5 / loadCase.maxForceMagnitude * dLS)
                e = Geometry.distance(pt, aPoint)
                e = abs(e - mLength) * scale.scaleRefValue
                if (e <= scale.pixelSizeValue * 20) {
                    return true
                }
            }
        }
        return false
    }

    fun setDuplicateFlag(value: Boolean) {
        duplicate = value
    }

    fun copyToBeam(copyToBeam: Beam): ValleRio {
        // Builds a new load on another beam in the same case. The constructor has already added it
        // to the list. label and the editing flags are not part of copyStateTo.
        val vallerio = ValleRio(copyToBeam, loadCase)
        copyStateTo(vallerio)
        return vallerio
    }

    fun copyToLoadCase(copyToLoadcase: FemSolver): ValleRio {
        // Builds a new load on the same beam in another case. The constructor adds it to that
        // case's list.
        val vallerio = ValleRio(beam, copyToLoadcase)
        copyStateTo(vallerio)
        return vallerio
    }

    fun draw(isSelected: Boolean) {
        if (!beam.isVisible) {
            return
        }

        // The case check comes first, so a selected load from another case is still drawn in the
        // disabled color.
        val color = when {
            beam.structure.loadCase !== loadCase ->
                Colors.disabledColor
            isSelected -> Colors.selectionColor
            else -> Colors.colorForces
        }

        val scale = Beam2DDrawer.Companion
        paint.setStroke(255, color, scale.pixelSizeValue)
        paint.width = Settings.defaultTextSize.toFloat()

        // Any exception stops the rest of this drawing silently. Parts already drawn stay on
        // screen.
        try {
            val drawer = this.beam.structure.drawMain
            val effAngle = effectiveAngle

            // start point on the beam
            val pt = beam.pointAt(start)

            if (duplicate) {
                paint.width = (Settings.defaultTextSize * 2).toFloat()
                paint.setColor(Colors.warningColor)
                drawer.drawTextAt("duplicate", pt, effAngle, paint)
                // Restores the width doubled just above, so the labels that follow use the normal
                // size.
                paint.width = Settings.defaultTextSize.toFloat()
            }

            // Drawing length per unit of value. The largest load in the case is drawn loadScale
            // long.
            val wLoadScale = drawer.loadScale / loadCase.maxForceMagnitude
            val startLength = startValue * wLoadScale

            // draw chainage dims
            if (isSelected && !Settings.printMode) {
                val offset = drawer.loadScale + 10.0 / scale.scaleRefValue * scale.pixelSizeValue
                if (start > 0) {
                    // Dimension from the beam's start to the load. The lines below then show the
                    // span and the remainder of the beam for spanning types, or only the remainder
                    // for the others.
                    drawer.drawScaleBar(beam.pi, beam.length * start, beam.angle, offset)
                }
                if (start < 1.0) {
                    if (type == ForceType.ftDistributed || type == ForceType.ftTemperature) {
                        drawer.drawScaleBar(pt, beam.length * length, beam.angle, offset)
                        val pt2 = beam.pointAt(start + length)
                        drawer.drawScaleBar(pt2, beam.length * (1 - (start + length)), beam.angle, offset)
                    } else {
                        drawer.drawScaleBar(pt, beam.length * (1 - start), beam.angle, offset)
                    }
                }
            }

            // This local shadows the property. From here on, length is a real distance along the
            // beam and this.length is the ratio.
            var length: Double
            var x1: Double
            var y1: Double
            var forceText: String? = ""
            val endLength = endValue * wLoadScale

            if (type == ForceType.ftDistributed) {
                // Not uniform load
                // draw loads in direction of structure
                if (this.length > 0.001) {
                    length = this.length * beam.length
                    // Splits the span into equal steps no longer than 20 × unitScale. For example,
                    // a span of 50 with unitScale 1 gives ceil(2.5) = 3 steps of 16.67, and the
                    // loop draws arrows at 0, 16.67, 33.3 and 50.
                    val interval = length / Math.ceil(length / (20 * scale.unitScale))
                    var d = 0.0
                    // The extra half interval lets the last arrow at the span's end be drawn
                    // despite rounding in the repeated additions.
                    while (d <= length + interval * 0.5) {
                        val locPt = beam.pointAt(start + d / length * this.length)
                        // The arrow length is interpolated between the start and end values and
                        // then scaled.
                        var len: Double = startValue + ((endValue - startValue) / length * d)
                        len *= wLoadScale
                        // Only the first arrow carries the label and start value, and only an
                        // arrow at or past the span's end carries the end value. The others get
                        // null text.
                        forceText = if (d == 0.0) {
                            ((if (label != "") "$label=" else "")
                                    + Units.format(
                                        startValue,
                                        Settings.decimals,
                                        Units.distributedLoadLabel,
                                        Settings.showUnitsInForces
                                    ))
                        } else if (d >= length) Units.format(
                            endValue,
                            Settings.decimals,
                            Units.distributedLoadLabel,
                            Settings.showUnitsInForces
                        ) else null
                        drawer.drawArrow(
                            locPt,
                            len,
                            effAngle,
                            false,
                            forceText,
                            paint
                        )
                        d += interval
                    }
                }
                // Joins the tips of the start and end arrows.
                val pt1 = Point(Geometry.rotatePoint(
                    pt,
                    pt.x,
                    pt.y - startLength,
                    effAngle + Math.PI / 2
                ))
                val pt2 = beam.pointAt(start + this.length)
                val pt3 = Point(Geometry.rotatePoint(pt2, pt2.x, pt2.y - endLength, effAngle + Math.PI / 2))
                drawer.drawLineBetween(pt1, pt3, paint)
            } else if (type == ForceType.ftTemperature) {
                // Temperatures use their own maximum for scaling. At each step, the start
                // temperature's mark is drawn on one side and the end temperature's mark on the
                // other.
                val tLoadScale = drawer.loadScale / loadCase.maxTemperatureLoad
                val stLength = abs(startTemperature) * tLoadScale
                val etLength = abs(endTemperature) * tLoadScale
                if (this.length > 0.001) {
                    length = this.length * beam.length
                    val interval = length / Math.ceil(length / (20 * scale.unitScale))
                    var d = 0.0
                    while (d <= length + interval * 0.5) {
                        val locPt = beam.pointAt(start + d / length * this.length)
                        drawer.drawInsertMark(locPt, stLength, effAngle, paint)
                        drawer.drawInsertMark(locPt, etLength, effAngle + Math.PI, paint)
                        d += interval
                    }
                }
                var pt1 = Point(Geometry.rotatePoint(
                        pt, pt.x, pt.y - stLength,
                        effAngle + Math.PI / 2
                    ))
                var pt2 = beam.pointAt(start + this.length)
                var pt3 = Point(Geometry.rotatePoint(
                        pt2, pt2.x, pt2.y - stLength,
                        effAngle + Math.PI / 2
                    ))
                drawer.drawLineBetween(pt1, pt3, paint)
                // The midpoint of the span, used to place both temperature labels.
                x1 = (pt.x + pt2.x) / 2
                y1 = (pt.y + pt2.y) / 2
                val pt4 = Point(Geometry.offsetPoint(
                            x1, y1, x1, y1 - stLength, effAngle + Math.PI / 2
                        ))

                val text = ((if (label != "") "$label=" else "")
                        + Units.format(
                            startTemperature,
                            Settings.decimals,
                            Units.temperatureLabel,
                            Settings.showUnitsInForces
                        ))
                drawer.drawTextAt(text, pt4, effAngle - Math.PI / 2, paint)

                val pt5 = Point(Geometry.rotatePoint(
                        pt, pt.x, pt.y - etLength,
                        effAngle + (-(Math.PI / 2))
                    ))
                val pt6 = Point(Geometry.rotatePoint(
                        pt2, pt2.x, pt2.y - etLength,
                        effAngle + (-(Math.PI / 2))
                    ))
                drawer.drawLineBetween(pt5, pt6, paint)

                // The end label is pushed out by a further half font size.
                val pt7 = Point(Geometry.offsetPoint(
                            x1, y1, x1, y1 - etLength - paint.fontSize / 2 * scale.unitScale,
                            effAngle + (-(Math.PI / 2))
                        ))
                val text2 =
                    ("${if (label != "") "$label=" else ""}${Units.format(
                        endTemperature,
                        Settings.decimals,
                        Units.temperatureLabel,
                        Settings.showUnitsInForces
                    )}")
                drawer.drawTextAt(text2, pt7, effAngle - Math.PI / 2, paint)
            } else if (type == ForceType.ftElongation) {
                val eLoadScale = drawer.loadScale / loadCase.maxElongation
                val arrowL = 5 * scale.unitScale
                val eLength = abs(elongation * eLoadScale)

                // The sign of the elongation flips every mark's direction.
                val dir = if (elongation > 0) 1 else -1
                val angle = effAngle + Math.PI / 2
                val pt1 = Point(Geometry.rotatePoint(pt, pt.x, pt.y - eLength, angle))
                val pt2 = beam.pointAt(start + this.length)
                val pt3 = Point(Geometry.rotatePoint(pt2, pt2.x, pt2.y - eLength, angle))
                drawer.drawLineBetween(pt1, pt3, paint)

                // Here the steps are in ratio units. The floor of 0.0001 keeps the loop finite
                // when the span is 0: it then ends once d passes 0.001.
                val interval =
                    max(this.length / (Math.ceil(this.length / (10.0 * scale.unitScale)).toInt() + 1), 0.0001)
                var d = 0.0
                while (d <= this.length + 0.001) {
                    // Marks on the first half of the span face one way and marks on the second
                    // half face the other way.
                    val side = if (d > this.length / 2) 1 else -1
                    val locPt = beam.pointAt(start + d)
                    val locPt2 =
                        Geometry.rotatePoint(locPt, locPt.x, locPt.y - eLength, angle)
                    drawer.drawInsertMark(
                        locPt2, arrowL,
                        effAngle + side * dir * Math.PI / 2,
                        paint
                    )
                    d += interval
                }

                x1 = (pt.x + pt2.x) / 2
                y1 = (pt.y + pt2.y) / 2
                val pt4 = Point(Geometry.offsetPoint(x1, y1, x1, y1 - eLength, angle))

                val text = (
                        (if (label != "") "$label=" else "") +
                                Units.format(
                                    elongation * 1000,
                                    Settings.decimals,
                                    Units.millimeterLabel,
                                    Settings.showUnitsInForces
                                )
                        )
                drawer.drawTextAt(text, pt4, effAngle - Math.PI / 2, paint)
            } else if (type == ForceType.ftForce) {
                // draw point load as an arrow
                val text = (
                        (if (label != "") "$label=" else "") +
                                Units.format(startValue, 2, Units.forceUnit, Settings.showUnitsInForces)
                        )
                // A point force is one arrow at the start point, labelled with two fixed decimals.
                drawer.drawArrow(pt, startLength, effAngle, false, text, paint)
            } else if (type == ForceType.ftMoment) {
                val text = (
                        (if (label != "") "$label=" else "") +
                                Units.format(abs(startValue), 2, Units.kiloMomentLabel, Settings.showUnitsInForces)
                        )
                // A half-turn arc with radius equal to half the scaled value. Positive moments
                // start at beam.angle − PI/2 and sweep +PI. Negative moments start at beam.angle +
                // 3PI/2 and sweep −PI. The label shows the absolute value.
                if (startValue > 0) {
                    drawer.drawLabeledArc(
                        pt,
                        abs(startLength) / 2,
                        beam.angle + 0.0 - Math.PI / 2,
                        Math.PI,
                        text,
                        paint
                    )
                } else {
                    drawer.drawLabeledArc(
                        pt,
                        abs(startLength) / 2,
                        beam.angle + Math.PI + Math.PI / 2,
                        -Math.PI,
                        text,
                        paint
                    )
                }
            }

            // "handles" to drag load along beam (starting point and magnitude)
            if (isSelected && arrayOf(ForceType.ftForce, ForceType.ftDistributed).contains(type)) {
                var aLoad = max(startValue, startValue)
                // The 1.5 factor matches the point tested by isHitBeside.
                aLoad = this.beam.structure.drawMain.loadScale * (aLoad / loadCase.maxForceMagnitude) * 1.5
                // Passes the rotating flag so the handle can reflect a rotation in progress.
                drawer.drawDimension(pt, 0.0, aLoad, beam.angle, effAngle, rotating)
            }
        } catch (_: Exception) {
            // drawing errors are ignored
        }
    }

    /**
     * The hit tests clear this flag, so it must be set after hit testing and before drag for a
     * rotation to take effect.
     */
    fun setRotatingFlag(value: Boolean) {
        rotating = value
    }
}
