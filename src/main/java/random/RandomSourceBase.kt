/*
 * Implements both draws by delegating to whatever java.util.Random the subclass returns from
 * random().
 */
package random

import java.util.Random

abstract class RandomSourceBase : RandomSource() {
    abstract fun random(): Random

    override fun nextDouble(): Double =
        random().nextDouble()

    override fun nextInt(): Int =
        random().nextInt()
}
