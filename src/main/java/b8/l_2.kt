package b8

/**
 * p takes one argument of type P1 and returns R.
 */
interface l_2<P1, R> : kotlin.Function<R> {
    fun p(p1: P1): R
}
