/*
 * Turns an iterator into a sequence whose second iterator() call throws, since OnceSequence hands
 * out only one iterator.
 */
package sequences

fun <T> Iterator<T>.asSequence(): Sequence<T> =
    object : Sequence<T> {
        override fun iterator(): Iterator<T> = this@asSequence
    }.constrainOnce()

fun <T> Sequence<T>.constrainOnce(): Sequence<T> = this as? OnceSequence<T> ?: OnceSequence(this)
