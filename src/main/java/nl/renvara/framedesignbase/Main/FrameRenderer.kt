/*
 * Turns the structure's drawing calls into Android Canvas operations, mapping drawing coordinates
 * to screen pixels through mStructure.drawing.toScreen and sizes through Beam2DDrawer's scale
 * values. Each draw method first calls applyPaint to load the Pen into the shared strokePaint,
 * then writes its points into reused Rect2 and Path fields before drawing. setCanvas must have
 * supplied a canvas before any draw call, because myCanvas is lateinit. The same class also serves
 * UI hooks: hint toasts, error message lookup, a screenshot export, and launching the beam, force
 * or support editors after input, depending on user preferences.
 */
package nl.renvara.framedesignbase.Main

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.widget.Toast

import androidx.core.graphics.ColorUtils
import androidx.preference.PreferenceManager

import app.vallerio.TStructure
import app.drawing.Beam2DDrawer
import app.drawing.Painter
import app.json.structure.Point
import app.json.structure.Rect2

import model.ErrorKeys
import model.ModelingTool

import app.style.Pen

import app.design.Colors
import app.design.Settings

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

import nl.renvara.framedesignbase.EditInfo.AChangeBeam
import nl.renvara.framedesignbase.EditInfo.AChangeForceSize
import nl.renvara.framedesignbase.EditInfo.AChangeSupport
import nl.renvara.framedesignbase.MyApp

import res.StringIds
import res.ViewIds

// Draws the structure onto a canvas and opens the editors after input

class FrameRenderer(private var mStructure: TStructure) : Painter, CoroutineScope by MainScope() {
    /**
     * Always false, so isReady always reports true.
     */
    val isSuppressed: Boolean
        get() = false

    /**
     * Reading this before the first non-null setCanvas throws
     * UninitializedPropertyAccessException, so every draw method depends on setCanvas having run.
     */
    lateinit var myCanvas: Canvas

    /**
     * These buffers, paints and paths are overwritten by every draw call, so their contents only
     * hold for the call that filled them.
     */
    private val origin = Rect2()
    private val corner1 = Rect2()
    private val corner2 = Rect2()
    private val corner3 = Rect2()
    private val corner4 = Rect2()
    private val startPoint = Rect2()
    private val endPoint = Rect2()
    private val textPoint = Rect2()
    private val textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val strokePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPath = Path()

    // Darken an RGB color to 90 percent
    private fun darken(aColor: Int): Int {
        // Each channel is scaled and truncated, for example 200 becomes 180. Color.rgb returns an
        // opaque color, so any alpha is lost here.
        val r = (Color.red(aColor) * 0.9).toInt()
        val b = (Color.blue(aColor) * 0.9).toInt()
        val g = (Color.green(aColor) * 0.9).toInt()
        return Color.rgb(r, g, b)
    }

    // Sets the properties of the paint, eg: color, stroke width, text size, style
    private fun applyPaint(aPaint: Pen) {
        strokePaint.strokeWidth = aPaint.strokeWidth
        // Filled pens take their fill color and other pens their line color, and both are
        // darkened.
        strokePaint.color =
            darken(if (aPaint.isFilled) aPaint.fillColor else aPaint.color)
        // This must follow the color assignment, because setting a Paint's color also replaces its
        // alpha with the color's alpha, which darken made opaque.
        strokePaint.alpha = if (aPaint.isFilled) aPaint.fillAlpha else aPaint.alpha
        // A text size of zero or less becomes 1, so the width measured in drawText is taken at a
        // size of at least 1.
        strokePaint.textSize = if (aPaint.textSize > 0) aPaint.textSize else 1f
        // A filled pen wins over an outline pen, and a pen that is neither gets FILL_AND_STROKE.
        strokePaint.style = if (aPaint.isFilled) Paint.Style.FILL else if (aPaint.isOutline) Paint.Style.STROKE else Paint.Style.FILL_AND_STROKE
    }

