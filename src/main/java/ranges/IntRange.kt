/*
 * A closed Int range with step 1; all empty ranges compare equal and hash to -1.
 */
package ranges

class IntRange(start: Int, endInclusive: Int)
    : IntProgression(start, endInclusive, 1) {

    operator fun contains(value: Int) = first <= value && value <= last

    override fun equals(other: Any?) = other is IntRange && (isEmpty() && other.isEmpty() || first == other.first && last == other.last)

    override fun hashCode() = when {
        isEmpty() -> -1
        else -> 31 * first + last
    }

    override fun isEmpty() = first > last

    override fun toString() = "$first..$last"

    companion object {
        /**
         * 1..0 is empty because first > last.
         */
        val EMPTY = IntRange(1, 0)
    }
}
