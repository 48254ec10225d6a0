// Stub: stand-in for kotlin.jvm.internal.Reflection, whose renderLambdaToString takes only the
// standard library's own Lambda and FunctionBase types.
package c8

object Reflection {
    private const val FUNCTIONS_PREFIX = "kotlin.jvm.functions."

    /**
     * Renders a lambda as its function type, e.g. "Function1<java.lang.String, kotlin.Unit>".
     */
    fun renderLambdaToString(lambda: FunctionBase<*>): String {
        // The first generic interface is taken as the function type, e.g.
        // "kotlin.jvm.functions.Function1<...>", before the prefix is cut.
        val result = lambda.javaClass.genericInterfaces[0].toString()
        return if (result.startsWith(FUNCTIONS_PREFIX)) result.substring(FUNCTIONS_PREFIX.length) else result
    }
}
