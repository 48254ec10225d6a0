package b8

/**
 * f takes no arguments and returns R.
 */
interface a_2<R> : p7.c_2<R> {
    fun f(): R
}
