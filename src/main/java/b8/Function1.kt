package b8

/**
 * invoke takes one argument of type P1 and returns R.
 */
interface Function1<P1, R> : kotlin.Function<R> {
    /**
     * Called with one argument; what it returns is the function's result.
     */
    fun invoke(p1: P1): R
}
