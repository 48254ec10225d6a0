/*
 * Exposes a Java class as a Kotlin declaration container without full reflection: members always
 * throws, equality and hashing use only the class, and moduleName is accepted but not stored.
 */
package c8

internal class PackageReference(
    private val jClass: Class<*>,
    moduleName: String
) : ClassBasedDeclarationContainer {

    override fun jClass(): Class<*> = jClass

    override val members: Collection<kotlin.reflect.KCallable<*>>
        get() = throw kotlin.jvm.KotlinReflectionNotSupportedError()

    override fun equals(other: Any?) =
        other is PackageReference && jClass == other.jClass

    override fun hashCode() =
        jClass.hashCode()

    override fun toString() =
        "$jClass (Kotlin reflection is not available)"
}
