package b8

/**
 * invoke takes four arguments, typed P1 to P4 in order.
 */
interface Function4<P1, P2, P3, P4, R> : kotlin.Function<R> {
    /**
     * The four arguments arrive in declared order, P1 first, P4 last.
     */
    fun invoke(p1: P1, p2: P2, p3: P3, p4: P4): R
}
