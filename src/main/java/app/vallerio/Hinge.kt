/*
 * Models a support, hinge, spring or marker placed at a relative position along a beam, and draws
 * it, measures how far a pointer is from it and moves it under the pointer. Each instance adds
 * itself to its beam's supports list when built, and its global location is interpolated between
 * the beam's end points from position. draw picks a symbol by type, turns it by angle and sends
 * all output through structure.drawMain. distanceTo and isNearPoint rebuild simpler forms of the
 * same shapes to test hits, and dragTo changes either localAngle or position, depending on
 * dragRotation.
 */
package app.vallerio

import app.design.Colors
import app.common.Geometry
import app.design.Settings
import app.design.Settings.ElementType
import app.drawing.Beam2DDrawer
import app.style.Pen
import app.json.structure.Point
import app.json.structure.Units
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.max
import kotlin.math.min
import java.lang.Math.rint
import kotlin.math.sqrt

/**
 * Construction has a side effect: the init block appends the new instance to mBeam.supports, so
 * creating a Hinge always registers it with that beam.
 */
class Hinge(mStructure: TStructure, mBeam: Beam) {

    var structure: TStructure = mStructure
    val beam: Beam = mBeam
    var enabled = true
    /**
     * Measured in radians; the default of -PI / 2 is combined with angleAbsolute in the angle
     * getter to give the drawing direction of the symbol.
     */
    var localAngle: Double = -PI / 2 // angle to support
    var angleAbsolute = true // if true then localAngle is from horizontal else from beam local angle
    /**
     * A value equal to 10E+4 counts as "not prescribed": draw only writes the δx label when
     * displacementX differs from it. The same holds for displacementZ and rotation below.
     */
    var displacementX = 10E+4
    var displacementZ = 10E+4
    var rotation = 10E+4
    /**
     * Both getter and setter round to four decimals, e.g. setting 0.123456 gives rint(1234.56) /
     * 1E+4 = 0.1235, so positions compare equal after small float drift.
     */
    var position = 0.0 // relative position along the beam, 0..1
        get() = rint(field * 1E+4) / 1E+4
        set(value) {
            // The scale 1E+4 matches the getter, so storing and reading give the same four-decimal
            // grid.
            @Suppress("LocalVariableName") val r = 1E+4
            field = rint(value * r) / r
        }
    /**
     * The three stiffness values are only read by the spring branch of draw, which uses them for
     * the zig-zag tilt and the K labels.
     */
    var stiffnessX = 0.0
    var stiffnessZ = 0.0
    var stiffnessPhi = 0.0
    /**
     * When true, dragTo turns the symbol instead of sliding it along the beam, and draw passes the
     * flag on to drawDimension.
     */
    var dragRotation = false
    var force = 0.0
    var load = 0.0
    var shear = 0.0
    /**
     * The JVM getter is renamed so it does not clash with the explicit getSupport() function
     * further down, which would otherwise have the same JVM signature.
     */
    @get:JvmName("supportNode")
    var support: app.vallerio.Node? = null

    /**
     * One pen per instance; stroke, fill and text size set in one branch of draw stay in effect
     * for later drawing steps until they are set again.
     */
    private val pen = Pen()

    /**
     * Selects the symbol drawn, the hit shape in distanceTo and whether isNearPoint can report a
     * handle hit; new instances start as stHinge.
     */
    var type = ElementType.stHinge


    /**
     * With angleAbsolute true this is just localAngle; otherwise it is offset by the beam's angle,
     * e.g. a beam at 0.5 rad and localAngle -PI/2 gives 0.5 - PI/2. The JVM name avoids a clash
     * with getAngle().
     */
    @get:JvmName("angleValue")
    val angle
        get() =
            if (angleAbsolute) localAngle
            else beam.angle + localAngle

