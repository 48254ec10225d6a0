// Stub: stand-in for kotlin.ranges.IntProgression, whose constructor is internal to the Kotlin
// standard library, so IntRange cannot extend it.
package ranges

open class IntProgression(start: Int, endInclusive: Int, val step: Int) {
    val first: Int = start

    /**
     * The last value reached from first in whole steps without passing endInclusive.
     */
    val last: Int = lastElement(start, endInclusive, step)

    operator fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    /**
     * With step > 0 and start > end, last equals end, so first > last marks it empty; the same
     * holds mirrored for step < 0.
     */
    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    companion object {
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression =
            IntProgression(rangeStart, rangeEnd, step)

        private fun mod(a: Int, b: Int): Int {
            val mod = a % b
            // Kotlin's % keeps the dividend's sign; this moves it into 0 until b, e.g. mod(-7, 3)
            // = -1 + 3 = 2.
            return if (mod >= 0) mod else mod + b
        }

        // (a - b) mod c, without overflow
        private fun differenceModulo(a: Int, b: Int, c: Int): Int = mod(mod(a, c) - mod(b, c), c)

        /**
         * Example: 0..10 step 3 gives 10 - (10 - 0) mod 3 = 9; 10 downTo 1 step 4 gives 1 + (10 -
         * 1) mod 4 = 2, i.e. 10, 6, 2. A zero step throws.
         */
        private fun lastElement(start: Int, end: Int, step: Int): Int = when {
            step > 0 -> if (start >= end) end else end - differenceModulo(end, start, step)
            step < 0 -> if (start <= end) end else end + differenceModulo(start, end, -step)
            else -> throw IllegalArgumentException("Step is zero.")
        }
    }
}
