package app.drawing

import app.vallerio.BeamResult
import app.vallerio.TStructure
import app.design.Colors
import app.common.Geometry
import app.design.Settings
import app.style.Pen
import app.vallerio.Extent as Rect
import app.json.structure.Point
import app.json.structure.Rect2
import app.json.structure.Units
import app.stats.Series as TSym
import kotlin.math.PI
import kotlin.math.abs

class Beam2DDrawer(private val structure: TStructure, @set:JvmName("putWidth") var width: Int, @set:JvmName("putHeight") var height: Int, aParam3: Float, val canvasDrawer: Painter) {

    // Points of two pointers: at touch down, current, unsnapped at touch down, previous, unsnapped current
    val startPoints = Array(2) { Point(0.0, 0.0) }
    val currentPoints = Array(2) { Point(0.0, 0.0) }
    val startExactPoints = Array(2) { Point(0.0, 0.0) }
    val previousPoints = Array(2) { Point(0.0, 0.0) }
    val currentExactPoints = Array(2) { Point(0.0, 0.0) }
    val touchDownPoint = Point()
    val previousScreenPoint = Point()
    val currentScreenPoint = Point()
    val structureView = Rect()
    val firstMarker = Point(0.0, 0.0)
    val secondMarker = Point(0.0, 0.0)
    private var scaleStep = 1.0
    private val strokePen = Pen()
    private val gridPen = Pen()
    private val resultPen = Pen()
    val isEnabled = true
    val gridCount = 25
    private val scratchPoint = Point()
    private val screenRect = Rect2()
    private val startSnap = Point()
    private val endSnap = Point()
    private val lineEnd = Point()
    private val arrowTip = Point(0.0, 0.0)
    private val labelPoint = Point(0.0, 0.0)
    private val textAnchor = Point(0.0, 0.0)
    private val labelBase = Point()
    private val labelEnd = Point()
    var elementSpacing = 0.0
        private set
    var isPinching = false
    @get:JvmName("isDraggingValue")
    var isDragging = false
    var originX = 0.0
    var originY = 0.0
    var loadScale = 1.0
    val textSize = aParam3
    val markerSize = aParam3 * 35.0f
    var deformationLineWidth = 2.0f
    private val global = CalculationState(canvasDrawer)

    init {
        pixelSizeValue = aParam3
        strokePen.setColor(Colors.textColor)
        strokePen.setTextSize(Settings.defaultTextSize.toFloat())
    }

    private fun noop() {}

    // the drawer as the main surface drives it
    fun startDrag(x: Int, y: Int) = initPoints(x, y)
    fun setDragPoints(startX: Int, startY: Int, endX: Int, endY: Int) = updatePoints(startX, startY, endX, endY)
    fun setPoint(x: Int, y: Int) = onResize(x, y)
    fun isLocked(): Boolean = isPinching
    fun isDragging(): Boolean = isDragging
    fun setWidth(value: Int) {
        width = value
    }
    fun setHeight(value: Int) {
        height = value
    }
    fun getPainter(): Painter = canvasDrawer

    /** The progress, cancel flag and error texts of the calculation that draws on this drawer. */
    fun getGlobal(): CalculationState = global

    /**
     * Set pivot point and reference point for structure movement calculations
     */
    fun initPoints(aX: Int, aY: Int) {
        currentScreenPoint.setXY(aX.toDouble(), aY.toDouble())
        touchDownPoint.setXY(aX.toDouble(), aY.toDouble())
        // toWorld returns one shared scratch point that the next call overwrites, so every result
        // is copied into its own point at once. The 0.5 snap gives the grid-snapped position;
        // 1.0E-5 gives the near-exact one.
        startPoints[0].copyFrom(toWorld(aX.toDouble(), aY.toDouble(), 0.5))
        currentPoints[0].copyFrom(startPoints[0])
        startExactPoints[0].copyFrom(toWorld(aX.toDouble(), aY.toDouble(), 1.0E-5))
        previousPoints[0].copyFrom(startPoints[0])
        currentExactPoints[0].copyFrom(startExactPoints[0])
        // A second pointer at (0, 0) means "not yet seen". updatePoints relies on this reset to
        // set up the second pointer on the first pinch move.
        startPoints[1].x = 0.0
        startPoints[1].y = 0.0
        currentPoints[1].copyFrom(startPoints[1])
        startExactPoints[1].copyFrom(startPoints[1])
        previousPoints[1].copyFrom(startPoints[1])
        currentExactPoints[1].copyFrom(startPoints[1])
        // Starting a new gesture is the only place the pinch flag is cleared. After a pinch,
        // single-pointer moves in the same gesture do not drag.
        isPinching = false
        structure.updateSelection()
    }