    /**
     * Linear interpolation from beam.pi to beam.pj: position 0.25 on a beam from (0,0) to (4,2)
     * gives (1, 0.5).
     */
    @get:JvmName("positionPointValue")
    val positionPoint: Point // Cartesian global point calculated from global position and beam
        get() {
            // The same cachedPoint object is overwritten on every read, so a caller that keeps the
            // returned Point sees it change the next time positionPoint is read.
            cachedPoint.setXY(
                beam.pi.x() + (beam.pj.x() - beam.pi.x()) * position,
                beam.pi.y() + (beam.pj.y() - beam.pi.y()) * position
            )
            return cachedPoint
        }

    /**
     * Declared after positionPoint, but it is only read when the getter runs, by which point the
     * object is already built.
     */
    private val cachedPoint = Point()
    /**
     * Neighbours come from the order of beam.structure.hinges, found by a linear indexOf each
     * time; the first entry, or one not in the list, has no previous entry.
     */
    val previous: Hinge?
        get() {
            val indexThis = beam.structure.hinges.indexOf(this)
            var previousSupport: Hinge? = null
            // indexOf returns -1 when absent and 0 for the first entry; both leave previousSupport
            // null.
            if (indexThis > 0) {
                previousSupport = beam.structure.hinges[indexThis - 1]
            }
            return previousSupport
        }
    /**
     * The last entry in the list returns null, as does an instance that is not in the list.
     */
    val next: Hinge?
        get() {
            val indexThis = beam.structure.hinges.indexOf(this)
            var nextSupport: Hinge? = null
            // A hinge not in the list (indexThis -1) has no next one.
            if (indexThis >= 0 && indexThis <= (beam.structure.hinges.size - 2)) {
                nextSupport = beam.structure.hinges[indexThis + 1]
            }
            return nextSupport
        }

    /**
     * Because this runs for every constructor call, copyTo also registers the copy with
     * copyToBeam.
     */
    init {
        // always add new supports to beam added to
        beam.supports.add(this)
    }

    // members under the names the report, the structure file and the support editor use
    @set:JvmName("putAngleAbsolute") var isAngleAbsolute by ::angleAbsolute
    /**
     * Delegates to enabled; the setter's JVM name is changed so it does not collide with the
     * setter generated for enabled itself.
     */
    @set:JvmName("putEnabled") var isEnabled by ::enabled
    fun getSupport(): Node? = support
    fun getAngle(): Double = angle
    fun getPositionPoint(): Point = positionPoint

    /**
     * Copies only position, localAngle, angleAbsolute and type. Stiffnesses, displacements,
     * rotation, enabled and dragRotation keep their defaults on the new instance.
     */
    fun copyTo(copyToBeam: Beam): Hinge {
        // The constructor adds newHinge to copyToBeam.supports, so the caller must not add it
        // again.
        val newHinge = Hinge(structure, copyToBeam)
        newHinge.position = position
        newHinge.localAngle = localAngle
        newHinge.angleAbsolute = angleAbsolute
        newHinge.type = type
        return newHinge
    }

