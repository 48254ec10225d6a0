package androidx.work.impl

/**
 * Holds the id it was created for; kept by [w_2].
 */
internal class v_2(private val id: androidx.work.impl.model.WorkGenerationalId) {
    /**
     * Returns the id given at construction; it is never reassigned.
     */
    fun a(): androidx.work.impl.model.WorkGenerationalId = id
}