    /**
     * Compute change of coordinates of the moved structure and apply
     * associated similarity transformation (distance)
     * @param startX x coord
     * @param startY y coord
     * @param endX x coord
     * @param endY y coord
     */
    fun updatePoints(startX: Int, startY: Int, endX: Int, endY: Int) {
        previousScreenPoint.copyFrom(currentScreenPoint)
        currentScreenPoint.setXY(startX.toDouble(), startY.toDouble())
        startSnap.copyFrom(toWorld(startX.toDouble(), startY.toDouble(), 1.0E-5))
        endSnap.copyFrom(toWorld(endX.toDouble(), endY.toDouble(), 1.0E-5))
        previousPoints[0].copyFrom(currentPoints[0])
        currentPoints[0].copyFrom(toWorld(startX.toDouble(), startY.toDouble(), 0.5))
        currentExactPoints[0].copyFrom(toWorld(startX.toDouble(), startY.toDouble(), 1.0E-5))
        // Moves of one pixel or less from the touch-down point are ignored, so a plain tap neither
        // drags nor zooms.
        if (Geometry.distance(touchDownPoint, currentScreenPoint) > 1.0) {
            // pointer moved more than one pixel since touch down
            if (endX != 0 && endY != 0) {
                isPinching = true
                try {
                    // The first pinch move captures the second pointer's start position. Later
                    // moves keep that start so the zoom ratio stays relative to the gesture start.
                    if (startPoints[1].x == 0.0 && startPoints[1].y == 0.0) {
                        // initialize
                        startPoints[1].copyFrom(toWorld(endX.toDouble(), endY.toDouble(), 0.5))
                        currentPoints[1].copyFrom(startPoints[1])
                        startExactPoints[1].copyFrom(endSnap)
                        previousPoints[1].copyFrom(startPoints[1])
                        currentExactPoints[1].copyFrom(startExactPoints[1])
                    }
                    currentExactPoints[1].copyFrom(endSnap)
                    previousPoints[1].copyFrom(currentPoints[1])
                    currentPoints[0].copyFrom(startSnap)
                    currentPoints[1].copyFrom(endSnap)
                    // Zoom pivots on the midpoint of the two exact pointer positions.
                    val structureCenter = Point(
                        (currentExactPoints[1].x + currentExactPoints[0].x) / 2.0,
                        (currentExactPoints[1].y + currentExactPoints[0].y) / 2.0
                    )
                    // The zoom factor comes from the exact pointer distance at pinch start versus
                    // now. Two equal start points give a zero start distance; any exception here
                    // is swallowed and the move is dropped.
                    structure.zoomAroundPoint(
                        structureCenter,
                        Geometry.distance(startExactPoints[0], startExactPoints[1]),
                        Geometry.distance(currentExactPoints[0], currentExactPoints[1])
                    )
                } catch(_: Exception) {
                }
            }
            // Once pinching has started in a gesture, dragging stays off until initPoints runs
            // again.
            if (!isPinching) {
                structure.dragTo(startX, startY)
            }
        }
    }

    /**
     * Draw arc
     * @param aPoint Point
     * @param aDouble double
     * @param aDouble2 double
     * @param aDouble3 double
     * @param aPen Pen
     */
    fun drawCircle(aPoint: Point, aDouble: Double, aDouble2: Double, aDouble3: Double, aPen: Pen) {
        drawArc(aPoint.x, aPoint.y, aDouble, aDouble2, aDouble3, aPen)
    }

    /**
     * Pass the pointer position to the structure
     * @param x x coordinate of pointer
     * @param y y coordinate of pointer
     */
    fun onResize(x: Int, y: Int) {
        structure.onMouseUp(x, y)
    }

    /**
     * Draw labeled arc with arrow head
     * @param aPoint center
     * @param aDouble1 radius
     * @param aDouble2 angle
     * @param aDouble3 sweep of arc
     * @param aString title
     * @param aPen Pen
     */
    fun drawLabeledArc(aPoint: Point, aDouble1: Double, aDouble2: Double, aDouble3: Double, aString: String?, aPen: Pen) {
        drawArc(aPoint.x, aPoint.y, aDouble1, aDouble2, aDouble3, aPen)
        // Point at the arc's end angle (start + sweep). Its head is drawn with zero length, so
        // only the barbs appear, turned a quarter turn from the radius. The turn's direction
        // follows the sweep's sign, so the head points along the direction of travel.
        var lPoint: Point = Geometry.rotatePoint(aPoint, aPoint.x + aDouble1, aPoint.y, aDouble2 + aDouble3)
        if (aDouble3 > 0.0) {
            drawArrow(lPoint, 0.0, aDouble2 + aDouble3 - PI / 2, false, aString, aPen)
        } else {
            drawArrow(lPoint, 0.0, aDouble2 + aDouble3 + PI / 2, false, aString, aPen)
        }
    }

    /**
     * Clear drawing canvas
     */
    fun clearCanvas() {
        canvasDrawer.clear()
    }


    /**
     * Flush drawing canvas
     */
    fun flushCanvas() {
        canvasDrawer.flush()
    }

    /**
     * Dispose canvas
     */
    fun endCanvas() {
        canvasDrawer.endDrawing()
    }

    /**
     * Get descriptive name
     * @return String
     */
    val description: String
        get() = canvasDrawer.toSvgString()

    /**
     * Convert world (Cartesian) coordinates to screen coordinates
     * @param d double
     * @param d1 double
     * @return Rect2
     */
    fun toScreen(d: Double, d1: Double): Rect2 {
        // World y grows upward and screen y downward, hence the sign flip. Results are truncated
        // to Int. Example: originX 0, scale 2, width 800: world x 10 gives 10*2+400 = 420. The
        // returned Rect2 is shared and overwritten by the next call.
        screenRect.x = ((-originX + d) * scaleRefValue + (width / 2)).toInt()
        screenRect.y = ((originY - d1) * scaleRefValue + (height / 2)).toInt()
        return screenRect
    }

    /**
     * Convert world (Cartesian) coordinates to screen coordinates
     * @param aPoint Point
     * @return Rect2
     */
    fun toScreen(aPoint: Point): Rect2 = toScreen(aPoint.x, aPoint.y)