    /**
     * Draws nothing for a hidden beam. Otherwise each type-specific block below is tested in turn
     * and adds its own shapes; selection changes the colours and adds scale bars and a dimension.
     */
    fun draw(selected: Boolean) {
        // Returns before the clamp below, so a hidden beam keeps any out-of-range position
        // unchanged.
        if (!beam.isVisible) return

        // bound position
        position = max(position, 0.0)
        // The clamp writes back through the setter, so drawing also corrects an out-of-range
        // position, e.g. 1.3 becomes 1.0.
        position = min(position, 1.0)
        // A local that shadows the positionPoint property; the internal hinge branch may move it
        // inward without changing the stored position.
        var positionPoint = beam.pointAt(position)

        // show scale bar
        if (selected) {
            // Scale bars only make sense when the support splits the beam in two parts; at either
            // end one part would have zero length.
            if (position > 0.0 && position < 1.0 && !Settings.hideScaleBars) {
                // The bars are lifted above the beam by the load scale plus 10 drawing units, so
                // they clear the drawn loads.
                val scaleBarAboveDistance = structure.drawMain.loadScale + 10 * Beam2DDrawer.unitScale
                structure.drawMain.drawScaleBar(beam.pi, beam.length * position, beam.angle, scaleBarAboveDistance)
                // The second bar starts at the support and covers the remaining length,
                // beam.length * (1 - position).
                structure.drawMain.drawScaleBar(positionPoint, beam.length * (1 - position), beam.angle, scaleBarAboveDistance)
            }
            if (type == ElementType.stFixed || type == ElementType.stFixedFree || type == ElementType.stFixedRoller
                || type == ElementType.stHinge || type == ElementType.stHingeRoller
                || type == ElementType.stImposedDeflection || type == ElementType.stSpring
            ) {
                // Halves the default text size for the dimension label drawn next.
                pen.setTextSize((Settings.defaultTextSize / 2).toFloat())
                structure.drawMain.drawDimension(
                    positionPoint, 0.0, 50.0 * Beam2DDrawer.unitScale, beam.angle, angle, dragRotation)
            }
        }

        // set the pen for the selection state
        if (selected) {
            // Selected symbols are drawn twice as thick in the selection colour; unselected ones
            // use the support colour at one pixel.
            pen.setStroke(255, Colors.selectionColor, Beam2DDrawer.pixelSizeValue * 2F)
        } else {
            pen.setStroke(255, Colors.colorSupports, Beam2DDrawer.pixelSizeValue * 1F)
        }

        // draw hinge
        if (type == ElementType.stHinge || type == ElementType.stHingeRoller) {
            // Hinge triangle: two legs of length size√2 at ±45° from angle, so each leg's tip lies
            // at distance size along angle and size to either side, and the tips are then joined.
            val size = structure.drawMain.loadScale / 4
            val p1 = Point(
                structure.drawMain.drawLineFromPoint(
                    positionPoint, size * sqrt(2.0), angle + PI / 4, pen
                )
            )
            val p2 = Point(
                structure.drawMain.drawLineFromPoint(
                    positionPoint, size * sqrt(2.0), angle - PI / 4, pen
                )
            )
            structure.drawMain.drawLineBetween(p1, p2, pen)
            // A roller adds a line parallel to the triangle's base, 1.2 × size from the point, so
            // it sits just beyond the base with a small gap.
            if (type == ElementType.stHingeRoller) { // roller so extend down
                val l11 = size * 1.2F // to add spacing after hinge
                val pcg2 = Point(
                    Geometry.rotatePoint(
                        positionPoint, positionPoint.x() + l11, positionPoint.y() - size,
                        angle
                    )
                )
                val pcg3 = Point(
                    Geometry.rotatePoint(
                        positionPoint, positionPoint.x() + l11, positionPoint.y() + size,
                        angle
                    )
                )
                structure.drawMain.drawLineBetween(pcg2, pcg3, pen)
            }
        }

        // linear spring support
        if (type == ElementType.stSpring) {
            // Floors avoid a zero divisor in atan; with both stiffnesses zero the ratio is 1 and
            // the tilt is PI/4.
            val shortDiagonalWidth = Math.max(0.000001, stiffnessZ)
            val longDiagonalWidth = Math.max(0.000001, stiffnessX)
            val scaleZDirection =
                structure.drawMain.loadScale / 25.0f // scale for zig-zag height
            // Tilts the zig-zag by the stiffness ratio, e.g. Kz = 2, Kx = 2 gives atan(1) = PI/4
            // added to angle.
            val dir = atan(
                shortDiagonalWidth / longDiagonalWidth
            )
            // The zig-zag runs from the support point to a top point at 2.5 units along and 5
            // across, down to the matching bottom point, then to a second pair at 5 along.
            val pv3 =
                scaleZDirection * 2.5
            val pv5 =
                scaleZDirection * 5.0
            val topPoint =
                Point(Geometry.rotatePoint(positionPoint, positionPoint.x() + pv3, positionPoint.y() + pv5, angle + dir))
            val botPoint =
                Point(Geometry.rotatePoint(positionPoint, positionPoint.x() + pv3, positionPoint.y() - pv5, angle + dir))
            val topPoint2 =
                Point(Geometry.rotatePoint(positionPoint, positionPoint.x() + pv5, positionPoint.y() + pv5, angle + dir))
            val botPoint2 =
                Point(Geometry.rotatePoint(positionPoint, positionPoint.x() + pv5, positionPoint.y() - pv5, angle + dir))
            // Starts from the stored property, which equals the local positionPoint here because
            // neither is changed before this branch.
            structure.drawMain.drawLineBetween(this.positionPoint, topPoint, pen)
            structure.drawMain.drawLineBetween(topPoint, botPoint, pen)
            structure.drawMain.drawLineBetween(botPoint, topPoint2, pen)
            structure.drawMain.drawLineBetween(topPoint2, botPoint2, pen)
            // write in spring stiffness
            pen.setTextSize((Settings.defaultTextSize * 2.0f / 3.0f).toFloat())
            // With all three stiffnesses zero a single K=0 label is written; otherwise each
            // non-zero stiffness gets its own label in its own direction.
            if (stiffnessX + stiffnessZ + stiffnessPhi == 0.0) {
                structure.drawMain.drawTextAt("   K=0", positionPoint, angle + PI / 4, pen)
            }
            // Each label is placed in a different direction from the support so that up to three
            // labels do not overlap: behind the symbol, across it and at 45°.
            if (stiffnessX != 0.0) {
                structure.drawMain.drawTextAt(
                    "   Kx=" + Units.format(stiffnessX, Settings.decimals, Units.lineLoadLabel, true), positionPoint, angle + PI,
                    pen
                )
            }
            if (stiffnessZ != 0.0) {
                structure.drawMain.drawTextAt(
                    "   Kz=" + Units.format(stiffnessZ, Settings.decimals, Units.lineLoadLabel, true), positionPoint, angle + PI / 2,
                    pen
                )
            }
            if (stiffnessPhi != 0.0) {
                structure.drawMain.drawTextAt(
                    "   K\u03C6=" + Units.format(stiffnessPhi, Settings.decimals, Units.rotationalStiffnessLabel, true), positionPoint, angle + PI / 4,
                    pen
                )
            }
        }

        // Two half circles of radius 5 and 6 times l1, each spanning PI, facing the beam; the
        // block after this one also draws the fixed base for this type.
        if (type == ElementType.stFixedFree) {
            val l1 = structure.drawMain.loadScale / 25.0
            val pcg2 = positionPoint
            structure.drawMain.drawCircle(
                pcg2, 5 * l1, -angle + PI / 2,
                PI, pen
            )
            structure.drawMain.drawCircle(
                pcg2, l1 * 6, -angle + PI / 2,
                PI, pen
            )
        }
        if (type == ElementType.stFixed || type == ElementType.stFixedRoller || type == ElementType.stFixedFree) { // support
            // l1 ties the symbol size to the load scale: a load scale of 50 gives l1 = 2, a base
            // 20 long and hatches 10 long.
            val l1 = structure.drawMain.loadScale / 25.0
            var pcg1 = positionPoint
            val pcg2 = Point(Geometry.rotatePoint(pcg1, pcg1.x(), pcg1.y() - 5.0 * l1, angle))
            var pcg3: Point?
            pcg3 = Point(Geometry.rotatePoint(pcg1, pcg1.x(), pcg1.y() - 5.0 * l1, angle))
            val pcg4 = Point(Geometry.rotatePoint(pcg1, pcg1.x(), pcg1.y() - 2.5 * l1, angle))
            val pcg5 = Point(Geometry.rotatePoint(pcg1, pcg1.x(), pcg1.y() + 0.0 * l1, angle))
            val pcg6 = Point(Geometry.rotatePoint(pcg1, pcg1.x(), pcg1.y() + 2.5 * l1, angle))
            val pcg9 = Point(Geometry.rotatePoint(pcg1, pcg1.x(), pcg1.y() + 5.0 * l1, angle))
            // support thickness 10*l1
            structure.drawMain.drawLineFromPoint(pcg2, (10 * l1).toDouble(), angle + PI / 2, pen)
            // draw in fixing
            structure.drawMain.drawLineFromPoint(pcg3, 5.0 * l1, angle + PI / 4, pen)
            structure.drawMain.drawLineFromPoint(pcg4, 5.0 * l1, angle + PI / 4, pen)
            structure.drawMain.drawLineFromPoint(pcg5, 5.0 * l1, angle + PI / 4, pen)
            structure.drawMain.drawLineFromPoint(pcg6, 5.0 * l1, angle + PI / 4, pen)
            structure.drawMain.drawLineFromPoint(pcg9, 5.0 * l1, angle + PI / 4, pen)
            // The roller variant adds a second base line and three filled wheels of radius l1 at
            // the centre and both ends, set 1 × l1 from the support point.
            if (type == ElementType.stFixedRoller) { // roller
                // The roller lines are reset to the plain support stroke at one pixel, even when
                // the symbol is selected.
                pen.setStroke(
                    255, Colors.colorSupports,
                    Beam2DDrawer.pixelSizeValue
                )
                pcg1 = positionPoint
                val rollerBase = Point(Geometry.rotatePoint(pcg1, pcg1.x() - 2.0 * l1, pcg1.y() - 5.0 * l1, angle))
                structure.drawMain.drawLineFromPoint(rollerBase, l1 * 10.0, angle + PI / 2, pen)
                pcg3 = Point(Geometry.rotatePoint(pcg1, pcg1.x() - 1.0 * l1, pcg1.y() + 0.0 * l1, angle))
                val pc2 = Point(Geometry.rotatePoint(pcg1, pcg1.x() - 1.0 * l1, pcg1.y() + 5.0 * l1, angle))
                val pc3 = Point(Geometry.rotatePoint(pcg1, pcg1.x() - 1.0 * l1, pcg1.y() - 5.0 * l1, angle))
                pen.setFill(255, Colors.colorSupports, true)
                val wheelRadius = 2.0 * l1 / 2.0F
                structure.drawMain.drawCircleCenter(pcg3, wheelRadius, pen)
                structure.drawMain.drawCircleCenter(pc2, wheelRadius, pen)
                structure.drawMain.drawCircleCenter(pc3, wheelRadius, pen)
            }
        }

        // Internal hinges are always drawn as a ring on the beam, so localAngle is forced to 0 on
        // every draw.
        if (type == ElementType.stInternalHinge) { // an internal hinge
            localAngle = 0.0
            val forceMag = 4 * Beam2DDrawer.unitScale
            // At an end the ring is moved inward so it is not drawn over the beam's end point: by
            // the full ring radius at the start, by half of it at the end.
            if (position == 0.0) { // if endcorner bump inside
                positionPoint = beam.pointAt(forceMag / beam.length)
            } else if (position == 1.0) { // if endcorner bump inside
                positionPoint = beam.pointAt(1 - forceMag / 2 / beam.length)
            }
            val pCol: Int = if (selected) {
                Colors.selectionColor
            } else {
                beam.profile.colorIndex
            }
            // Filled circle in the profile or selection colour, then a background-coloured circle
            // of half the radius, which leaves a ring.
            structure.drawMain.drawCircleCenter(positionPoint, forceMag, pen.setFill(255, pCol, true))
            structure.drawMain.drawCircleCenter(positionPoint, forceMag / 2, pen.setFill(255, Colors.backgroundColor, true))
        }

        // Extra FEM locations have no orientation of their own; localAngle is reset and all lines
        // use beam.angle.
        if (type == ElementType.stExtraFemLoc) { // an extra FEM location
            localAngle = 0.0
            // In moment mode two lines of 0.7 load scales are drawn on both sides of the beam,
            // perpendicular to it.
            if (Settings.showMoments) {
                // draw bending moment arrow
                val pCol: Int = if (selected) {
                    Colors.selectionColor
                } else {
                    Colors.colorSupports
                }
                val arrowLength = structure.drawMain.loadScale * 0.7
                pen.setStroke(255, pCol, 2 * Beam2DDrawer.pixelSizeValue)
                structure.drawMain.drawLineFromPoint(positionPoint, arrowLength, beam.angle + PI / 2, pen)
                structure.drawMain.drawLineFromPoint(positionPoint, arrowLength, beam.angle - PI / 2, pen)
            } else {
                val pCol: Int = if (selected) {
                    Colors.selectionColor
                } else {
                    Colors.colorSupports
                }
                // Otherwise a single thin line of 20 load scales runs to one side of the beam,
                // perpendicular to it.
                val forceMag = 1f * Beam2DDrawer.pixelSizeValue
                pen.setStroke(255, pCol, forceMag)
                structure.drawMain.drawLineFromPoint(
                    positionPoint, (20 * structure.drawMain.loadScale), beam.angle - PI / 2, pen
                )
                // draw in position
                if (structure.drawMain.startExactPoints[0].y < -3.0 * structure.drawMain.loadScale) {
                    val p1 = Point(beam.pi.x, structure.drawMain.startExactPoints[0].y)
                    structure.drawMain.drawScaleBar(
                        p1, position * beam.length, 0.0,
                        structure.drawMain.markerSize / Beam2DDrawer.scaleRefValue
                    )
                    // The second bar starts where the first ends, beam.pi.x + position × length,
                    // and covers the rest of the beam.
                    val p2 = Point(
                        beam.pi.x + position * beam.length, structure.drawMain.startExactPoints[0].y
                    )
                    structure.drawMain.drawScaleBar(
                        p2, (1 - position) * beam.length, 0.0, structure.drawMain.markerSize / Beam2DDrawer.scaleRefValue
                    )
                }
            }
        }

        // anything with a prescribed displacement
        if (type == ElementType.stImposedDeflection) {
            // This branch colours the pen directly, and the fill for the dot reuses that colour
            // through pen.color().
            if (selected) {
                pen.setColor(Colors.selectionColor)
            } else {
                pen.setColor(Colors.accentColor)
            }
            val scale = Beam2DDrawer.unitScale
            structure.drawMain.drawCircleCenter(positionPoint, 2 * scale, pen.setFill(255, pen.color(), true))
            // A zero stroke width is set before the labels, so text is drawn without a stroke
            // outline.
            pen.setStrokeWidth(0.0F)
            pen.setTextSize((Settings.defaultTextSize * 2.0f / 3.0f).toFloat())
            // write in values
            if (displacementX != 10E+4) {
                structure.drawMain.drawTextAt(
                    "   \u03B4x=" + Units.format(displacementX * 1000.0, Settings.decimals, Units.millimeterLabel, true),
                    positionPoint, angle + PI, pen
                )
            }
            if (displacementZ != 10E+4) {
                structure.drawMain.drawTextAt(
                    "   \u03B4z=" + Units.format(displacementZ * 1000.0, Settings.decimals, Units.millimeterLabel, true),
                    positionPoint, angle + PI / 2, pen
                )
            }
            if (rotation != 10E+4) {
                structure.drawMain.drawTextAt(
                    "   \u03C6=" + Units.format(rotation, Settings.decimals, "\uFFFD", true),
                    positionPoint, angle - PI / 4, pen
                )
            }
        }
    }