    // Draw an arc around x,y, rotated by the given angle
    override fun drawArc(x: Double, y: Double, radius: Double, aRotationAngle: Double, aArcAngle: Double, aPaint: Pen) {
        applyPaint(aPaint)
        origin.set(mStructure.drawing.toScreen(x, y))
        // The radius is scaled by scaleRefValue alone and does not go through toScreen.
        val aRadius = (radius * Beam2DDrawer.scaleRefValue).toFloat()
        // A rotated arc is drawn by rotating the canvas about the arc's center: translate there,
        // rotate, then translate back. The radian angle is negated and converted to degrees, so
        // PI/2 becomes a -90 degree canvas rotation.
        if(aRotationAngle != 0.0){
            myCanvas.save()
            myCanvas.translate(origin.x.toFloat(), origin.y.toFloat())
            if (aRotationAngle != 0.0) {
                myCanvas.rotate((-aRotationAngle * 180 / PI).toFloat())
            }
            myCanvas.translate(-origin.x.toFloat(), -origin.y.toFloat())
            myCanvas.drawArc(RectF(
                origin.x - aRadius,
                origin.y - aRadius,
                origin.x + aRadius,
                origin.y + aRadius
            ), 180f, (aArcAngle * 180 / PI).toFloat(), false, strokePaint)
            // Restores the canvas to the state saved above, so the rotation does not carry over to
            // later drawing.
            myCanvas.restore()
        }
        else{
            // Here the rotation is zero, so the start angle reduces to 180 degrees, the point on
            // the left of the center, and the sweep is the arc angle in degrees.
            myCanvas.drawArc(RectF(
                origin.x - aRadius,
                origin.y - aRadius,
                origin.x + aRadius,
                origin.y + aRadius
            ), (180 + (aRotationAngle * 180 / PI)).toFloat(), (aArcAngle * 180 / PI).toFloat(), false, strokePaint)
        }
    }

    // Fill the canvas with the background color
    override fun clear() {
        // Alpha is forced to 255 so the whole previous frame is covered.
        myCanvas.drawColor(ColorUtils.setAlphaComponent(Colors.backgroundColor, 255))
    }

    // Draw the text with the associated paint at x,y with a rotation; returns its width in drawing units
    override fun drawText(text: String, x: Double, y: Double, aRotation: Double, aPaint: Pen): Double {
        // The text is drawn with textPaint, but applyPaint still runs because the returned width
        // is measured with strokePaint.
        applyPaint(aPaint)
        textPaint.color = darken(aPaint.color)
        textPaint.style = Paint.Style.FILL
        textPaint.textSize = aPaint.textSize
        textPoint.set(mStructure.drawing.toScreen(x, y))
        myCanvas.save()
        myCanvas.translate(textPoint.x.toFloat(), textPoint.y.toFloat())
        if(aRotation != 0.0){
            myCanvas.rotate((-aRotation * 180 / PI).toFloat())
        }
        myCanvas.translate(-textPoint.x.toFloat(), -textPoint.y.toFloat())
        myCanvas.drawText(text, textPoint.x.toFloat(), textPoint.y.toFloat(), textPaint)
        myCanvas.restore()
        // Pixels are divided by scaleRefValue to give drawing units, for example 50 px at a
        // scaleRefValue of 25 returns 2.0.
        return strokePaint.measureText(text).toDouble() / Beam2DDrawer.scaleRefValue
    }

