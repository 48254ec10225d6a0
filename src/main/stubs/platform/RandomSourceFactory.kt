// Stub: stand-in for kotlin.internal.PlatformImplementations (defaultPlatformRandom), which is
// internal to the Kotlin standard library.
package platform

import random.RandomSource
import random.ThreadLocalRandomSource

internal object RandomSourceFactory {
    object RandomSourceFactoryHolder {
        /**
         * Every call makes a new source; none is cached here.
         */
        fun create(): RandomSource = ThreadLocalRandomSource()
    }
}