    /**
     * Chooses between two edit modes: rotation mode sets localAngle from the pointer direction,
     * and position mode slides the support along the beam.
     */
    fun dragTo(aPointMove: Point) {
        if (dragRotation) {
            // angle - localAngle is the base direction, 0 when angleAbsolute is set and beam.angle
            // otherwise, so subtracting it leaves the pointer direction relative to that base.
            localAngle = Geometry.angleBetween(positionPoint, aPointMove) - (angle - localAngle)
            // round the angle to 5 degree steps
            @Suppress("LocalVariableName") val r = 11.459155902616464
            // Rounds to whole multiples of 1/r radians, e.g. 0.1 × r = 1.146, which rounds to 1
            // and gives 1 / r ≈ 0.0873.
            localAngle = rint(localAngle * r) / r
        } else {
            // project the point onto the beam
            position = Geometry.projectionRatio(beam.pi, beam.pj, aPointMove, true)
            // snap the position along the beam
            if (position > 0.0 && position < 1.0) {
                // Snap grid of one twentieth of a display length unit: for length 5 and
                // lengthFactor 1, r = 100, so 0.4567 becomes 0.46. Exact ends 0 and 1 skip this
                // step.
                @Suppress("LocalVariableName") val r = beam.length * Units.lengthFactor() * 20.0
                position = rint(position * r) / r
            }
        }
    }

