/*
 * Renders a structure as SVG markup by turning each drawing call into one SVG element appended to
 * a string buffer. Points are mapped through structure.drawMain.toScreen, while arc radii are
 * instead multiplied by Beam2DDrawer.scaleRefValue. toSvgString makes the structure draw itself,
 * then wraps the buffer in an svg root sized from the drawer. The companion picture installs a
 * temporary drawer that paints into a new canvas, so the structure's draw calls land in that
 * canvas's buffer.
 */
package app.drawing

import app.json.structure.Point
import app.vallerio.TStructure
import app.json.structure.Rect2
import app.style.Pen
import model.ErrorKeys
import model.ModelingTool
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class SvgCanvas(mStructure: TStructure) : Painter {
    private var structure: TStructure = mStructure
    /**
     * Scratch points are overwritten on every call of the method that uses them, so a value stays
     * valid only until that method runs again.
     */
    private val arcStart: Rect2 = Rect2() // Reused for points
    private val arcEnd: Rect2 = Rect2()
    private val polyP1: Rect2 = Rect2()
    private val polyP2: Rect2 = Rect2()
    private val polyP3: Rect2 = Rect2()
    private val polyP4: Rect2 = Rect2()
    private val linePoint1: Rect2 = Rect2()
    private val linePoint2: Rect2 = Rect2()
    private val textPoint: Rect2 = Rect2()
    /**
     * Accumulates the SVG elements in call order; only clear empties it.
     */
    private var svgBody = StringBuilder()

    /**
     * Finds the point at the given angle in radians on the circle of radius r around (x, y) in
     * world units, then stores its screen position in result; for example r=2 and angle=PI/2 give
     * world (x, y+2) before mapping.
     */
    private fun computePoint(x: Double, y: Double, r: Double, angle: Double, result: Rect2) {
        val globalX = x + r * cos(angle)
        val globalY = y + r * sin(angle)
        val screenPoint = structure.drawMain.toScreen(globalX, globalY)
        result.setFrom(screenPoint)

    }


    override fun setEnabled(enabled: Boolean) {

    }

    override fun isReady(): Boolean {
        return false
    }

    override fun setLayer(layer: Int) {

    }

    override fun clear() {
        svgBody.clear()
    }

    override fun drawTextAtPoint(text: String, point: Point, rotationRad: Double, aPaint: Pen): Double {
        return drawText(text, point.x, point.y, rotationRad, aPaint)
    }

    private fun applyPaint(pen: Pen) {
    }

    override fun drawArc(x: Double, y: Double, radius: Double, thetaStartRad: Double, sweepRad: Double, aPaint: Pen) {
        val scale = Beam2DDrawer.scaleRefValue
        // Normalized start angle; the drawing below works with the raw angles
        var theta = thetaStartRad
        while(theta >= 2*PI) theta -= 2*PI
        while(theta < 0) theta += 2*PI


        // Opacity is the 0 to 255 alpha divided by 255, so an alpha of 51 becomes 0.2; a
        // stroke-none pen adds no stroke properties at all.
        val fillAttr = if (aPaint.isFillNone) "fill:none;" else "fill:${colorToRgb(aPaint.fillColor)};fill-opacity:${aPaint.fillAlpha/255.0};"
        val strokeAttr = if (aPaint.isStrokeNone) "" else "stroke:${colorToRgb(aPaint.strokeColor)};stroke-width:${aPaint.strokeWidth};"
        // Only the radius uses Beam2DDrawer.scaleRefValue. Centre points use toScreen.
        val scaledRadius = radius * scale
        // A sweep below a full turn becomes an arc path; a sweep of 2*PI or more is drawn as a
        // whole circle around the mapped centre.
        val pathData = if (sweepRad < 2 * PI) {
            if (sweepRad > 0) {
                computePoint(x, y, radius, thetaStartRad, arcStart)
                computePoint(x, y, radius, (thetaStartRad + sweepRad), arcEnd)
            } else {
                // For zero or negative sweeps the endpoints swap, so the path runs from the
                // smaller angle to the larger one with sweep flag 0; a zero sweep gives equal
                // endpoints, which SVG renders as no arc.
                computePoint(x, y, radius, (thetaStartRad + sweepRad), arcStart)
                computePoint(x, y, radius, (thetaStartRad), arcEnd)
            }
            // The lowercase "a" command takes its end point relative to the current point; the
            // large-arc flag is set only for a sweep of more than half a circle.
            val dx = arcEnd.x - arcStart.x
            val dy = arcEnd.y - arcStart.y
            "<path d=\" M${arcStart.x},${arcStart.y} a${scaledRadius},${scaledRadius} 0 ${if (abs(sweepRad) > PI) 1 else 0},0 $dx,$dy \" style=\"$fillAttr$strokeAttr\" />"
        } else {
            val center = structure.drawMain.toScreen(x, y)
            arcStart.setFrom(center)
            "<circle cx=\"${arcStart.x}\" cy=\"${arcStart.y}\" r=\"$scaledRadius\" style=\"${fillAttr}${strokeAttr}\" />"
        }
        svgBody.append(pathData)
    }

    override fun drawText(text: String, x: Double, y: Double, rotationRad: Double, aPaint: Pen): Double {
        try {
            // The text is anchored at the mapped point, and the rotation is negated and converted
            // to degrees about that anchor, so rotationRad = PI/2 gives rotate(-90 x,y).
            val screenOrigin = structure.drawMain.toScreen(x, y)
            textPoint.setFrom(screenOrigin)

            svgBody.append("<text x=\"${textPoint.x}\" y=\"${textPoint.y}\" fill=\"${colorToRgb(aPaint.strokeColor)}\" font-size=\"${aPaint.fontSize}\" transform=\"rotate( ${-rotationRad * 180 / PI} ${textPoint.x},${textPoint.y})\">${escapeXml(text)}</text>")
        } catch (e: Throwable) {
            throw e
        }
        // Ten characters at font size 12 give 120 / charWidthRatio() / 2.
        return text.length * aPaint.fontSize / Beam2DDrawer.charWidthRatio() / 2.0
    }

    /**
     * The ampersand is replaced first, so the ampersands introduced by &lt; and &gt; are not
     * escaped a second time; quotes are kept because the value is only used as element content.
     */
    private fun escapeXml(value: String): String =
        value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    override fun drawLine(aPaint: Pen, x1: Double, y1: Double, x2: Double, y2: Double) {
        applyPaint(aPaint)
        val p1 = structure.drawMain.toScreen(x1, y1)
        linePoint1.setFrom(p1)
        val p2 = structure.drawMain.toScreen(x2, y2)
        linePoint2.setFrom(p2)
        svgBody.append("<line x1=\"${linePoint1.x}\" y1=\"${linePoint1.y}\" x2=\"${linePoint2.x}\" y2=\"${linePoint2.y}\" style=\"stroke:${colorToRgb(aPaint.strokeColor)};stroke-width:${aPaint.strokeWidth}\" />")
    }

    override fun drawPolygon(p1: Point, p2: Point, p3: Point, p4: Point, aPaint: Pen) {
        // Nothing is emitted while the view is being pinched or dragged, or when the fill is fully
        // transparent; the polygon carries only a fill and no stroke.
        if (structure.drawMain.isPinching || structure.drawMain.isDragging || aPaint.fillAlpha <= 0) return
        polyP1.setFrom(structure.drawMain.toScreen(p1))
        polyP2.setFrom(structure.drawMain.toScreen(p2))
        polyP3.setFrom(structure.drawMain.toScreen(p3))
        polyP4.setFrom(structure.drawMain.toScreen(p4))
        svgBody.append("<polygon points=\"${polyP1.x},${polyP1.y} ${polyP2.x},${polyP2.y} ${polyP3.x},${polyP3.y} ${polyP4.x},${polyP4.y}\" style=\"fill:${colorToRgb(aPaint.fillColor)};fill-opacity:${aPaint.fillAlpha / 255.0}\" />")
    }

    override fun setHint(hint: ModelingTool) {

    }

    override fun flush() {
    }

    override fun toSvgString(): String {
        // The structure draws before svgBody is wrapped, on its drawer's painter, which picture
        // makes this canvas; that draw clears the canvas first (Beam2DDrawer.clearCanvas), so a
        // later call does not repeat earlier content.
        structure.draw()
        return "<svg width=\"${structure.drawMain.width}px\" height=\"${structure.drawMain.height}px\" xmlns=\"http://www.w3.org/2000/svg\">$svgBody</svg>"
    }

    /**
     * Keeps bits 16 to 23, 8 to 15 and 0 to 7 as red, green and blue and drops the top byte, so
     * 0xFF336699 gives rgb(51,102,153).
     */
    fun colorToRgb(colorInt: Int): String {
        val r = (colorInt and 0x00FF0000) shr 16
        val g = (colorInt and 0x0000FF00) shr 8
        val b = (colorInt and 0x000000FF)
        return "rgb($r,$g,$b)"
    }

    override fun beginDrawing() {
    }
    override fun endDrawing() {
    }

    /**
     * Every error key gets the same message.
     */
    override fun getErrorMessage(error_calculation_preprocessing: ErrorKeys): String {
        return "There is a calculation error, check your structure"
    }

    companion object {
        /**
         * The structure drawn as an SVG picture: a drawer of the given size paints into an
         * SvgCanvas, the structure is fitted to it, and the structure's own drawer and the shared
         * scale come back afterwards.
         */
        fun picture(structure: TStructure, width: Int = 640, height: Int = 640): String {
            // The shared pixel size and scale, and the structure's drawer, are saved first and
            // restored in finally, so they come back even if fitting or drawing throws.
            val pixelSize = Beam2DDrawer.pixelSizeValue
            val scale = Beam2DDrawer.scaleRefValue
            val drawer = structure.drawMain
            try {
                val svg = SvgCanvas(structure)
                structure.drawMain = Beam2DDrawer(structure, width, height, 1.0f, svg)
                structure.fitToView()
                // The return value is computed before finally runs, so the SVG is built while the
                // temporary drawer is still installed.
                return svg.toSvgString()
            } finally {
                structure.drawMain = drawer
                Beam2DDrawer.pixelSizeValue = pixelSize
                Beam2DDrawer.scaleRefValue = scale
            }
        }
    }
}
