/*
 * Draws a cross-section glyph for each beam section kind on the structure's main drawing surface,
 * centered on a point and turned by an angle in radians. Each shape is sized from h = 10 ×
 * Beam2DDrawer.unitScale, so unitScale 2 gives h = 20. The line-based shapes pass an offset start
 * point through Geometry.rotatePoint with the angle, then draw a segment along angle or angle +
 * PI/2. CHS draws a circle instead, SHS reuses RHS, and NONE draws nothing.
 */
package model

import app.vallerio.TStructure
import app.design.Colors
import app.common.Geometry
import app.drawing.Beam2DDrawer
import app.json.structure.Point
import app.style.Pen
import kotlin.math.PI

enum class BeamType {
    /**
     * A web of length h perpendicular to angle through the center, plus two flanges of length h
     * starting at -h/2 and sitting at -h/2 and +h/2.
     */
    H {
        override fun draw(mStructure: TStructure, center: Point, angle: Double, paint: Pen) {
            val h = (10 * Beam2DDrawer.unitScale).toFloat()
            // Colour and width are set on the Pen passed in, unlike CHS, which hands
            // drawCircleCenter paint.derive(...) instead.
            paint.setColor(Colors.strokeColor)
            paint.setWidth(Beam2DDrawer.pixelSizeValue)
            Geometry.rotatePoint(center, center.x, center.y - (h / 2f).toDouble(), angle).let {
                mStructure.drawMain.drawLineFromPoint(it, h.toDouble(), angle + PI / 2, paint)
            }
            Geometry.rotatePoint(center, center.x - (h / 2f).toDouble(), center.y - (h / 2f).toDouble(), angle).let {
                mStructure.drawMain.drawLineFromPoint(it, h.toDouble(), angle, paint)
            }
            Geometry.rotatePoint(center, center.x - (h / 2f).toDouble(), center.y + (h / 2f).toDouble(), angle).let {
                mStructure.drawMain.drawLineFromPoint(it, h.toDouble(), angle, paint)
            }
        }
    },
    /**
     * This has the same web as H, but each flange is 2h/3 long and starts at -h/3, so with h = 10
     * it runs from -3.33 to +3.33, narrower than the web.
     */
    I {
        override fun draw(mStructure: TStructure, center: Point, angle: Double, paint: Pen) {
            val h = (10 * Beam2DDrawer.unitScale).toFloat()
            paint.setColor(Colors.strokeColor)
            paint.setWidth(Beam2DDrawer.pixelSizeValue)
            Geometry.rotatePoint(center, center.x, center.y - (h / 2f).toDouble(), angle).let {
                mStructure.drawMain.drawLineFromPoint(it, h.toDouble(), angle + PI / 2, paint)
            }
            Geometry.rotatePoint(center, center.x - (h / 3f).toDouble(), center.y - (h / 2f).toDouble(), angle).let {
                mStructure.drawMain.drawLineFromPoint(it, 2 * h.toDouble() / 3, angle, paint)
            }
            Geometry.rotatePoint(center, center.x - (h / 3f).toDouble(), center.y + (h / 2f).toDouble(), angle).let {
                mStructure.drawMain.drawLineFromPoint(it, 2 * h.toDouble() / 3, angle, paint)
            }
        }
    },
    /**
     * The web matches H, plus one leg of length h that starts on the center line at +h/2, so the
     * leg extends to one side only.
     */
    L {
        override fun draw(mStructure: TStructure, center: Point, angle: Double, paint: Pen) {
            val h = (10 * Beam2DDrawer.unitScale).toFloat()
            paint.setColor(Colors.strokeColor)
            paint.setWidth(Beam2DDrawer.pixelSizeValue)
            Geometry.rotatePoint(center, center.x, center.y - (h / 2f).toDouble(), angle).let {
                mStructure.drawMain.drawLineFromPoint(it, h.toDouble(), angle + PI / 2, paint)
            }
            Geometry.rotatePoint(center, center.x, center.y + (h / 2f).toDouble(), angle).let {
                mStructure.drawMain.drawLineFromPoint(it, h.toDouble(), angle, paint)
            }
        }
    },
    /**
     * The web is shifted to -h/2, and two legs of length h/2 start from it at -h/2 and +h/2,
     * ending at the center and leaving that side open.
     */
    U {
        override fun draw(mStructure: TStructure, center: Point, angle: Double, paint: Pen) {
            val h = (10 * Beam2DDrawer.unitScale).toFloat()
            paint.setColor(Colors.strokeColor)
            paint.setWidth(Beam2DDrawer.pixelSizeValue)
            Geometry.rotatePoint(center, center.x - (h / 2f).toDouble(), center.y - (h / 2f).toDouble(), angle).let {
                mStructure.drawMain.drawLineFromPoint(it, h.toDouble(), angle + PI / 2, paint)
            }
            Geometry.rotatePoint(center, center.x - (h / 2f).toDouble(), center.y + (h / 2f).toDouble(), angle).let {
                mStructure.drawMain.drawLineFromPoint(it, h.toDouble() / 2, angle, paint)
            }
            Geometry.rotatePoint(center, center.x - (h / 2f).toDouble(), center.y - (h / 2f).toDouble(), angle).let {
                mStructure.drawMain.drawLineFromPoint(it, h.toDouble() / 2, angle, paint)
            }
        }
    },
    /**
     * A circle of radius h/2 gives diameter h, the same overall size as the web of the other
     * glyphs. The angle is not used here.
     */
    CHS {
        override fun draw(mStructure: TStructure, center: Point, angle: Double, paint: Pen) {
            val h = (10 * Beam2DDrawer.unitScale).toFloat()
            mStructure.drawMain.drawCircleCenter(center, h / 2.0, paint.derive(255, Colors.strokeColor, Beam2DDrawer.pixelSizeValue))
        }
    },
    /**
     * A square outline of side h: two sides perpendicular to angle at -h/2 and +h/2, and two sides
     * along angle at -h/2 and +h/2, each starting from the -h/2 edge.
     */
    RHS {
        override fun draw(mStructure: TStructure, center: Point, angle: Double, paint: Pen) {
            val h = (10 * Beam2DDrawer.unitScale).toFloat()
            paint.setColor(Colors.strokeColor)
            paint.setWidth(Beam2DDrawer.pixelSizeValue)
            Geometry.rotatePoint(center, center.x - (h / 2f).toDouble(), center.y - (h / 2f).toDouble(), angle).let {
                mStructure.drawMain.drawLineFromPoint(it, h.toDouble(), angle + PI / 2, paint)
            }
            Geometry.rotatePoint(center, center.x + (h / 2f).toDouble(), center.y - (h / 2f).toDouble(), angle).let {
                mStructure.drawMain.drawLineFromPoint(it, h.toDouble(), angle + PI / 2, paint)
            }
            Geometry.rotatePoint(center, center.x - (h / 2f).toDouble(), center.y + (h / 2f).toDouble(), angle).let {
                mStructure.drawMain.drawLineFromPoint(it, h.toDouble(), angle, paint)
            }
            Geometry.rotatePoint(center, center.x - (h / 2f).toDouble(), center.y - (h / 2f).toDouble(), angle).let {
                mStructure.drawMain.drawLineFromPoint(it, h.toDouble(), angle, paint)
            }
        }
    },
    /**
     * Delegates to RHS, so both constants draw the same square of side h.
     */
    SHS {
        override fun draw(mStructure: TStructure, center: Point, angle: Double, paint: Pen) {
            RHS.draw(mStructure, center, angle, paint)
        }
    },
    /**
     * Draws nothing, so callers may invoke draw on any constant.
     */
    NONE {
        override fun draw(mStructure: TStructure, center: Point, angle: Double, paint: Pen) {
        }
    };

    /**
     * Each constant supplies its own glyph. Center is the glyph's midpoint, and PI/2 is added to
     * angle for the segments that run perpendicular to it.
     */
    abstract fun draw(mStructure: TStructure, center: Point, angle: Double, paint: Pen)
}
