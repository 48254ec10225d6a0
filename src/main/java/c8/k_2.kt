package c8

internal class k_2(
    private val jClass: Class<*>,
    moduleName: String
) : b_2 {

    override fun a(): Class<*> = jClass

    override val members: Collection<kotlin.reflect.KCallable<*>>
        get() = throw kotlin.jvm.KotlinReflectionNotSupportedError()

    /**
     * Equality and hash use only jClass; moduleName plays no part.
     */
    override fun equals(other: Any?) =
        other is k_2 && jClass == other.jClass

    override fun hashCode() =
        jClass.hashCode()

    override fun toString() =
        "$jClass (Kotlin reflection is not available)"
}