    // Draw the line with the associated paint
    override fun drawLine(aPaint: Pen, x1: Double, y1: Double, x2: Double, y2: Double) {
        applyPaint(aPaint)
        startPoint.set(mStructure.drawing.toScreen(x1, y1))
        endPoint.set(mStructure.drawing.toScreen(x2, y2))

        if (Settings.showHandDrawing) {
            // Hand-drawn look: walk along the line with small random offsets
            val waveSize = 3.0 * Beam2DDrawer.pixelSizeValue
            val dx = endPoint.x - startPoint.x
            val dy = endPoint.y - startPoint.y
            // The longer screen axis is split into pieces of three wave sizes, with at least 3
            // steps. For example dx 90, dy 30 and waveSize 3 give 90 / 9 = 10 steps.
            val steps =
                max(max(abs(dx), abs(dy)) / (3 * waveSize), 3.0)
            val xStep = dx / steps
            val yStep = dy / steps
            // The offsets follow the direction of travel on each axis, and an axis with no travel
            // uses +1.
            val mx = if (xStep != 0.0) sign(xStep) else 1.0
            val my = if (yStep != 0.0) sign(yStep) else 1.0
            var xErr = 1.0
            var yErr = 1.0
            path.reset()
            path.moveTo(startPoint.x.toFloat(), startPoint.y.toFloat())
            // The start lies up to half a step before the start point. The loop bound draws a new
            // random number on each pass, so the line can also end up to about half a step past
            // the end point.
            var step = -Random.nextDouble() / 2
            while (step <= steps + Random.nextDouble() / 2) {
                // Each offset takes a random walk of at most one pixelSizeValue per step and is
                // clamped to plus or minus waveSize, so the wobble stays near the line.
                xErr += Beam2DDrawer.pixelSizeValue * (2 * Random.nextDouble() - 1)
                xErr = min(max(xErr, -waveSize), waveSize)
                yErr += Beam2DDrawer.pixelSizeValue * (2 * Random.nextDouble() - 1)
                yErr = min(max(yErr, -waveSize), waveSize)
                path.lineTo(
                    (startPoint.x + step * xStep + xErr * mx).toFloat(),
                    (startPoint.y + step * yStep + yErr * my).toFloat()
                )
                step++
            }
            // Forced to STROKE because a filled pen would otherwise fill the area enclosed by the
            // wobbly path.
            strokePaint.style = Paint.Style.STROKE
            myCanvas.drawPath(path, strokePaint)
        } else myCanvas.drawLine(
            startPoint.x.toFloat(),
            startPoint.y.toFloat(),
            endPoint.x.toFloat(),
            endPoint.y.toFloat(),
            strokePaint
        )
    }

    //Draw a quad using the four corners
    override fun drawPolygon(
        p1: Point,
        p2: Point,
        p3: Point,
        p4: Point,
        aPaint: Pen
    ) {
        // Fills are skipped entirely while the view is being pinched or dragged, and for outline
        // pens. In those cases this method draws nothing.
        if (!mStructure.drawing.isPinching
            && !mStructure.drawing.isDragging
            && !aPaint.isOutline
        ) {
            // Scale all corners
            corner1.set(mStructure.drawing.toScreen(p1))
            corner2.set(mStructure.drawing.toScreen(p2))
            corner3.set(mStructure.drawing.toScreen(p3))
            corner4.set(mStructure.drawing.toScreen(p4))

            // Create a  path from the corners
            fillPath.reset()
            fillPath.moveTo(corner1.x.toFloat(), corner1.y.toFloat())
            fillPath.lineTo(corner2.x.toFloat(), corner2.y.toFloat())
            fillPath.lineTo(corner3.x.toFloat(), corner3.y.toFloat())
            fillPath.lineTo(corner4.x.toFloat(), corner4.y.toFloat())
            fillPath.close()

            // Apply the paint settings
            applyPaint(aPaint)
            // The quad is always filled, whatever style applyPaint chose from the pen.
            strokePaint.style = Paint.Style.FILL
            myCanvas.drawPath(fillPath, strokePaint)
        }
    }

    override fun toSvgString(): String {
        // Asks the main surface view to encode a screenshot, so the view with this id must exist
        // in the main activity.
        return MyApp.mainActivity.findViewById<VMainSurface>(ViewIds.main_surface).encodeScreenshot()
    }

    // Show a hint for the given action
    override fun setHint(hint: ModelingTool) {
        // Only ADDBEAM shows a hint, and only while the op_showHints preference is on, which it is
        // by default.
        when (hint) {
            ModelingTool.ADDBEAM ->
                if (PreferenceManager.getDefaultSharedPreferences(MyApp.instance).getBoolean("op_showHints", true))
                    Toast.makeText(MyApp.instance, StringIds.hintBeam, Toast.LENGTH_SHORT).show()
            else -> {}
        }
    }

