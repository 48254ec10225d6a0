package sequences

import java.util.concurrent.atomic.AtomicReference

// Hands out the wrapped sequence's iterator a single time only.
class OnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val sequence = AtomicReference<Sequence<T>?>(sequence)

    override fun iterator(): Iterator<T> {
        // getAndSet swaps in null atomically, so only one caller, even across threads, gets the
        // iterator; every later call throws.
        return sequence.getAndSet(null)?.iterator()
            ?: throw IllegalStateException("This sequence can be consumed only once.")
    }
}
