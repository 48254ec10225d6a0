package b8

/**
 * invoke takes two arguments, typed P1 and P2, and returns R.
 */
interface Function2<P1, P2, R> : kotlin.Function<R> {
    /**
     * The two arguments arrive in declared order, P1 first, then P2.
     */
    fun invoke(p1: P1, p2: P2): R
}
