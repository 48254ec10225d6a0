package b8

/**
 * Declares three parameter types but no invoking method of its own.
 */
interface q_2<P1, P2, P3, R> : p7.c_2<R>