    /**
     * Format scale
     * @param aDouble double
     * @param aDouble2 double
     * @param aDouble3 double
     * @return String
     */
    fun formatScale(aDouble: Double, aDouble2: Double, aDouble3: Double): String {
        // Shows "1/n" only when the ratio |c/a| is below c*b, otherwise nothing. Example: a=2,
        // b=1, c=10 gives ratio 5 < 10, so "1/5".
        val lDouble: Double = Math.abs(aDouble3 / aDouble)
        return if (lDouble < aDouble3 * aDouble2) 
            "1/" + Settings.format(lDouble, 0) 
        else ""
    }

    /**
     * Convert screen coordinates to world (Cartesian) coordinates
     * snapped to a regular grid according to universal drawing scale
     * @param x screen x coordinate
     * @param y screen y coordinate
     * @param aBool snap size; 0.5 selects the current grid step
     * @return Point
     */
    fun toWorld(x: Double, y: Double, aBool: Double): Point {
        // A snap of exactly 0.5 is a sentinel for the current grid step; any other value is used
        // as the snap size itself.
        val lScaleSize = if(aBool == 0.5)
            scaleStep * Units.lengthFactor() else aBool
        // Rounding happens at 1/snap resolution. Example: snap 1.0E-5 with length factor 1 rounds
        // to multiples of 0.00001. The factor passes through Float, so it carries only Float
        // precision.
        val lDrawingScaleSize = (1.0f * Units.lengthFactor() / lScaleSize).toFloat()
        val lDrawingScale: Double = lDrawingScaleSize.toDouble()
        // Inverse of toScreen before snapping; the screen centre maps to (originX, originY).
        val lScreenX: Double = originX + (x - width / 2.0) / scaleRefValue
        scratchPoint.x = (Math.rint(lScreenX * lDrawingScale)) / lDrawingScale
        val lScreenY: Double = originY - (y - height / 2.0) / scaleRefValue
        scratchPoint.y = (Math.rint(lScreenY * lDrawingScale)) / lDrawingScale
        return scratchPoint
    }

    // true if aPoint lies within 30 pixels of the end of the pivot indicator
    fun isNearPoint(aPoint: Point): Boolean {
        val lPivotPoint: Point? = structure.pivotPoint
        if (lPivotPoint == null) return false
        // The end of the pivot indicator lies pivotScale plus 100 units out from the pivot along
        // lastAngle.
        val lIndicatorX: Double = lPivotPoint.x + structure.pivotScale + 100 * unitScale
        val lTextAnchor: Point = Point(Geometry.rotatePoint(lPivotPoint, lIndicatorX, lPivotPoint.y, structure.lastAngle))
        val lDiff: Double = Geometry.distance(lTextAnchor, aPoint)
        // Compared in pixels: world distance times scale against 30 pixel units.
        return if (lDiff * scaleRefValue <= pixelSizeValue * 30.0) true else false
    }

    /**
     * Draw insert mark for newly placed element
     * @param aPoint Point
     * @param aDouble double
     * @param aDouble2 double
     * @param aPen Pen
     */
    fun drawInsertMark(aPoint: Point, aDouble: Double, aDouble2: Double, aPen: Pen) {
        drawArrow(aPoint, aDouble, aDouble2, false, null, aPen)
    }

    /**
     * Draw arrow with optional label
     * @param aPoint Point
     * @param aDouble length
     * @param aDouble2 angle
     * @param aBoolean head at the far end for negative length
     * @param aString String
     * @param aPen Pen
     */
    fun drawArrow(aPoint: Point, aDouble: Double, aDouble2: Double, aBoolean: Boolean, aString: String?, aPen: Pen) {
        // With the flag set and a negative length, the angle turns half a circle. The shaft then
        // runs the same way as for a positive length, and the head sits at its far end.
        val lAngle: Double = aDouble2 + if(aBoolean && aDouble < 0.0) PI else 0.0
        // drawLineFrom returns its shared end point, so it is copied before the next line
        // overwrites it.
        arrowTip.copyFrom(drawLineFromPoint(aPoint, aDouble, lAngle, aPen))
        // For a negative length the barbs turn half a circle so they point back along the shaft.
        val lHeadAngle: Double = aDouble2 + if(aDouble < 0.0) PI else 0.0
        // Barbs are half the shaft length, capped at 9 units. A zero length (head only) always
        // uses 9 units.
        val lSideLength: Double = if (aDouble != 0.0) Math.min(Math.abs(aDouble) / 2.0, unitScale * 9.0) else 9.0 * unitScale
        val lHeadBase: Point = if (aBoolean && aDouble < 0.0) arrowTip else aPoint
        drawLineFromPoint(lHeadBase, lSideLength, lHeadAngle + PI / 10, aPen)
        drawLineFromPoint(lHeadBase, lSideLength, lHeadAngle - PI / 10, aPen)
        if (aString != null) {
            // The label sits 1.5 barb lengths out and faces the same way as the head.
            val lLabelAngle: Double = lHeadAngle + if(aBoolean && aDouble < 0.0) PI else 0.0
            labelPoint.copyFrom(Geometry.rotatePoint(aPoint, aPoint.x + lSideLength * 1.5, aPoint.y, lLabelAngle))
            drawTextAt(aString, labelPoint, lLabelAngle, aPen)
        }
    }

