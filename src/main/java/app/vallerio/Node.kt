/*
 * Represents a structural node: a point with attached beams and loads, and with applied and
 * computed forces and moments. Unless created as a copy, it adds itself to structure.nodes. Its
 * number, next and previous come from its position in that list, so they shift when the list
 * changes. A node can ride on a beam at a distance. draw calls adjustToBeam each time, which moves
 * the node to that spot, and the selected node follows the cursor or detaches. draw then renders
 * the support dot, the node number and an optional coordinate label.
 */
package app.vallerio

import app.drawing.Beam2DDrawer
import app.style.Pen
import app.json.structure.Point
import app.json.structure.Units
import app.design.Colors
import app.common.Geometry
import app.design.Settings

open class Node(mStructure : TStructure, isCopy: Boolean) : Point() {
    private val paint = Pen()
    val loads = ArrayList<NodeLoad>()
    val beams = ArrayList<Beam>()
    /**
     * The beam this node rides on; null means the node is free. distance is its position along
     * that beam as passed to pointAt.
     */
    var beam: Beam? = null
    var distance = 0.0
    var structure: TStructure
    var rotationFixed = false
    var showLabel = false
    var angle = 0.0
    /**
     * offset always returns angle.
     */
    val offset: Double
        get() = angle

    var forceX = 0.0

    var forceZ = 0.0
    var moment = 0.0
    var femForceX = 0.0
    var femForceZ = 0.0
    var femMoment = 0.0

    // node navigation
    val next: Node?
        get() {
            var result: Node?
            val index = structure.nodes.indexOf(this)
            // indexOf gives -1 for a node not in the list, such as a DimensionNode, which has no
            // next node.
            result = if (index >= 0 && index <= structure.nodes.size - 2) structure.nodes[index + 1] else null
            return result
        }

    val previous: Node?
        get() {
            var result: Node?
            val index = structure.nodes.indexOf(this)
            // Both the first node (index 0) and a node outside the list (-1) have no previous
            // node.
            result = if (index > 0) structure.nodes[index - 1] else null
            return result
        }

    /**
     * The number counts from 1; a node not in structure.nodes gets 0.
     */
    val number: Int
        get() = structure.nodes.indexOf(this) + 1

    /**
     * The beams field is not used here. Every beam in the structure is checked for this node at
     * either end, and each call returns a new list.
     */
    val connectedBeams: List<Beam>
        get() {
            val result = ArrayList<Beam>()
            val list = ArrayList<Beam>()
            for (b in structure.beams) {
                if (b.pi == this || b.pj == this) list.add(b)
            }
            for (b in list)
                result.add(b)
            return result
        }


    val isInView: Boolean
        get() {
            val zoom = structure.drawMain.structureView
            // The bounds are inclusive, so a node exactly on the view edge counts as in view.
            return x >= zoom.minX && x <= zoom.maxX && y >= zoom.minY && y <= zoom.maxY
        }

    /**
     * The model distance times zoom is compared with a threshold. The threshold is 20 pixel sizes
     * for the selected node or an end of the only selected beam, and 10 otherwise. For example,
     * with pixel size 1, a distance of 12 is near only in the first case. The result is false when
     * selection is off or any exception occurs.
     */
    fun isNear(aPoint: Point, zoom: Double): Boolean {
        var result = false
        try {
            if (Settings.isSelectable) {
                val distance = Math.sqrt(Math.pow(x - aPoint.x, 2.0) + Math.pow(y - aPoint.y, 2.0)) * zoom

                // compare the distance
                if (structure.selectedNode !== this &&
                        !(structure.selectedBeams.size == 1 &&
                                (structure.selectedBeams[0].pi === this ||structure.selectedBeams[0].pj === this)))
                    result = distance <= 10 * Beam2DDrawer.pixelSizeValue
                else
                    result = distance <= 20 * Beam2DDrawer.pixelSizeValue
            }
        } catch (ignored: Exception) {
        }

        return result

    }

    // copy

    fun copy(): Node {
        // Passing false adds the copy to structure.nodes, so it gets its own number. Loads, beams
        // and forces are not carried over.
        val loadCopy = Node(structure, false)
        loadCopy.setXY(x, y)
            loadCopy.beam = null
        return loadCopy
    }

    // drawing

