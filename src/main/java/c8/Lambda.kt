package c8

import java.io.Serializable

/**
 * Base class for function literals with a fixed arity.
 */
abstract class Lambda<R>(private val arity: Int) : FunctionBase<R>, Serializable {

    /**
     * Set once at construction; the private val cannot change afterwards.
     */
    override fun arity(): Int = arity

    /**
     * Renders through Reflection instead of the default identity form.
     */
    override fun toString(): String = Reflection.renderLambdaToString(this)
}
