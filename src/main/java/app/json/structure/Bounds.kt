/*
 * min starts at 1e6 and max at -1e6, so width and height start out negative.
 */
package app.json.structure

class Bounds {
    val min = Point(10e+5, 10e+5)
    val max = Point(-10e+5, -10e+5)
    val height: Double
        get() = max.y - min.y
    val width: Double
        get() = max.x - min.x
}