    // scaled distance from a point to the drawn support symbol
    fun distanceTo(aPoint: Point, scale: Double): Double {
        // Stays at 1000000 when the beam is invalid or hidden, so such a support reports a large
        // distance.
        var distance = 1000000.0
        if (beam.isValid && beam.isVisible) {
            var pcgNearest = positionPoint

            // Each branch measures against a simplified outline of the symbol draw produces for
            // that type, not the full drawing.
            if (type == ElementType.stExtraFemLoc) {
                val pcgNearest2: Point
                if (Settings.showMoments) {
                    val pcg2 = Point(Geometry.rotatePoint(
                        pcgNearest,
                        pcgNearest.x() + structure.drawMain.loadScale,
                        pcgNearest.y(),
                        beam.angle + PI / 2
                    ))
                    pcgNearest2 = Point(Geometry.rotatePoint(
                        pcgNearest,
                        pcgNearest.x() + structure.drawMain.loadScale,
                        pcgNearest.y(),
                        beam.angle - PI / 2
                    ))
                    // In moment mode the segment runs between the two arrow tips on either side of
                    // the beam. Otherwise it runs across the beam from the point over 20 load
                    // scales, which matches the drawn line.
                    pcgNearest = pcg2
                } else {
                    pcgNearest2 = Point(Geometry.rotatePoint(
                        pcgNearest,
                        pcgNearest.x() + structure.drawMain.loadScale * 20,
                        pcgNearest.y(),
                        beam.angle - PI / 2
                    ))
                }
                distance = Geometry.distanceToSegment(
                    pcgNearest, pcgNearest2, aPoint
                )

            } else if (type == ElementType.stInternalHinge) {
                // An internal hinge is a ring on the beam, so plain distance to its centre is
                // used.
                distance = Geometry.distance(pcgNearest, aPoint)

            } else if (type != ElementType.stHinge && type != ElementType.stHingeRoller) {
                // Types not named here, such as imposed deflection, sum the distance to the point
                // and to a short stub of a quarter load scale along angle.
                if (type != ElementType.stFixed && type != ElementType.stFixedFree && type != ElementType.stFixedRoller && type != ElementType.stSpring) {
                    val pcg2 = Point(Geometry.rotatePoint(pcgNearest, pcgNearest.x() + structure.drawMain.loadScale / 4, pcgNearest.y(), angle))

                    distance = Geometry.distance(aPoint, pcgNearest) +
                        Geometry.distanceToSegment(pcgNearest, pcg2, aPoint)
                } else { // calculate the nearest point
                    // For fixed and spring types a square is used: a base segment ±loadScale/5
                    // across angle, each end pushed a quarter load scale at angle - PI/4, and the
                    // closest of its four sides counts.
                    val pcg2 = Point(Geometry.rotatePoint(
                        pcgNearest,
                        pcgNearest.x(),
                        pcgNearest.y() - structure.drawMain.loadScale / 5,
                        angle
                    ))
                    val pcg3 = Point(Geometry.rotatePoint(
                        pcgNearest,
                        pcgNearest.x(),
                        pcgNearest.y() + structure.drawMain.loadScale / 5,
                        angle
                    ))
                    // this distance fixed roller and fixed
                    val dist1 =
                        Geometry.distanceToSegment(pcg2,pcg3, aPoint) // distance at base of support

                    val pcg4 = Point(Geometry.rotatePoint(
                        pcg2, pcg2.x(), pcg2.y() + structure.drawMain.loadScale / 4,
                        angle - PI / 4
                    ))
                    val pcg77 = Point(Geometry.rotatePoint(
                        pcg3, pcg3.x(), pcg3.y() + structure.drawMain.loadScale / 4,
                        angle - PI / 4
                    ))
                    distance = min(
                        min(
                            min(dist1,
                                Geometry.distanceToSegment(pcg4,pcg77, aPoint)
                            ), Geometry.distanceToSegment(pcg2,pcg4, aPoint)
                        ), Geometry.distanceToSegment(pcg3,pcg77, aPoint)
                    )
                }
            } else { // support works as triangle 90 x 45 x 45
                // Same triangle as drawn: legs of size√2 at ±45° from angle, with the distance
                // taken to the nearest of its three sides.
                val size = structure.drawMain.loadScale / 4
                val l12 = size * sqrt(2.0)
                val pcg2 = Point(Geometry.rotatePoint(
                    pcgNearest,
                    pcgNearest.x() + l12,
                    pcgNearest.y(),
                    angle - PI / 4
                ))
                val pcg3 = Point(Geometry.rotatePoint(
                    pcgNearest,
                    pcgNearest.x() + l12,
                    pcgNearest.y(),
                    angle + PI / 4
                ))
                distance = min(
                    min(
                        Geometry.distanceToSegment(pcgNearest,pcg2, aPoint), Geometry.distanceToSegment(
                            pcgNearest,pcg3, aPoint
                        )
                    ), Geometry.distanceToSegment(
                        pcg2,pcg3, aPoint
                    )
                )
            }

            // a hit on the drag handle of the selected hinge counts as zero distance
            distance = if (isNearPoint(aPoint)) 0.0 else distance * scale
        }
        return distance
    }


    /**
     * Only the hinge that is currently selected in the structure has a handle, and internal hinges
     * and FEM locations never do.
     */
    fun isNearPoint(aPoint: Point): Boolean { // true when the point is on the drag handle of the selected support
        if (beam.structure.selectedHinge !== this) return false
        if (type == ElementType.stInternalHinge || type == ElementType.stExtraFemLoc) return false
        @Suppress("LocalVariableName") val pcg1 = positionPoint
        // The handle sits 100 drawing units from the support along angle, where the rotation
        // dimension ends.
        val pcg2 = Point(Geometry.rotatePoint(
            pcg1,
            pcg1.x() + 100 * Beam2DDrawer.unitScale,
            pcg1.y(),
            angle
        ))
        val dist1 =
            abs(Geometry.distance(pcg2, aPoint)) * Beam2DDrawer.scaleRefValue
        // Hit radius is 20 pixels after converting the distance with scaleRefValue, e.g. with
        // pixel size 1 any point within 20 scaled units counts.
        return dist1 <= Beam2DDrawer.pixelSizeValue * 20
    }
}
