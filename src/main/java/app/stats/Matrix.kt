/*
 * Holds a zero-filled rows-by-cols grid of doubles and builds new matrices from it by
 * multiplication or transposition, leaving both operands unchanged.
 */
package app.stats

class Matrix {
    private val rows: Int
    private val cols: Int
    val data: Array<DoubleArray>

    constructor(rows: Int, cols: Int) {
        this.rows = rows
        this.cols = cols

        data = Array(rows) { DoubleArray(cols) }
    }

    companion object

    fun multiply(other: Matrix): Matrix {
        // Inner dimensions must match: a 2x3 times a 3x4 gives a 2x4, while a 2x3 times a 2x3
        // throws.
        if (cols != other.rows)
            throw RuntimeException("Illegal matrix dimensions.")
        val result = Matrix(rows, other.cols)
        for (i in 0 until rows)
            for (j in 0 until other.cols)
                for (k in 0 until cols)
                    // The sum starts from the zeros the new result was created with.
                    result.data[i][j] += data[i][k] * other.data[k][j]
        return result
    }

    fun transpose(): Matrix {
        val result = Matrix(cols, rows)
        for (i in 0 until rows)
            for (j in 0 until cols)
                result.data[j][i] = data[i][j]
        return result
    }
}
