package b8

/**
 * invoke takes no arguments and returns R.
 */
interface Function0<R> : kotlin.Function<R> {
    /**
     * Called with no arguments; what it returns is the function's result.
     */
    fun invoke(): R
}
