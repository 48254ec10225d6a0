package b8

/**
 * f takes no arguments and returns R.
 */
interface a_2<R> : kotlin.Function<R> {
    fun f(): R
}
