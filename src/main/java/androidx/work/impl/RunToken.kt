package androidx.work.impl

/**
 * Holds the id it was created for; kept by [RunTokens].
 */
internal class RunToken(private val id: androidx.work.impl.model.WorkGenerationalId) {
    /**
     * Returns the id given at construction; it is never reassigned.
     */
    fun id(): androidx.work.impl.model.WorkGenerationalId = id
}
