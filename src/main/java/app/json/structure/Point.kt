package app.json.structure

open class Point {
    val listeners = ArrayList<() -> Unit>()
    var x: Double = 0.0
        set(value) {
            field = value
            listeners.forEach { it() }
        }
    var y: Double = 0.0
        set(value) {
            field = value
            listeners.forEach { it() }
        }

    constructor(x: Double, y: Double) {
        this.x = x
        this.y = y
    }

    constructor(pointD: Point) {
        x = pointD.x
        y = pointD.y
    }

    constructor()

    /**
     * Listeners run twice, and the first call sees the new x with the old y.
     */
    fun setXY(x: Double, y: Double) {
        this.x = x
        this.y = y
    }

    fun setFrom(pointD: Point) {
        x = pointD.x
        y = pointD.y
    }

}
