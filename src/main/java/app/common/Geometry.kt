package app.common

import app.design.Settings
import app.json.structure.Point
import app.vallerio.Extent
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Plane geometry in world coordinates: x to the right, y upward. Angles are in radians and turn
 * counter-clockwise from the +x axis, the same way Beam2DDrawer.drawLineFrom goes
 * (x + cos(angle) * l, y + sin(angle) * l). Every point returned is a new Point.
 */
object Geometry {
    /**
     * Marks a degree of freedom without an imposed value (FemSolver.vectorU) and an imposed
     * support value that was left empty. It is the 10E+4 that Hinge starts its imposed values at,
     * so an empty value leaves that direction free.
     */
    const val freeValue = 10E+4

    /**
     * Same value as freeValue, for callers that ask through a function.
     */
    fun undefinedValue(): Double = freeValue

    // Points closer than this, in world length (0.1 mm in metres), are one point. It covers the
    // six-decimal rounding of positions along a beam in Beam.createElements.
    private const val samePointTolerance = 1E-4

    fun distance(a: Point, b: Point): Double =
        sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y))

    /**
     * Strictly closer than the tolerance, so points exactly 1E-4 apart count as two.
     */
    fun samePoint(a: Point, b: Point): Boolean = distance(a, b) < samePointTolerance

    fun isSamePoint(a: Point, b: Point): Boolean = samePoint(a, b)

    fun samePosition(a: Point, b: Point): Boolean = samePoint(a, b)

    // True when the two points are not one point, with the same tolerance as samePoint.
    fun isApart(a: Point, b: Point): Boolean = !samePoint(a, b)

    /**
     * Direction from one point to another, in (-PI, PI]. Example: (0,0) to (0,1) gives PI/2.
     */
    fun angleBetween(from: Point, to: Point): Double = atan2(to.y - from.y, to.x - from.x)

    fun angle(from: Point, to: Point): Double = angleBetween(from, to)

    /**
     * Brings an angle in radians into (-PI, PI]. Example: 3*PI/2 gives -PI/2.
     */
    fun normalizeAngle(angle: Double): Double {
        var result = angle
        // Takes off one whole turn at a time, so the loop count grows with the angle's size. PI
        // stays PI, and -PI becomes PI.
        while (result > PI) result -= 2 * PI
        while (result <= -PI) result += 2 * PI
        return result
    }

    /**
     * Brings an angle in degrees into (-180, 180]. Example: 270 gives -90.
     */
    fun normalizeDegrees(degrees: Double): Double {
        var result = degrees
        // Same rule as normalizeAngle: 180 stays 180, and -180 becomes 180.
        while (result > 180.0) result -= 360.0
        while (result <= -180.0) result += 360.0
        return result
    }

    /**
     * Turns the point (x, y) around (centerX, centerY) by angle, counter-clockwise for a positive
     * angle. Example: center (0,0), point (1,0), angle PI/2 gives (0,1).
     */
    fun rotateCoords(centerX: Double, centerY: Double, x: Double, y: Double, angle: Double): Point {
        val dx = x - centerX
        val dy = y - centerY
        return Point(centerX + dx * cos(angle) - dy * sin(angle), centerY + dx * sin(angle) + dy * cos(angle))
    }

    fun offsetPoint(centerX: Double, centerY: Double, x: Double, y: Double, angle: Double): Point =
        rotateCoords(centerX, centerY, x, y, angle)

    /**
     * rotateCoords around a point. Callers give the offset in the unturned frame, e.g.
     * (center.x + l, center.y) for the point l along angle.
     */
    fun rotatePoint(center: Point, x: Double, y: Double, angle: Double): Point =
        rotateCoords(center.x, center.y, x, y, angle)

    fun rotate(center: Point, x: Double, y: Double, angle: Double): Point = rotatePoint(center, x, y, angle)

    fun rotateAround(center: Point, x: Double, y: Double, angle: Double): Point = rotatePoint(center, x, y, angle)

    /**
     * Position of the foot of point on the line start-end as a ratio: 0 at start, 1 at end. With
     * clamp the ratio stays in [0, 1], so a drag past an end stops exactly at that end. A
     * zero-length line gives 0.
     */
    fun projectionRatio(start: Point, end: Point, point: Point, clamp: Boolean): Double {
        val dx = end.x - start.x
        val dy = end.y - start.y
        val lengthSquared = dx * dx + dy * dy
        // Without this guard, the division below gives NaN when start equals end.
        if (lengthSquared == 0.0) return 0.0
        // Example: start (0,0), end (2,0) and point (1,5) give 2/4 = 0.5, whatever the distance
        // across.
        val ratio = ((point.x - start.x) * dx + (point.y - start.y) * dy) / lengthSquared
        return if (clamp) ratio.coerceIn(0.0, 1.0) else ratio
    }

    fun ratioAlongBeam(start: Point, end: Point, point: Point, clamp: Boolean): Double =
        projectionRatio(start, end, point, clamp)

    fun distanceAlong(start: Point, end: Point, point: Point, clamp: Boolean): Double =
        projectionRatio(start, end, point, clamp)

    /**
     * Shortest world distance from point to the segment start-end: to the nearer end when the
     * foot lies outside the segment, else across the line.
     */
    fun distanceToSegment(start: Point, end: Point, point: Point): Double {
        val ratio = projectionRatio(start, end, point, false)
        return when {
            // Uses the unclamped ratio, so it can tell which end the foot went past.
            ratio <= 0.0 -> distance(start, point)
            ratio >= 1.0 -> distance(end, point)
            else -> Settings.pointLineDistance(start, end, point)
        }
    }

    /**
     * Crossing of the line through a1, a2 with the line through b1, b2; the lines run past their
     * points, so a beam can be trimmed or extended to another. Null for parallel lines.
     */
    fun intersection(a1: Point, a2: Point, b1: Point, b2: Point): Point? {
        val denominator = (a2.x - a1.x) * (b2.y - b1.y) - (a2.y - a1.y) * (b2.x - b1.x)
        // An exact zero test, so nearly parallel lines give a far-off crossing rather than null.
        if (denominator == 0.0) return null
        // t is the position along a1-a2. Example: a1 (0,0), a2 (1,0), b1 (2,-1), b2 (2,1) give
        // denominator 2, t = 2 and crossing (2,0).
        val t = ((b1.x - a1.x) * (b2.y - b1.y) - (b1.y - a1.y) * (b2.x - b1.x)) / denominator
        return Point(a1.x + t * (a2.x - a1.x), a1.y + t * (a2.y - a1.y))
    }

    // Both ends within the area, edges included; the area is convex, so the whole segment is.
    fun isSegmentInside(start: Point, end: Point, area: Extent): Boolean =
        isInside(start, area) && isInside(end, area)

    /**
     * Points on the edge count as inside.
     */
    private fun isInside(point: Point, area: Extent): Boolean =
        point.x >= area.minX && point.x <= area.maxX && point.y >= area.minY && point.y <= area.maxY
}
