// Stub: stand-in for the thread-local store of kotlin.random.FallbackThreadLocalRandom, which is
// internal to the Kotlin standard library.
package random

import java.util.Random

/**
 * Each thread gets its own generator, made on its first get().
 */
internal class RandomStorage : ThreadLocal<Random>() {
    /**
     * Unseeded, so each thread's generator picks its own seed and runs do not repeat.
     */
    override fun initialValue(): Random = Random()
}
