/*
 * Holds two Int coordinates; the copy constructor, setFrom and set each copy x and y from another
 * Rect2.
 */
package app.json.structure

class Rect2 {
    var x: Int = 0
    var y: Int = 0

    constructor()

    constructor(point: Rect2) {
        x = point.x
        y = point.y
    }

    fun setFrom(point: Rect2) {
        x = point.x
        y = point.y
    }

    fun set(point: Rect2) = setFrom(point)

}
