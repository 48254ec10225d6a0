package c8

interface f_2<R> : kotlin.Function<R> {
    /**
     * Returns the arity; j_2 returns the value passed to its constructor.
     */
    fun i(): Int
}
