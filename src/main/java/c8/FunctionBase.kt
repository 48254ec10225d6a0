package c8

/**
 * The arity counts the parameters that the function's invoke takes.
 */
interface FunctionBase<R> : kotlin.Function<R> {
    /**
     * Returns the arity; Lambda returns the value passed to its constructor.
     */
    fun arity(): Int
}