    // Return the message for the given calculation error
    override fun getErrorMessage(errorKey: ErrorKeys): String {
        val lRes = MyApp.instance.resources
        // The when covers each ErrorKeys value and needs no else branch. error_huge_deformations
        // maps to a string id with a different name.
        return when (errorKey) {
            ErrorKeys.error_calculation_preprocessing -> lRes.getString(StringIds.error_calculation_preprocessing)
            ErrorKeys.error_calculation_duplicates -> lRes.getString(StringIds.error_calculation_duplicates)
            ErrorKeys.error_calculation_matrix -> lRes.getString(StringIds.error_calculation_matrix)
            ErrorKeys.error_calculation_imposed_deflections -> lRes.getString(StringIds.error_calculation_imposed_deflections)
            ErrorKeys.error_calculation_matrix_singular -> lRes.getString(StringIds.error_calculation_matrix_singular)
            ErrorKeys.error_calculation_matrix_solve -> lRes.getString(StringIds.error_calculation_matrix_solve)
            ErrorKeys.error_calculation_reaction_forces -> lRes.getString(StringIds.error_calculation_reaction_forces)
            ErrorKeys.error_calculation_postprocessing -> lRes.getString(StringIds.error_calculation_postprocessing)
            ErrorKeys.error_huge_deformations -> lRes.getString(StringIds.error_calculation_huge_deformations)
            ErrorKeys.error_calculation_unstable -> lRes.getString(StringIds.error_calculation_unstable)
        }
    }

    // Show the beam editor after input, or else clear the selection
    fun showBeamEditor() {
        // The preference defaults to true. When it is off, the new input is not edited and the
        // selection is cleared instead.
        if (PreferenceManager.getDefaultSharedPreferences(MyApp.instance).getBoolean("op_alwaysShowBeamAfterInput", true)) {
            val intent = Intent(MyApp.mainActivity, AChangeBeam::class.java)
            MyApp.mainActivity.editLauncher.launch(intent)
        }
        else mStructure.clearSelection()
    }

    // Show the force editor after input, or else clear the selection
    fun showForceEditor() {
        // Same rule as the beam editor, using the force preference and the force size editor.
        if (PreferenceManager.getDefaultSharedPreferences(MyApp.instance).getBoolean("op_alwaysShowForceAfterInput", true)){
            val intent = Intent(MyApp.mainActivity, AChangeForceSize::class.java)
            MyApp.mainActivity.editLauncher.launch(intent)
        }
        else mStructure.clearSelection()
    }

    // Show the support editor after input, or else clear the selection
    fun showSupportEditor() {
        // Same rule as the beam editor, using the support preference and the support editor.
        if (PreferenceManager.getDefaultSharedPreferences(MyApp.instance).getBoolean("op_alwaysShowSupportAfterInput", true)){
            val intent = Intent(MyApp.mainActivity, AChangeSupport::class.java)
            MyApp.mainActivity.editLauncher.launch(intent)
        }
        else mStructure.clearSelection()
    }

    // Draw the text at the given point
    override fun drawTextAtPoint(text: String, point: Point, aRotation: Double, aPaint: Pen): Double {
        // Uses the point's x and y as drawing coordinates, so the result is the same width in
        // drawing units as drawText returns.
        return drawText(
            text, point.x, point.y, aRotation, aPaint
        )
    }

    override fun setEnabled(aEnabled: Boolean) {
    }

    override fun isReady(): Boolean = !isSuppressed

    /** The surface hands over the canvas of each frame before the structure draws. */
    fun setCanvas(canvas: Canvas?) {
        // A null canvas keeps the previous one, so drawing continues on the last canvas that was
        // handed over.
        if (canvas != null) myCanvas = canvas
    }

    /**
     * This and the following overrides are no-ops: drawing goes straight to the canvas, with no
     * batching, layers or flushing.
     */
    override fun beginDrawing() {
    }

    override fun endDrawing() {
    }

    override fun flush() {
    }

    override fun setLayer(aMode: Int) {
    }

}
