package b8

/**
 * k takes two arguments, typed P1 and P2, and returns R.
 */
interface p_2<P1, P2, R> : kotlin.Function<R> {
    fun k(p1: P1, p2: P2): R
}
