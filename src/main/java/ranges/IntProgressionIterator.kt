/*
 * Steps an Int from first toward last by step, yields last exactly once and then stops.
 */
package ranges

import kotlin.collections.IntIterator as BaseIterator
import java.util.NoSuchElementException

internal class IntProgressionIterator(first: Int, last: Int, private val step: Int) : BaseIterator() {
    private val finalElement = last
    private var nextExists = if (step > 0) first <= last else first >= last
    private var nextValue = if (nextExists) first else last

    override fun hasNext() = nextExists

    override fun nextInt(): Int {
        val i = nextValue
        // At finalElement the end is marked instead of adding step, so no add happens past last,
        // and a further call there throws.
        if (i == finalElement) {
            if (!nextExists) throw NoSuchElementException()
            nextExists = false
        } else {
            nextValue += step
        }
        return i
    }
}
