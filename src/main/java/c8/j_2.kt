package c8

import java.io.Serializable

/**
 * Base class for function literals with a fixed arity.
 */
abstract class j_2<R>(private val e: Int) : f_2<R>, Serializable {

    override fun i(): Int = e

    /**
     * Renders through q_2 instead of the default identity form.
     */
    override fun toString(): String = q_2.renderLambdaToString(this)
}
