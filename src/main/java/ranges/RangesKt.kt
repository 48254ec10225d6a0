/*
 * Min and max helpers for Int and Long, plus downTo, which builds a progression with step -1.
 */
package ranges

fun minInt(a: Int, b: Int): Int {
    return if (a > b) b else a
}

fun minLong(a: Long, b: Long): Long {
    return if (a > b) b else a
}

fun maxInt(a: Int, b: Int): Int {
    return if (a < b) b else a
}

fun maxLong(a: Long, b: Long): Long {
    return if (a < b) b else a
}

infix fun Int.downTo(to: Int): IntProgression {
    return IntProgression.fromClosedRange(this, to, -1)
}
