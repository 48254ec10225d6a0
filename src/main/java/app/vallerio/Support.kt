/*
 * Represents a text label that can be moved and rotated. It adds itself to structure.texts and
 * draws its text at its angle, with a rotation arc when showArc is set. distanceTo returns 0 on
 * the rotation handle of the selected label, and a distance scaled to the screen otherwise.
 * updateAngle then either turns the label or moves it, depending on snap.
 */
package app.vallerio

import app.drawing.Beam2DDrawer
import app.style.Pen
import app.json.structure.Point
import app.design.Colors
import app.common.Geometry
import app.design.Settings
import kotlin.math.PI
import java.lang.Math.rint

class Support(mStructure : TStructure) : Point() {

    var structure: TStructure = mStructure
    var label = "text"
    var angle = 0.0
    private val paint = Pen()

    // set when the rotation handle is grabbed: a drag then turns the text in 5 degree steps,
    // otherwise it moves the text
    var snap = false

    /**
     * Only the selected label has a handle. It sits 40 unitScale units out, turned by PI/2 plus
     * angle around the label, and a hit must land within 20 pixel sizes on screen.
     */
    fun isHit(aPoint: Point): Boolean {
        if (structure.selectedText !== this) return false
        // hit point offset from the label, turned by its angle
        val handle = Point(Geometry.rotate(this, x + Beam2DDrawer.unitScale * 40.0, y, PI / 2.0 + angle))
        return Geometry.distance(handle, aPoint) * Beam2DDrawer.scaleRefValue <= Beam2DDrawer.pixelSizeValue * 20.0
    }

    fun draw(showArc : Boolean) {
        val zoom = Beam2DDrawer.pixelSizeValue
        paint.setStrokeWidth(zoom)
        paint.setTextSize(Settings.defaultTextSize.toFloat())

        if (showArc) {
            paint.setColor(Colors.highlightColor)
            structure.drawMain.drawDimension(this, 0.0, 20.0 * Beam2DDrawer.unitScale, 0.0, PI/2.0 + angle, snap)
        }
        else
            paint.setColor(Colors.colorAnnotations)
        structure.drawMain.drawTextAt(label, this, angle, paint)
    }

    val previous: Support?
        get() {
            var result: Support?
            val index = structure.texts.indexOf(this)
            // Both the first label and a label not in the list have no previous label.
            result = if (index > 0) structure.texts[index - 1] else null
            return result
        }

    val next: Support?
        get() {
            var result: Support?
            val index = structure.texts.indexOf(this)
            // A text not in the list (index -1) has no next one.
            result = if (index >= 0 && index <= structure.texts.size - 2) structure.texts[index + 1] else null
            return result
        }

    /**
     * The selected label's distance is halved so it wins over nearby labels. For example, a raw
     * distance of 10 with scaleRefValue 2 gives 20, or 10 when selected. The result is 1e6 when
     * selection is off or an exception occurs.
     */
    fun distanceTo(aPoint: Point): Double {
        if (isHit(aPoint)) return 0.0
        try {
            if (Settings.isSelectable) {
                val integer = structure.selectedText === this
                var result = Geometry.distance(this, aPoint)
                if (integer) result /= 2.0
                result *= Beam2DDrawer.scaleRefValue
                return result
            }
        } catch (ignored: Exception) {
        }
        return 1e6
    }

    fun updateAngle(pointD: Point) {
        if (snap) {
            // сразу переводим точку в угол
            var d = Geometry.angle(this, pointD) - PI/2.0
            // round to steps of 5 degrees
            d = rint(d * 11.459155902616464) / 11.459155902616464
            // The new angle is the direction from the label to the point, less a quarter turn,
            // which matches the PI/2 offset of the handle in isHit.
            angle = d
        }
        else
            setFrom(pointD)
    }

    init {
        // Being listed in structure.texts is what gives previous and next their positions.
        structure.texts.add(this)
    }
}
