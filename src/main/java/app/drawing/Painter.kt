/*
 * Declares the drawing operations a structure renderer calls: arcs, text, lines and four-point
 * polygons, each styled by a Pen, plus layer, enable and flush hooks and an SVG export.
 */
package app.drawing

import app.json.structure.Point
import app.style.Pen
import model.ErrorKeys
import model.ModelingTool

interface Painter {
    fun beginDrawing()
    fun endDrawing()
    fun setHint(hint: ModelingTool)
    fun drawArc(x: Double, y: Double, radius: Double, thetaStartRad: Double, sweepRad: Double, pen: Pen)
    /**
     * The returned Double is a width estimate; SvgCanvas returns half the estimated width of the
     * text.
     */
    fun drawText(text: String, x: Double, y: Double, rotationRad: Double, pen: Pen): Double
    fun drawTextAtPoint(text: String, point: Point, rotationRad: Double, pen: Pen): Double
    fun drawLine(pen: Pen, x1: Double, y1: Double, x2: Double, y2: Double)
    fun drawPolygon(p1: Point, p2: Point, p3: Point, p4: Point, pen: Pen)
    fun setEnabled(enabled: Boolean)
    fun isReady(): Boolean
    fun setLayer(layer: Int)
    fun clear()
    fun flush()
    fun toSvgString(): String

    fun getErrorMessage(error: ErrorKeys): String
}
