/*
 * Holds a rectangle as min and max bounds, with a derived width and horizontal centre. margin
 * starts at 0.1.
 */
package app.vallerio

open class Extent {
    var minY = 0.0
    var maxX = 0.0
    var minX = 0.0
    var maxY = 0.0
    var margin = 0.1
    val width: Double
        get() = maxX - minX
    val centerX: Double
        get() = (maxX + minX) / 2

    constructor()

    constructor(minX: Double, minY: Double, maxX: Double, maxY: Double) {
        this.minX = minX
        this.minY = minY
        this.maxX = maxX
        this.maxY = maxY
    }
}
