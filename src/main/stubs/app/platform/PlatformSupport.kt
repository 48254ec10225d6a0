// Stub: stand-in for kotlin.internal.PlatformImplementations, which is internal to the Kotlin
// standard library.
package app.platform

internal open class PlatformSupport {
    /**
     * Calls Throwable.addSuppressed through reflection, so it does nothing where it is missing.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Looked up on every call; a missing method makes find return null, and the call is
        // skipped.
        Throwable::class.java.methods
            .find { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
            ?.invoke(cause, exception)
    }
}