    fun adjustToBeam(cursor: Point?) {
        // Does nothing for a free node. With a cursor, the node first takes the cursor's distance
        // along the beam. If the cursor is far apart from the node, the node detaches and keeps
        // its current position. Otherwise it redraws the beam's dimensions and moves to
        // pointAt(distance).
        if (beam != null) {
            // constrain distance to the beam
            if (cursor != null) {
                // Distance along the beam is refreshed from the cursor before testing for
                // detachment.
                distance = Geometry.distanceAlong(beam!!.pi, beam!!.pj, cursor, true)
                // possible removal of this node from the beam
                if (Geometry.isApart(cursor, this)) {
                    distance = 0.0
                    beam = null
                    return
                }
                // redraw the beam's dimensions
                beam!!.drawDimensions(true)
            }

            // update measured length (position along the beam)
            setFrom(beam!!.pointAt(distance))

        }
    }

    open fun draw(forceLabel: Boolean) {
        paint.setTextSize(Settings.defaultTextSize.toFloat())

        // Only the selected node gets a cursor, so only it can slide along or leave its beam.
        // Other attached nodes just snap to their stored distance.
        val cursor: Point?

        // have it following the cursor?
        cursor = if (structure.selectedNode === this) structure.drawMain.currentExactPoints[0] else null

        // adjust to its support beam while drawing
        adjustToBeam(cursor)

        // Any exception while drawing is swallowed, so a frame may be drawn only in part.
        try {
            paint.setColor(Colors.colorNodes)


            // has to draw the support?
            if (beam != null) {
                val radius = 1f * Beam2DDrawer.unitScale
                structure.drawMain.drawCircleAt(x, y, radius, paint.withFill(255,Colors.colorNodes,true))
            }
            // node number style
            if (Settings.showNodes){
                // The diameter is the text size but at least 24, and the radius is a quarter of it
                // times unitScale. For example, a text size of 30 gives 7.5 times unitScale.
                val diameter = Math.max(24.0,Settings.defaultTextSize)
                val radius = diameter*Beam2DDrawer.unitScale/4.0
                structure.drawMain.drawCircleAt(x,y,radius,paint.withFill(255,Colors.backgroundColor,true))
                structure.drawMain.drawCircleAt(x,y,radius,paint.withStroke(255,Colors.colorNodes,Beam2DDrawer.pixelSizeValue))

                // draw the node number on the node over the filled circle

                val text = Settings.formatInteger(structure.nodes.indexOf(this) + 1, 0)
                // This moves the number left by a third of the text size for each digit, and down
                // by half the text height, so it sits roughly centred in the circle.
                structure.drawMain.drawRotatedText(text,x - Settings.defaultTextSize * text.length / 3/ Beam2DDrawer.scaleRefValue ,y - paint.textHeight()/2.0 / Beam2DDrawer.scaleRefValue ,0.0,paint)
            }

            // draw text coordinates for user reference when creating distances
            if (forceLabel || showLabel) {
                // showLabel is reset right after use, so the coordinate label lasts one draw
                // unless forceLabel is passed again.
                showLabel = false
                structure.drawMain.drawCircleAt(x, y, 8 * Beam2DDrawer.unitScale, paint.withFill(100,Colors.highlightColor,true))
                // Coordinates are multiplied by lengthFactor so they show in the display unit.
                structure.drawMain.drawRotatedText("("+ Settings.formatNumber(x* Units.lengthFactor(),Settings.geometryPrecisionDisplay) +","+ Settings.formatNumber(y* Units.lengthFactor(),Settings.geometryPrecisionDisplay) +")", x,y, 0.0,paint)

            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Gives text like #3(x, y), with each coordinate in the length unit to 2 decimals. The units
     * are shown only when withUnits is true.
     */
    fun getLabel(withUnits: Boolean): String {
        val index = structure.nodes.indexOf(this) + 1

        val xText= Units.format(x,2,Units.lengthUnit(),withUnits)
        val yText= Units.format(y,2,Units.lengthUnit(),withUnits)

        return "#" + index + "(" + xText + ", " + yText + ")"
    }


    init {
        this.structure = mStructure
        // A copy is not listed, so number gives 0 for it and next and previous give null.
        if (!isCopy) this.structure.nodes.add(this)
    }
}