    /**
     * Draw full circle
     * @param aDouble double
     * @param aDouble2 double
     * @param aDouble3 double
     * @param aPen Pen
     */
    fun drawCircleAt(aDouble: Double, aDouble2: Double, aDouble3: Double, aPen: Pen) {
        canvasDrawer.drawArc(aDouble, aDouble2, aDouble3, 0.0, 2 * PI, aPen)
    }

    /**
     * Draw full circle
     * @param aPoint Point
     * @param aDouble double
     * @param aPen Pen
     */
    fun drawCircleCenter(aPoint: Point, aDouble: Double, aPen: Pen) {
        drawCircleAt(aPoint.x, aPoint.y, aDouble, aPen)
    }

    /**
     * Draw analysis result element, beams only
     * @param aDouble1 double
     * @param aDouble2 double
     * @param aDouble3 double
     * @param aDouble4 double
     * @param resultSetEntry TSym
     * @param aDouble5 double
     * @param prevPoint Point
     * @param curPointOnBeam Point
     * @param aFemElement BeamResult
     * @param aDouble6 double
     * @param aDouble7 double
     * @param aDouble8 double
     * @param aInt1 int
     * @param aInt2 int
     * @param aInt3 int
     * @param dimSuffix String
     * @param aInt4 int
     */
    fun drawResultElement(
        aDouble1: Double,
        aDouble2: Double,
        aDouble3: Double,
        aDouble4: Double,
        resultSetEntry: TSym,
        aDouble5: Double,
        prevPoint: Point,
        curPointOnBeam: Point,
        aFemElement: BeamResult,
        aDouble6: Double,
        aDouble7: Double,
        aDouble8: Double,
        aInt1: Int,
        aInt2: Int,
        aInt3: Int,
        dimSuffix: String,
        aInt4: Int,
    ) {
        // Nothing is drawn when both end values are below 0.00009 in magnitude, or when the start
        // value is NaN.
        if ((abs(aDouble2) < 0.00009 && abs(aDouble4) < 0.00009) || aDouble2.isNaN()) return
        try {
            var lSlopeAngle: Double = aDouble6
            if (!Settings.fullScreen) {
                // draw without rotation
                lSlopeAngle = 0.0
            }
            // The rounding through Float limits the offset end to Float precision.
            val lZ1 = (curPointOnBeam.y + aDouble2 * aDouble5).toFloat().toDouble()
            val p1: Point = Point(prevPoint)
            val p2: Point = Point(Geometry.rotatePoint(p1, aDouble8, p1.y + aDouble4 * aDouble5, lSlopeAngle))
            val p3: Point = Point(Geometry.rotatePoint(curPointOnBeam, curPointOnBeam.x, lZ1, lSlopeAngle))
            val p4: Point = Point(curPointOnBeam)
            // Stacked result diagrams: layer n shifts by (n-1)*(2*loadScale + elementSpacing)
            // perpendicular to the beam. Layers 0 and 1 are not shifted. elementSpacing stays 0
            // until drawGrid has run.
            if (aInt4 > 0) {
                val lOffset = (2 * loadScale + elementSpacing) * (aInt4 - 1)
                p1.copyFrom(Geometry.rotatePoint(p1, p1.x, p1.y - lOffset, lSlopeAngle))
                p2.copyFrom(Geometry.rotatePoint(p2, p2.x, p2.y - lOffset, lSlopeAngle))
                p3.copyFrom(Geometry.rotatePoint(p3, p3.x, p3.y - lOffset, lSlopeAngle))
                p4.copyFrom(Geometry.rotatePoint(p4, p4.x, p4.y - lOffset, lSlopeAngle))
            }
            // resultPen is shared by all result elements, so its style is reset on every call.
            resultPen.setTextSize(Settings.defaultTextSize.toFloat())
            // highlight color once the ratio reaches 1
            val lNumberOfSteps = if (aDouble7 >= 1.0) Colors.highlightColor else resultSetEntry.precision
            if (Settings.showFillResults) {
                resultPen.style(Colors.fillAlpha, lNumberOfSteps, textSize)
                    .blend(Colors.fillAlpha, lNumberOfSteps)
            } else {
                resultPen.style(255, lNumberOfSteps, textSize)
            }
            drawSegment(p1, p2, p3, p4, resultPen)
            // Only the last element closes the diagram with a line back to the beam.
            if (aInt1 == aInt2) {
                drawLineBetween(p3, p4, resultPen)
            }

            // labels at element ends, extremes and zero crossings
            if (aInt1 == 0) { // first element
                // First element: label at its start only. Last element: label at its end, at the
                // maximum and minimum, and at each zero crossing. Zero crossings pass a value of
                // 0, so they get the position mark and length text but no value text.
                drawElementLabel(aFemElement, 0.0, aDouble2, aDouble5, lSlopeAngle, aInt4, aDouble3, aDouble1, resultSetEntry, aInt3, dimSuffix)
            } else if (aInt1 == aInt2) { // last element
                drawElementLabel(aFemElement, 1.0, aDouble2, aDouble5, lSlopeAngle, aInt4, aDouble3, aDouble1, resultSetEntry, aInt3, dimSuffix)
                drawElementLabel(aFemElement, resultSetEntry.maxPosition, resultSetEntry.maxValue, aDouble5, lSlopeAngle, aInt4, aDouble3, aDouble1, resultSetEntry, aInt3, dimSuffix)
                drawElementLabel(aFemElement, resultSetEntry.minPosition, resultSetEntry.minValue, aDouble5, lSlopeAngle, aInt4, aDouble3, aDouble1, resultSetEntry, aInt3, dimSuffix)
                for (zero in resultSetEntry.zeroCrossings) drawElementLabel(aFemElement, zero.toDouble(), 0.0, aDouble5, lSlopeAngle, aInt4, aDouble3, 0.0, resultSetEntry, 0, "")
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Draw scale bar
     * @param aPoint Point
     * @param aDoubleInput double
     * @param aDoubleAngle double
     * @param aDoubleOffset double
     */
   
    fun drawScaleBar(aPoint: Point, aDoubleInput: Double, aDoubleAngle: Double, aDoubleOffset: Double) {
        // Bars shorter than 30 units are not drawn.
        if (aDoubleInput < 30 * unitScale) return
        val aDouble = 4 * unitScale
        var lPoint: Point = Point()
        lPoint.copyFrom(Geometry.rotatePoint(aPoint, aPoint.x, aPoint.y + aDoubleOffset, aDoubleAngle))
        strokePen.setTextSize(Settings.defaultTextSize.toFloat())
        strokePen.setColor(Colors.textColor)
        strokePen.setStrokeWidth(pixelSizeValue)
        // Draw scale text
        var lPoint2: Point = Point(Geometry.rotatePoint(lPoint, lPoint.x + aDoubleInput / 4, lPoint.y, aDoubleAngle))
        // The text starts a quarter along the bar. Its returned width sets the gap that the two
        // line pieces leave around it.
        val lTextWidthFull: Double = drawTextAt(Units.format(aDoubleInput, Settings.geometryPrecisionDisplay, Units.lengthUnit(), Settings.showUnitsInDimensionLines), lPoint2, aDoubleAngle, strokePen)
        // Draw arrows left & right
        lPoint.copyFrom(drawLineFromPoint(lPoint, aDoubleInput / 4 - aDouble, aDoubleAngle, strokePen))
        lPoint.copyFrom(Geometry.rotatePoint(lPoint, lPoint.x + lTextWidthFull + 2 * aDouble, lPoint.y, aDoubleAngle))
        // The second piece ends where the full bar length ends, after the first piece, the text
        // width and the gaps.
        drawLineFromPoint(lPoint, aDoubleInput - (aDoubleInput / 4 - aDouble) - lTextWidthFull - 2 * aDouble, aDoubleAngle, strokePen)
        lPoint.copyFrom(Geometry.rotatePoint(aPoint, aPoint.x, aPoint.y + aDoubleOffset + aDouble, aDoubleAngle))
        drawLineFromPoint(lPoint, 8 * unitScale, aDoubleAngle - PI / 2, strokePen)
        lPoint.copyFrom(Geometry.rotatePoint(lPoint, lPoint.x + aDoubleInput, lPoint.y, aDoubleAngle))
        drawLineFromPoint(lPoint, 8 * unitScale, aDoubleAngle - PI / 2, strokePen)
        lPoint.copyFrom(Geometry.rotatePoint(aPoint, aPoint.x + 3 * unitScale, aPoint.y + aDoubleOffset + aDouble, aDoubleAngle))
        drawLineFromPoint(lPoint, 10 * unitScale, aDoubleAngle - 2.199114857512855, strokePen)
        lPoint.copyFrom(Geometry.rotatePoint(lPoint, lPoint.x + aDoubleInput, lPoint.y, aDoubleAngle))
        drawLineFromPoint(lPoint, 10 * unitScale, aDoubleAngle - 2.199114857512855, strokePen)
    }

    /**
     * Draw background grid, coordinates and measures
     */
    fun drawGrid() {
        // Any exception aborts the rest of the grid silently.
        try {
            canvasDrawer.beginDrawing()
            strokePen.setTextSize(Settings.defaultTextSize.toFloat())
            noop()
            gridPen.setAlpha(100)
            // Spacing between stacked result layers is set here, so results drawn before the first
            // grid pass are not separated.
            elementSpacing = 30 * unitScale
            val d = width / scaleRefValue
            scaleStep = Units.lengthFactor() / 512.0
            // The grid step doubles until one step spans at least 25 pixel units on screen.
            // Example: length factor 1, scale 100 px per unit, pixelSize 1: 1/512 doubles 7 times
            // to 0.25, which spans exactly 25 px.
            while (true) {
                val step = scaleStep
                if (!(width * step / d < 25 * pixelSizeValue)) break
                scaleStep = step * 2.0
            }
            // Visible world height keeps the screen's aspect ratio.
            val h = height.toDouble() / width * d
            structureView.minX = originX - d / 2.0
            structureView.maxX = structureView.minX + d
            structureView.minY = originY - h / 2.0
            structureView.maxY = structureView.minY + h
            gridPen.setTextSize((Settings.gridFontScale * pixelSizeValue).toFloat())
            if (Settings.showGrid) {
                gridPen.style(100, Colors.gridColor, 3 * pixelSizeValue)
                drawLineFrom(originX - d / 2.0, 0.0, d, 0.0, gridPen)
                drawLineFrom(0.0, originY - h / 2.0, h, PI / 2, gridPen)
                gridPen.style(100, Colors.gridColor, pixelSizeValue)
                // Lines start at the step multiple nearest the left edge and run to the right edge
                // inclusive.
                var d2 = Math.rint((originX - d / 2.0) / scaleStep) * scaleStep
                while (d2 <= originX + d / 2.0) {
                    drawLineFrom(d2, originY - h / 2.0, h, PI / 2, gridPen)
                    if (scaleStep < 1) {
                        val input = Units.lengthFactor() * d2
                        drawRotatedText(Settings.format(input, 2), d2, originY - h / 2.0 + 10 / scaleRefValue, PI / 2, gridPen)
                    } else {
                        drawRotatedText(Settings.format(Units.lengthFactor() * d2, 2), d2, originY - h / 2.0 + 10 / scaleRefValue, PI / 2, gridPen)
                    }
                    d2 += scaleStep
                }
                // Horizontal grid lines and their labels appear only in full view.
                if (Settings.fullScreen) {
                    var d3 = Math.rint((originY - h / 2.0) / scaleStep) * scaleStep
                    while (d3 <= originY + h / 2.0) {
                        drawLineFrom(originX - d / 2.0, d3, d, 0.0, gridPen)
                        val input = Units.lengthFactor() * d3
                        if (scaleStep < 1) {
                            drawRotatedText(Settings.format(input, 2), originX - d / 2.0 + 10 / scaleRefValue, d3, 0.0, gridPen)
                        } else {
                            drawRotatedText(Settings.format(input, 2), originX - d / 2.0 + 10 / scaleRefValue, d3, 0.0, gridPen)
                        }
                        d3 += scaleStep
                    }
                }
            }
            if (Settings.showAxes) {
                // draw x-axis
                var p1: Point = Point()
                // Axes snap to 0.001, so they are not tied to the grid step and sit near the
                // bottom-left corner.
                p1.copyFrom(toWorld(pixelSizeValue * 0.0, height * 1.0 - pixelSizeValue * 10.0, 0.001))
                drawLineFromPoint(p1, 50 * unitScale, 0.0, gridPen.style(255, Colors.xAxisColor, pixelSizeValue * 3f))
                drawRotatedText("x", p1.x + 45 * unitScale, p1.y + 5 * unitScale, 0.0, gridPen.style(255, Colors.xAxisColor, pixelSizeValue))
                p1.copyFrom(toWorld(pixelSizeValue * 10.0, height * 1.0, 0.001))
                // draw z-axis
                drawLineFromPoint(p1, 50 * unitScale, PI / 2, gridPen.style(255, Colors.zAxisColor, 3f * pixelSizeValue))
                drawRotatedText("z", p1.x + 5 * unitScale, p1.y + 45 * unitScale, 0.0, gridPen.style(255, Colors.zAxisColor, pixelSizeValue))
            }
        } catch (_: java.lang.Exception) {
        }
    }

    private fun drawLine(aPen: Pen, aDouble: Double, aDouble2: Double, aDouble3: Double, aDouble4: Double) {
        canvasDrawer.drawLine(aPen, aDouble, aDouble2, aDouble3, aDouble4)
    }

    /**
     * Draw arc
     * @param aDouble double
     * @param aDouble2 double
     * @param aDouble3 double
     * @param aDouble4 double
     * @param aDouble5 double
     * @param aPen Pen
     */
    private fun drawArc(aDouble: Double, aDouble2: Double, aDouble3: Double, aDouble4: Double, aDouble5: Double, aPen: Pen) {
        canvasDrawer.drawArc(aDouble, aDouble2, aDouble3, aDouble4, aDouble5, aPen)
    }

    /**
     * Draw text rotated but not flipped
     * @param aString String
     * @param aDouble double
     * @param aDouble2 double
     * @param aDouble3 double
     * @param aPen Pen
     */
    fun drawRotatedText(aString: String, aDouble: Double, aDouble2: Double, aDouble3: Double, aPen: Pen): Double {
        val lDouble: Double = Geometry.normalizeAngle(aDouble3)
        val lWidth: Double
        // Text whose angle lies beyond a quarter turn either way is turned half a circle so it
        // never reads upside down. The measured width moves the anchor so the flipped text still
        // ends at the given point. The returned width is used by callers for layout.
        if (lDouble > PI / 2 || lDouble < -PI / 2) {
            val lTextWidth: Double = canvasDrawer.drawText(aString, 10000.0, 10000.0, 0.0, aPen)
            textAnchor.copyFrom(Geometry.rotateCoords(aDouble, aDouble2, aDouble - lTextWidth, aDouble2 + 2 * unitScale, lDouble + PI))
            lWidth = canvasDrawer.drawTextAtPoint(aString, textAnchor, aDouble3 + PI, aPen)
        } else {
            textAnchor.copyFrom(Geometry.rotateCoords(aDouble, aDouble2, aDouble, aDouble2 - 2 * unitScale, lDouble + PI))
            lWidth = canvasDrawer.drawTextAtPoint(aString, textAnchor, aDouble3, aPen)
        }
        return lWidth
    }

    /**
     * Draw line from p1 to p2
     * @param aPoint1 Point
     * @param aPoint2 Point
     * @param aPen Pen
     */
    fun drawLineBetween(aPoint1: Point, aPoint2: Point, aPen: Pen) {
        drawLine(aPen, aPoint1.x, aPoint1.y, aPoint2.x, aPoint2.y)
    }

    /**
     * Draw line from p1 in direction of angle for length a
     * @param x Double
     * @param y Double
     * @param length Double
     * @param angle Double
     * @param aPen Pen
     * @return Point
     */
    fun drawLineFrom(x: Double, y: Double, length: Double, angle: Double, aPen: Pen): Point {
        val lX2: Double = x + Math.cos(angle) * length
        val lY2: Double = y + Math.sin(angle) * length
        drawLine(aPen, x, y, lX2, lY2)
        // The returned point is shared and overwritten by the next line drawn.
        lineEnd.setXY(lX2, lY2)
        return lineEnd
    }

    /**
     * Draw line from p1 in direction of angle for length a
     * @param aPoint Point
     * @param aDouble Double
     * @param aDouble2 Double
     * @param aPen Pen
     * @return Point
     */
    fun drawLineFromPoint(aPoint: Point, aDouble: Double, aDouble2: Double, aPen: Pen): Point = drawLineFrom(aPoint.x, aPoint.y, aDouble, aDouble2, aPen)

    /**
     * Draw path
     * @param aPoints List aPoints
     * @param aPen    Pen
     */
    fun drawPath(aPoints: List<Point>, aPen: Pen) {
        // An empty list draws nothing. The first pass draws a zero-length line from the first
        // point to itself.
        var lPrevPoint: Point? = if (aPoints.size > 0) aPoints[0] else null
        for (aPoint in aPoints) {
            drawLineBetween(lPrevPoint!!, aPoint, aPen)
            lPrevPoint = aPoint
        }
    }

    private fun drawElementLabel(
        aFemElement: BeamResult,
        aAbsoluteSectionPosition: Double,
        aDouble1: Double,
        aDouble2: Double,
        aDouble3: Double,
        aInt1: Int,
        aDouble4: Double,
        aDouble5: Double,
        aTSym: TSym,
        aInt2: Int,
        aString: String
    ) {
        labelBase.copyFrom(aFemElement.pointAt(aAbsoluteSectionPosition))
        labelEnd.copyFrom(Geometry.rotatePoint(labelBase, labelBase.x, labelBase.y + aDouble1 * aDouble2, aDouble3))
        if (aInt1 > 0) {
            // Same layer offset as in drawResultElement, so labels stay with their stacked
            // diagram.
            val lOffset: Double = (2 * loadScale + elementSpacing) * (aInt1 - 1)
            labelBase.copyFrom(Geometry.rotatePoint(labelBase, labelBase.x, labelBase.y - lOffset, aDouble3))
            labelEnd.copyFrom(Geometry.rotatePoint(labelEnd, labelEnd.x, labelEnd.y - lOffset, aDouble3))
        }
        // Value text appears only for a nonzero value. A positive fourth value switches the text
        // to the "1/n" scale form.
        if (aDouble1 != 0.0) if (aDouble4 > 0) {
            drawTextAt(formatScale(aDouble1, aDouble5, aDouble4), labelEnd, aDouble3, resultPen)
        } else {
            drawTextAt(Settings.format(aDouble1 * aDouble5 * aTSym.scale, aInt2) + aString, labelEnd, aDouble3, resultPen)
        }

        // mark inner section positions with a line and their distance
        if (aAbsoluteSectionPosition > 0 && aAbsoluteSectionPosition < 1) {
            // resultPen is shared, so its colour and width are saved here and restored after the
            // marker.
            val save = resultPen.getColor()
            val saveThickness = resultPen.getStrokeWidth()
            resultPen.setColor(Colors.textColor)
            resultPen.setStrokeWidth(0f)
            drawLineBetween(labelBase, labelEnd, resultPen)
            // Distance is measured from the beam start: element start offset plus length times the
            // relative position.
            val lLength: Double = aFemElement.chordLength + aFemElement.length * aAbsoluteSectionPosition
            val lLengthString: String = " " + Settings.format(lLength * Units.lengthFactor(), Settings.geometryPrecisionDisplay) + Units.lengthUnit() + " "
            // The distance text stands perpendicular to the beam, on the side given by the value's
            // sign. A zero value uses the positive side.
            if (aDouble1 == 0.0) drawTextAt(lLengthString, labelBase, aDouble3 + PI / 2.0, resultPen)
            else drawTextAt(lLengthString, labelBase, aDouble3 + Math.signum(aDouble1) * PI / 2.0, resultPen)
            resultPen.setColor(save)
            resultPen.setStrokeWidth(saveThickness)
        }
    }

    fun drawTextAt(aString: String, aPoint: Point, aAngle: Double, aPen: Pen): Double = drawRotatedText(aString, aPoint.x, aPoint.y, aAngle, aPen)

    private fun drawSegment(aStart1: Point, aEnd1: Point, aEnd2: Point, aStart2: Point, aPen: Pen) {
        // outline
        if (!aPen.isFillOnly()) drawLineBetween(aEnd1, aEnd2, aPen)
        // filled area
        if (!aPen.isStrokeOnly()) canvasDrawer.drawPolygon(aStart1, aEnd1, aEnd2, aStart2, aPen)
    }

    /**
     * Draw rectangle outline
     * @param aDouble1 double
     * @param aDouble2 double
     * @param aDouble3 double
     * @param aDouble4 double
     * @param aDouble5 double
     * @param aPen Pen
     */
    fun drawArrowhead(aDouble1: Double, aDouble2: Double, aDouble3: Double, aDouble4: Double, aDouble5: Double, aPen: Pen) {
        drawLineFrom(aDouble1, aDouble2, aDouble3, aDouble5, aPen)
        drawLineFrom(aDouble1, aDouble2, aDouble4, aDouble5 - PI / 2, aPen)
        drawLineFrom(aDouble1 + aDouble3, aDouble2 - aDouble4, -aDouble3, aDouble5, aPen)
        drawLineFrom(aDouble1 + aDouble3, aDouble2 - aDouble4, -aDouble4, aDouble5 - PI / 2, aPen)
    }

    fun drawDimension(aPoint: Point, aDouble1: Double, aDouble2: Double, aDouble3: Double, aDouble4: Double, aBool: Boolean) {
        val aPen: Pen = Pen()
        aPen.setStrokeWidth(pixelSizeValue)
        aPen.setTextSize(Settings.defaultTextSize.toFloat())
        val r1: Double = 10 * unitScale
        val r2: Double = 40 * unitScale
        // Circle radius is the average of the second value and half the first.
        val lDoubleForce = (aDouble2 + aDouble1 / 2.0) / 2.0
        if (aBool) {
            // draw circle
            drawCircleCenter(aPoint, lDoubleForce, aPen.fill(100, Colors.hintColor, true))
            // draw polar angle arc
            val polarAngle = aDouble4 - aDouble3
            // The half-circle arc starts at the first angle or half a circle further, depending on
            // the sign of the normalized polar angle.
            val j = if (Geometry.normalizeAngle(polarAngle) > 0.0) 0 else 1
            drawCircle(aPoint, lDoubleForce / 2.0, aDouble3 + j * PI, PI, aPen.style(255, Colors.gridColor, pixelSizeValue))
            // write polar angle text
            aPen.setStrokeWidth(0.0f)
            aPen.style(255, Colors.labelColor, pixelSizeValue)
    
            var lPoint: Point = Geometry.rotatePoint(aPoint, aPoint.x + lDoubleForce / 2.0, aPoint.y, aDouble3 + Geometry.normalizeAngle(polarAngle) / 2.0)
            drawTextAt("  " + Settings.format(Geometry.normalizeDegrees(Geometry.normalizeAngle(polarAngle) * (180 / PI)), 2) + "\u00b0",
                Point(lPoint),  // anchor
                aDouble3,  // text direction
                aPen)
            // The supplementary angle is shown opposite the polar angle. Its text is pushed
            // outward by up to 30 units so it clears the arc.
            val supplementaryAngle: Double = Geometry.normalizeAngle(polarAngle + PI)
            lPoint.copyFrom(Geometry.rotatePoint(aPoint,
                aPoint.x + lDoubleForce / 2.0 +
                    Math.abs(30 * unitScale * Math.cos(Math.abs(supplementaryAngle / 2.0))),
                aPoint.y,
                aDouble3 + supplementaryAngle / 2.0 + PI))
            drawTextAt(Settings.format(Geometry.normalizeDegrees(supplementaryAngle * (180 / PI)), 2) + "\u00b0",
                Point(lPoint),  // anchor
                aDouble3,  // text direction
                aPen)
        }
        aPen.setColor(Colors.markerColor)
        var local_a1: Point = Geometry.rotatePoint(aPoint,
            aPoint.x + aDouble1,
            aPoint.y,
            aDouble4)
        var lPoint: Point = Point(local_a1)
        // draw arrow
        drawLineFromPoint(lPoint, aDouble2 + r2, aDouble4, aPen)
        aPen.setColor(Colors.strokeColor)
        val lTextPoint: Point = Point(Geometry.rotatePoint(lPoint, lPoint.x + aDouble2 + r1, lPoint.y, aDouble4))

        drawLineFromPoint(lTextPoint, 30 * unitScale, 0.0, aPen)
        // The angle text is always horizontal and rounded to whole degrees.
        drawTextAt("  " + Settings.format(aDouble4 * (180 / PI), 0) + "\u00b0", lTextPoint, 0.0, // text direction
            aPen)
        // draw tail point
        drawCircleCenter(lPoint, 3 * unitScale, aPen.fill(255, Colors.markerColor, true))
        // draw terminal point (arrow head)
        local_a1 = Geometry.rotatePoint(lPoint, lPoint.x + aDouble2 + r2, lPoint.y, aDouble4)
        drawCircleCenter(Point(local_a1), 5 * unitScale, aPen.fill(255, Colors.highlightColor, true))
    }

    /**
     * These values are shared by every drawer instance. Each constructor overwrites the pixel size
     * for all of them.
     */
    companion object {
        private var scaleRef: Double = 0.0
        private var pixelSize: Float = 1000.0f

        var scaleRefValue: Double
            get() = scaleRef
            set(value) { scaleRef = value }

        var pixelSizeValue: Float
            get() = pixelSize
            set(value) { pixelSize = value }

        /**
         * Converts a count of pixel units into world length. Example: pixelSize 2, scale 100 px
         * per world unit gives 0.02, so 30*unitScale is 60 screen pixels.
         */
        val unitScale: Double
            get() = pixelSizeValue / scaleRefValue

        val inverseScale: Double
            get() = scaleRefValue / pixelSizeValue

        fun getPixelSize(): Float = pixelSizeValue
        fun setPixelSize(value: Float) {
            pixelSizeValue = value
        }
        fun getScaleReference(): Double = scaleRefValue
        fun setScaleReference(value: Double) {
            scaleRefValue = value
        }

        /** The font size over the mean width of a character. */
        fun charWidthRatio(): Double = 2.0
    }

}
