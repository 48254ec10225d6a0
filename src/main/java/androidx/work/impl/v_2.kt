package androidx.work.impl

/**
 * Holds the id it was created for; kept by [w_2].
 */
internal class v_2(private val id: t1.m_2) {
    /**
     * Returns the id given at construction; it is never reassigned.
     */
    fun a(): t1.m_2 = id
}
