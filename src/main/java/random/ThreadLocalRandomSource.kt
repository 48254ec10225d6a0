/*
 * Each draw uses whatever this instance's own RandomStorage get() returns.
 */
package random

import java.util.Random

class ThreadLocalRandomSource : RandomSourceBase() {
    private val storage = RandomStorage()

    override fun random(): Random =
        storage.get()
}
