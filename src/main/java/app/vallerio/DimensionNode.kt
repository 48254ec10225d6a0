/*
 * Draws a dimension mark on a beam: an arrowhead, a relative position and the matching absolute
 * length. It is built as a Node but removed from structure.nodes at once, so it gets no number and
 * is not part of next or previous navigation. While it draws, it briefly sets its inherited beam
 * and distance so the beam can lay out its dimensions. It then sets beam back to null.
 */
package app.vallerio

import app.drawing.Beam2DDrawer
import app.style.Pen
import app.json.structure.Point
import app.json.structure.Units
import app.design.Colors
import app.design.Settings
import kotlin.math.PI

class DimensionNode(aBeam: Beam, len: Double) : Node(aBeam.structure, false) {
    private val beam2: Beam?
    private val length: Double
    private val paint2 = Pen()

    init {

        beam2 = aBeam
        length = len
        // not a real node
        structure.nodes.remove(this)
    }

    override fun draw(forceLabel: Boolean) {
        paint2.setTextSize(Settings.defaultTextSize.toFloat())
        paint2.setColor(Colors.colorDimensionlines)
        paint2.setStrokeWidth(2* Beam2DDrawer.pixelSizeValue)

        // draw end arrow
        val arrow = (7f * Beam2DDrawer.unitScale).toFloat()
        structure.drawMain.drawArrowhead(x-arrow, y+arrow, (arrow*2f).toDouble(), (arrow*2f).toDouble(),0.0, paint2)

        // draw text
        paint2.setColor(Colors.textColor)
        val text = Settings.formatNumber(length,2)
        // length is a fraction of the beam, so it is multiplied by the beam's length. For example,
        // 0.25 on a beam of length 4.0 shows 0.25 followed by 1.0 in the current length unit.
        val formattedTest = "    " + text + " (" + Units.format(beam2!!.length*length,2,Units.lengthUnit(), true) + ")"
        // The text is turned a quarter turn from the beam's direction.
        structure.drawMain.drawTextAt(formattedTest, Point(x, y), beam2.angle + PI / 2, paint2)
        // set its beam and distance
        this.beam = beam2
        this.distance = length
        // trigger its repositioning and drawing
        beam2.drawDimensions(forceLabel)
        // Setting beam back to null leaves this node unattached outside this call.
        this.beam = null
    }
}
