package c8

interface f_2<R> : p7.c_2<R> {
    /**
     * Returns the arity; j_2 returns the value passed to its constructor.
     */
    fun i(): Int
}
