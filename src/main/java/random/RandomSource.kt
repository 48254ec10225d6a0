/*
 * Declares a source of random doubles and ints. Its companion is itself a serializable source that
 * forwards every call to one shared instance created by RandomSourceFactory.
 */
package random

import java.io.Serializable
import platform.RandomSourceFactory

abstract class RandomSource {
    abstract fun nextDouble(): Double
    abstract fun nextInt(): Int

    companion object SerializableRandomSource : RandomSource(), Serializable {
        private val shared = RandomSourceFactory.RandomSourceFactoryHolder.create()

        override fun nextDouble(): Double =
            shared.nextDouble()

        override fun nextInt(): Int =
            shared.nextInt()
    }
}
